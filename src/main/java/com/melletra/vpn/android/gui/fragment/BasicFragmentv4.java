/*
 * Shows a VPN profile's basic settings as a seven-row list and edits each row in its own dialog.
 * Each row is a map in m_Categories, and setMapValues writes display text from m_Info into it. A
 * row click stores the row position in m_DialogType. That value then selects the layout in
 * showDialog, the widget wiring in onViewCreated, and the reader that positiveResult uses to copy
 * widget state back into m_Info. Row 3 pushes a KeyCertFragmentv4 instead of a dialog. Unconfirmed
 * subnet edits from the tunnel dialog are kept in m_mirrorInfo and the saved-state Bundle, so they
 * survive recreation until that dialog is confirmed or cancelled.
 */
package com.melletra.vpn.android.gui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.text.method.QwertyKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.Toast;

import com.melletra.vpn.android.gui.R;
import com.melletra.vpn.android.gui.adapter.ConfigAdapter;
import com.melletra.vpn.android.gui.control.MasterControl;
import com.melletra.vpn.android.gui.listener.DialogResultListener;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.logger.LoggerField;
import com.melletra.vpn.android.gui.model.CertInfo;
import com.melletra.vpn.android.gui.model.VpnConfigInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the checkbox and row-click listener for the authentication dialog and as the
 * DialogResultListener of every edit dialog. Each callback branches on m_DialogType, so it must
 * hold the position of the dialog currently open.
 */
public class BasicFragmentv4 extends ListFragment
	implements ConfigFragment, DialogResultListener, OnCheckedChangeListener, OnClickListener {
	
	private static final String TAG		 = BasicFragmentv4.class.getSimpleName();
	private static final Logger LOG		 = Logger.getInstance();
	
	/**
	 * Only the table editor checks this limit: its add handler does nothing once three subnet rows
	 * exist.
	 */
	private static final int MAX_SUBNET_SIZE = 3;
	
	/* private classes for configuration items */
	protected class MapUpdater implements Runnable {
		/**
		 * Runs on the UI thread after updateInfo posts it. It does nothing while no view exists,
		 * because getListView needs the content view. Otherwise it applies the auth-method rules,
		 * refreshes every row text and redraws the visible rows.
		 */
		public void run() {
			if (mViewCreated) {
				checkSettingsConsistency();
				setMapValues();
				ListView lv = getListView();
				if (lv != null) {
					LOG.d(TAG, "invalidate list");
					lv.invalidateViews();
				}
			}
		}
	}
	
	/**
	 * Accepts only decimal digits, upper-case A to F, dot and colon, so one field can take dotted
	 * IPv4 or colon-separated IPv6 text. It reports a numeric input type.
	 */
	protected class IPv6KeyListener extends NumberKeyListener {
		private final char[] m_List = new char[]{'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F','.',':'};
		@Override
		protected char[] getAcceptedChars() {
			return m_List;
		}
		@Override
		public int getInputType() {
			return InputType.TYPE_CLASS_NUMBER;
		}
	}

	/**
	 * Treats an array of RadioButtons as one exclusive choice. The array index is the value that
	 * setInitial, getCurrentIndex and the layout switchers work with.
	 */
	protected class RadioHelper {
		private RadioButton[] m_Buttons;
		
		public RadioHelper(RadioButton[] b) {
			m_Buttons = b;
		}
	
		/**
		 * Returns the first checked index, or 0 when none is checked, so an empty group reads as
		 * the first option. Example: states {off, on, off} give 1.
		 */
		public int getCurrentIndex() {
			int idx = 0;
			for (int i=0; i<m_Buttons.length; i++) {
				if (m_Buttons[i].isChecked()) { idx = i; break; }
			}
			return idx;
		}
		
		/**
		 * Out-of-range indices are ignored and every button keeps its layout state. For example,
		 * an IKE version of 0 becomes index -1 in the caller and nothing gets checked.
		 */
		public void initialButton(int idx) {
			if (idx >= 0 && idx < m_Buttons.length) {
				m_Buttons[idx].setChecked(true);
				activateButton(idx);
			}
		}
		
		/**
		 * Only unchecks the other buttons and never checks idx itself, so callers run it after
		 * that button is already checked. A bad index changes nothing.
		 */
		public void activateButton(int idx) {
			if (idx >= 0 && idx < m_Buttons.length) {
				for (int i=0; i<m_Buttons.length; i++) {
					if (i != idx) m_Buttons[i].setChecked(false);
				}
			}
		}
		
		/**
		 * Finds the view's index by equals. A view outside the group leaves all buttons as they
		 * are.
		 */
		public void activateButton(View b) {
			int vIdx = -1;
			for (int i=0; i<m_Buttons.length; i++) {
				if (b.equals(m_Buttons[i])) {
					vIdx = i;
					break;
				}
			}
			if (vIdx != -1) activateButton(vIdx);
		}
		
		/**
		 * Returns null when nothing is checked, unlike getCurrentIndex, which reports 0 in that
		 * case.
		 */
		public CompoundButton getCurrentActive() {
			for (int i=0; i<m_Buttons.length; i++) {
				if (m_Buttons[i].isChecked()) return m_Buttons[i];
			}
			return null;
		}
	}
	
	/**
	 * Copies every edit of one EditText into one slot of a list it shares with its owner, so the
	 * list always holds the text currently typed.
	 */
	protected class TunnelTextWatcher implements TextWatcher {
		private int m_Pos;
		private ArrayList<String> m_Data;
		
		public TunnelTextWatcher(ArrayList<String> data) {
			m_Data = data;
		}
		
		/**
		 * Must be called before the first edit, or the default position 0 overwrites the first
		 * entry. Views that are reused for another row call it again so the watcher follows the
		 * new position.
		 */
		public void setPosition(int pos) {
			m_Pos = pos;
		}
		
		public ArrayList<String> getCurrText() {
			return m_Data;
		}
		
		/**
		 * Replaces the slot at m_Pos. A position at or past the list end makes ArrayList.set
		 * throw, so watcher positions must track list removals.
		 */
		@Override
		public void afterTextChanged(Editable s) {
			String text = s.toString();
			m_Data.set(m_Pos, text);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}
	}
	
	/**
	 * Backs a ListView of subnet/mask rows with two parallel lists copied from the config, where
	 * index i in one list pairs with index i in the other. The add and remove buttons grow or
	 * shrink both lists together. loadIntoInfo or loadMirrorIntoInfo copy the lists back on
	 * confirm or on save.
	 */
	protected class TunnelConfigSubnetAdapter extends BaseAdapter implements OnClickListener {
		private ListView m_View;
		private LayoutInflater m_Inflater;
		/**
		 * One watcher per inflated row view. A reused row keeps its watcher and only gets a new
		 * position.
		 */
		private HashMap<View, TunnelTextWatcher> m_NetWatcher;
		private HashMap<View, TunnelTextWatcher> m_MaskWatcher;
		private ArrayList<String> m_Subnets;
		private ArrayList<String> m_Submasks;
		
		/**
		 * Copies the pairs by index, so SubnetMask must be at least as long as Subnet, or get
		 * throws.
		 */
		public TunnelConfigSubnetAdapter(ListView lv,
				   LayoutInflater infl, VpnConfigInfo info) {
			m_View = lv;
			m_Inflater = infl;
			
			m_NetWatcher = new HashMap<View,TunnelTextWatcher>();
			m_MaskWatcher = new HashMap<View,TunnelTextWatcher>();
			m_Subnets = new ArrayList<String>();
			m_Submasks = new ArrayList<String>();
			for (int i=0; i<info.Subnet.size(); i++) {
				m_Subnets.add(info.Subnet.get(i));
				m_Submasks.add(info.SubnetMask.get(i));
			}
		}
		
		/**
		 * button1 appends an empty pair. icon1 removes the pair of the row holding the tapped
		 * icon, with the row found through getPositionForView. Both then refresh the list.
		 */
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.button1) {
				LOG.d(TAG, "Add subnet");
				m_Subnets.add("");
				m_Submasks.add("");
				notifyDataSetChanged();
				m_View.invalidateViews();
			}
			else if (v.getId() == R.id.icon1) {
				final int pos = m_View.getPositionForView(v);
				LOG.d(TAG, "Rm subnet #" + pos);
				m_Subnets.remove(pos);
				m_Submasks.remove(pos);
				notifyDataSetChanged();
				m_View.invalidateViews();
			}
		}
		
		/**
		 * Writes into the fragment's m_Info. Its lists are cleared first, so pairs removed in the
		 * dialog disappear and are not left behind.
		 */
		public void loadIntoInfo() {
			m_Info.Subnet.clear();
			m_Info.SubnetMask.clear();
			for(int i=0; i<m_Subnets.size(); i++) {
				m_Info.Subnet.add(m_Subnets.get(i));
				m_Info.SubnetMask.add(m_Submasks.get(i));
			}
		}
		
		/**
		 * Same copy into m_mirrorInfo, whose two lists must already exist.
		 */
		public void loadMirrorIntoInfo() {
			m_mirrorInfo.Subnet.clear();
			m_mirrorInfo.SubnetMask.clear();
			for(int i=0; i<m_Subnets.size(); i++) {
				m_mirrorInfo.Subnet.add(m_Subnets.get(i));
				m_mirrorInfo.SubnetMask.add(m_Submasks.get(i));
			}
		}
		
		public void onDestroy() {
			m_NetWatcher = null;
			m_MaskWatcher = null;
		}

		@Override
		public int getCount() {
			return m_Subnets.size();
		}

		@Override
		public Object getItem(int position) {
			return m_Subnets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a row and attaches a watcher to each field only when no reused view is
		 * supplied. Every call then points both watchers at this position and writes the stored
		 * strings into the fields.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				v = m_Inflater.inflate(R.layout.tabbed_config_tunnel_subnet_rows, null);
				
				ImageView iv = (ImageView)v.findViewById(R.id.icon1);
				if (iv != null) {
					iv.setOnClickListener(this);
				}
				EditText et = (EditText)v.findViewById(R.id.text1);
				TunnelTextWatcher tw = new TunnelTextWatcher(m_Subnets);
				m_NetWatcher.put(v, tw);
				if (et != null) {
					et.addTextChangedListener(tw);
				}
				et = (EditText)v.findViewById(R.id.text2);
				tw = new TunnelTextWatcher(m_Submasks);
				m_MaskWatcher.put(v, tw);
				if (et != null) {
					et.addTextChangedListener(tw);
				}
			}

			if (v != null) {
				String net = m_Subnets.get(position);
				String mask = m_Submasks.get(position);
				
				EditText et = (EditText)v.findViewById(R.id.text1);
				TunnelTextWatcher tw = m_NetWatcher.get(v);
				// Position is set before setText because setText fires afterTextChanged. Done in
				// the other order, the watcher would copy this row's text into the slot of the row
				// the view showed before.
				tw.setPosition(position);
				if (et != null) {
					et.setText(net);
				}
				EditText et1 = (EditText)v.findViewById(R.id.text2);
				tw = m_MaskWatcher.get(v);
				tw.setPosition(position);
				if (et1 != null) {
					et1.setText(mask);
				}
			}

			return v;
		}
	}

	/**
	 * Table-based editor for the same subnet/mask pairs. It rebuilds every TableLayout row from
	 * the two lists after each add or remove and tags each remove icon with its row index.
	 */
	protected class TunnelConfigSubnetListener implements OnClickListener {
		private TableLayout m_Table;
		private LayoutInflater m_Inflater;
		/**
		 * Shadows the fragment's m_Info: loadIntoInfo writes into the object passed to the
		 * constructor.
		 */
		private VpnConfigInfo m_Info;
		private HashMap<View, TunnelTextWatcher> m_NetWatcher;
		private HashMap<View, TunnelTextWatcher> m_MaskWatcher;
		private ArrayList<String> m_Subnets;
		private ArrayList<String> m_Submasks;
		
		public TunnelConfigSubnetListener(TableLayout lt,
				                          LayoutInflater li,
				                          VpnConfigInfo info) {
			m_Table = lt;
			m_Inflater = li;
			m_Info = info;
			
			m_NetWatcher = new HashMap<View,TunnelTextWatcher>();
			m_MaskWatcher = new HashMap<View,TunnelTextWatcher>();
			m_Subnets = new ArrayList<String>();
			m_Submasks = new ArrayList<String>();
			
			// An empty config still yields one blank subnet/mask pair, so the table never opens
			// without a row to type into.
			int size = info.Subnet.size();
			if (size == 0) size = 1;
			
			for (int i=0; i<size; i++) {
				if (i < info.Subnet.size()) {
					m_Subnets.add(info.Subnet.get(i));
					m_Submasks.add(info.SubnetMask.get(i));
				} else {
					m_Subnets.add("");
					m_Submasks.add("");
				}
			}
			setTable();
		}
		
		public void loadIntoInfo() {
			m_Info.Subnet.clear();
			m_Info.SubnetMask.clear();
			for(int i=0; i<m_Subnets.size(); i++) {
				m_Info.Subnet.add(m_Subnets.get(i));
				m_Info.SubnetMask.add(m_Submasks.get(i));
			}
		}
		
		/**
		 * Writes into the fragment's m_mirrorInfo and skips the copy entirely when that object or
		 * either of its lists is null.
		 */
		public void loadMirrorIntoInfo() {
			if (m_mirrorInfo != null) {
				if (m_mirrorInfo.Subnet != null && m_mirrorInfo.SubnetMask != null) {
					m_mirrorInfo.Subnet.clear();
					m_mirrorInfo.SubnetMask.clear();
					for(int i=0; i<m_Subnets.size(); i++) {
						m_mirrorInfo.Subnet.add(m_Subnets.get(i));
						m_mirrorInfo.SubnetMask.add(m_Submasks.get(i));
					}
				}
			}
		}
		
		/**
		 * Add stops at MAX_SUBNET_SIZE; with three rows present a tap does nothing. Remove reads
		 * the Integer tag that setTable set. Because the whole table is rebuilt after each change,
		 * the tags always equal the current list positions.
		 */
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.button1) {
				LOG.d(TAG, "Add subnet");
				if (MAX_SUBNET_SIZE > m_Subnets.size()) {
					m_Subnets.add("");
					m_Submasks.add("");
					setTable();
				}
			}
			else if (v.getId() == R.id.icon1) {
				Integer p = (Integer) v.getTag();
				if (p != null) {
					final int pos = p.intValue();
					LOG.d(TAG, "Rm subnet #" + pos);
					m_Subnets.remove(pos);
					m_Submasks.remove(pos);
					setTable();
				}
			}
		}
		
		/**
		 * Removes all rows and inflates one per pair, each with fresh watchers bound to a fixed
		 * position. Each field gets its text before its watcher is attached, so filling a row does
		 * not write back into the lists. If any expected view is missing, the loop stops: later
		 * pairs stay in the lists but get no row.
		 */
		private void setTable() {
			LOG.d(TAG, "setTable - " + m_Subnets.size());
			m_Table.removeAllViews();

			for (int i=0; i<m_Subnets.size(); i++) {
				View row = m_Inflater.inflate(R.layout.tabbed_config_tunnel_subnet_single_row, null);
				if (row == null) break;
				
				ImageView iv = (ImageView)row.findViewById(R.id.icon1);
				if (iv == null) break;
				iv.setOnClickListener(this);
				iv.setTag(Integer.valueOf(i));
				
				EditText et = (EditText)row.findViewById(R.id.text1);
				if (et == null) break;
				et.setText(m_Subnets.get(i));
				TunnelTextWatcher tw = new TunnelTextWatcher(m_Subnets);
				m_NetWatcher.put(row, tw);
				tw.setPosition(i);
				et.addTextChangedListener(tw);
				
				EditText et1 = (EditText)row.findViewById(R.id.text2);
				if (et1 == null) break;
				et1.setText(m_Submasks.get(i));
				tw = new TunnelTextWatcher(m_Submasks);
				m_MaskWatcher.put(row, tw);
				tw.setPosition(i);
				et1.addTextChangedListener(tw);
				
				m_Table.addView(row);
			}
		}
	} 

	/**
	 * Handles the five-button IKE identity choice. It hides the switch1 panel for indices 0 and 1
	 * and shows it, with a full-keyboard value field, for indices 2 to 4.
	 */
	protected class IKEIdentityConfigSwitcher implements OnCheckedChangeListener, OnClickListener {
		RadioHelper m_Radio;
		LinearLayout m_Layout;
		
		public IKEIdentityConfigSwitcher(RadioHelper r, View root) {
			m_Radio = r;
			m_Layout = (LinearLayout)root.findViewById(R.id.switch1);
		}
		
		/**
		 * Checks the starting button and then sets the panel to match it.
		 */
		public void setInitial(int idx) {
			m_Radio.initialButton(idx);
			updateLayout();
		}
		
		/**
		 * Used when existing widget state is kept: visibility comes from the checked button rather
		 * than from m_Info.
		 */
		public void updateLayout() {
			int idx = m_Radio.getCurrentIndex();
			if (m_Layout != null) {
				if (idx == 0 || idx == 1) {
					m_Layout.setVisibility(View.GONE);
				} else {
					m_Layout.setVisibility(View.VISIBLE);
					EditText t1 = (EditText)m_Layout.findViewById(R.id.text1);
					t1.setKeyListener(QwertyKeyListener.getInstanceForFullKeyboard());
				}
			}
		}

		/**
		 * Only a newly checked button acts. It unchecks the others, and the resulting unchecked
		 * callbacks fall through here because isChecked is false. Then rbutton1 or rbutton2 hides
		 * the panel and any other button shows it.
		 */
		@Override
		public void onCheckedChanged(CompoundButton b, boolean isChecked) {
			LOG.d(TAG, "onCheckedChanged");
			if (b != null && m_Layout != null) {
				if (isChecked) {
					m_Radio.activateButton(b);
					if (b.getId() == R.id.rbutton1 || b.getId() == R.id.rbutton2) {
						m_Layout.setVisibility(View.GONE);
					} else {
						m_Layout.setVisibility(View.VISIBLE);
						EditText t1 = (EditText)m_Layout.findViewById(R.id.text1);
						if (t1 != null) {
							t1.setKeyListener(QwertyKeyListener.getInstanceForFullKeyboard());
						}
					}
				}
			}
		}
		
		/**
		 * A tap on a row container checks the button inside it, found by TAG_RADIO, and that in
		 * turn runs onCheckedChanged.
		 */
		@Override
		public void onClick(View v) {
			View r = v.findViewWithTag(TAG_RADIO);
			if (r != null) {
				LOG.d(TAG, "IKE-onClick");
				CompoundButton b = (CompoundButton)r;
				b.setChecked(true);
			}
		}
	}
	
	/**
	 * Handles the two-button IKE version choice, which has no dependent panel.
	 */
	protected class IKEVersionConfigSwitcher implements OnCheckedChangeListener, OnClickListener {
		RadioHelper m_Radio;
		
		public IKEVersionConfigSwitcher(RadioHelper r) {
			m_Radio = r;
		}
		
		/**
		 * Callers pass the version minus one, so version 1 checks index 0 and version 2 checks
		 * index 1.
		 */
		public void setInitial(int idx) {
			m_Radio.initialButton(idx);
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			LOG.d(TAG, "onCheckedChanged");
			if (isChecked) {
				m_Radio.activateButton(buttonView);
			}
		}
		
		@Override
		public void onClick(View v) {
			View r = v.findViewWithTag(TAG_RADIO);
			if (r != null) {
				LOG.d(TAG, "IKE-onClick");
				CompoundButton b = (CompoundButton)r;
				b.setChecked(true);
			}
		}
	}
	
	/**
	 * Handles the three-button split-tunnel choice. Index 2 (rbutton3) shows the subnet panel and
	 * the other two hide it.
	 */
	protected class TunnelConfigSwitcher implements OnCheckedChangeListener, OnClickListener {
		RadioHelper m_Radio;
		LinearLayout m_Layout;
		
		public TunnelConfigSwitcher(RadioHelper r, View root) {
			m_Radio = r;
			m_Layout = (LinearLayout)root.findViewById(R.id.switch1);
		}
		
		public void setInitial(int idx) {
			m_Radio.initialButton(idx);
			updateLayout();
		}
		
		/**
		 * Reads the checked index instead of m_Info, for dialogs whose widgets already hold the
		 * user's choice.
		 */
		public void updateLayout() {
			int idx = m_Radio.getCurrentIndex();
			if (m_Layout != null) {
				if (idx == 2) {
					m_Layout.setVisibility(View.VISIBLE);
				} else {
					m_Layout.setVisibility(View.GONE);
				}
				m_Layout.invalidate();
			}
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			LOG.d(TAG, "onCheckedChanged");
			if (buttonView != null && m_Layout != null) {
				if (isChecked) {
					m_Radio.activateButton(buttonView);
					if (buttonView.getId() == R.id.rbutton3) {
						m_Layout.setVisibility(View.VISIBLE);
					} else {
						m_Layout.setVisibility(View.GONE);
					}
					m_Layout.invalidate();
				}
			}
		}

		/**
		 * Checks the tagged button inside the tapped row and also clears focus from that row.
		 */
		@Override
		public void onClick(View v) {
			View r = v.findViewWithTag(TAG_RADIO);
			if (r != null) {
				LOG.d(TAG, "IKE-onClick");
				CompoundButton b = (CompoundButton)r;
				b.setChecked(true);
				v.clearFocus();
			}
		}
		
	}

	/**
	 * Handles a two-button choice where index 0 hides the credentials panel and index 1 shows it.
	 */
	protected class UserAuthConfigSwitcher implements OnCheckedChangeListener, OnClickListener {
		RadioHelper m_Radio;
		LinearLayout m_Layout;
		
		public UserAuthConfigSwitcher(RadioHelper r, View root) {
			m_Radio = r;
			m_Layout  = (LinearLayout)root.findViewById(R.id.switch1);
		}
		
		/**
		 * Visibility follows idx directly, so any index other than 0 shows the panel, even one
		 * that initialButton rejected.
		 */
		public void setInitial(int idx) {
			m_Radio.initialButton(idx);
			if (m_Layout != null) {
				if (idx == 0) m_Layout.setVisibility(View.GONE);
				else m_Layout.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * Buttons other than rbutton1 and rbutton2 leave the panel as it is.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			LOG.d(TAG, "onCheckedChanged");
			if (buttonView != null) {
				if (isChecked) {
					m_Radio.activateButton(buttonView);
					if (m_Layout != null) {
						if (buttonView.getId() == R.id.rbutton1) {
							m_Layout.setVisibility(View.GONE);
						} else if (buttonView.getId() == R.id.rbutton2) {
							m_Layout.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}

		@Override
		public void onClick(View v) {
			View r = v.findViewWithTag(TAG_RADIO);
			if (r != null) {
				LOG.d(TAG, "IKE-onClick");
				CompoundButton b = (CompoundButton)r;
				b.setChecked(true);
			}
		}
	}
	
	/* class properties */
	private static final String[] cols		= new String[]{"title", "value", "type"};
	/**
	 * Passed to ConfigAdapter together with cols. cols[1] is the value slot that every
	 * setMapValues branch writes.
	 */
	private static final int[] views		= new int[]{R.id.text1, R.id.text2};
	/**
	 * Bundle keys for the tunnel dialog's unconfirmed subnet and mask lists. onSaveInstanceState
	 * writes them only while dialog 6 is open.
	 */
	private static final String BUNDLE_STR_ARR_SUBNET = "SavedSubnets";
	private static final String BUNDLE_STR_ARR_MASK = "SavedMasks";
	private static final String BUNDLE_DIALOG_TYPE = "SavedDialogType";
	private static final String BUNDLE_XAUTH_SHOW_PASS = "ShowPassword";
	/**
	 * Marks the checkable widget inside a row, so the row click handlers can find it with
	 * findViewWithTag.
	 */
	private static final String TAG_RADIO	= "R";

	/**
	 * Seven row maps. A row's index equals its list position and the m_DialogType value that opens
	 * it.
	 */
	private ArrayList<Map<String,?>> m_Categories;
	/**
	 * Holds tunnel-dialog subnets captured on save or restored in onCreate. updateInfo hands its
	 * lists to m_Info when both are non-empty. It is set back to null when the tunnel dialog is
	 * confirmed or cancelled.
	 */
	private VpnConfigInfo m_mirrorInfo = null;
	private VpnConfigInfo m_Info;
	/**
	 * Records the auth method and which certificates were loaded, taken once and then given to the
	 * key/certificate fragment.
	 */
	private CertInfo certInfo;
	private ListAdapter m_Basic;
	private RadioHelper m_RadioHelp;
	private UserAuthConfigSwitcher m_UserAuth;
	private IKEIdentityConfigSwitcher m_IKEIdentifier;
	private IKEVersionConfigSwitcher m_IKEVersion;
	private TunnelConfigSwitcher m_Tunnel;
	private TunnelConfigSubnetAdapter m_TunnelAdapter;
	private TunnelConfigSubnetListener m_TunnelListener;
	private IPv6KeyListener m_KeyListener;
	/**
	 * Becomes true once revealing the password has been allowed, and from then on later reveals
	 * are allowed too. It is reset each time dialog 2 is wired.
	 */
	private boolean m_hasEmptiedPWDField;
	/**
	 * Show-password state of dialog 2. It is carried across recreation under
	 * BUNDLE_XAUTH_SHOW_PASS and cleared when that dialog ends.
	 */
	private boolean m_showPass = false;

	/**
	 * -1 means no dialog is open; otherwise it is the list position of the open editor.
	 */
	private int m_DialogType;
	private DialogConfigFragmentv4 m_Dialog;
	private MapUpdater m_UpdateUI;
	/**
	 * True between onCreateView and onDestroyView. MapUpdater and positiveResult do nothing while
	 * it is false.
	 */
	private boolean mViewCreated;

	/* implementation of Fragment */
	
	public BasicFragmentv4() {
		 super();
		 // Starts with no dialog and no view, so nothing that touches the list runs before
		 // onCreateView.
		 m_DialogType = -1;
		 m_Dialog = null;
		 m_UpdateUI = new MapUpdater();
		 mViewCreated = false;
	}
	
	/**
	 * Builds the seven rows and their adapter. If m_Info is already set, it takes the certificate
	 * snapshot, restores saved dialog state into m_Info and fills every row. Otherwise saved
	 * tunnel lists go into a new m_mirrorInfo, which updateInfo merges later, and only row 6 is
	 * filled.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOG.setLogLevel(TAG, LoggerField.LOG_LEVEL_DEBUG);
		LOG.d(TAG, "onCreate");
		
		m_KeyListener = new IPv6KeyListener();
		m_Categories = new ArrayList<Map<String,?>>();
		setupConfigList(m_Categories);
		
		// m_Info is assigned only in updateInfo, so this branch runs only when updateInfo came
		// before onCreate.
		if (m_Info != null) {
			if (certInfo == null) {
				certInfo = new CertInfo();
				certInfo.origAuthMethod = m_Info.AuthMethod;
				if (m_Info.AuthMethod != VpnConfigInfo.AUTH_PSK) {
					certInfo.origCaCertLoaded = (VpnConfigInfo.FTYPE_EMPTY != m_Info.ServerCertDataType ? true : false);
				}
				if (m_Info.AuthMethod == VpnConfigInfo.AUTH_CERT) {
					certInfo.origUsrCertLoaded = (VpnConfigInfo.FTYPE_EMPTY != m_Info.ClientCertDataType ? true : false);
				}
			}
			
			if (savedInstanceState != null) {
				// Bundle.getInt returns 0 for a missing key, which reads as the name dialog rather
				// than -1.
				m_DialogType = savedInstanceState.getInt(BUNDLE_DIALOG_TYPE);
				// Restored lists replace m_Info's only when both exist and are non-empty. m_Info
				// then holds the Bundle's list objects themselves.
				if (m_DialogType == 6) {
					ArrayList<String> subnets = new ArrayList<String>();
					subnets = savedInstanceState.getStringArrayList(BUNDLE_STR_ARR_SUBNET);
					ArrayList<String> netmasks = new ArrayList<String>();
					netmasks = savedInstanceState.getStringArrayList(BUNDLE_STR_ARR_MASK);
					if (subnets != null && netmasks != null) {
						if (!subnets.isEmpty() && !netmasks.isEmpty()) {
							m_Info.Subnet = subnets;
							m_Info.SubnetMask = netmasks;
						}
					}
				}
				m_showPass = savedInstanceState.getBoolean(BUNDLE_XAUTH_SHOW_PASS, false);
			}
			setMapValues();
		} else if (savedInstanceState != null) {
			m_DialogType = savedInstanceState.getInt(BUNDLE_DIALOG_TYPE);
			if (m_DialogType == 6) {
				if (m_mirrorInfo == null) {
					// Marking the type as manual makes setMirrorMapValues show the entry count;
					// two saved subnets show as manual with 2 entries.
					m_mirrorInfo = new VpnConfigInfo("<<<SavingInstance>>>");
					m_mirrorInfo.Subnet = savedInstanceState.getStringArrayList(BUNDLE_STR_ARR_SUBNET);
					m_mirrorInfo.SubnetMask = savedInstanceState.getStringArrayList(BUNDLE_STR_ARR_MASK);
					if (m_mirrorInfo.Subnet != null && m_mirrorInfo.SubnetMask != null) {
						if (!m_mirrorInfo.Subnet.isEmpty() && !m_mirrorInfo.SubnetMask.isEmpty()) {
							m_mirrorInfo.SplitTunnelType = VpnConfigInfo.SPLIT_TUNNEL_MANUAL;
							setMirrorMapValues();
						}
					}
				}
			}
			m_showPass = savedInstanceState.getBoolean(BUNDLE_XAUTH_SHOW_PASS, false);
		}
		
		// The adapter gets the same row maps that setMapValues and setMirrorMapValues fill in.
		m_Basic = new ConfigAdapter(getActivity(), m_Categories, cols, views);
		setListAdapter(m_Basic);
	}
	
	/**
	 * Sets mViewCreated before returning the inflated list layout, which is inflated without a
	 * parent.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mViewCreated = true;
		return inflater.inflate(R.layout.tabbed_config_list, null);
	}
	
	/**
	 * After this, MapUpdater and positiveResult stop touching the list.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mViewCreated = false;
	}
	
	/**
	 * Always stores the dialog type. For an open tunnel dialog it also reads the current radio
	 * choice and subnets into m_mirrorInfo and stores them. The early returns, taken when that
	 * dialog has no window or subtree or when a list is empty, also skip the show-password flag
	 * and the superclass call.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
		LOG.d(TAG, "onSaveInstanceState");
		outState.putInt(BUNDLE_DIALOG_TYPE, m_DialogType);
		if (m_Dialog != null && m_DialogType == 6) {
			Dialog d = m_Dialog.getDialog();
			if (d == null) return;
			View root = d.findViewById(R.id.subtree);
			if (root == null) return;
			
			// The mirror lists start empty. readMirrorSettingsTunnel fills them only when the
			// manual button is checked, so with any other choice the lists stay empty and the
			// early return below saves nothing.
			if (m_mirrorInfo == null) {
				m_mirrorInfo = new VpnConfigInfo("<<<SavingInstance>>>");
				m_mirrorInfo.Subnet = new ArrayList<String>();
				m_mirrorInfo.SubnetMask = new ArrayList<String>();
			}
			readMirrorSettingsTunnel(root);
			
			if (m_mirrorInfo != null && m_mirrorInfo.Subnet != null) {
				if (m_mirrorInfo.Subnet.isEmpty() || m_mirrorInfo.SubnetMask.isEmpty()) return;
				outState.putStringArrayList(BUNDLE_STR_ARR_SUBNET, m_mirrorInfo.Subnet);
				outState.putStringArrayList(BUNDLE_STR_ARR_MASK, m_mirrorInfo.SubnetMask);
			}
		}
		
		outState.putBoolean(BUNDLE_XAUTH_SHOW_PASS, m_showPass);
		super.onSaveInstanceState(outState);
    }
	
	/**
	 * Refreshes the rows and passes m_Info to a key/certificate fragment if one is present. If a
	 * dialog fragment survived recreation, this fragment becomes its result listener again; if
	 * none did, the dialog type returns to -1.
	 */
	@Override
	public void onResume() {
		super.onResume();
		LOG.d(TAG, "onResume");
		setMapValues();
		
		Fragment f = getFragmentManager().findFragmentByTag(KeyCertFragmentv4.FRAGMENT_TAG);
		if (f != null) {
			LOG.d(TAG, "Update KeyFragment...");
			ConfigFragment cf = (ConfigFragment)f;
			cf.updateInfo(m_Info, true, null);
		}
		
		f = getFragmentManager().findFragmentByTag(DialogConfigFragmentv4.TAG_DIALOG);
		if (f != null) {
			m_Dialog = (DialogConfigFragmentv4)f;
			m_Dialog.setResultListener(this);
		} else {
			m_DialogType = -1;
		}
	}
	
	/**
	 * Only dialog 2 handles clicks: a tap on its row toggles the tagged checkbox inside it.
	 */
	public void onClick(View v) {
		LOG.d(TAG, "onClick");
		switch(m_DialogType) {
		case 2:
			View r = v.findViewWithTag(TAG_RADIO);
			if (r != null) {
				CompoundButton b = (CompoundButton)r;
				if (b.isChecked()) {
					b.setChecked(false);
				} else {
					b.setChecked(true);
				}
			}
			break;
		default:
			break;
		}
	}

	/* implementation of OnCheckedChangeListener */
	
	public void onCheckedChanged(CompoundButton b, boolean isChecked) {
		LOG.d(TAG, "onCheckedChanged - " + m_DialogType);
		// Only dialog 2 sends checkbox changes here; the other dialogs register their switchers
		// directly on their buttons.
		switch(m_DialogType) {
		case 2:
			actOnXAuthCheck(b, isChecked);
			break;
		default:
			break;
		}
	}
	/**
	 * check1 shows or hides the credentials panel. check2 reveals the password only if the field
	 * is empty or a reveal was already allowed. Otherwise a toast appears and the box is
	 * unchecked, which calls this method again with false and restores masking. Unchecking always
	 * sets the masked input type and transformation.
	 */
	private void actOnXAuthCheck(CompoundButton b, boolean isChecked) {
		if (b.getId() == R.id.check1) {
			Dialog d = m_Dialog.getDialog();
			if (d != null) {
				EditText ed = (EditText)d.findViewById(R.id.text1);
				if (ed != null) {
					LinearLayout m_Layout = (LinearLayout)d.findViewById(R.id.switch1);
					if (m_Layout != null) {
						if (isChecked) {
							m_Layout.setVisibility(View.VISIBLE);
						}
						else {
							m_Layout.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (b.getId() == R.id.check2){
			Dialog d = m_Dialog.getDialog();
			if (d != null) {
				EditText ed = (EditText)d.findViewById(R.id.text2);
				if (ed != null) {
					if (isChecked) {
						String e = ed.getText().toString();
						// Example: a stored password loaded into text2 is not empty, so the first
						// reveal is refused. Once the user clears the field, revealing is allowed
						// and stays allowed even after new text is typed.
						if (e.length() == 0 || m_hasEmptiedPWDField) {
							ed.setTransformationMethod(null);
							ed.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
							m_hasEmptiedPWDField = true;
							m_showPass = isChecked;
						} else {
							Toast.makeText(getActivity(), 
									       R.string.toast_display_pwd_not, 
									       Toast.LENGTH_SHORT).show();
							b.setChecked(false);
						}
					} else {
						m_showPass = isChecked;
						ed.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						ed.setTransformationMethod(PasswordTransformationMethod.getInstance());
					}
				}
			}
		}
	}
	
	/* implementation of ListFragment */

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The row position becomes the dialog type; for example, the third row (position 2) opens
		// the authentication editor.
		LOG.d(TAG, "onListItemClick:" + position);
		m_DialogType = position;
		showDialog();
	}

	/* implementation of ConfigFragment */

	@Override
	public void updateInfo(VpnConfigInfo data, boolean setOnly, CertInfo certInfo) {
		// Keeps data itself as m_Info, without copying. Mirrored subnets, when both lists are
		// non-empty, replace its lists by reference, so the two objects share them. With setOnly
		// false, the rows are refreshed on the UI thread, but only after onCreate has built
		// m_Categories.
		m_Info = data;
		if (m_mirrorInfo != null) {
			if (m_mirrorInfo.Subnet != null && m_mirrorInfo.SubnetMask != null) {
				if (!m_mirrorInfo.Subnet.isEmpty() && !m_mirrorInfo.SubnetMask.isEmpty()) {
					m_Info.Subnet = m_mirrorInfo.Subnet;
					m_Info.SubnetMask = m_mirrorInfo.SubnetMask;
				}
			}
		}
		if (!setOnly) {
			if (m_Categories != null) {
				/* run on UI thread */
				LOG.d(TAG, "run update on (main)");
				getActivity().runOnUiThread(m_UpdateUI);
			}
		}
	}
	
	/**
	 * Wires newly created dialog content for the current type. With keepValues false, widgets are
	 * filled from m_Info; with true, they keep their state and only listeners and visibility are
	 * restored. Nothing happens until m_Info is set.
	 */
	@Override
	public void onViewCreated(View root, boolean keepValues) {
		LOG.d(TAG, "onViewCreated");
		if (m_Info == null) return;
		
		switch (m_DialogType) {
		case 0:
			{
				EditText name = (EditText)root.findViewById(R.id.text1);
				if (name != null && !keepValues) {
					// The no-name marker appears as an empty field rather than as its own text.
					if (!m_Info.VPNName.equals(MasterControl.VPN_NO_NAME)) {
						name.setText(m_Info.VPNName);
					} else {
						name.setText("");
					}
				}
			}
			break;
			
		case 1:
			{
				EditText server = (EditText)root.findViewById(R.id.text1);
				EditText bserver = (EditText)root.findViewById(R.id.text2);
				if (server != null && bserver != null && !keepValues) {
					server.setText(m_Info.ServerIPAddress);
					// The backup field is filled only when a backup server is enabled, so a
					// disabled backup opens empty.
					if (m_Info.BackupServerEnabled)
						bserver.setText(m_Info.BackupServerIPAddress);
				}
			}
			break;
			
		case 2:
			{
				CheckBox c1 = (CheckBox)root.findViewById(R.id.check1);
				RelativeLayout i1 = (RelativeLayout)root.findViewById(R.id.ritem1);
				if (c1 != null && i1 != null) {
					c1.setOnCheckedChangeListener(this);
					c1.setTag(TAG_RADIO);
					if (!keepValues) {
						// Credentials are filled only when XAuth is on. If either field is
						// missing, break skips the rest of this case, including the panel and
						// show-password wiring.
						if (m_Info.isXAuthOn) {
							c1.setChecked(true);
							EditText user = (EditText)root.findViewById(R.id.text1);
							EditText pwd = (EditText)root.findViewById(R.id.text2);
							if (user == null || pwd == null) break;
							user.setText(m_Info.XauthUserName);
							pwd.setText(m_Info.XauthPassword);
						} else {
							c1.setChecked(false);
						}
					}
					
					LinearLayout m_Layout = (LinearLayout)root.findViewById(R.id.switch1);
					if (m_Layout != null) {
						if (c1.isChecked()) {
							m_Layout.setVisibility(View.VISIBLE);
						} else {
							m_Layout.setVisibility(View.GONE);
						}
						i1.setOnClickListener(this);
						CheckBox c2 = (CheckBox)root.findViewById(R.id.check2);
						if (c2 != null) {
							c2.setOnCheckedChangeListener(this);
							// The listener is attached first, so if this call changes the box's
							// state, actOnXAuthCheck runs for check2.
							c2.setChecked(m_showPass);
							if (m_showPass) {
								EditText pwd = (EditText)root.findViewById(R.id.text2);
								if (pwd == null) break;
								pwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
							} else {
								EditText pwd = (EditText)root.findViewById(R.id.text2);
								if (pwd == null) break;
								pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
							}
							m_hasEmptiedPWDField = false;
						}
					}
				}
			}
			break;
			
		case 4:
			{
				RadioButton b1 = (RadioButton)root.findViewById(R.id.rbutton1);
				RelativeLayout i1 = (RelativeLayout)root.findViewById(R.id.ritem1);
				if (b1 != null || i1 != null) {
					RadioButton b2 = (RadioButton)root.findViewById(R.id.rbutton2);
					RelativeLayout i2 = (RelativeLayout)root.findViewById(R.id.ritem2);
					if (b2 != null) {
						RadioButton b3 = (RadioButton)root.findViewById(R.id.rbutton3);
						RelativeLayout i3 = (RelativeLayout)root.findViewById(R.id.ritem3);
						if (b3 != null) {
							RadioButton b4 = (RadioButton)root.findViewById(R.id.rbutton4);
							RelativeLayout i4 = (RelativeLayout)root.findViewById(R.id.ritem4);
							if (b4 != null) {
								RadioButton b5 = (RadioButton)root.findViewById(R.id.rbutton5);
								RelativeLayout i5 = (RelativeLayout)root.findViewById(R.id.ritem5);
								if (b5 != null) {
									// Indices 0 to 4 stand for auto, IP address, FQDN, user FQDN
									// and key ID, the same order that setInitial below and
									// readSettingsIKEid use.
									RadioButton grp[] = new RadioButton[]{b1,b2,b3,b4,b5};
									
									m_RadioHelp = new RadioHelper(grp);
									m_IKEIdentifier = new IKEIdentityConfigSwitcher(m_RadioHelp, root);
									
									if (!keepValues) {
										switch (m_Info.IKEIdType) {
										case VpnConfigInfo.ID_AUTO:
											m_IKEIdentifier.setInitial(0);
											break;
										case VpnConfigInfo.ID_IPADDR:
											m_IKEIdentifier.setInitial(1);
											break;
										case VpnConfigInfo.ID_FQDN:
											m_IKEIdentifier.setInitial(2);
											break;
										case VpnConfigInfo.ID_UFQDN:
											m_IKEIdentifier.setInitial(3);
											break;
										case VpnConfigInfo.ID_KEYID:
											m_IKEIdentifier.setInitial(4);
											break;
										default:
											break;
										}
									} else {
										m_IKEIdentifier.updateLayout();
									}
									
									// The value field is handled only for types that carry a
									// value; when keepValues is set, the typed text is kept.
									if (m_Info.IKEIdType != VpnConfigInfo.ID_AUTO &&
											m_Info.IKEIdType != VpnConfigInfo.ID_IPADDR) {
										EditText t1 = (EditText)root.findViewById(R.id.text1);
										if (t1 == null) break;
										if (!keepValues && m_Info.IKEIDValue != null) {
											t1.setText(m_Info.IKEIDValue);
										}
										if (m_Info.IKEIdType == VpnConfigInfo.ID_IPADDR) {
											t1.setKeyListener(m_KeyListener);
										} else {
											t1.setKeyListener(QwertyKeyListener.getInstanceForFullKeyboard());
										}
									}
									
									// Listeners are attached after the first selection, so the
									// setChecked call inside setInitial does not reach the
									// switcher.
									b1.setOnCheckedChangeListener(m_IKEIdentifier);
					                b1.setTag(TAG_RADIO);
					                b2.setOnCheckedChangeListener(m_IKEIdentifier);
					                b2.setTag(TAG_RADIO);
					                b3.setOnCheckedChangeListener(m_IKEIdentifier);
					                b3.setTag(TAG_RADIO);
					                b4.setOnCheckedChangeListener(m_IKEIdentifier);
					                b4.setTag(TAG_RADIO);
					                b5.setOnCheckedChangeListener(m_IKEIdentifier);
					                b5.setTag(TAG_RADIO);
					                i1.setOnClickListener(m_IKEIdentifier);
					                i2.setOnClickListener(m_IKEIdentifier);
					                i3.setOnClickListener(m_IKEIdentifier);
					                i4.setOnClickListener(m_IKEIdentifier);
					                i5.setOnClickListener(m_IKEIdentifier);
								}
							}
						}
					}
				}
			}
			break;
			
		case 5:
			{
				RadioButton b1 = (RadioButton)root.findViewById(R.id.rbutton1);
				RelativeLayout i1 = (RelativeLayout)root.findViewById(R.id.ritem1);
				if (b1 != null) {
					RadioButton b2 = (RadioButton)root.findViewById(R.id.rbutton2);
					RelativeLayout i2 = (RelativeLayout)root.findViewById(R.id.ritem2);
					if (b2 != null) {
						RadioButton grp[] = new RadioButton[]{b1,b2};
						
						m_RadioHelp = new RadioHelper(grp);
						m_IKEVersion = new IKEVersionConfigSwitcher(m_RadioHelp);
						// IKE version 1 or 2 becomes index 0 or 1.
						if (!keepValues) {m_IKEVersion.setInitial(m_Info.IKEVersion-1);}
						
						b1.setOnCheckedChangeListener(m_IKEVersion);
						b1.setTag(TAG_RADIO);
						b2.setOnCheckedChangeListener(m_IKEVersion);
						b2.setTag(TAG_RADIO);
		                i1.setOnClickListener(m_IKEVersion);
		                i2.setOnClickListener(m_IKEVersion);
					}
				}
			}
			break;
			
		case 6:
			{				
				RadioButton b1 = (RadioButton)root.findViewById(R.id.rbutton1);
				RelativeLayout i1 = (RelativeLayout)root.findViewById(R.id.ritem1);
				if (b1 != null) {
					RadioButton b2 = (RadioButton)root.findViewById(R.id.rbutton2);
					RelativeLayout i2 = (RelativeLayout)root.findViewById(R.id.ritem2);
					if (b2 != null) {
						RadioButton b3 = (RadioButton)root.findViewById(R.id.rbutton3);
						RelativeLayout i3 = (RelativeLayout)root.findViewById(R.id.ritem3);
						if (b3 != null) {
							RadioButton grp[] = new RadioButton[]{b1,b2,b3};
							
							m_RadioHelp = new RadioHelper(grp);
							m_Tunnel = new TunnelConfigSwitcher(m_RadioHelp, root);
							if (!keepValues) {
								// Disable maps to index 0, auto to 1 and manual to 2, matching the
								// button order that readSettingsTunnel reads.
								switch(m_Info.SplitTunnelType) {
								case VpnConfigInfo.SPLIT_TUNNEL_DISABLE:
									m_Tunnel.setInitial(0);
									break;
								case VpnConfigInfo.SPLIT_TUNNEL_MANUAL:
									m_Tunnel.setInitial(2);
									break;
								case VpnConfigInfo.SPLIT_TUNNEL_AUTO:
									m_Tunnel.setInitial(1);
									break;
								}
							} else {
								m_Tunnel.updateLayout();
							}
							
							b1.setOnCheckedChangeListener(m_Tunnel);
							b1.setTag(TAG_RADIO);
							b2.setOnCheckedChangeListener(m_Tunnel);
							b2.setTag(TAG_RADIO);
							b3.setOnCheckedChangeListener(m_Tunnel);
							b3.setTag(TAG_RADIO);
			                i1.setOnClickListener(m_Tunnel);
			                i2.setOnClickListener(m_Tunnel);
			                i3.setOnClickListener(m_Tunnel);
			                
			                // A list1 ListView in the layout selects the adapter editor; failing
			                // that, table1 gets the table editor. Either editor starts from
			                // m_Info's current subnets, and readSettingsTunnel reads from
			                // whichever one was built.
			                Button add = (Button)root.findViewById(R.id.button1);
			                if (add != null) {
			                	ListView lv = (ListView)root.findViewById(R.id.list1);
			                	if (lv != null) {	
			                		m_TunnelAdapter = new TunnelConfigSubnetAdapter(lv, LayoutInflater.from(getActivity().getApplicationContext()), m_Info);
			                		add.setOnClickListener(m_TunnelAdapter);
			                		lv.setAdapter(m_TunnelAdapter);
			                	} else {
			                		TableLayout lt = (TableLayout)root.findViewById(R.id.table1);
			                		if (lt != null) {
			                			m_TunnelListener = new TunnelConfigSubnetListener(lt, LayoutInflater.from(getActivity().getApplicationContext()), m_Info);
			                			add.setOnClickListener(m_TunnelListener);
			                		}
			                	}
			                }
						}
					}
				}
			}
			
			break;
			
		default:
			break;
		}
	}
	
	/* implementation of DialogResultListener */

	public void onDialogShow() {
		// For the identity and tunnel dialogs, clears the window flags that keep the dialog
		// unfocusable and affect the soft keyboard, so that their text fields can take typed
		// input.
		LOG.d(TAG, "onShow: " + m_DialogType);
		if (m_Dialog == null) return;
		if (m_DialogType == 4) {
			Dialog confDlg = m_Dialog.getDialog();
			if (confDlg != null) {
				confDlg.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
						WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			}
		}
		else if (m_DialogType == 6) {
			Dialog confDlg = m_Dialog.getDialog();
			if (confDlg != null) {
				confDlg.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
						WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			}
		}
	}
	
	/**
	 * Reads the dialog subtree into m_Info for the current type, drops that dialog's helpers, then
	 * applies the auth rules and refreshes the rows. It returns without reading if the dialog, its
	 * subtree or the fragment view is missing. The helpers are dropped only after reading, because
	 * readSettingsTunnel goes through m_TunnelAdapter or m_TunnelListener.
	 */
	public void positiveResult() {
		LOG.d(TAG, "++ RESULT!");
		if (m_Dialog != null) {
			Dialog d = m_Dialog.getDialog();
			if (d != null) {
				View root = d.findViewById(R.id.subtree);
				if (root == null) return;
				if (!mViewCreated) return;
				
				switch(m_DialogType) {
				case 0:
					readSettingsName(root);
					break;
				case 1:
					readSettingsServer(root);
					break;
				case 2:
					readSettingsAuth(root);
					m_UserAuth = null;
					m_RadioHelp = null;
					m_showPass = false;
					break;
				case 4:
					readSettingsIKEid(root);
					m_IKEIdentifier = null;
					m_RadioHelp = null;
					break;
				case 5:
					readSettingsIKEVersion(root);
					m_IKEVersion = null;
					m_RadioHelp = null;
					break;
				case 6:
					readSettingsTunnel(root);
					m_Tunnel = null;
					m_TunnelAdapter = null;
					m_TunnelListener = null;
					m_RadioHelp = null;
					// The confirmed subnets are now in m_Info, so the mirror is dropped and a
					// later updateInfo cannot replace them with older lists.
					m_mirrorInfo = null;
					break;
				default:
					break;
				}
				
				/* update values */
				LOG.d(TAG, "++ updateValues");
				checkSettingsConsistency();
				setMapValues();
				getListView().invalidateViews();
			}
		}
	}
	
	/**
	 * Drops the helpers of the dialog being cancelled; types 0 to 5 leave m_Info untouched.
	 */
	public void negativeResult() {
		LOG.d(TAG, "-- RESULT!");
		switch(m_DialogType) {
		case 2:
			m_UserAuth = null;
			m_RadioHelp = null;
			m_showPass = false;
			break;
		case 4:
			m_IKEIdentifier = null;
			m_RadioHelp = null;
			break;
		case 5:
			m_IKEVersion = null;
			m_RadioHelp = null;
			break;
		case 6:
			m_Tunnel = null;
			m_TunnelAdapter = null;
			m_TunnelListener = null;
			m_RadioHelp = null;
			// Cancel discards the mirrored subnets. Where updateInfo handed them to m_Info, its
			// subnet lists are emptied as well; m_Info's own subnets stay.
			if (m_mirrorInfo != null) {
				// Compares references, not contents: separate lists holding equal entries do not
				// count as handed over.
				boolean handedOver = (m_Info != null && m_Info.Subnet == m_mirrorInfo.Subnet);
				m_mirrorInfo.Subnet = null;
				m_mirrorInfo.SubnetMask = null;
				m_mirrorInfo = null;
				if (handedOver) {
					if (m_Info.Subnet != null) m_Info.Subnet.clear();
					if (m_Info.SubnetMask != null) m_Info.SubnetMask.clear();
				}
			}
			break;
		default:
			break;
		}
	}

	/* private helper methods */
	
	private void pushNewFragment(Fragment f, String tag) {
		// Replaces the tabhost content with f and adds the change to the back stack so Back
		// returns here. Pending transactions run at once, and an IllegalStateException from that
		// is only logged.
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.replace(android.R.id.tabhost, f, tag);
		transaction.addToBackStack(null);
		transaction.commit();
		try {
			getActivity().getSupportFragmentManager().executePendingTransactions();
		} catch (IllegalStateException ise) {
			LOG.e(TAG, "pushNewFragment: " + ise);
		}
	}
	
	/**
	 * Removes any dialog fragment still registered under the dialog tag and builds a new one for
	 * m_DialogType. The show call is what commits the transaction. Row 3 pushes the
	 * key/certificate fragment instead and leaves m_Dialog null, so nothing is shown through ft.
	 */
	private void showDialog() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(DialogConfigFragmentv4.TAG_DIALOG);
        if (prev != null) {
        	if (prev.isAdded()) {
        		try {
        			ft.remove(prev);
        		} catch (IllegalStateException e) {
        			LOG.e(TAG, "exception while removing the basic fragment");
        			return;
        		}
        	}
        }
        ft.addToBackStack(null);
        m_Dialog = null;
        
		switch (m_DialogType) {
		case 0:
			m_Dialog = DialogConfigFragmentv4.newInstance(R.string.config_cat_name,
					                                    R.layout.tabbed_config_vpnname);
			break;
		case 1:
			m_Dialog = DialogConfigFragmentv4.newInstance(R.string.config_cat_server,
					                                    R.layout.tabbed_config_servers);
			break;
		case 2:
			m_Dialog = DialogConfigFragmentv4.newInstance(R.string.config_cat_authentication,
					                                    R.layout.tabbed_config_userauth_2);
			break;
		case 3:
			// On the first open it records the original auth method and which certificates are
			// loaded, with their types. Later opens only update the two method fields and keep the
			// first loaded flags.
			if (m_Info != null) {
				if (certInfo == null) {
					certInfo = new CertInfo();
					certInfo.origAuthMethod = m_Info.AuthMethod;
					if (m_Info.AuthMethod != VpnConfigInfo.AUTH_PSK) {
						certInfo.origCaCertLoaded = (VpnConfigInfo.FTYPE_EMPTY != m_Info.ServerCertDataType ? true : false);
						certInfo.origCaCertType = m_Info.ServerCertDataType;
					} else {
						certInfo.origCaCertLoaded = false;
					}
					if (m_Info.AuthMethod == VpnConfigInfo.AUTH_CERT) {
						certInfo.origUsrCertLoaded = (VpnConfigInfo.FTYPE_EMPTY != m_Info.ClientCertDataType ? true : false);
						certInfo.origUsrCertType = m_Info.ClientCertDataType;
					} else {
						certInfo.origUsrCertLoaded = false;
					}
				} else {
					certInfo.currAuthMethod = m_Info.AuthMethod;
					certInfo.origAuthMethod = m_Info.AuthMethod;
				}
			}
			Fragment f = KeyCertFragmentv4.newInstance();
			ConfigFragment cf = (ConfigFragment)f;
			cf.updateInfo(m_Info, true, certInfo);
			pushNewFragment(f, KeyCertFragmentv4.FRAGMENT_TAG);
			break;
		case 4:
			m_Dialog = DialogConfigFragmentv4.newInstance(R.string.config_cat_ikeidentity,
                    R.layout.tabbed_config_ikeidentity);
			break;
		case 5:
			m_Dialog = DialogConfigFragmentv4.newInstance(R.string.config_cat_ikeversion,
                    R.layout.tabbed_config_ikeversion);
			break;
		case 6:
			m_Dialog = DialogConfigFragmentv4.newInstance(R.string.config_cat_tunnel,
                    R.layout.tabbed_config_tunnel_table);
			break;
		}
		
		if (m_Dialog != null) {
			m_Dialog.setResultListener(this);
			m_Dialog.show(ft, DialogConfigFragmentv4.TAG_DIALOG);
		}
	}
	
	/**
	 * Re-attaches dialog 2's listeners and sets panel visibility from the checkbox's current
	 * state, without reading m_Info.
	 */
	private void resumeDialog(View root) {
		switch(m_DialogType) {
		case 2:
		{
			CheckBox c1 = (CheckBox)root.findViewById(R.id.check1);
			RelativeLayout i1 = (RelativeLayout)root.findViewById(R.id.ritem1);
			if (c1 != null && i1 != null) {
				c1.setOnCheckedChangeListener(this);
				c1.setTag(TAG_RADIO);
				i1.setOnClickListener(this);
				
	        	LinearLayout m_Layout = (LinearLayout)root.findViewById(R.id.switch1);
	        	if (m_Layout != null) {
	        		if (c1.isChecked()) {
	        			m_Layout.setVisibility(View.VISIBLE);
	        		} else {
	        			m_Layout.setVisibility(View.GONE);
	        		}
	        		
	        		CheckBox c2 = (CheckBox)root.findViewById(R.id.check2);
	        		if (c2 != null) {
	        			c2.setOnCheckedChangeListener(this);
	        		}
	        	}
			}
		}
			break;
		default:
			break;
		}
	}
	
	/* private helper methods */
	private void checkSettingsConsistency() {
		// Forces settings that the auth method requires and shows a toast for each change.
		// Certificate auth forces automatic IKE identity; hybrid RSA forces IKE version 1 and
		// XAuth on; both EAP methods force version 2 and XAuth on. Example: EAP-MD5 with version 1
		// and XAuth off becomes version 2 with XAuth on, with two toasts. The list is redrawn only
		// when something changed.
		boolean changed = false;
		if (m_Info.AuthMethod == VpnConfigInfo.AUTH_CERT) {
			if (m_Info.IKEIdType != VpnConfigInfo.ID_AUTO) {
				m_Info.IKEIdType = VpnConfigInfo.ID_AUTO;
				Toast.makeText(getActivity(), 
	                           R.string.toast_auth_changing_ikeid, 
	                           Toast.LENGTH_LONG).show();
				changed = true;
			}
		}
		if (m_Info.AuthMethod == VpnConfigInfo.AUTH_HYBRIDRSA) {
			if (m_Info.IKEVersion != 1) {
				m_Info.IKEVersion = 1;
				Toast.makeText(getActivity(), 
	                           R.string.toast_auth_changing_ikeversion, 
	                           Toast.LENGTH_LONG).show();
				changed = true;
			}
			if (!m_Info.isXAuthOn) {
				m_Info.isXAuthOn = true;
				Toast.makeText(getActivity(), 
	                           R.string.toast_auth_changing_xauth, 
	                           Toast.LENGTH_LONG).show();
				changed = true;
			}
		}
		if (m_Info.AuthMethod == VpnConfigInfo.AUTH_EAP_MD5
		 || m_Info.AuthMethod == VpnConfigInfo.AUTH_EAP_MSCHAP) {
			if (m_Info.IKEVersion != 2) {
				m_Info.IKEVersion = 2;
				Toast.makeText(getActivity(), 
	                           R.string.toast_auth_changing_eap_ikeversion, 
	                           Toast.LENGTH_LONG).show();
				changed = true;
			}
			if (!m_Info.isXAuthOn) {
				m_Info.isXAuthOn = true;
				Toast.makeText(getActivity(),
	                           R.string.toast_auth_changing_eap_xauth, 
	                           Toast.LENGTH_LONG).show();
				changed = true;
			}
		}
		
		if (changed) {
			getListView().invalidateViews();
		}
	}
	
	private void readSettingsName(View root) {
		// An empty field stores an empty name, not the no-name marker.
		EditText t = (EditText)root.findViewById(R.id.text1);
		if (t != null) {
			LOG.d(TAG, "Loading name string");
			Editable et = t.getText();
			m_Info.VPNName = et.toString();
		}
	}
	
	/**
	 * An empty backup field turns the backup server off but keeps its old address stored.
	 */
	private void readSettingsServer(View root) {
		EditText t1 = (EditText)root.findViewById(R.id.text1);
		EditText t2 = (EditText)root.findViewById(R.id.text2);
		if (t1 != null && t2 != null) {
			LOG.d(TAG, "Loading server string");
			Editable et = t1.getText();
			m_Info.ServerIPAddress = et.toString();
			et = t2.getText();
			if (et.length() > 0) {
				m_Info.BackupServerEnabled = true;
				m_Info.BackupServerIPAddress = et.toString();
			} else {
				m_Info.BackupServerEnabled = false;
			}
		}
	}
	
	/**
	 * Handles two layouts. In a two-radio layout, rbutton2 means XAuth on; in a single check1
	 * layout, the checkbox decides, and that is the layout onViewCreated wires. Credentials are
	 * read only when XAuth is turned on, so turning it off keeps the previous username and
	 * password.
	 */
	private void readSettingsAuth(View root) {
		RadioButton r1 = (RadioButton)root.findViewById(R.id.rbutton1);
		RadioButton r2 = (RadioButton)root.findViewById(R.id.rbutton2);
		if (r1 != null && r2 != null) {
			if (r1.isChecked()) {
				m_Info.isXAuthOn = false;
			} else if (r2.isChecked()) {
				m_Info.isXAuthOn = true;
				readXAuthFields(root);
			}
		} else {
			CheckBox c1 = (CheckBox)root.findViewById(R.id.check1);
			if (c1 != null && c1.isChecked()) {
				m_Info.isXAuthOn = true;
				readXAuthFields(root);
			} else {
				m_Info.isXAuthOn = false;
			}
		}
	}
	
	/**
	 * Each saved flag follows whether its field is empty. For example, a typed username with an
	 * empty password gives isUserNameSaved true and isPasswordSaved false.
	 */
	private void readXAuthFields(View root) {
		EditText t1 = (EditText)root.findViewById(R.id.text1);
		EditText t2 = (EditText)root.findViewById(R.id.text2);
		if (t1 != null && t2 != null) {
			LOG.d(TAG, "Loading user auth");
			Editable et = t1.getText();
			m_Info.XauthUserName = et.toString();
			if (m_Info.XauthUserName.length() > 0) {
				m_Info.isUserNameSaved = true;
			} else {
				m_Info.isUserNameSaved = false;
			}
			et = t2.getText();
			m_Info.XauthPassword = et.toString();
			if (m_Info.XauthPassword.length() > 0) {
				m_Info.isPasswordSaved = true;
			} else {
				m_Info.isPasswordSaved = false;
			}
		}
	}
	
	/**
	 * A value is read only for FQDN, user FQDN and key ID. Auto and IP address keep the previous
	 * IKEIDValue. With no button checked, nothing changes.
	 */
	private void readSettingsIKEid(View root) {
		RadioButton r1 = (RadioButton)root.findViewById(R.id.rbutton1);
		RadioButton r2 = (RadioButton)root.findViewById(R.id.rbutton2);
		RadioButton r3 = (RadioButton)root.findViewById(R.id.rbutton3);
		RadioButton r4 = (RadioButton)root.findViewById(R.id.rbutton4);
		RadioButton r5 = (RadioButton)root.findViewById(R.id.rbutton5);
		if (r1 != null && r2 != null && r3 != null && r4 != null && r5 != null) {
			EditText t1 =  (EditText)root.findViewById(R.id.text1);
			if (r1.isChecked()) {
				m_Info.IKEIdType = VpnConfigInfo.ID_AUTO;
			} else if (r2.isChecked()) {
				m_Info.IKEIdType = VpnConfigInfo.ID_IPADDR;
			} else if (r3.isChecked()) {
				if (t1 != null) {
					m_Info.IKEIdType = VpnConfigInfo.ID_FQDN;
					Editable et = t1.getText();
					m_Info.IKEIDValue = et.toString();
				}
			} else if (r4.isChecked()) {
				if (t1 != null) {
					m_Info.IKEIdType = VpnConfigInfo.ID_UFQDN;
					Editable et = t1.getText();
					m_Info.IKEIDValue = et.toString();
				}
			} else if (r5.isChecked()) {
				if (t1 != null) {
					m_Info.IKEIdType = VpnConfigInfo.ID_KEYID;
					Editable et = t1.getText();
					m_Info.IKEIDValue = et.toString();
				}
			}
		}
	}
	
	/**
	 * If neither button is checked, the version stays as it was.
	 */
	private void readSettingsIKEVersion(View root) {
		RadioButton r1 = (RadioButton)root.findViewById(R.id.rbutton1);
		RadioButton r2 = (RadioButton)root.findViewById(R.id.rbutton2);
		if (r1 != null && r2 != null) {
			if (r1.isChecked()) {
				m_Info.IKEVersion = 1;
			} else if (r2.isChecked()) {
				m_Info.IKEVersion = 2;
			}
		}
	}
	
	/**
	 * Subnets are copied only for manual; disable and auto leave m_Info's subnet lists as they
	 * were.
	 */
	private void readSettingsTunnel(View root) {
		RadioButton r1 = (RadioButton)root.findViewById(R.id.rbutton1);
		RadioButton r2 = (RadioButton)root.findViewById(R.id.rbutton2);
		RadioButton r3 = (RadioButton)root.findViewById(R.id.rbutton3);
		if (r1 != null && r2 != null && r3 != null) {
			if (r1.isChecked()) {
				m_Info.SplitTunnelType = VpnConfigInfo.SPLIT_TUNNEL_DISABLE;
			} else if (r2.isChecked()) {
				m_Info.SplitTunnelType = VpnConfigInfo.SPLIT_TUNNEL_AUTO;
			} else if (r3.isChecked()) {
				m_Info.SplitTunnelType = VpnConfigInfo.SPLIT_TUNNEL_MANUAL;
				if (m_TunnelAdapter != null) {
					m_TunnelAdapter.loadIntoInfo();
				} else if (m_TunnelListener != null) {
					m_TunnelListener.loadIntoInfo();
				}
			}
		}
	}
	
	/**
	 * Mirrors readSettingsTunnel but writes into m_mirrorInfo for onSaveInstanceState;
	 * m_mirrorInfo must not be null.
	 */
	private void readMirrorSettingsTunnel(View root) {
		RadioButton r1 = (RadioButton)root.findViewById(R.id.rbutton1);
		RadioButton r2 = (RadioButton)root.findViewById(R.id.rbutton2);
		RadioButton r3 = (RadioButton)root.findViewById(R.id.rbutton3);
		if (r1 != null && r2 != null && r3 != null) {
			if (r1.isChecked()) {
				m_mirrorInfo.SplitTunnelType = VpnConfigInfo.SPLIT_TUNNEL_DISABLE;
			} else if (r2.isChecked()) {
				m_mirrorInfo.SplitTunnelType = VpnConfigInfo.SPLIT_TUNNEL_AUTO;
			} else if (r3.isChecked()) {
				m_mirrorInfo.SplitTunnelType = VpnConfigInfo.SPLIT_TUNNEL_MANUAL;
				if (m_TunnelAdapter != null) {
					m_TunnelAdapter.loadMirrorIntoInfo();
				} else if (m_TunnelListener != null) {
					m_TunnelListener.loadMirrorIntoInfo();
				}
			}
		}
	}
	
	private void setMapValues() {
		// Rewrites cols[1] of all seven rows from m_Info. It needs m_Info and m_Categories to be
		// set, and callers invalidate the ListView when they need a redraw.
		LOG.d(TAG, "setMapValues");
		final String empty = getString(R.string.config_value_empty);
		final String set = getString(R.string.config_value_set);
		
		@SuppressWarnings("unchecked")
		HashMap<String,String> map = (HashMap<String,String>)m_Categories.get(0);
		// The no-name marker is shown as an empty value.
		if (m_Info.VPNName.equals(MasterControl.VPN_NO_NAME)) {
			map.put(cols[1], "");
		} else {
			map.put(cols[1], m_Info.VPNName);
		}
		
		map = (HashMap<String,String>)m_Categories.get(1);
		// Example: main server vpn1 with backup vpn2 shows as "vpn1 [vpn2]".
		if (m_Info.BackupServerEnabled) {
			map.put(cols[1], m_Info.ServerIPAddress + 
							 " [" + m_Info.BackupServerIPAddress + "]");
		} else {
			map.put(cols[1], m_Info.ServerIPAddress);
		}
		
		map = (HashMap<String,String>)m_Categories.get(2);
		// Shows only whether the username and password are set, never their text.
		if (m_Info.isXAuthOn) {
			String val;
			if (m_Info.XauthUserName.length() > 0) {
				val =	"(" + getString(R.string.label_username) + " " + set;
			} else {
				val =	"(" + getString(R.string.label_username) + " " + empty;
			}
			if (m_Info.XauthPassword.length() > 0) {
				val +=	",  " + getString(R.string.label_password) + " " + set + ")";
			} else {
				val +=	",  " + getString(R.string.label_password) + " " + empty + ")";
			}
			map.put(cols[1], getString(R.string.config_xauth_on) + " " + val);
		} else {
			map.put(cols[1], getString(R.string.config_xauth_off));
		}
		
		map = (HashMap<String,String>)m_Categories.get(3);
		String type;
		String val;
		// Certificate auth reports both the CA and the user certificate; PSK reports whether a key
		// is entered; hybrid RSA and both EAP methods report only the CA certificate. Unknown
		// methods show the invalid label.
		switch (m_Info.AuthMethod)
		{
		case VpnConfigInfo.AUTH_CERT:
			type = getString(R.string.config_certificate);
			if (m_Info.ServerCertDataType != VpnConfigInfo.FTYPE_EMPTY) {
				val =	" (" + getString(R.string.config_cert_ca) + ": " + set;
			} else {
				val =	" (" + getString(R.string.config_cert_ca) + ": " + empty;
			}
			if (m_Info.ClientCertDataType != VpnConfigInfo.FTYPE_EMPTY) {
				val +=	",  " + getString(R.string.config_cert_user) + ": " + set;
			} else {
				val +=	",  " + getString(R.string.config_cert_user) + ": " + empty;
			}
			val += ")";
			map.put(cols[1], type+val);
			break;
		case VpnConfigInfo.AUTH_PSK:
			type = getString(R.string.config_preshared_key);
			int numChar = m_Info.PreSharedKey.length();
			if (numChar > 0) {
				map.put(cols[1], type+" ("+set+")");
			} else {
				map.put(cols[1], type+" ("+empty+")");
			}
			break;
		case VpnConfigInfo.AUTH_HYBRIDRSA:
			type = getString(R.string.config_hybridrsa);
			if (m_Info.ServerCertDataType != VpnConfigInfo.FTYPE_EMPTY) {
				map.put(cols[1], type+" ("+getString(R.string.config_cert_ca)+": "+set+")");
			} else {
				map.put(cols[1], type+" ("+getString(R.string.config_cert_ca)+": "+empty+")");
			}
			break;
		case VpnConfigInfo.AUTH_EAP_MD5:
			type = getString(R.string.config_eap_md5);
			if (m_Info.ServerCertDataType != VpnConfigInfo.FTYPE_EMPTY) {
				map.put(cols[1], type+" ("+getString(R.string.config_cert_ca)+": "+set+")");
			} else {
				map.put(cols[1], type+" ("+getString(R.string.config_cert_ca)+": "+empty+")");
			}
			break;
		case VpnConfigInfo.AUTH_EAP_MSCHAP:
			type = getString(R.string.config_eap_mschap2);
			if (m_Info.ServerCertDataType != VpnConfigInfo.FTYPE_EMPTY) {
				map.put(cols[1], type+" ("+getString(R.string.config_cert_ca)+": "+set+")");
			} else {
				map.put(cols[1], type+" ("+getString(R.string.config_cert_ca)+": "+empty+")");
			}
			break;
		default:
			map.put(cols[1], getString(R.string.config_invalid));
			break;
		}
		
		map = (HashMap<String,String>)m_Categories.get(4);
		switch(m_Info.IKEIdType) {
		case VpnConfigInfo.ID_AUTO:
			map.put(cols[1], getString(R.string.config_ikeid_auto));
			break;
		case VpnConfigInfo.ID_IPADDR:
			map.put(cols[1], getString(R.string.config_ikeid_ipaddress));
			break;
		case VpnConfigInfo.ID_FQDN:
			map.put(cols[1], getString(R.string.config_ikeid_fqdn));
			break;
		case VpnConfigInfo.ID_UFQDN:
			map.put(cols[1], getString(R.string.config_ikeid_ufqdn));
			break;
		case VpnConfigInfo.ID_KEYID:
			map.put(cols[1], getString(R.string.config_ikeid_key));
			break;
		default:
			map.put(cols[1], getString(R.string.config_invalid));
			break;
		}
		
		map = (HashMap<String,String>)m_Categories.get(5);
		switch(m_Info.IKEVersion) {
		case 1:
			map.put(cols[1], getString(R.string.config_ikeversion_1));
			break;
		case 2:
			map.put(cols[1], getString(R.string.config_ikeversion_2));
			break;
		default:
			map.put(cols[1], getString(R.string.config_invalid));
			break;
		}
		
		map = (HashMap<String,String>)m_Categories.get(6);
		switch(m_Info.SplitTunnelType) {
		case VpnConfigInfo.SPLIT_TUNNEL_DISABLE:
			map.put(cols[1], getString(R.string.config_tunnel_off));
			break;
		case VpnConfigInfo.SPLIT_TUNNEL_AUTO:
			map.put(cols[1], getString(R.string.config_tunnel_auto));
			break;
		case VpnConfigInfo.SPLIT_TUNNEL_MANUAL:
			final String t = getString(R.string.config_tunnel_manual);
			String e = getString(R.string.config_entry_plural);
			// The singular label is used only for exactly one entry; 0 or 3 entries use the
			// plural.
			if (m_Info.Subnet.size() == 1) e = getString(R.string.config_entry);
			map.put(cols[1], t + " (" + Integer.toString(m_Info.Subnet.size()) + " " + e + ")");
			break;
		default:
			map.put(cols[1], getString(R.string.config_invalid));
			break;
		}
	}
	
	/**
	 * Updates only the tunnel row, from m_mirrorInfo, for the restore path where m_Info is still
	 * unknown.
	 */
	private void setMirrorMapValues() {
		LOG.d(TAG, "setMirrorMapValues");
		final String empty = getString(R.string.config_value_empty);
		final String set = getString(R.string.config_value_set);
		
		HashMap<String,String> map = (HashMap<String,String>)m_Categories.get(6);
		switch(m_mirrorInfo.SplitTunnelType) {
		case VpnConfigInfo.SPLIT_TUNNEL_DISABLE:
			map.put(cols[1], getString(R.string.config_tunnel_off));
			break;
		case VpnConfigInfo.SPLIT_TUNNEL_AUTO:
			map.put(cols[1], getString(R.string.config_tunnel_auto));
			break;
		case VpnConfigInfo.SPLIT_TUNNEL_MANUAL:
			final String t = getString(R.string.config_tunnel_manual);
			String e = getString(R.string.config_entry_plural);
			if (m_mirrorInfo.Subnet.size() == 1) e = getString(R.string.config_entry);
			map.put(cols[1], t + " (" + Integer.toString(m_mirrorInfo.Subnet.size()) + " " + e + ")");
			break;
		default:
			map.put(cols[1], getString(R.string.config_invalid));
			break;
		}
	}
	
	private void setupConfigList(ArrayList<Map<String,?>> lst) {
		// Adds the seven rows in the order the dialog types use: name, server, authentication,
		// keys, IKE identity, IKE version and tunnel. setMapValues overwrites the literal values
		// written here once m_Info is available.
		HashMap<String,String> map = new HashMap<String,String>();
		map.put(cols[0], getString(R.string.config_cat_name));
		map.put(cols[1], "");
		map.put(cols[2], "text");
		lst.add(map);
		
		HashMap<String,String> map1 = new HashMap<String,String>();
		map1.put(cols[0], getString(R.string.config_cat_server));
		map1.put(cols[1], "");
		map1.put(cols[2], "text");
		lst.add(map1);
		
		HashMap<String,String> map2 = new HashMap<String,String>();
		map2.put(cols[0], getString(R.string.config_cat_authentication));
		map2.put(cols[1], "Disabled");
		map2.put(cols[2], "text");
		lst.add(map2);
		
		HashMap<String,String> map3 = new HashMap<String,String>();
		map3.put(cols[0], getString(R.string.config_cat_keys));
		map3.put(cols[1], "Pre-Shared Key");
		map3.put(cols[2], "text");
		lst.add(map3);
		
		HashMap<String,String> map4 = new HashMap<String,String>();
		map4.put(cols[0], getString(R.string.config_cat_ikeidentity));
		map4.put(cols[1], "Standard");
		map4.put(cols[2], "text");
		lst.add(map4);
		
		HashMap<String,String> map5 = new HashMap<String,String>();
		map5.put(cols[0], getString(R.string.config_cat_ikeversion));
		map5.put(cols[1], "Default");
		map5.put(cols[2], "text");
		lst.add(map5);
		
		HashMap<String,String> map6 = new HashMap<String,String>();
		map6.put(cols[0], getString(R.string.config_cat_tunnel));
		map6.put(cols[1], "Disabled");
		map6.put(cols[2], "text");
		lst.add(map6);
		
	}
}
