/*
 * Shows the saved VPN configurations as a name-sorted list and lets the user add, edit, connect,
 * disconnect, inspect or delete them through a context menu whose items are enabled by each
 * entry's status. A work-state code, together with the current VPN name, raw config bytes and an
 * optional dialog, records which dialog or action is in progress. onSaveInstanceState stores that
 * state and onCreate replays it after the activity is recreated. List refreshes from any thread go
 * through updateVpnInfo, which posts a shared updater to the UI thread. Connect and disconnect
 * failures arrive through showAlert as retry dialogs. If the settings backend is unavailable at
 * creation, the activity hands over to the start activity and finishes.
 */
package com.melletra.vpn.android.gui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melletra.vpn.android.gui.R;
import com.melletra.vpn.android.gui.adapter.VPNListAdapter;
import com.melletra.vpn.android.gui.backend.SettingsClient;
import com.melletra.vpn.android.gui.backend.VpnInfoHelper;
import com.melletra.vpn.android.gui.control.MasterControl;
import com.melletra.vpn.android.gui.keyvpn.RemoteKeyVPNServiceUtilsConn;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.logger.LoggerField;
import com.melletra.vpn.android.gui.model.Model;
import com.melletra.vpn.android.gui.model.ModelField;
import com.melletra.vpn.android.gui.model.VpnConfigInfo;
import com.melletra.vpn.android.gui.model.VpnEnvInfo;
import com.melletra.vpn.android.keyvpn.IKeyVPNServiceUtils;
import com.melletra.vpn.android.test.policy.EnterpriseServiceDummy;
import com.melletra.vpn.android.test.policy.VpnPolicyTestImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Reports itself as a list activity through getType. It registers with MasterControl only when
 * onCreate gets past the settings check. It is pushed on creation and popped in onDestroy.
 */
public class VPNStatusActivity extends ModelListActivity implements BaseActivity {
    private static final String TAG = VPNStatusActivity.class.getSimpleName();
    
    private static final Logger LOG = Logger.getInstance();
    
    public static final String m_pref = "KeyVpnCertPreferences";
    
    /**
     * Codes for m_currState. WorkNone and WorkIdle mean nothing is in progress, so nothing is
     * saved for them. Every other code is written to the saved bundle and selects which dialog or
     * adapter action onCreate reopens.
     */
    public static final int WorkNone = 0;
    public static final int WorkIdle = 1;
    public static final int WorkConnect = 2;
    public static final int WorkDisconnect = 3;
    public static final int WorkDetailStatus = 4;
    public static final int WorkDeleteConfirm = 5;
    public static final int WorkLoaded = 6;
    public static final int WorkMenuLogView = 7;
    public static final int WorkMenuAboutView = 8;
    public static final int WorkMenuCertValidation = 9;
    
    private static final boolean DEBUG_ENABLE_FILE_CONFIG = true;
    private static final boolean SUPPORT_AUTO_CONFIG_LOADING = true;
    
    private static final boolean DEBUG_ENABLE_FILE_HTTP_CONFIG = false;
    private static final boolean DEBUG_ENABLE_SAVE_CONFIG = false;
    
    private static final String CMD_GETLOG = "logcat -d KeyVPNService *:S";
    /**
     * Bundle keys shared by onSaveInstanceState, which writes them, and onCreate, which reads them
     * back.
     */
    private static final String KEY_SAVEDWORKSTATE = "SavedWorkState";
    private static final String KEY_SAVEDVPNNAME = "SavedVPNName";
    private static final String KEY_SAVEDVPNBYTES = "SavedVPNBytes";
    
    /**
     * Set by setWorkState and by the menu dialog methods. resetWorkState returns it to WorkIdle
     * and onDestroy sets it to WorkNone.
     */
    private int m_currState;
    private String m_currVpnName;
    /**
     * Only the raw bytes survive a restart. onCreate decodes them again to rebuild m_VpnInfo for
     * the WorkLoaded state.
     */
    private byte [] m_CfgFileBytes;    // Retrieved VPN config from file data
    
    /**
     * Both are filled by onCreateContextMenu for the long-pressed row and cleared at the end of
     * onContextItemSelected.
     */
    private TextView m_ContextMenuName;
    private String m_ContextMenuButtonName;
    
    Button m_LeftButton;
    Button m_RightButton;
    TextView m_Title;
    private ArrayList<String> m_List;
    private VPNListAdapter m_Adapter;
    private View m_Root;
    /**
     * The configuration targeted by the retry dialogs and by a restored WorkLoaded state.
     * showAlert replaces it only when given a non-null value.
     */
    private VpnConfigInfo m_VpnInfo;
    /**
     * Config of the row whose context menu was last built. It is read by onContextItemSelected and
     * is not cleared there.
     */
    private VpnConfigInfo m_onContextVpnInfo;
    /**
     * Dialog registered through setWorkState. onSaveInstanceState dismisses it before the activity
     * is torn down so that onCreate can rebuild it.
     */
    private Dialog m_dialog;
    /**
     * Outer reference used by the dialog runnables and by onVpnSettingsClick; onDestroy sets it to
     * null.
     */
    VPNStatusActivity m_this;
    
    /**
     * Connection to the utilities service; its getLogs result fills the log dialog.
     */
    private RemoteKeyVPNServiceUtilsConn m_utilService = null;

    private static final boolean USE_LIST_TOGGLE = false;
    
    // for reading in current certificate validation settings
    private VpnPolicyTestImpl m_Policy = (VpnPolicyTestImpl)EnterpriseServiceDummy.getPolicy();
    
    private static final boolean DEBUG = true;
    private static final boolean DEBUG1 = true;

    // The job of this class is to signify that we must update the adapter.
    // We do this because we can only update the adapter in the UI thread or 
    // else we get an Android exception{android.view.ViewRootImpl$CalledFromWrongThreadException}
    protected class AdapterListUpdater implements Runnable {
        /**
         * Pending key list. setKeys writes it under this object's lock from updateVpnInfo, which
         * may run on any thread, and run consumes it on the UI thread.
         */
        private ArrayList<String> keys;
        public synchronized void setKeys(ArrayList<String> k) { keys = k; }
        @Override
        public void run() {
            // Reads the list once, so the load below and the comparison that clears keys both use
            // the same list even if setKeys replaces it meanwhile.
            ArrayList<String> loaded = keys;
            // The adapter is null after onDestroy or when onCreate bailed out. In that case, or
            // when nothing is pending, the run only logs.
            if (m_Adapter != null && loaded != null) {
                m_Adapter.LoadData(loaded);
                LOG.d(TAG, "updateVpnInfo:updateAdapter: Calling notifyDataSetChanged.");
                m_Adapter.notifyDataSetChanged();
            } else {
                LOG.d(TAG, "updateVpnInfo:updateAdapter: m_Adapter is null.");
            }
            // Keys are dropped after use, so running again without a new setKeys loads nothing; a
            // list set meanwhile is kept for its own posted run.
            synchronized (this) {
                // Example: if updateVpnInfo calls setKeys(A) and then setKeys(B) before the first
                // posted run, that run loads B and clears keys. The second run then finds null and
                // only logs, so B is applied once.
                if (keys == loaded) {
                    keys = null;
                }
            }
        }
    }
    /**
     * One instance is reused for every post, which is what lets queued refreshes collapse into the
     * latest list.
     */
    private AdapterListUpdater updateAdapter = new AdapterListUpdater();
    
    // Problem dialogs.
    private Runnable connectionErrorStartDialog = new Runnable() {
        // Posted by showAlert through runOnUiThread, so a failure reported from a background
        // thread still builds its dialog on the UI thread.
        public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(m_this);
            builder.setTitle(R.string.dialog_connect_failed);
            builder.setMessage(R.string.dialog_ike_failure);
            builder.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String ss;
                    // m_VpnInfo is read when Retry is pressed, not when the dialog was posted, so
                    // a later showAlert carrying another config changes the retry target. Without
                    // any config, the retry falls back to MasterControl.VPN_NO_NAME.
                    if (m_VpnInfo == null) {
                        ss = MasterControl.VPN_NO_NAME;
                    } else {
                        ss = m_VpnInfo.VPNName;
                    }
                    if (m_Adapter != null) {
                        // No list row is involved, so a fresh holder carrying only the name is
                        // built. Creating the inner class requires the adapter instance.
                        VPNListAdapter.ViewHolder mvh = m_Adapter.new ViewHolder();
                        mvh.data = ss;
                        m_Adapter.connectToVpnNetwork(ss, mvh);
                    }
                }
            });
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Do nothing
                }
            });
            AlertDialog alert = builder.create();            
            alert.show();
        }
    };
    
    private Runnable disconnectErrorStartDialog = new Runnable() {
        // Same retry and cancel pattern as the connection dialog, but Retry calls
        // disconnectFromVpnNetwork.
        public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(m_this);
            builder.setTitle(R.string.dialog_disconnect_failed);
            builder.setMessage(R.string.dialog_ike_failure);
            builder.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String ss;
                    if (m_VpnInfo == null) {
                        ss = MasterControl.VPN_NO_NAME;
                    } else {
                        ss = m_VpnInfo.VPNName;
                    }
                    if (m_Adapter != null) {
                        VPNListAdapter.ViewHolder mvh = m_Adapter.new ViewHolder();
                        mvh.data = ss;
                        m_Adapter.disconnectFromVpnNetwork(ss, mvh);                        
                    }
                }
            });
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Do nothing
                }
            });
            AlertDialog alert = builder.create();            
            alert.show();
        }
    };
    
    /**
     * Sets WorkMenuAboutView so a recreated activity reopens this dialog from onCreate, and
     * cancelling it goes back to idle. The dialog is not passed to setWorkState, so m_dialog is
     * left as it was.
     */
    private void showAboutDialog() {
        // Inflates into a local variable of the same name, so the field m_Root used by the
        // certificate dialog keeps its value.
        View m_Root = getLayoutInflater().inflate(R.layout.about_menu, null);
        AlertDialog m_AlertDlg = new AlertDialog.Builder(this).create();
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resetWorkState();
            }};
        m_AlertDlg.setOnCancelListener(cancelListener);
        m_AlertDlg.setView(m_Root);
        m_AlertDlg.setCancelable(true);
        m_currState = WorkMenuAboutView;
        m_AlertDlg.show();
    }
    
    /**
     * The view is kept in the field m_Root because the OK listener looks the check boxes up again
     * when it is clicked.
     */
    private void showCertValidationDialog() {
        m_Root = getLayoutInflater().inflate(R.layout.cert_validation_menu, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        CheckBox subjectName = (CheckBox)m_Root.findViewById(R.id.subject_name);
        CheckBox keyUsage = (CheckBox)m_Root.findViewById(R.id.key_usage);
        CheckBox unknownRevocation = (CheckBox)m_Root.findViewById(R.id.unknown_revocation);
                
        // The policy returns integers, and any nonzero value shows as checked. If reading throws
        // anything, all three boxes fall back to checked.
        try {
            subjectName.setChecked(m_Policy.getCheckCertSubName() != 0);
            keyUsage.setChecked(m_Policy.getCheckCertKeyUsage() != 0);
            unknownRevocation.setChecked(m_Policy.getCheckCertUnkRevok() != 0);
        }
        catch(Exception e) {
            LOG.e(TAG, "Error with obtaining certificate validation values");
            
            // Default values
            subjectName.setChecked(true);
            keyUsage.setChecked(true);
            unknownRevocation.setChecked(true);
        }

        builder.setCancelable(true);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LOG.i(TAG, "Placeholder for OK Button");
                // Looked up from the field m_Root, that is, from the view of the most recently
                // inflated certificate dialog.
                CheckBox subjectName = (CheckBox) m_Root.findViewById(R.id.subject_name);
                CheckBox keyUsage = (CheckBox) m_Root.findViewById(R.id.key_usage);
                CheckBox unknownRevocation = (CheckBox) m_Root.findViewById(R.id.unknown_revocation);
                boolean subjectNameChecked = false;
                boolean keyUsageChecked = false;
                boolean unknownRevocationChecked = false;
                // A box that cannot be found is saved as false.
                if (subjectName != null) {
                    subjectNameChecked = subjectName.isChecked();
                }
                if (keyUsage != null) {
                    keyUsageChecked = keyUsage.isChecked();
                }
                if (unknownRevocation != null) {
                    unknownRevocationChecked = unknownRevocation.isChecked();
                }
                
                // Save these values
                if (m_Policy != null) {
                    m_Policy.setCheckCertUnkRevok(unknownRevocationChecked);
                    m_Policy.setCheckCertSubName(subjectNameChecked);
                    m_Policy.setCheckCertKeyUsage(keyUsageChecked);
                } else {
                    LOG.e(TAG, "m_Policy is null");
                }
                
                // The work state returns to idle before the dialog closes, so a save triggered
                // during dismissal stores nothing.
                resetWorkState();
                dialog.dismiss();
            }});
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LOG.i(TAG, "Placeholder for CANCEL button");
                // dialog.cancel() also fires the OnCancelListener set below, so resetWorkState
                // runs twice. It only assigns fields, so the repeat changes nothing.
                resetWorkState();
                dialog.cancel();
            }});
        AlertDialog m_AlertDlg = builder.create();
        m_AlertDlg.setView(m_Root);
        m_AlertDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resetWorkState();
            }});
        
        m_AlertDlg.setCancelable(true);
        // The state is set just before show, so a configuration change while the dialog is open
        // restores WorkMenuCertValidation.
        m_currState = WorkMenuCertValidation;
        m_AlertDlg.show();  
        
    }
    
    /**
     * Builds a full-screen, untitled dialog and fills its text view with logs from the utilities
     * service. The layout's own text stays when the service or its binder is missing, when the
     * remote call fails, or when the result is shorter than two characters.
     */
    private void showViewLogDialog() {
         Dialog view_log_dialog = new Dialog(this);
         view_log_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
         view_log_dialog.setContentView(R.layout.log_view);
         view_log_dialog.setCancelable(true);
         view_log_dialog.setTitle(R.string.app_common_title);
         DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
             @Override
             public void onCancel(DialogInterface dialog) {
                 resetWorkState();
             }};
         view_log_dialog.setOnCancelListener(cancelListener);
         
         TextView tv = (TextView)view_log_dialog.findViewById(R.id.failure_log_messages);
         
         String strLogs = null;
         try
         {
             if(m_utilService != null)
             {
                 IKeyVPNServiceUtils utilsService = m_utilService.getUtilsService();
                 if(utilsService != null)
                     strLogs = utilsService.getLogs(500);
             }
             else
             {
                 LOG.e(TAG,"m_utilService is null");
             }
         }
         catch(RemoteException ex)
         {
             LOG.i(TAG, "Call to m_utilService.getUtilsService().getLogs failed.");
         }
         if(tv != null && strLogs != null && strLogs.length() > 1)
         {
             tv.setText(strLogs);
         }
         
         // The window layout is set after the content view so that it applies to the inflated
         // window.
         view_log_dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
         m_currState = WorkMenuLogView;
         view_log_dialog.show();
     }
    
    @Override
    protected void onPause() {
        LOG.d(TAG, "onPause(vv)");
        super.onPause();
    }
    
    /**
     * Releases the adapter lock, which onStart and onStop also do. A URI still held in the global
     * model means a file browse was interrupted, so a load is requested again before the list is
     * refreshed.
     */
    @Override
    protected void onResume() {
        LOG.d(TAG, "onResume(^^)");
        super.onResume();
        VPNListAdapter.releaseLock();
        
        // if file browsing was interrupted, start the file load again
        if (MasterControl.getInstance().getGlobalModel().getField(ModelField.INTENT_INPUT_URI)!=null) {
            LOG.d(TAG, "Initiate file load.");
            Model model = new Model();
            // Uses LOAD_CONFIGFILE_ACTION instead of the BROWSE_CONFIGFILE_ACTION used from the
            // add popup, because a file has already been chosen.
            model.setField(ActivityField.BROWSE_REQUEST, ActivityField.LOAD_CONFIGFILE_ACTION);
            MasterControl.getInstance().requestBrowseFile(model);
        }
        
        // Refreshes on every resume so entries added or changed by other screens appear.
        updateVpnInfo();
    }
    
    @Override
    protected void onStart() {
        LOG.d(TAG, "onStart(^^)");
        super.onStart();
        VPNListAdapter.releaseLock();
    }
    
    @Override
    protected void onStop() {
        LOG.d(TAG, "onStop(vv)");
        super.onStop();
        VPNListAdapter.releaseLock();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.d(TAG, "onCreate(^^)");
        super.onCreate(savedInstanceState);
        LOG.setLogLevel(TAG, LoggerField.LOG_LEVEL_DEBUG);
        m_this = this;

        m_VpnInfo = null;
        // The utilities service is connected early so that log text can be fetched when the log
        // dialog opens.
        m_utilService = RemoteKeyVPNServiceUtilsConn.getInstance(getApplicationContext());
        if(m_utilService != null)
            m_utilService.connectToUtilsService();
        SettingsClient sc = SettingsClient.getInstance();
        // Without a usable settings client, the instance is dropped, the start activity is
        // launched and this one finishes. Everything below is skipped, so m_Adapter stays null.
        if (!sc.isAvailable()) {
            LOG.d(TAG, "onCreate(), Setting Client is unavailable");
            // go to starting activity
            SettingsClient.deleteInstance();
            Intent intent = new Intent(this, MelletraVPNStartActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            finish();          // Destroy myself.
        } else {
            // The view name is set before the adapter is built, because the adapter receives
            // m_ViewName.
            setViewName("VPNStatus");
            setContentView(R.layout.status_view);
            actionBarInit();

            m_ContextMenuName = null;
            m_ContextMenuButtonName = null;
            
            
            createVpnInfoList();
            
            if (m_List != null) {
                LOG.d(TAG, "VPN list size is "+m_List.size());
            } else {
                LOG.d(TAG, "VPN list size is 0");
            }
            // m_List may be null here when the settings client returned no keys.
            m_Adapter = new VPNListAdapter(this, R.layout.status_itemview_plain, m_List, m_ViewName);
            setListAdapter(m_Adapter);
            
            // Paired with popThisActivity in onDestroy.
            pushThisActivity(this);
            
            if (savedInstanceState != null) {
                // Restore value of members from saved state
                m_currState = savedInstanceState.getInt(KEY_SAVEDWORKSTATE);
                m_currVpnName = savedInstanceState.getString(KEY_SAVEDVPNNAME);
                m_CfgFileBytes = savedInstanceState.getByteArray(KEY_SAVEDVPNBYTES);
                if (m_CfgFileBytes != null) {
                    // The config is rebuilt from the saved raw bytes. A decode failure leaves
                    // m_VpnInfo null, which the WorkLoaded case handles.
                    m_VpnInfo = decodeVpnConfigInfo(m_CfgFileBytes);
                }
                
                // Mirrors onSaveInstanceState, which asks the adapter to save its part only for
                // active states.
                if (m_currState != WorkIdle && m_currState != WorkNone ) {
                    m_Adapter.restoreInstanceState(savedInstanceState, m_currState);
                }
                
                switch (m_currState) {
                    case WorkNone:
                    case WorkIdle:
                        LOG.d(TAG, "Saved State is WorkIdle (or None)");
                        resetWorkState();
                        break;
                        
                    case WorkConnect:
                        LOG.d(TAG, "Saved State is WorkConnect");
                        // A null holder is passed because there is no list row view to update
                        // after recreation.
                        m_Adapter.connectToVpnNetwork(m_currVpnName, null);
                        break;
                        
                    case WorkDisconnect:
                        LOG.d(TAG, "Saved State is WorkDisconnect");
                        m_Adapter.disconnectFromVpnNetwork(m_currVpnName, null);
                        break;
                        
                    case WorkDetailStatus:
                        LOG.d(TAG, "Saved State is WorkDetailStatus");
                        m_Adapter.showVpnStatus(m_currVpnName, null);
                        break;
                        
                    case WorkDeleteConfirm:
                        LOG.d(TAG, "Saved State is WorkDeleteConfirm");
                        m_Adapter.showVpnDeleteConfirm(m_currVpnName, null);
                        break;
                        
                    case WorkLoaded:
                        LOG.d(TAG, "Saved State is WorkLoaded");
                        // If the bytes were missing or failed to decode, the activity goes idle
                        // instead of showing an empty loaded dialog.
                        if (m_VpnInfo != null) {
                            m_Adapter.displayLoadedDialogView(m_VpnInfo);
                        } else {
                            resetWorkState();
                        }
                        break;
                        
                    case WorkMenuLogView:
                        LOG.d(TAG, "Saved state is WorkMenuLogView");
                        showViewLogDialog();
                        break;
                        
                    case WorkMenuAboutView:
                        LOG.d(TAG, "Saved state is WorkMenuAboutView");
                        showAboutDialog();
                        break;
                        
                    case WorkMenuCertValidation:
                        LOG.d(TAG, "Saved state is WorkMenuCertValidation");
                        showCertValidationDialog();
                        break;
                        
                    default:
                        break;
                }
            } else {
                resetWorkState();
            }
            
            // Reached only on the path where the settings client is available.
            MasterControl.getInstance().setStatusActivity(this);
        } 
    }
    
    @Override
    protected void onDestroy() {
        LOG.d(TAG, "onDestroy(vv)");
        // Dropping the adapter makes later AdapterListUpdater runs and updateVpnInfo calls only
        // log.
        m_List = null;
        m_Adapter = null; 
        m_ContextMenuButtonName = null;
        m_ContextMenuName = null;
        m_VpnInfo = null;
        m_onContextVpnInfo = null;
        m_currState = WorkNone;
        m_currVpnName = null;
        m_this = null;
        super.onDestroy();
        popThisActivity(this);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        LOG.d(TAG, "onActivityResult: requestCode = "+requestCode+" resultCode = "+resultCode);
        super.onActivityResult(requestCode, resultCode, intent);
        String name, id, parentId;
        name = null;
        parentId = null;
        id = null;
        int action = ActivityField.NO_ACTION;
        if( resultCode == Activity.RESULT_OK) {
            Bundle b = null;
            if (intent != null) {
                b = intent.getExtras();
            }
            if (b != null) {
                action = b.getInt("ReturnAction", ActivityField.NO_ACTION);
                name = b.getString("ViewName");
                parentId = b.getString("ViewParent");
            }
            // The defaults keep the equals calls below from seeing null. Because a null intent
            // leaves name as "no name", the FileBrowser branch always has a non-null intent.
            if (name == null)
                name = "no name";
            if (id == null)
                id = "no id";
            LOG.d(TAG, "name is "+name+" parentId is  id is "+id);
            
            VpnConfigInfo vpn;
            if (name.equals("FileBrowser")) {
                m_CfgFileBytes = null;
                // The bytes are kept in m_CfgFileBytes so that a save during the loaded dialog can
                // store them. A missing extra leaves nothing shown.
                m_CfgFileBytes = intent.getByteArrayExtra("ConfigFileBytes");
                if (m_CfgFileBytes != null) {
                    vpn = decodeVpnConfigInfo(m_CfgFileBytes);
                    if (vpn != null) {
                        m_Adapter.displayLoadedDialogView(vpn);
                    } else {
                        showConfigLoadError();
                    }
                }
            } else if (name.equals("Options")) {
                if (action == ActivityField.EXIT_ACTION) { 
                }
            }
        }
    }
    
    /**
     * Parses a config from an in-memory byte array. An IOException is logged and yields null,
     * while other exceptions propagate. Callers only pass non-null arrays.
     */
    private VpnConfigInfo decodeVpnConfigInfo(byte [] data) {
        VpnConfigInfo vpn;
        try {
            InputStream stream = new ByteArrayInputStream(data);
            vpn = VpnInfoHelper.unmarshall(stream);
            LOG.d(TAG, "VPN Config file data decoded successfully.");
        } catch (IOException e) {
            LOG.e(TAG, "VPN Config file data decode failed.");
            e.printStackTrace();
            vpn = null;
        }
        return vpn;            
    }
    
    /**
     * Returns to idle and forgets the VPN name, the dialog and the loaded bytes. It does not
     * dismiss m_dialog.
     */
    public void resetWorkState() {
        m_currState = WorkIdle;
        m_currVpnName = null;
        m_dialog = null;
        m_CfgFileBytes = null;
    }
    
    /**
     * Records an action in progress for onSaveInstanceState. m_CfgFileBytes is left untouched, so
     * loaded bytes stay available for saving.
     */
    public void setWorkState(int workstate, String vpnname, Dialog dialog) {
        m_currState = workstate;
        m_currVpnName = vpnname;
        m_dialog = dialog;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Idle and none states save nothing, so a restore sees no key and defaults to WorkNone.
        if (m_currState != WorkNone && m_currState != WorkIdle ) {
            // Save the values we need to keep state
            outState.putInt(KEY_SAVEDWORKSTATE, m_currState);
            outState.putString(KEY_SAVEDVPNNAME, m_currVpnName);
            outState.putByteArray(KEY_SAVEDVPNBYTES, m_CfgFileBytes);
            
            // Now, save pertinent information on the adapter
            m_Adapter.onSaveInstanceState(outState, m_currState);
            
            // Dismissing here prevents the window from outliving the activity. onCreate recreates
            // the dialog from the saved state.
            if (m_dialog != null) {
                // Destroy the dialog and remember to recreate it later as needed.
                m_dialog.dismiss();
                m_dialog = null;
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        LOG.d(TAG, "===============>  onCreateOptionsMenu::resource name is "+m_ViewName);
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.applevelmenu, menu);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LOG.d(TAG, "onOptionsItemSelected");
        
        // Every id, including unknown ones, reports the selection as handled by returning true.
        switch (item.getItemId()) {
        case R.id.applevel_view_log:
            showViewLogDialog();
            break;
            
        case R.id.applevel_cert_validation:
            showCertValidationDialog();
            break;
            
        case R.id.applevel_about:
            showAboutDialog();
            break;
            
        default:
            break;
        }
        return true;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        LOG.d(TAG, "onConfigurationChanged");
        
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // From the GUI design, we need to provide appropriate context menus depending on the VPN Status
        // This function will create the menu items for us

        super.onCreateContextMenu(menu, v, menuInfo);
        String moname;
        
        LOG.i(TAG, "onCreateContextMenu");
        
        // Plain text views and linear layouts get no menu. Only other views, such as list rows,
        // reach the status-based menu.
        if (v instanceof TextView) {
            LOG.i(TAG, "Ignored... V");
        } else if (v instanceof LinearLayout) {
            LOG.i(TAG, "Ignored... L");
        } else {
            // We got the context of the listitem
            m_ContextMenuName = (TextView)v.findViewById(R.id.name);
            
            moname = null;
            // The name is taken from the row's name text view. A missing or empty name builds no
            // menu items.
            if (m_ContextMenuName != null && m_ContextMenuName.getText() != null) {
                moname = m_ContextMenuName.getText().toString();
            }
            if (moname == null || moname.length() == 0) {
                LOG.w(TAG, "Found bad VPN name!");
            } else {
                // If the settings cannot be read, a default config with the same name is used so
                // that status lookup and the actions still have a target.
                m_onContextVpnInfo = SettingsClient.getInstance().retrieve(moname);
                if (m_onContextVpnInfo == null) {
                    LOG.d(TAG, "onCreateContextMenu: Unable to retrieve VPN settings.");
                    Toast.makeText(this, R.string.toast_failed_reading, Toast.LENGTH_SHORT).show();
                    // Use a default value
                    m_onContextVpnInfo = new VpnConfigInfo(moname);
                }
                
                int mostate = SettingsClient.getInstance().getStatus(m_onContextVpnInfo.VPNName);
                m_ContextMenuButtonName = m_onContextVpnInfo.VPNName;
                LOG.d(TAG, "m_ContextMenuButtonName = "+m_ContextMenuButtonName);
                
                getMenuInflater().inflate(R.menu.vpnitemclickmenu, menu);
                boolean enable_edit = false, enable_status, enable_del, enable_conn, enable_disc;
                enable_del = false;
                enable_conn = false;
                enable_disc = false;
                enable_status = true;
                
                // Admin profiles never get edit or delete. Example: status 1 for a non-admin
                // profile while VPNListAdapter.connectState is false enables edit, delete, connect
                // and status, and leaves disconnect off. Status 0 never enables connect or
                // disconnect, and status 3 allows at most delete and status. Any status outside
                // the listed values also disables status, so every item is off.
                switch (mostate) {
                case 0 :
                    if (!m_Policy.isAdminProfile(moname)) {
                        enable_edit = true;
                        enable_del = true;
                    }
                    enable_conn = false;
                    enable_disc = false;
                    break;
                    
                case 1 :
                case 5 :
                    if (!m_Policy.isAdminProfile(moname)) {
                        if(!VPNListAdapter.connectState) enable_edit = true;
                        enable_del = true;
                    }
                    if(!VPNListAdapter.connectState)
                        enable_conn = true;
                    enable_disc = false;
                    break;
                    
                case 2 :
                case 4 :
                case 7 :
                    enable_edit = false;
                    if (!m_Policy.isAdminProfile(moname)) {
                        enable_del = true;
                    }
                    enable_conn = false;
                    if(!VPNListAdapter.disconnectState) 
                        enable_disc = true;
                    break;
                    
                case 3 :
                    enable_edit = false;
                    if (!m_Policy.isAdminProfile(moname)) {
                        enable_del = true;
                    }
                    enable_conn = false;
                    enable_disc = false;
                    break;
                
                default:
                    enable_status = false;
                    LOG.d(TAG, "Invalid Status...");
                    break;
                }
                MenuItem mi;
                mi = menu.findItem(R.id.vpnitem_edit);
                if (mi != null) mi.setEnabled(enable_edit);
                mi = menu.findItem(R.id.vpnitem_status);
                if (mi != null) mi.setEnabled(enable_status);
                mi = menu.findItem(R.id.vpnitem_delete);
                if (mi != null) mi.setEnabled(enable_del);
                mi = menu.findItem(R.id.vpnitem_connect);
                if (mi != null) mi.setEnabled(enable_conn);
                mi = menu.findItem(R.id.vpnitem_disconnect);
                if (mi != null) mi.setEnabled(enable_disc);
                mi = menu.findItem(R.id.vpnitem_saveconfig);
                // Save config is hidden in every status.
                if (mi != null) mi.setVisible(false);
            }
        }
    }    
    
    /**
     * Acts on m_onContextVpnInfo from the last menu built. The two name fields are cleared after
     * any selection, but the config reference is kept.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        LOG.d(TAG, "onContextItemSelected");
        
        switch (item.getItemId()) {
        case R.id.vpnitem_edit:
            LOG.d(TAG, "Edit was Selected");
            // Edit passes the row's name TextView along with the config.
            MasterControl.getInstance().requestViewUpdate(m_ContextMenuName, ActivityField.EDIT_VPN_INFO_EVENT, null, m_onContextVpnInfo);
            break;
        case R.id.vpnitem_status:
            LOG.d(TAG, "Status was Selected");
            m_Adapter.showVpnStatus(m_onContextVpnInfo.VPNName, null);
            break;
        case R.id.vpnitem_connect:
            LOG.d(TAG, "Connect was Selected");
            m_Adapter.connectToVpnNetwork(m_onContextVpnInfo.VPNName, null);
            break;
        case R.id.vpnitem_disconnect:
            LOG.d(TAG, "Disconnect was Selected::Button Name is " + m_ContextMenuButtonName);
            m_Adapter.disconnectFromVpnNetwork(m_onContextVpnInfo.VPNName, null);
            break;
        case R.id.vpnitem_delete:
            LOG.d(TAG, "Delete was Selected::Button Name is " + m_ContextMenuButtonName);
            m_Adapter.showVpnDeleteConfirm(m_onContextVpnInfo.VPNName, null);
            break;
        case R.id.vpnitem_saveconfig:
            LOG.d(TAG, "Save was Selected");
            MasterControl.getInstance().requestVpnConfigFileSave(m_onContextVpnInfo);
            break;
        default:
            LOG.d(TAG, "Selection was not founded...");
            break;
        }
        
        m_ContextMenuName = null;
        m_ContextMenuButtonName = null;
        return true;
    }
    
    @Override
    public int getType() {
        return ActivityField.LIST_ACTIVITY;
    }
    
    @Override
    public void onViewActivate(Activity activity, View v) {
        LOG.d(TAG, "onViewActivate");
    }
    
    /**
     * Has no buttons, so it closes only by back or by touching outside.
     */
    public void showConfigLoadError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_vpn_config);
        builder.setMessage(R.string.dialog_load_vpn_failed);
        Dialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * The chosen label is passed to onVpnSettingsClick, which compares it with three menu strings.
     * The array entries must therefore match those strings exactly for an entry to trigger
     * anything.
     */
    public void showAddVPNPopup(View v) {
        LOG.d(TAG, "showAddVPNPopup");
        Dialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.menu_vpn_config)
            .setItems(R.array.vpnconfig_add_with_file,
               new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String [] items = getResources().getStringArray(R.array.vpnconfig_add_with_file);
                    onVpnSettingsClick(items[which]);
                }})
                .create();
        // Touching outside does not close the popup; only a choice or back does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    
    private boolean onVpnSettingsClick(String item) {
       // handled becomes true only in the manual branch. The web and file branches start their
       // requests but return false. The caller ignores the result.
       boolean handled = false;
       LOG.d(TAG, "onVpnSettingsClick "+item);
       if( item.equals(m_this.getResources().getString(R.string.menu_manual_config))) 
       {
            // The remainder keeps the id a non-negative int. For example, 1,000,000,000,000 ms
            // modulo 2,147,483,647 gives 1,420,104,145.
            VpnEnvInfo envinfo = new VpnEnvInfo((int)(System.currentTimeMillis() % Integer.MAX_VALUE));
            VpnConfigInfo info = new VpnConfigInfo(MasterControl.VPN_NO_NAME);
            MasterControl.getInstance().requestViewUpdate(null, ActivityField.ADD_NEW_VPN_EVENT, envinfo, info);
            handled = true;
       } 
       else if( item.equals(m_this.getResources().getString(R.string.menu_loadconfig_http)))
       {
           Model model = new Model();
           model.setField(ActivityField.SERVER_SETTINGS_REQUEST, ActivityField.RETRIEVE_SETTINGS);
           MasterControl.getInstance().requestVPNConfigFromWeb(model);
           LOG.d(TAG, "none of the above");
       } 
       else if(item.equals(m_this.getResources().getString(R.string.menu_loadconfig_file)))
       {
           Model model = new Model();
           model.setField(ActivityField.BROWSE_REQUEST, ActivityField.BROWSE_CONFIGFILE_ACTION);
           MasterControl.getInstance().requestBrowseFile(model);
           LOG.d(TAG, "none of the above");
       }
       else
       {
           LOG.d(TAG, "default");
           handled = false;
       }
       return handled;
    }

    private void showToastMessage(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        // Shows the toast centered, shifted by half of its default offsets.
        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
        toast.show();
    }
    
    // Not exactly the xml onclick as i want the view even for list buttons
    public void buttonClicked(View v) {
        LOG.d(TAG, "buttonClicked::view name is "+m_ViewName);
        // The button is matched by its label, so the Add button must show the button_add_new_vpn
        // string. The cast assumes v is a Button.
        Button b = (Button)v;
        String bname = b.getText().toString();
        
        if (bname.equals(getString(R.string.button_add_new_vpn))) {
            showAddVPNPopup(v); 
        } else {
            LOG.d(TAG, "button does not exist...");
        }
    }
    
    
    /**
     * Synchronized so that concurrent callers build and post their lists one at a time. It can run
     * off the UI thread because only the posted updater touches the adapter. A null key list
     * becomes an empty list, which clears the display.
     */
    public synchronized void updateVpnInfo() {
        LOG.d(TAG, "updateVpnInfo");

        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> global = SettingsClient.getInstance().allKeys();

        if (global != null) {
            names = global;
        }

        if (names != null) {
            Collections.sort(names);
        }

        // Now tell the Adapter about it.
        if (m_Adapter != null) {
            if (updateAdapter != null) {
                updateAdapter.setKeys(names);
                runOnUiThread(updateAdapter);
            } else {
                LOG.d(TAG, "updateVpnInfo: updateAdapter is null.");
            }
        } else {
            LOG.d(TAG, "updateVpnInfo: m_Adapter is null.");
        }
    }
    
    
    /**
     * m_OnFinishedDone makes repeated calls, such as from onCreate's bail-out or the back key,
     * finish only once. The caller always receives RESULT_OK with EXIT_ACTION and this screen's
     * name.
     */
    @Override
    public void finish() {
        if (m_OnFinishedDone) {
            LOG.d(TAG, "finish() already called. Skipping.");
        } else {
            LOG.d(TAG, "finish()");
            m_OnFinishedDone = true;
            
            LOG.d(TAG, "===============>  finish::View Name is "+m_ViewName);
            LOG.d(TAG, "===============>  request is "+m_ReturnRequest+" and action is "+m_ReturnAction);
            
            Intent intent = new Intent();
            intent.putExtra("ViewName", m_ViewName);
            intent.putExtra("ReturnRequest", m_ReturnRequest);
            intent.putExtra("ReturnAction", ActivityField.EXIT_ACTION);
            setResult(Activity.RESULT_OK, intent);
            super.finish();
        }
    }
    
    /**
     * Can be called from any thread because the dialogs are posted to the UI thread. A null info
     * keeps the previous target, and alert types other than the two failure codes do nothing.
     */
    public void showAlert(int alert_type, VpnConfigInfo info) {
        if (info != null) {
            m_VpnInfo = info;
        }
        
        if (alert_type == MasterControl.ALERT_FAILED_CONNECTION) {
            runOnUiThread(connectionErrorStartDialog);
        }
        
        if (alert_type == MasterControl.ALERT_FAILED_DISCONNECT) {
            runOnUiThread(disconnectErrorStartDialog);
        }
    }
    /**
     * Sorts the backend keys and stores them as the initial adapter list. m_List stays null if the
     * backend returns null.
     */
    private void createVpnInfoList() {
        LOG.d(TAG, "createVpnInfoList");
        ArrayList<String> names = SettingsClient.getInstance().allKeys();

        if (names != null) {
            Collections.sort(names);
        }
        
        m_List = names;
    }
    
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        LOG.d(TAG, "onKeyDown");
        boolean res = false;
        // Back finishes this screen and tells MasterControl to pop its control stack, and the
        // event is consumed. Other keys return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LOG.d(TAG, "Options KEYCODE_BACK");
            finish();
            MasterControl.getInstance().stateChange(MasterControl.POP_CONTROL, 0, null);
            res = true;
        }
        return res;
    }
    
    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event) {
        LOG.d(TAG, "onKeyUp");
        boolean res = false;
        // Consuming the back release keeps the default key-up handling from running onBackPressed
        // after onKeyDown already finished the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            res = true;
        }
        return res;
    }
    
    private void actionBarInit()
    {
        // Replaces the action bar title and home area with the custom actionbar layout on the
        // banner background.
        ActionBar ab = getActionBar();
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = (LayoutInflater) this .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.actionbar, null);

        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.banner_background));

        ab.setCustomView(v);

        ab.setDisplayShowHomeEnabled(false);
        
    }
}
