/*
 * Backs a list of VPN names with rows that show each VPN's live status, taken from SettingsClient,
 * and react to taps; it also drives the status, delete-confirm, loaded-config and duplicate-name
 * dialogs. getView inflates a row, createListItemViewHolder wires its views and listeners, and
 * bindListItemViewHolder paints it from the numeric status code. Taps go through the file-local
 * OnClickListener, which hands a fixed ViewHolder to each handler, and connect, disconnect, delete
 * and save requests are passed on to MasterControl. The static flags m_lock, connectState and
 * disconnectState are shared by every instance, and m_CurrentItem holds the last VPN name acted
 * on; it is used when a handler gets no holder. Dialog input survives a restart through
 * onSaveInstanceState and restoreInstanceState, and displayLoadedDialogView applies a restored VPN
 * name once.
 */
package com.melletra.vpn.android.gui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.melletra.vpn.android.gui.R;
import com.melletra.vpn.android.gui.activity.ActivityField;
import com.melletra.vpn.android.gui.activity.VPNStatusActivity;
import com.melletra.vpn.android.gui.backend.SettingsClient;
import com.melletra.vpn.android.gui.control.MasterControl;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.logger.LoggerField;
import com.melletra.vpn.android.gui.model.VpnConfigInfo;
import com.melletra.vpn.android.gui.model.VpnEnvInfo;

import java.util.ArrayList;
import java.util.List;

public class VPNListAdapter extends BaseAdapter
{
    /**
     * Used as the logging tag, and as the key for the per-tag debug log level set in the
     * constructor.
     */
    private static final String TAG = VPNListAdapter.class.getSimpleName();
    private static final boolean DEBUG = true;
    private static final boolean LET_AIDL_HANDLE_MISSING_PARAMS = true;
    protected static final Logger LOG = Logger.getInstance();
    /**
     * Holds the very list object given to the constructor, not a copy, so LoadData changes the
     * caller's list as well.
     */
    private ArrayList<String> m_Items = null;
    private Activity m_Activity;
    /**
     * Layout resource inflated for every row; it must contain the ids looked up in
     * createListItemViewHolder.
     */
    private int m_ViewId;
    private LayoutInflater m_Inflater;

    /**
     * Static, so it is shared by all adapters. connectToVpnNetwork and a tap on a row in state 2
     * set it, and releaseLock clears it. While it is true, rows built afterwards get no
     * connect/disconnect listener and connectToVpnNetwork shows the single-connection dialog
     * instead.
     */
    public static boolean m_lock = false;
    /**
     * Last VPN name passed to a show, connect or disconnect method. displayConnectionDialogView
     * and displayDisconnectDialogView act on this field rather than on their own parameters, so it
     * must be set before they run.
     */
    private String m_CurrentItem;

    /**
     * Only m_vpnname is assigned in this class, by displayLoadedDialogView. onSaveInstanceState
     * returns early while the widgets it needs are null.
     */
    public EditText m_vpnname;
    public EditText m_Username;
    public EditText m_Password;
    public CheckBox m_UserChkbox;
    public CheckBox m_PwChkbox;
    /**
     * Config being saved from the loaded-config dialog; it is set to null after a successful save
     * or replace.
     */
    public VpnConfigInfo m_loadedinfo;

    public String m_Savedvpnname;
    public String m_SavedUsername;
    public String m_SavedPassword;
    public boolean m_SavedUserChkbox;
    public boolean m_SavedPwChkbox;
    /**
     * Set true by restoreInstanceState when a saved bundle is found. displayLoadedDialogView
     * consumes it and resets it, so restored values are applied only once.
     */
    public boolean m_SavedState;

    /**
     * KEY_BUNDLE holds a nested Bundle, and the other keys name the entries inside that nested
     * Bundle.
     */
    private final String KEY_BUNDLE     = "DialogBundle";
    private final String KEY_UNAME      = "DialogUName";
    private final String KEY_PWD        = "DialogPwd";
    private final String KEY_UNAME_CHECK= "DialogUNameCheck";
    private final String KEY_PWD_CHECK  = "DialogPwdCheck";
    private final String KEY_VPNNAME    = "DialogVPNName";
    /**
     * Written by deferConnectToVpnNetwork and read, without being cleared, by
     * resumeDeferredConnectToVpnNetwork.
     */
    private String m_DeferredConn_vpn_name;

    /**
     * Called from the tap handler on a connected row (state 4) just before disconnecting, so later
     * redraws attach action listeners again.
     */
    public static void releaseLock() {
        m_lock = false;
    }

    public VPNListAdapter(Activity activity, int viewId, List<String> items, String name)
    {
    	LOG.setLogLevel(TAG, LoggerField.LOG_LEVEL_DEBUG);
    	LOG.d(TAG, "VPNListAdapter");
        m_ViewId = viewId;
        m_Activity = activity;
        m_Inflater = LayoutInflater.from(m_Activity);
        // The unchecked cast means the List passed in must really be an ArrayList, or a
        // ClassCastException is thrown here.
        m_Items = (ArrayList<String>) items;
        m_SavedState = false;
    }

    /**
     * Written by bindListItemViewHolder, connectToVpnNetwork, displayDisconnectDialogView and the
     * tap handler. Being static, the values are shared across instances.
     */
    public static boolean connectState = false;
    public static boolean disconnectState = false;
    
    // Keeps the dialog input across a restart of the activity (e.g. rotation)
    public void onSaveInstanceState(Bundle out, int currstate)
    {
    	// Only the WorkConnect and WorkLoaded states write anything; in any other state the out
    	// Bundle is left untouched.
    	if ( currstate == VPNStatusActivity.WorkConnect ) {
    		if (m_Username == null || m_Password == null || m_UserChkbox == null || m_PwChkbox == null) {
    			return;   // Not in correct state
    		}
    	    LOG.d(TAG, "onSaveInstanceState: Saving to Bundle.");
    	    Bundle b = new Bundle();
    	    b.putString(KEY_UNAME,      m_Username.getText().toString());
    	    b.putString(KEY_PWD,        m_Password.getText().toString());
    	    b.putBoolean(KEY_UNAME_CHECK, m_UserChkbox.isChecked());
    	    b.putBoolean(KEY_PWD_CHECK, m_PwChkbox.isChecked());
    	    // Everything is stored in a nested Bundle under one key, which restoreInstanceState
    	    // reads back with the same key.
    	    out.putBundle(KEY_BUNDLE, b);
    	} else if ( currstate == VPNStatusActivity.WorkLoaded ) {
    		if (m_vpnname == null) {
    			return;   // Not in correct state
    		}
    	    LOG.d(TAG, "onSaveInstanceState: Saving to Bundle.");
    	    Bundle b = new Bundle();
    	    b.putString(KEY_VPNNAME,    m_vpnname.getText().toString());
    	    out.putBundle(KEY_BUNDLE, b);    		
    	}
    }

    
    public void restoreInstanceState(Bundle in, int currstate)
    {
    	// The caller must pass the same work state that was current when saving, or the nested
    	// Bundle's fields are not read back.
    	if ( currstate == VPNStatusActivity.WorkConnect ) {
    	    // Retreive app-specific state
    	    Bundle b = in.getBundle(KEY_BUNDLE);
    	    // With no saved Bundle, m_SavedState keeps its previous value; it is forced to false
    	    // only for other work states.
    	    if (b != null) {
    	        LOG.d(TAG, "restoreInstanceState: Restoring from Bundle(WorkConnect).");
    	    	m_SavedState    = true;
    	        m_SavedUsername = b.getString(KEY_UNAME);
    	        m_SavedPassword = b.getString(KEY_PWD);
    	        m_SavedUserChkbox = b.getBoolean(KEY_UNAME_CHECK);
    	        m_SavedPwChkbox   = b.getBoolean(KEY_PWD_CHECK);
    	    }
    	} else if ( currstate == VPNStatusActivity.WorkLoaded ) {
    	    // Retreive app-specific state
    	    Bundle b = in.getBundle(KEY_BUNDLE);
    	    if (b != null) {
    	        LOG.d(TAG, "restoreInstanceState: Restoring from Bundle(WorkLoaded).");
    	    	m_SavedState    = true;
    	        m_Savedvpnname = b.getString(KEY_VPNNAME);
    	    }    		
    	} else {
    		m_SavedState     = false;
    	}
    }

    public synchronized int getCount()
    {
    	// Guards against a null list; doesItemStringExist and getItem have no such guard.
    	if ( m_Items != null ) {
    		return m_Items.size(); 
    	}
    	return 0;
    }
    
 	/**
 	 * A case-sensitive linear scan using String.equals. ss must not be null because it is the
 	 * receiver of equals, and m_Items must not be null. Calling getItem from here is fine because
 	 * Java monitors are reentrant.
 	 */
 	public synchronized boolean doesItemStringExist(String ss)
 	{
 	    boolean found = false;
 	    if ( m_Items.size() == 0 ) {
 	    	return found;
 	    }
        String itemname;
        for(int i = 0; i < m_Items.size(); ++ i) {
            itemname = (String)getItem(i);
            if ( ss.equals(itemname) ) {
                found = true;
                break;
            }
        }
 	    return found;
 	}

    /**
     * This function must be synchronized
     */
    public synchronized Object getItem(int position)
    {
    	// An out-of-range position throws IndexOutOfBoundsException from ArrayList.get.
    	return m_Items.get(position);
    }

    public long getItemId(int position)
    {
    	// The id is just the position, so it does not follow an item after LoadData reorders the
    	// list.
    	return position;
    }

    /**
     * The recycled view argument is ignored. Every call inflates a new row and rebuilds its
     * listeners and context-menu registrations, so each redraw reads the current m_lock value.
     */
    public View getView(int pos, View view, ViewGroup parent)
    {
    	LOG.d(TAG, "getView");

        // get the inflated view
        View itemView = m_Inflater.inflate(m_ViewId, null);
        
        // Create a view holder for the inflated view
        ListItemViewHolder holder = (ListItemViewHolder)createListItemViewHolder(itemView, pos);

        // Bind the view holder to its data
        bindListItemViewHolder(holder);

        return itemView;
    }

    /**
     * The row layout must contain either R.id.status or R.id.toggle. If both exist, the image
     * variant wins; if neither exists, mvh stays null and setting mvh.data throws a
     * NullPointerException.
     */
    private ViewHolder createListItemViewHolder(View v, int pos)
    {
    	LOG.d(TAG, "createListItemViewHolder");
        String moname = (String)getItem(pos);
    	View container	   = v.findViewById(R.id.vpncontainer);
    	View statusContainer = v.findViewById(R.id.contain_status);
    	View vpnView = v.findViewById(R.id.vpn);
        TextView nameView  = (TextView)v.findViewById(R.id.name);
        TextView stateView = (TextView)v.findViewById(R.id.state);
        nameView.setText(moname);
        ImageView statusImage = (ImageView) v.findViewById(R.id.status);
        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress);
        Switch toggleSwitch = (Switch) v.findViewById(R.id.toggle);

        ViewHolder mvh = null;

        if (statusImage != null) {
	        mvh = new ListItemViewHolder(m_Activity,
					        			pos,
					        			container,
					        			nameView,
					        			stateView,
					        			statusImage,
					        			progressBar);
        } else if (toggleSwitch != null) {
	         mvh = new ListItemViewHolder(m_Activity,
	 	        			pos,
	 	        			container,
	 	        			nameView,
	 	        			stateView,
	 	        			toggleSwitch);        	
        }
        // add a back reference to the data item/position;
        mvh.data = getItem(pos);
        
        // The status listener goes on the status widget and the whole status container, so a tap
        // anywhere there opens the status dialog.
        OnClickListener clickList = new VPNShortTapStatus(mvh);

        if ( statusImage != null) {
            statusImage.setOnClickListener(clickList);
        } else if (toggleSwitch != null ) {
            toggleSwitch.setOnClickListener(clickList);        	
        }
        statusContainer.setOnClickListener(clickList);

        // The context menu is registered on the name, state, row and vpn views, so a long press on
        // any of them reaches the activity's menu.
        m_Activity.registerForContextMenu(nameView);
        m_Activity.registerForContextMenu(stateView);
    	m_Activity.registerForContextMenu(v);
    	m_Activity.registerForContextMenu(vpnView);

        // Example: after connectToVpnNetwork sets m_lock and calls notifyDataSetChanged, the
        // redrawn rows have no connect/disconnect listener until releaseLock runs and the list is
        // redrawn.
        if ( ! m_lock ) {
        	OnClickListener clickListener = new VPNShortTapAction(mvh);
        	nameView.setOnClickListener(clickListener);
        	stateView.setOnClickListener(clickListener);
            v.setOnClickListener(clickListener);
        	vpnView.setOnClickListener(clickListener);
        }

        return mvh;
    }
    
    private String mapStatusToString(int indicator) {
    	return VpnEnvInfo.getStateString(indicator, m_Activity);
    }

    /**
     * The status is fetched from SettingsClient on every bind, so a row always reflects the status
     * at the time it was drawn. The switch then picks the icon or progress bar (image variant) or
     * the checked state (switch variant), plus the background.
     */
    private void bindListItemViewHolder(ViewHolder h)
    {
    	LOG.d(TAG, "bindListItemViewHolder");
        ListItemViewHolder mvh = (ListItemViewHolder)h;
        String moname = (String)mvh.data;
        int mostate = SettingsClient.getInstance().getStatus(moname);
        String stateStr = mapStatusToString(mostate);
        LOG.d(TAG, "pos = " + mvh.position + " VPN Server Name = " + moname + " state = " + mostate);
        mvh.name.setText(moname);
        mvh.state.setText(stateStr);

        // Per the drawables chosen: 0 and 1 look ready, 2 and 7 connecting with a progress bar, 3
        // disconnecting, 4 connected (the switch is checked only here), 5 failed, and any other
        // value also gets the failed look.
        switch(mostate)
        {
          case 0:
          case 1:
              if ( mvh.status != null) {
            	  mvh.status.setImageResource(R.drawable.ic_list_ready_to_connect);
            	  mvh.status.setVisibility(View.VISIBLE);
            	  mvh.progress.setVisibility(View.GONE);
              } else if (  mvh.toggle != null) {
            	  mvh.toggle.setChecked(false);
              }
              // Flags change only in some cases: connectState is cleared for 0, 1 and 5;
              // disconnectState is cleared for 2 and 7 and set for 3; states 4 and the default
              // leave both flags alone.
              connectState = false;
              mvh.all.setBackgroundResource(R.drawable.status_button_ready);
              break;
          case 2:
          case 7:
              if ( mvh.status != null) {
            	  mvh.status.setVisibility(View.GONE);
            	  mvh.progress.setVisibility(View.VISIBLE);
              } else if (  mvh.toggle != null) {
            	  mvh.toggle.setChecked(false);
              }
              disconnectState = false;
              mvh.all.setBackgroundResource(R.drawable.status_button_connecting);
              break;
          case 3:
              if ( mvh.status != null) {
            	  mvh.status.setVisibility(View.GONE);
            	  mvh.progress.setVisibility(View.VISIBLE);
              } else if (  mvh.toggle != null) {
            	  mvh.toggle.setChecked(false);
              }
              disconnectState = true;
              mvh.all.setBackgroundResource(R.drawable.status_button_disconnecting);
              break;
          case 4:
              if ( mvh.status != null) {
            	  mvh.status.setImageResource(R.drawable.ic_list_connected);
            	  mvh.status.setVisibility(View.VISIBLE);
            	  mvh.progress.setVisibility(View.GONE);
              } else if (  mvh.toggle != null) {
            	  mvh.toggle.setChecked(true);
              }
              mvh.all.setBackgroundResource(R.drawable.status_button_connected);
              break;
          case 5:
              if ( mvh.status != null) {
            	  mvh.status.setImageResource(R.drawable.ic_list_failed_to_connect);
            	  mvh.status.setVisibility(View.VISIBLE);
            	  mvh.progress.setVisibility(View.GONE);
              } else if (  mvh.toggle != null) {
            	  mvh.toggle.setChecked(false);
              }
              connectState = false;
              mvh.all.setBackgroundResource(R.drawable.status_button_failed);
              break;
          default:
              LOG.d(TAG, "Indicator is out of range...");
              if ( mvh.status != null) {
            	  mvh.status.setImageResource(R.drawable.ic_list_failed_to_connect);
            	  mvh.status.setVisibility(View.VISIBLE);
            	  mvh.progress.setVisibility(View.GONE);
              } else if (  mvh.toggle != null) {
            	  mvh.toggle.setChecked(false);
              }
              mvh.all.setBackgroundResource(R.drawable.status_button_failed);
              break;
        }
    }

    /**
     * Exactly one of status and toggle is non-null, depending on the constructor. The switch
     * constructor leaves progress null, which is safe because binding touches progress only when
     * status is non-null. position is used only for logging here.
     */
    class ListItemViewHolder extends ViewHolder
    {
    	View all;
        TextView name;
        TextView state;
        ImageView status;
        ProgressBar progress;
        Switch toggle;
        int position;

        public ListItemViewHolder(Context context, int pos, View view, TextView nameView, TextView stateView, ImageView statusView,
        		ProgressBar progressBar)
        {
        	all = view;
        	name = nameView;
        	state = stateView;
        	status = statusView;
        	progress = progressBar;
        	toggle = null;
        	position = pos;
        }

        public ListItemViewHolder(Activity activity, int pos, View view, TextView nameView, TextView stateView, Switch toggleView)
        {
        	all = view;
        	name = nameView;
        	state = stateView;
        	status = null;
        	toggle = toggleView;
        	position = pos;
        }
    }

    /**
     * For list rows, data holds the VPN name String; displayLoadedDupNameDialogView stores a
     * Dialog in it instead.
     */
    public class ViewHolder
    {
        public Object data;
    }

    /**
     * Replaces the contents in place, keeping the same list object, and always returns true. items
     * must not be null because its size is logged first. When m_Items is null nothing is copied.
     * This method does not call notifyDataSetChanged.
     */
    public synchronized Boolean LoadData(ArrayList<String> items)
    {
    	LOG.d(TAG, "LoadData::item::size is " +  items.size());
        Boolean b = true;
        if ( m_Items == null ) {
        	// Should already have this
            return b;
        }
        m_Items.clear();
        for(int idx = 0; idx < items.size(); ++ idx) {
        	m_Items.add(items.get(idx));
        }
        return b;
    }

    /**
     * Shows a dialog asking to confirm the delete of the given VPN.
     */
    public void showVpnDeleteConfirm(String vpn_name, ViewHolder mvh) {
	    LOG.d(TAG, "showVpnStatus::VPN Name=" + vpn_name);

	    // Stored so the delete handler can fall back to it when mvh is null.
	    m_CurrentItem = vpn_name;
		displayVpnDeleteDialogView(vpn_name, mvh);
	}

	private void displayVpnDeleteDialogView(final String name, final ViewHolder mvh)
	{
		LOG.d(TAG, "displayVpnDeleteDialogView");
		final Dialog dialog = new Dialog(m_Activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.delete_confirm_view);
		dialog.setCancelable(true);

		// m_Activity must be a VPNStatusActivity, or this cast throws; the null check only covers
		// a null activity. Both buttons call resetWorkState before dismissing, undoing this
		// setWorkState.
		final VPNStatusActivity da = (VPNStatusActivity)m_Activity;
		if (da != null) {
		     da.setWorkState(VPNStatusActivity.WorkDeleteConfirm, name, dialog);
		}

	    Button button = (Button) dialog.findViewById(R.id.cancel);
	    // OnClickListener here is the file-local class, so the mvh parameter is the holder
	    // captured at construction.
	    button.setOnClickListener(new OnClickListener(mvh) {
	        public void onClick(View v, ViewHolder mvh) {
	        	VPNStatusActivity da = (VPNStatusActivity)m_Activity;
	            if (da != null) {
	            	da.resetWorkState();
	            }
	        	dialog.dismiss();
	        }
	    });

	    Button deleteButton = (Button) dialog.findViewById(R.id.delete);
	    deleteButton.setOnClickListener(new OnClickListener(mvh) {
	        public void onClick(View v, ViewHolder mvh) {
	            LOG.d(TAG, "onClick:: delete");
	        	VPNStatusActivity da = (VPNStatusActivity)m_Activity;
	            if (da != null) {
	            	da.resetWorkState();
	            }
	            String mo = null;
	            if ( mvh == null ) {
	            	mo = m_CurrentItem;
	            }
	            else {
	            	mo = (String)mvh.data;
	            }
	            dialog.dismiss();
	            LOG.d(TAG, "onClick:: show Process");
	            // The delete is only requested from MasterControl as VPN_DELETE_EVENT with the VPN
	            // name; this adapter's list is not changed here.
	            MasterControl.getInstance().requestViewUpdate(null, ActivityField.VPN_DELETE_EVENT, null, mo);
	        }
	    });

	    dialog.show();
	}

    public void showVpnStatus(String vpn_name, ViewHolder mvh) {
	    LOG.d(TAG, "showVpnStatus::VPN Name=" + vpn_name);
	    m_CurrentItem = vpn_name;
		displayVpnStatusDialogView(vpn_name, mvh);
	}

	private void displayVpnStatusDialogView(final String name, final ViewHolder mvh)
	{
		LOG.d(TAG, "displayVpnStatusDialogView");
		final Dialog dialog = new Dialog(m_Activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.detailedstatus_view);
		dialog.setCancelable(true);

		final VPNStatusActivity da = (VPNStatusActivity)m_Activity;
		if (da != null) {
		     da.setWorkState(VPNStatusActivity.WorkDetailStatus, name, dialog);
		}

		// Show the current connection state and the last status message.
		TextView stateView = (TextView) dialog.findViewById(R.id.current_connection_state);
		int stateValue = SettingsClient.getInstance().getStatus(name);
		stateView.setText(VpnEnvInfo.getStateString(stateValue, da));

		TextView statusMsgView = (TextView) dialog.findViewById(R.id.last_statusmsg);

		String errstr = SettingsClient.getInstance().getErrorString(name);
		// Status message choice: 4 shows the connected string, 2 the connecting string and 7 the
		// retrying string. Otherwise a non-null error string from SettingsClient is shown, and
		// failing that the layout's text stays. Example: state 5 with an error string shows that
		// error string.
		if ( stateValue == 4 && da != null ) {
			statusMsgView.setText(da.getString(R.string.status_connected));
		} else if ( stateValue == 2 && da != null ) {
			statusMsgView.setText(da.getString(R.string.status_connecting));
		} else if ( stateValue == 7 && da != null ) {
			statusMsgView.setText(da.getString(R.string.status_retrying));
		} else if ( errstr != null ) {
			statusMsgView.setText(errstr);
		}


	    Button button = (Button) dialog.findViewById(R.id.done);
	    button.setOnClickListener(new OnClickListener(mvh) {
	        public void onClick(View v, ViewHolder mvh) {
	            LOG.d(TAG, "onClick:: done");
	        	VPNStatusActivity da = (VPNStatusActivity)m_Activity;
	            if (da != null) {
	            	da.resetWorkState();
	            }

	            String vpnname = null;
	            if ( mvh == null ) {
	            	vpnname = m_CurrentItem;
	            }
	            else {
	            	vpnname = (String)mvh.data;
	            }
	            SettingsClient sc = SettingsClient.getInstance();
	            // Closing the dialog on a failed VPN (5) resets it to 1, so after
	            // notifyDataSetChanged the row shows the ready look from the 0/1 branch instead of
	            // the failed one.
	            if (  sc.getStatus(vpnname) == 5) {
	            	if (!sc.setStatus(vpnname, 1)) {
	    				LOG.w(TAG, "Unable to set state for VPN: [" + vpnname + "];");
	    			}
	            }
	        	notifyDataSetChanged();
	            dialog.dismiss();
	        }
	    });

	    dialog.show();
	}
	
	private void deferConnectToVpnNetwork(String vpn_name) {
		m_DeferredConn_vpn_name = vpn_name;
	}
	
	public void resumeDeferredConnectToVpnNetwork() {
	    if (  m_DeferredConn_vpn_name != null ) {
	    	LOG.d(TAG, "resumeDeferredConnectToVpnNetwork: Calling connectToVpnNetwork::VPN Name=" + m_DeferredConn_vpn_name);
		    // A null holder makes the connect path rely on the name alone.
		    connectToVpnNetwork(m_DeferredConn_vpn_name, null);
	    } else {
	    	LOG.w(TAG, "resume_deferred_connectToVpnNetwork: No deferred connection to be done.");
	    }
	}

	/**
	 * When the lock is held or anyVPNIsActive returns non-null, only the single-connection dialog
	 * is shown and no state is touched. Otherwise the lock, m_CurrentItem and connectState are set
	 * before the connection request, and the redraw then drops the action listeners from every
	 * row.
	 */
	public void connectToVpnNetwork(String vpn_name, ViewHolder mvh) {
	    LOG.d(TAG, "connectToVpnNetwork::VPN Name=" + vpn_name);
	    // Only one VPN may be connecting or active at a time
	    if ( m_lock || SettingsClient.getInstance().anyVPNIsActive() != null ) {
		    displaySingleConnectionDialog(vpn_name);
	    	return;
	    }
	    m_lock = true;
	    m_CurrentItem = vpn_name;
	    connectState = true;

		displayConnectionDialogView(vpn_name, mvh);

		notifyDataSetChanged();
		return;
	}
	
	private void displaySingleConnectionDialog(String vpn_name)
	{
		LOG.d(TAG, "displaySingleConnectionDialog");
		final Dialog dialog = new Dialog(m_Activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.single_connection_view);
		dialog.setCancelable(true);

	    Button button = (Button) dialog.findViewById(R.id.cancel);
	    // There is no holder, because this dialog needs no VPN data; cancel only dismisses it.
	    button.setOnClickListener(new OnClickListener(null) {
	        public void onClick(View v, ViewHolder mvh) {
	            dialog.dismiss();
	        }
	    });
	    dialog.show();
	}

    public void disconnectFromVpnNetwork(String vpn_name, ViewHolder mvh) {
	    LOG.d(TAG, "disconnectFromVpnNetwork::VPN Name=" + vpn_name);

	    // displayDisconnectDialogView reads m_CurrentItem rather than its parameters, so the name
	    // is set here first.
	    m_CurrentItem = vpn_name;
		displayDisconnectDialogView(vpn_name, mvh);
	}

	/////////////////////////////////////////////////////////////////////////

	private void displayConnectionDialogView(String name, final ViewHolder mvh)
	{
		LOG.d(TAG, "displayConnectionDialog");

		final Dialog dialog = new Dialog(m_Activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		VpnConfigInfo moinfo = null;
		String myname = null;

		if ( mvh == null ) {
			moinfo = SettingsClient.getInstance().retrieve(name);
			myname = name;
		}
		else {
			moinfo = SettingsClient.getInstance().retrieve((String)mvh.data);
			myname = (String)mvh.data;
		}
        if ( moinfo == null ) {
    	    LOG.d(TAG, "displayConnectionDialogView: Unable to retrieve VPN settings.");
            Toast.makeText(m_Activity, R.string.toast_failed_reading, Toast.LENGTH_SHORT).show();
            moinfo = new VpnConfigInfo(myname);
        }

	    LOG.d(TAG, "onClick:: connect");
	    String vpnname = null;
	    vpnname = m_CurrentItem;
        SettingsClient sc = SettingsClient.getInstance();
        // A VPN left in the failed state (5) is set back to 1 before the connect request; a failed
        // setStatus is only logged.
        if (  sc.getStatus(vpnname) == 5) {
        	if (!sc.setStatus(vpnname, 1)) {
				LOG.w(TAG, "Unable to set state for VPN: [" + vpnname + "];");
			}
        }
	    dialog.dismiss();

	    responseFromConnectToVpn(vpnname);

	    // Ask the controller to start the connection
	    LOG.d(TAG, "onClick:: show Process");
	    // The connection itself is started by MasterControl; this adapter sees the result only
	    // through later status reads.
	    MasterControl.getInstance().requestVPNConnect(vpnname);
	}

	/**
	 * No dialog is shown. The flags are flipped to disconnecting and the disconnect is requested
	 * for m_CurrentItem.
	 */
	private void displayDisconnectDialogView(String name, final ViewHolder mvh)
	{
		LOG.d(TAG, "displayDisconnectDialogView");
		String mo = null;
	    mo = m_CurrentItem;
	    LOG.d(TAG, "onClick:: show Process");
	    disconnectState = true;
	    connectState = false;
	    MasterControl.getInstance().requestVPNDisconnect(mo);
	}

	// Logs the name of the VPN being connected
	private void responseFromConnectToVpn(String vpnname)
	{
		LOG.d(TAG, "responseFromConnectToVpn");
		VpnConfigInfo moinfo = SettingsClient.getInstance().retrieve(vpnname);
		if ( moinfo != null ) {
			LOG.d(TAG, "Name=" + moinfo.VPNName);
		}
	    return;
	}
	   
    /**
     * Inside this file the name refers to this class, not View.OnClickListener. The holder is
     * fixed at creation and passed to every click; handlers fall back to m_CurrentItem when it is
     * null.
     */
    private abstract static class OnClickListener implements View.OnClickListener {

        /**
         * Fixed at construction; handlers built with null fall back to m_CurrentItem or ignore the
         * holder.
         */
        private ViewHolder mViewHolder;

        public OnClickListener(ViewHolder holder) {
            mViewHolder = holder;
        }

        public void onClick(View v) {
            // Entry point from the Android View.OnClickListener; forwards the click together with
            // the stored holder.
            onClick(v, mViewHolder);
        }

        public abstract void onClick(View v, ViewHolder holder);

    }


    /**
     * The null check comes after the Dialog is created, so a null config returns with nothing
     * shown. The name field starts with moinfo.VPNName, and a restored name overwrites it once.
     * WorkLoaded makes onSaveInstanceState save m_vpnname on a restart.
     */
    public void displayLoadedDialogView(VpnConfigInfo moinfo)
	{
		LOG.d(TAG, "displayLoadedDialogView");
		final Dialog dialog = new Dialog(m_Activity);
              if ( moinfo == null ) {
             LOG.d(TAG, "displayLoadedDialogView: null info returning.");
             return;
        }

		dialog.setContentView(R.layout.loadfile_success);
		m_vpnname = (EditText) dialog.findViewById(R.id.loaded_vpn_name);
		m_vpnname.setText(moinfo.VPNName);

		m_loadedinfo = moinfo;

		if ( m_SavedState) {
	        LOG.d(TAG, "displayLoadedDialog: Restoring values.");
	        if ( m_Savedvpnname  != null ) {
	            m_vpnname.setText(m_Savedvpnname);
	        }
		}
		m_SavedState = false;

		dialog.setCancelable(true);

		final VPNStatusActivity da = (VPNStatusActivity)m_Activity;
		if (da != null) {
		     da.setWorkState(VPNStatusActivity.WorkLoaded, moinfo.VPNName, dialog);
		}

	    Button button = (Button) dialog.findViewById(R.id.cancel);
	    button.setOnClickListener(new OnClickListener(null) {
	        public void onClick(View v, ViewHolder mvh) {
	            LOG.d(TAG, "onClick:: cancel");
	        	VPNStatusActivity da = (VPNStatusActivity)m_Activity;
	            if (da != null) {
	            	da.resetWorkState();
	            }
	            // Hides the soft keyboard using the clicked button's window token before the
	            // dialog closes.
	            if (v != null) {
	                InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	                if ( imm != null ) {
	                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	                }
	            }
	            dialog.dismiss();
	        }
	    });

	    Button saveButton = (Button) dialog.findViewById(R.id.save);
	    saveButton.setOnClickListener(new OnClickListener(null) {
	        public void onClick(View v, ViewHolder mvh) {
	            LOG.d(TAG, "onClick:: save");
	            if (v != null) {
	                InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	                if ( imm != null ) {
	                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	                }
	            }
	            String name = m_vpnname.getText().toString();
	            // An empty name only shows a toast, and the dialog stays open for correction.
	            if ( name.length() == 0 ) {
                    Toast.makeText(m_Activity, R.string.toast_invalid_name, Toast.LENGTH_SHORT).show();
                    return;
                }

	            m_loadedinfo.VPNName = name;

	            // A name already in the list opens the replace dialog, which receives this dialog
	            // so that Replace can close both.
	            if ( doesItemStringExist(name) ) {
	            	displayLoadedDupNameDialogView(dialog);
	            	return;
                }

                // Build the initial state for the new VPN here
	            VpnEnvInfo envinfo = new VpnEnvInfo((int)(System.currentTimeMillis() % Integer.MAX_VALUE));
	            // A negative level rejects the config with a toast, and level 1 sets currState to
	            // 1. Other non-negative levels keep whatever state VpnEnvInfo's constructor gave.
	            int valid_level = m_loadedinfo.ValidateAndCleanupConfig();
	            if ( valid_level < 0 ) {
	                Toast.makeText(m_Activity, R.string.toast_invalid_config, Toast.LENGTH_LONG).show();
	                return;
	            }
	            if ( valid_level == 1 ) {
	            	envinfo.currState   = 1;
	            }

	            VPNStatusActivity da = (VPNStatusActivity)m_Activity;
		        if (da != null) {
		            da.resetWorkState();
		        }

	            dialog.dismiss();
	            // A new VPN is marked with VPN_NO_NAME as its old name and as unmodified; the
	            // replace path instead sets the old name to the new name and marks it modified.
	            m_loadedinfo.VPNOldName = MasterControl.VPN_NO_NAME;
	            m_loadedinfo.hasbeenModified = false;
	            MasterControl.getInstance().requestViewUpdate(null, ActivityField.SAVE_LOADEDVPN_INFO_EVENT, envinfo, m_loadedinfo);
                m_loadedinfo = null;
	        }
	    });

	    dialog.show();
	}

	public void displayLoadedDupNameDialogView(final Dialog parentdialog)
	{
		// The load dialog travels in the holder's data field, so Replace can dismiss it.
		final ViewHolder mvh = new ViewHolder();
		mvh.data = parentdialog;
		LOG.d(TAG, "displayLoadedDupNameDialogView");
		final Dialog dialog = new Dialog(m_Activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.replace_confirm);
		dialog.setCancelable(true);

	    // Back closes only this dialog, leaving the load dialog open so the name can be edited.
	    Button button = (Button) dialog.findViewById(R.id.back);
	    button.setOnClickListener(new OnClickListener(mvh) {
	        public void onClick(View v, ViewHolder mvh) {
	            LOG.d(TAG, "onClick:: back");
	            if (v != null) {
	                InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	                if ( imm != null ) {
	                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	                }
	            }
	            dialog.dismiss();
	        }
	    });

	    Button replaceButton = (Button) dialog.findViewById(R.id.replace);
	    replaceButton.setOnClickListener(new OnClickListener(mvh) {
	        public void onClick(View v, ViewHolder mvh) {
	            LOG.d(TAG, "onClick:: replace");
	            if (v != null) {
	                InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	                if ( imm != null ) {
	                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	                }
	            }
	            // The name is read again from the load dialog's field, with the same empty-name
	            // check as Save.
	            String name = m_vpnname.getText().toString();
	            if ( name.length() == 0 ) {
                    Toast.makeText(m_Activity, R.string.toast_invalid_name, Toast.LENGTH_SHORT).show();
                    return;
                }

	            m_loadedinfo.VPNName = name;

	            VpnEnvInfo envinfo = new VpnEnvInfo((int)(System.currentTimeMillis() % Integer.MAX_VALUE));
                int valid_level = m_loadedinfo.ValidateAndCleanupConfig();
                if ( valid_level < 0 ) {
                    Toast.makeText(m_Activity, R.string.toast_invalid_config, Toast.LENGTH_LONG).show();
                    return;
                }
                if ( valid_level == 1 ) {
                	envinfo.currState   = 1;
                }

		        VPNStatusActivity da = (VPNStatusActivity)m_Activity;
		        if (da != null) {
		            da.resetWorkState();
		        }

		        // The parent load dialog is dismissed first, then this one, so both close on
		        // replace.
		        Dialog parentdialog = null;
		        if ( mvh != null ) {
		        	parentdialog = (Dialog)mvh.data;
		        }
		        if ( parentdialog != null ) {
		            parentdialog.dismiss();
		        }
	            dialog.dismiss();

	            // Old name equal to new name, with the modified flag set, signals an overwrite of
	            // the existing entry in the save event.
	            m_loadedinfo.VPNOldName = m_loadedinfo.VPNName;
	            m_loadedinfo.hasbeenModified = true;
	            MasterControl.getInstance().requestViewUpdate(null, ActivityField.SAVE_LOADEDVPN_INFO_EVENT, envinfo, m_loadedinfo);
                m_loadedinfo = null;
	        }
	    });

	    dialog.show();
	}



	// A click listener that shows the status dialog of a VPN
	private class VPNShortTapStatus extends OnClickListener {

        public VPNShortTapStatus(ViewHolder mvh) {
            super(mvh);
        }

        @Override
		public void onClick(View v, ViewHolder mv) {
			LOG.d(TAG, "image button onClick");
		    String moname = null;
		    // A null holder falls back to the last VPN acted on.
		    if ( mv == null) {
		    	moname = m_CurrentItem;
		    }
		    else {
		    	moname = (String)mv.data;
		    }

		    int mostate = SettingsClient.getInstance().getStatus(moname);

		    switch(mostate) {
	          case 0:
	          case 1:
	          case 2:
	          case 3:
	          case 4:
	          case 5:
	        	    showVpnStatus(moname, mv);
	        	    break;
	          default:
	                  break;
		    }
		}
	}

	// A controller for turning a VPN on or off
	private class VPNShortTapAction extends OnClickListener {

        public VPNShortTapAction(ViewHolder mvh) {
            super(mvh);
        }

        @Override
		public void onClick(View v, ViewHolder mv) {
			LOG.d(TAG, "button onClick - Connect or Disconnect");
		    String moname = null;
		    if ( mv == null) {
		    	moname = m_CurrentItem;
		    }
		    else {
		    	moname = (String)mv.data;
		    }

		    int mostate = SettingsClient.getInstance().getStatus(moname);

		    switch(mostate) {
	          case 0:
	          case 1:
	          case 5:
	              disconnectState = false;
	        	  connectToVpnNetwork(moname, mv);
	        	  notifyDataSetChanged();
	        	  break;
	          case 2:
	        	  // This connection is Connecting now.
	        	  if ( ! m_lock ) {
	        		  // The lock is taken while a row is connecting, so other rows redrawn later
	        		  // lose their action listeners.
	        		  m_lock = true;
	        	  }
	        	  break;
	          case 3:
	        	  if ( m_lock ) {
	        	  }
	        	  break;
	          case 4:
	        	  // The lock is released before disconnecting, so the next connect is no longer
	        	  // blocked by m_lock, though anyVPNIsActive can still block it.
	        	  releaseLock();
	        	  disconnectFromVpnNetwork(moname, mv);
	              break;
	          default:
	              LOG.d(TAG, "Invalid Status...");
	              break;
		    }
		}
	}

}
