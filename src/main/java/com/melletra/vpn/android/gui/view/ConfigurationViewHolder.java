/*
 * Connects the widgets of the VPN configuration screen to a VpnConfigInfo. onCreate looks up the
 * views and fills them from an incoming config through SetWidgetValues, and getVpnInfoFromView
 * copies the edited state back into a config. Each spinner listener stores its choice in an m_
 * field, and saving reads those fields rather than the spinners. Some listeners force related
 * choices: auth method, Suite B mode, IKE version, DH group and phase-1 mode adjust one another,
 * and hit counters skip those changes on a spinner's first callback. Certificate and key bytes
 * come in through setters after imageButtonClicked starts a file browse, and are kept
 * Base64-encoded until they are saved. onSaveInstanceState marshals the current state into a
 * nested bundle that restoreInstanceState replays; onCreate must run before any other widget
 * method.
 */
package com.melletra.vpn.android.gui.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melletra.vpn.android.gui.R;
import com.melletra.vpn.android.gui.activity.ActivityField;
import com.melletra.vpn.android.gui.activity.SettingsAndConfigActivity;
import com.melletra.vpn.android.gui.adapter.RouteTrafficAdapter;
import android.util.Base64;
import com.melletra.vpn.android.gui.backend.VpnInfoHelper;
import com.melletra.vpn.android.gui.control.MasterControl;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.model.Model;
import com.melletra.vpn.android.gui.model.VpnConfigInfo;
import com.melletra.vpn.android.gui.model.VpnRouteInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ConfigurationViewHolder
{

	private final static String TAG = ConfigurationViewHolder.class.getSimpleName();

	/**
	 * A compile-time constant set to true, so every log call guarded by it is always made,
	 * including the per-keystroke logging in the IP address filter.
	 */
	private static final boolean DEBUG = true;

	private final static Logger LOG = Logger.getInstance();

    private final static boolean L2TP_INSECURE_SUPPORTED = false;

	/**
	 * Backing list for the route rows shown by m_RouteTrafficAdapter. SetWidgetValues always
	 * leaves at least one row in it, the add_subnet button appends blank rows, and
	 * getVpnInfoFromView reads the rows back out.
	 */
	private ArrayList<VpnRouteInfo> m_Routes;
	private RouteTrafficAdapter m_RouteTrafficAdapter;
	private ListView m_resultlistview;
	
	/**
	 * Which certificate or key a file browse result is meant for
	 */
	public enum CERT_SELECTION { 
        /**
         * SetWidgetValues resets the selection to NO_SELECTION. imageButtonClicked sets one of the
         * other three just before it requests a file browse, so the pending target can be read
         * back through getCertSelection when the result arrives.
         */
        NO_SELECTION		(0),
        SERVER_CERT			(1),
        CLIENT_CERT			(2),
        PRIVATE_KEY			(3);
        
        /**
         * Numeric code from 0 to 3, exposed through getValue.
         */
        private final int value;
        
        CERT_SELECTION(int value) {
        	this.value = value;
        }
        
        public int getValue() {
        	return value;
        }
	};
   	private CERT_SELECTION m_CertSelection;
	
	private EditText VpnName;
	private EditText ServerIpAddress;
	private EditText BackupServerIpAddress;
	private CheckBox EnableBackupServer;
	
	private TextView ServerCert;
	private TextView ClientCert;
	private TextView PrivateKey;
	private EditText PreSharedKey;
	private CheckBox DisplayPSK;
	/**
	 * Certificate and key contents as Base64 strings with NO_WRAP. The matching type integers use
	 * VpnConfigInfo.FTYPE_EMPTY to mean no data: the remove buttons set it, and SetWidgetValues
	 * shows the empty label when a type equals it.
	 */
	private String m_ServerCertData;
	/**
	 * One Base64 string per client certificate, kept in the order the setter received them.
	 */
	private ArrayList<String> m_ClientCertData;
	private String  m_ClientPrivateKeyData;
	private Integer m_ServerCertDataType;
	private Integer m_ClientCertDataType;
	private Integer m_ClientPrivateKeyDataType;
	private EditText XAuthUser;
	private EditText XAuthPassword;
	private CheckBox DisplayXAuthPassword;
	private EditText L2TPUser;
	private EditText L2TPPassword;
	private CheckBox DisplayL2TPPassword;

	private CheckBox DeadPeerDetection;
	private EditText IkeIdValue;

	private Spinner SplitTunnelMethod;
	private ArrayAdapter<String> SplitTunnelMethodArray;
	private Spinner P1ModeMethod;
	private ArrayAdapter<String> P1ModeMethodArray;
	private Spinner XAuthEnabledMethod;
	private ArrayAdapter<String> XAuthEnabledMethodArray;
	private Spinner AuthMethod;
	private ArrayAdapter<String> AuthMethodArray;
	private Spinner TemplateMethod;
	private ArrayAdapter<String> TemplateMethodArray;
	private Spinner IkeIdentityMethod;
	private ArrayAdapter<String> IkeIdentityMethodArray;

	private Spinner IKEVersionSpinner;
	private Spinner DHGroupSpinner;
	private Spinner SuiteBModesMethod;
	private ArrayAdapter<String> SuiteBModesMethodArray;

	private Spinner AdvancedBasicSpinner;
	private ArrayAdapter<String> AdvancedBasicSpinnerArray;

	private ArrayAdapter<String> IKEVersionLabelArray;
	private ArrayAdapter<String> DHGroupLabelArray;
	private int[] DHGroupValueArray;

	private CheckBox PFSExchange;

        private CheckBox MOBIKEEnabledBox;
        
	/**
	 * The current choice of each spinner, written by its listener and seeded by SetWidgetValues.
	 * getVpnInfoFromView copies these values, so a spinner change counts only after its listener
	 * has run.
	 */
	private Boolean m_isXAuthOn;
	private Integer m_IKEIdType;
	private Integer m_SplitTunnelType;
	private Integer m_P1Mode;
	private Integer m_AuthMethod;
	private String m_VPNType;
	private Integer m_SuiteBType;
	private Integer m_DHGroup;
	/**
	 * Counts of onItemSelected calls. While a count is zero the call is treated as the first one
	 * after setup, and the cross-field adjustments and toasts are skipped. The setup methods set
	 * the counts to zero, and IKEVersion_Cause_AuthSpinnerSelection resets the auth count on
	 * purpose.
	 */
	private Integer m_SuiteBSpinnerHitCount;
	private Integer m_AuthMethodSpinnerHitCount;
	private Integer m_IKEVersionSpinnerHitCount;
	private Integer m_IKEVersion;
	/**
	 * Basic or advanced view choice. The bundle saves and restores it, and
	 * showAdvancedBasicSettings applies it to the layout and the spinner.
	 */
	private Boolean m_isAdvancedSettingsOn;
	/**
	 * The config given to onCreate. The reveal-password handlers check its stored secrets to
	 * decide whether a secret loaded from storage may be shown.
	 */
	private VpnConfigInfo m_incoming_info;

	private SettingsAndConfigActivity m_Activity;
	private View m_ConfigView;

	public String m_SavedUsername;
	public String m_SavedPassword;
	public boolean m_SavedUserChkbox;
	public boolean m_SavedPwChkbox;

	/**
	 * All saved values are nested inside one inner bundle stored under KEY_BUNDLE in the
	 * activity's outer state bundle.
	 */
	private final String KEY_BUNDLE = "VpnEditBundle";
	private final String KEY_ADVANCED_SPIN = "EditAdvancedSpin";
	private final String KEY_DISP_XAPWD_CHECK = "EditDisplayXAPwdCheck";
	private final String KEY_DISP_L2PWD_CHECK = "EditDisplayL2PwdCheck";
	private final String KEY_DISP_KEY_CHECK = "EditDisplayKeyCheck";
	private final String KEY_VPN_CURR_VALS = "EditVpnCurrValues";
	private VpnConfigInfo saved_curr_info;

	/**
	 * Each flag is set once the user has been allowed to reveal the matching field while its
	 * stored secret was non-empty, which requires the field to be empty first. SetWidgetValues
	 * clears all three flags.
	 */
	private boolean hasEmptiedPSKField = false;
	private boolean hasEmptiedXAuthField = false;
	private boolean hasEmptiedL2TPField = false;

	/**
	 * Does no setup: every widget field stays null until onCreate runs SetupWidgets.
	 */
	public ConfigurationViewHolder()
	{
	}

	public String getVpnNameText()
	{
		return VpnName.getText().toString();
	}

	/**
	 * The token comes from the VPN name field, but every field on the screen shares one window, so
	 * this hides the keyboard whichever field has focus.
	 */
	public void hideSoftInputFromWindow(InputMethodManager imm)
	{
		imm.hideSoftInputFromWindow(VpnName.getWindowToken(),0);
	}
	
	public String getServerIpAddressString()
	{
		return ServerIpAddress.getText().toString();
	}

	public String getBackupServerIpAddressString()
	{
		return BackupServerIpAddress.getText().toString();
	}
	
	/**
	 * Counts as enabled only when the box is ticked and an address has been typed. A ticked box
	 * with a blank address is saved as disabled, so a config never claims a backup server with no
	 * address.
	 */
	private Boolean getBackupServerEnabled()
	{
		if(EnableBackupServer.isChecked() &&
				(BackupServerIpAddress.getText().toString().length() != 0)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Ticking the box enables the address field and moves focus into it. Unticking disables the
	 * field and hides the keyboard only if that field had focus. Needs m_Activity, so it must not
	 * run before onCreate or after onDestroy.
	 */
	private void EnableBackupServerCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		if(DEBUG) LOG.d(TAG,"EnableBackupServerCheckedChanged isChecked = " + isChecked);
		
		if(isChecked) {
			BackupServerIpAddress.setEnabled(true);
			BackupServerIpAddress.requestFocus();
		} else {
			BackupServerIpAddress.setEnabled(false);
			
			if(BackupServerIpAddress.hasFocus()) {
				InputMethodManager imm = (InputMethodManager)m_Activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null) {	
					hideSoftInputFromWindow(imm);
				}
			}
		}
	}

	private String getIkeIdValueText()
	{
		return IkeIdValue.getText().toString();
	}

	private Boolean getDeadPeerDetection()
	{
		return DeadPeerDetection.isChecked();
	}

        private Boolean getMOBIKEEnabled()
        {
                return MOBIKEEnabledBox.isChecked();
        }
        
        private Boolean getPFSExchange()
	{
		return PFSExchange.isChecked();
	}

	private String getPreSharedKeyText(){
		return PreSharedKey.getText().toString();
	}
   
	/**
	 * Decides whether the pre-shared key may be shown unmasked. A key that was never stored can
	 * always be revealed. A stored key that is still in the field cannot be revealed: the user
	 * must first clear the field, and after that any new text can be shown. Unticking the box
	 * always masks the field again.
	 */
	private void displayPSKCheckedChanged(
			CompoundButton buttonView,boolean isChecked){
			
		if(DEBUG) LOG.d(TAG,"displayPSKCheckedChanged isChecked = " + isChecked);

		if (isChecked) {
			// No key was stored, so the field can only hold what the user typed, and revealing it
			// is allowed.
			if( (m_incoming_info.PreSharedKey == null) ||
				(m_incoming_info.PreSharedKey.length() == 0) ) {
				PreSharedKey.setTransformationMethod(null);
			}
			else if( (PreSharedKey.getText().toString().length() != 0)
					&& (hasEmptiedPSKField == false) ){
				// The field still holds the loaded key and has not been cleared since, so the
				// request is refused. setChecked(false) runs this handler again with false, which
				// masks the field.
				Toast.makeText(m_Activity,
						R.string.toast_display_key_not,
						Toast.LENGTH_SHORT).show();
				DisplayPSK.setChecked(false);
			}
			else {
				// Reached when the field is empty or was cleared earlier. Setting the flag lets
				// text typed from now on be revealed without clearing the field again.
				hasEmptiedPSKField = true;
				PreSharedKey.setTransformationMethod(null);
			}
		}
		else
			PreSharedKey.setTransformationMethod(PasswordTransformationMethod.getInstance());
	}

	public void setCertSelection(CERT_SELECTION cc) {
		  m_CertSelection = cc;
	}

	public CERT_SELECTION getCertSelection() {
		return m_CertSelection;
	}

	/**
	 * These getters return whatever is held now: SetWidgetValues seeds the values from the config,
	 * and the setters and remove buttons replace them.
	 */
	public String getServerCertData() {
		return m_ServerCertData;
	}

	public ArrayList<String> getClientCertData() {
		return m_ClientCertData;
	}

	public String getClientKeyData() {
		return m_ClientPrivateKeyData;
	}

	/**
	 * The bytes are stored Base64-encoded with NO_WRAP. ftype is kept as the data type, where -1
	 * means none.
	 */
	public void setServerCertData(byte[] bb, int ftype) {
		m_ServerCertData = Base64.encodeToString(bb, Base64.NO_WRAP);
		m_ServerCertDataType = ftype;
	}

	/**
	 * Builds a new list instead of appending to the old one, so a second call replaces the earlier
	 * chain. An empty input list leaves an empty list with the given type.
	 */
	public void setClientCertData(ArrayList<byte[]> bb, int ftype) {
		m_ClientCertData = new ArrayList<String>();
		for(int i = 0; i < bb.size(); i++ ) {
			LOG.d(TAG, "Enter " + i);
			m_ClientCertData.add( Base64.encodeToString(bb.get(i), Base64.NO_WRAP) );
		}
		m_ClientCertDataType = ftype;
	}

	public void setClientPrivateKeyData(byte[] bb, int ftype) {
		m_ClientPrivateKeyData = Base64.encodeToString(bb, Base64.NO_WRAP);
		m_ClientPrivateKeyDataType = ftype;
	}

	/**
	 * These setters change only the label text; the data fields are set separately through the
	 * set...Data methods.
	 */
	public void setServerCertText(String ss) {
		ServerCert.setText(ss);
	}

	public void setClientCertText(String ss) {
		ClientCert.setText(ss);
	}

	public void setClientPrivateKeyText(String ss) {
		PrivateKey.setText(ss);
	}

	private String getXAuthUserText()
	{
		return XAuthUser.getText().toString();
	}

	private String getXAuthPasswordText()
	{
		return XAuthPassword.getText().toString();
	}

	/**
	 * Follows the same rules as the pre-shared key handler, applied to the XAuth password and
	 * hasEmptiedXAuthField, with the password toast text.
	 */
	private void displayXAuthPasswordCheckedChanged(
			CompoundButton buttonView,boolean isChecked) {
		if(DEBUG) LOG.d(TAG,"displayXAuthPasswordCheckedChanged isChecked = " + isChecked);

		if (isChecked) {
			if( (m_incoming_info.XauthPassword == null) ||
					(m_incoming_info.XauthPassword.length() == 0) ) {
				XAuthPassword.setTransformationMethod(null);
			}
			else if( (XAuthPassword.getText().toString().length() != 0)
					&& (hasEmptiedXAuthField == false) ){
				Toast.makeText(m_Activity,
						R.string.toast_display_pwd_not,
						Toast.LENGTH_SHORT).show();
				DisplayXAuthPassword.setChecked(false);
			}
			else {
				hasEmptiedXAuthField = true;
				XAuthPassword.setTransformationMethod(null);
			}
		}
		else
			XAuthPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
	}

	private String getL2TPUserText()
	{
		return L2TPUser.getText().toString();
	}

	private String getL2TPPasswordText()
	{
		return L2TPPassword.getText().toString();
	}

	/**
	 * Follows the same rules as the pre-shared key handler, applied to the L2TP password and
	 * hasEmptiedL2TPField.
	 */
	private void displayL2TPPasswordCheckedChanged(
			CompoundButton buttonView,boolean isChecked){
		if(DEBUG) LOG.d(TAG,"displayL2TPPasswordCheckedChanged isChecked = " + isChecked);

		if (isChecked) {
			if( (m_incoming_info.L2TPPassword == null) ||
					(m_incoming_info.L2TPPassword.length() == 0) ) {
				L2TPPassword.setTransformationMethod(null);
			}
			else if( (L2TPPassword.getText().toString().length() != 0)
					&& (hasEmptiedL2TPField == false) ){
				Toast.makeText(m_Activity,
						R.string.toast_display_pwd_not,
						Toast.LENGTH_SHORT).show();
				DisplayL2TPPassword.setChecked(false);
			}
			else {
				hasEmptiedL2TPField = true;
				L2TPPassword.setTransformationMethod(null);
			}
		}
		else
			L2TPPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
	}
	
	/**
	 * The context must be a SettingsAndConfigActivity, because the cast fails otherwise. Widgets
	 * are created before they are filled, and m_incoming_info is set before restoreInstanceState.
	 * Restoring can tick the reveal boxes, and their handlers read m_incoming_info.
	 */
	public void onCreate(Context context, String name, VpnConfigInfo info, Bundle savedBState)
	{
		if(DEBUG) LOG.d(TAG,"onCreate(^^)");

		m_Activity = (SettingsAndConfigActivity) context;
		
		m_ConfigView = ((Activity) context).findViewById(R.id.configuration_view_layout);

		m_Routes = new ArrayList<VpnRouteInfo>();
		m_RouteTrafficAdapter = new RouteTrafficAdapter("RouteTrafficAdapter",m_Activity,
				R.layout.config_route_traffic_view, m_Routes);
		// The activity becomes the row click listener, so it must implement
		// AdapterView.OnItemClickListener.
		ListView resultlistview= (ListView) m_Activity.findViewById(R.id.tunnel_list);
		resultlistview.setAdapter(m_RouteTrafficAdapter);
		resultlistview.setOnItemClickListener(m_Activity);

		
		SetupWidgets(context);
		SetWidgetValues(context, info);
		// Must precede the restore below: ticking a reveal box there calls a handler that reads
		// this field.
		m_incoming_info = info;

		// If there was a prev saved state reload it
		if(savedBState != null) {
			restoreInstanceState(context, savedBState);
		}
		// Changes the caller's own object. SetWidgetValues has already copied the earlier type
		// into m_VPNType.
		info.VPNType = VpnConfigInfo.VPNTYPE_IPSEC;
		// Runs after the restore so that the advanced-settings flag read from the bundle is
		// applied to the layout.
		updateTemplateView(info.VPNType);
	}

	/**
	 * Saves the advanced flag and the three reveal boxes as booleans, plus a full config built
	 * from the current widgets. If marshalling fails, the inner bundle is never attached, so a
	 * later restore finds nothing and keeps the values from onCreate.
	 */
	public void onSaveInstanceState(Bundle outB_State)
	{
		// In case this occurs before/after onCreate
		if(DisplayL2TPPassword == null ||
				DisplayXAuthPassword == null ||
				DisplayPSK == null) { return; }

		if(DEBUG){
			LOG.d(TAG, "onSaveInstanceState: Saving to Bundle.");
		}
		
		// Add view control values to savedState
		Bundle myBState = new Bundle();
		myBState.putBoolean(KEY_ADVANCED_SPIN, m_isAdvancedSettingsOn);
		myBState.putBoolean(KEY_DISP_L2PWD_CHECK, DisplayL2TPPassword.isChecked());
		myBState.putBoolean(KEY_DISP_XAPWD_CHECK, DisplayXAuthPassword.isChecked());
		myBState.putBoolean(KEY_DISP_KEY_CHECK, DisplayPSK.isChecked());
		
		// Add marshaled VpnConfigInfo to saved state
		saved_curr_info = new VpnConfigInfo(getVpnNameText());
		// Fills a fresh config from the widgets, so the route lists it appends to start out empty.
		getVpnInfoFromView(saved_curr_info);
		
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			VpnInfoHelper.marshall(saved_curr_info, bout);
			myBState.putByteArray(KEY_VPN_CURR_VALS, bout.toByteArray());
			
			outB_State.putBundle(KEY_BUNDLE, myBState);
		} catch (IOException ex) {
			LOG.e(TAG, "onSaveInstanceState - Failed marshalling current info: ", ex);
		}
	}
	
	/**
	 * Drops the references to the activity, the view and the route list. Only onCreate makes this
	 * holder usable again, because listeners and widget methods depend on m_ConfigView and
	 * m_Activity.
	 */
	public void onDestroy()
	{
		LOG.d(TAG, "onDestroy(vv)");

		m_incoming_info = null;
		m_RouteTrafficAdapter = null;
		m_Routes = null;
		m_ConfigView = null;
		m_Activity = null;
	}

	/**
	 * With no inner bundle or no marshalled bytes, the values set by onCreate stay as they are.
	 * Otherwise the saved config replaces them, and then the flags and boxes are restored in that
	 * order.
	 */
	private void restoreInstanceState(Context context, Bundle savedBState) 
	{
		Bundle myBState = savedBState.getBundle(KEY_BUNDLE);
		saved_curr_info = null;

		// Restore VpnConfigInfo
		if(myBState != null) {
			byte[] bb = myBState.getByteArray(KEY_VPN_CURR_VALS);
			
			if(bb != null) { 
				LOG.d(TAG, "restoreInstanceState: Restoring from Bundle.");
				try {
					ByteArrayInputStream bbin = new ByteArrayInputStream(bb);
					if(bbin != null) {	
						saved_curr_info = VpnInfoHelper.unmarshall(bbin);
						// SetWidgetValues unticks the reveal boxes and clears the flags. Ticking
						// them again below therefore goes through the handlers, so a stored secret
						// still in its field is refused with a toast instead of being shown.
						SetWidgetValues(context, saved_curr_info);
					
						// Restore advanced setting and display check boxes
						m_isAdvancedSettingsOn = myBState.getBoolean(KEY_ADVANCED_SPIN);
						DisplayL2TPPassword.setChecked(myBState.getBoolean(KEY_DISP_L2PWD_CHECK));
						DisplayXAuthPassword.setChecked(myBState.getBoolean(KEY_DISP_XAPWD_CHECK));
						DisplayPSK.setChecked(myBState.getBoolean(KEY_DISP_KEY_CHECK));
					}
				} catch (IOException ex) {
					LOG.e(TAG, "onSaveInstanceState - Failed marshalling current info: ", ex);
				}
			}
		}
	}
	
	/**
	 * Looks up every widget under m_ConfigView and attaches its listener. Must run after
	 * m_ConfigView and m_Activity are set and before SetWidgetValues. Some listeners attached here
	 * refer to widgets assigned later in this method, so no listener may fire before the method
	 * returns.
	 */
	public void SetupWidgets(Context context) 
	{
		VpnName = (EditText)m_ConfigView.findViewById(R.id.vpn_name);

		setupTemplateSpinner(context);
		setupAdvancedBasicSpinner(context);
		
		ServerIpAddress = (EditText)m_ConfigView.findViewById(R.id.server_address);
		// Each address field gets the filter from filterIPAddress, which rejects keystrokes that
		// would produce a malformed dotted address.
		ServerIpAddress.setFilters(filterIPAddress());
		BackupServerIpAddress = (EditText)m_ConfigView.findViewById(R.id.backup_server_address);
		BackupServerIpAddress.setFilters(filterIPAddress());
		
		EnableBackupServer = (CheckBox)m_ConfigView.findViewById(R.id.enable_backup_server);
		// Anonymous listeners forward to private handlers so that the handlers keep access to this
		// holder's fields.
		EnableBackupServer.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton buttonView, boolean isChecked) {
						EnableBackupServerCheckedChanged(buttonView, isChecked);
					}
				});
		
		setupSplitTunnelSpinner(context);

		// Replaces the list and adapter that onCreate created. From here on, m_Routes is the list
		// that SetWidgetValues fills and getVpnInfoFromView reads.
		m_Routes = new ArrayList<VpnRouteInfo>();
		m_RouteTrafficAdapter = new RouteTrafficAdapter("RouteTrafficAdapter",m_Activity,
				R.layout.config_route_traffic_view, m_Routes);
		m_resultlistview= (ListView) m_Activity.findViewById(R.id.tunnel_list);
		m_resultlistview.setAdapter(m_RouteTrafficAdapter);
		m_resultlistview.setOnItemClickListener(m_Activity);

		setupXAuthSpinner(context);
		XAuthUser = (EditText)m_ConfigView.findViewById(R.id.xauth_user);
		XAuthPassword = (EditText)m_ConfigView.findViewById(R.id.xauth_pass);
		DisplayXAuthPassword = (CheckBox)m_ConfigView.findViewById(R.id.display_xauth_pwd);
		DisplayXAuthPassword.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(
							CompoundButton buttonView,boolean isChecked) {
						displayXAuthPasswordCheckedChanged(buttonView,isChecked);
					}
				});

		setupAuthSpinner(context);

		ServerCert = (TextView)m_ConfigView.findViewById(R.id.server_cert);
		ServerCert.setText("");
		ClientCert = (TextView)m_ConfigView.findViewById(R.id.client_cert);
		ClientCert.setText("");
		PrivateKey = (TextView)m_ConfigView.findViewById(R.id.private_key);
		// The private key label starts hidden and nothing in this holder makes it visible again;
		// the key layout toggled by the auth listener is a separate view.
		PrivateKey.setVisibility(View.GONE);
		PreSharedKey = (EditText)m_ConfigView.findViewById(R.id.preshared_key);
		DisplayPSK = (CheckBox)m_ConfigView.findViewById(R.id.display_preshared_key);
		DisplayPSK.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(
							CompoundButton buttonView,boolean isChecked) {
						displayPSKCheckedChanged(buttonView,isChecked);
					}
				});
		
		setupIkeIdentitySpinner(context);
		IkeIdValue = (EditText)m_ConfigView.findViewById(R.id.identity_value);

		// These checkboxes have no listeners; their state is read directly when the config is
		// saved.
		MOBIKEEnabledBox = (CheckBox)m_ConfigView.findViewById(R.id.mobike_enable);
                // let us obtain these values from widget when saving.
                
		DeadPeerDetection = (CheckBox)m_ConfigView.findViewById(R.id.peer_detection);
                // let us obtain these values from widget when saving.
                
                PFSExchange = (CheckBox)m_ConfigView.findViewById(R.id.pfs_exchange);
                // The Suite B and IKE version listeners use DHGroupValueArray, DHGroupSpinner,
                // IKEVersionSpinner and P1ModeMethod, so all of them are assigned in this block.
                setupSuiteBModesSpinner(context);
                setupDHGroupSpinner(context);
                setupIKEVersionSpinner(context);
                setupP1ModeSpinner(context);

		L2TPUser = (EditText)m_ConfigView.findViewById(R.id.l2tp_user);
		L2TPPassword = (EditText)m_ConfigView.findViewById(R.id.l2tp_pass);
		DisplayL2TPPassword = (CheckBox)m_ConfigView.findViewById(R.id.display_l2tp_pwd);
		DisplayL2TPPassword.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(
							CompoundButton buttonView,boolean isChecked) {
						displayL2TPPasswordCheckedChanged(buttonView,isChecked);
					}
				});
	}

	/**
	 * Copies a config into the widgets and into the cached m_ values. VPNName, PreSharedKey,
	 * IKEIDValue, Subnet and SubnetMask must be non-null, because methods are called on them.
	 * Spinner selections set here reach the listeners as their first callback, and the hit
	 * counters keep those from forcing other fields.
	 */
	public void SetWidgetValues(Context context, VpnConfigInfo info)
	{
		m_VPNType = info.VPNType;
		
		// When the name is the import placeholder, the name field keeps its current text.
		if(!info.VPNName.equals(MasterControl.VPN_NO_NAME))			// if import occurred, don't read vpn name
			VpnName.setText(info.VPNName);
		ServerIpAddress.setText(info.ServerIPAddress);
		BackupServerIpAddress.setText(info.BackupServerIPAddress);
		EnableBackupServer.setChecked(info.BackupServerEnabled);
		BackupServerIpAddress.setEnabled(info.BackupServerEnabled);
		DeadPeerDetection.setChecked(info.DeadPeerDetect);
                MOBIKEEnabledBox.setChecked(info.MOBIKEEnabled);
		
		m_AuthMethod = info.AuthMethod;
		// Maps the auth constant to its spinner position. For example, AUTH_HYBRIDRSA gives 2. Any
		// value not listed, AUTH_PSK included, gives 0, which the auth listener treats as PSK.
		int spin_ndx=0;
		if (info.AuthMethod == VpnConfigInfo.AUTH_CERT)
			spin_ndx = 1;
		else if (info.AuthMethod == VpnConfigInfo.AUTH_HYBRIDRSA)
			spin_ndx = 2;
		else if (info.AuthMethod == VpnConfigInfo.AUTH_EAP_MD5)
			spin_ndx = 3;
		else if (info.AuthMethod == VpnConfigInfo.AUTH_EAP_MSCHAP)
			spin_ndx = 4;
		else if (info.AuthMethod == VpnConfigInfo.AUTH_CAC_BASED)
                        spin_ndx = 5;
                
		AuthMethod.setSelection(spin_ndx);
                
		PreSharedKey.setText(info.PreSharedKey.toString());
		// If the box was ticked, unticking it here makes the handler mask the field again. The
		// flag is cleared so that the loaded key cannot be revealed until the field is cleared.
		DisplayPSK.setChecked(false);
		hasEmptiedPSKField = false;
		m_CertSelection = CERT_SELECTION.NO_SELECTION;
		m_ServerCertData = info.ServerCertData;
		m_ClientCertData = info.ClientCertData;
		m_ClientPrivateKeyData = info.ClientKeyData;
		m_ServerCertDataType = info.ServerCertDataType;
		m_ClientCertDataType = info.ClientCertDataType;
		m_ClientPrivateKeyDataType = info.ClientKeyDataType;

		// Only the type decides the label; the data string itself is not inspected here.
		if(m_ServerCertDataType != VpnConfigInfo.FTYPE_EMPTY)
			ServerCert.setText(R.string.config_cert_stored);
		else
			ServerCert.setText(R.string.config_cert_empty);

		if(m_ClientCertDataType != VpnConfigInfo.FTYPE_EMPTY)
			ClientCert.setText(R.string.config_cert_stored);
		else
			ClientCert.setText(R.string.config_cert_empty);
		
		m_isXAuthOn = info.isXAuthOn;

		// XAuth on maps to position 0 and off to position 1. The XAuth section is hidden at once
		// when XAuth is off, without waiting for the listener to do it.
		if (info.isXAuthOn)
			spin_ndx=0;
		else
		{
			spin_ndx=1;
			m_ConfigView.findViewById(R.id.xauth_on_layout).setVisibility(View.GONE);
		}

		XAuthEnabledMethod.setSelection(spin_ndx);
               
		// User name and password are written only when the config marks them as saved; otherwise
		// the fields are left as they are.
		if (info.isUserNameSaved )
			XAuthUser.setText(info.XauthUserName.toString());
		if (info.isPasswordSaved)
			XAuthPassword.setText(info.XauthPassword.toString());
		DisplayXAuthPassword.setChecked(false);
		hasEmptiedXAuthField = false;

		m_P1Mode = info.P1Mode;
                spin_ndx = VpnConfigInfo.P1ModeValueToIndex(info.P1Mode);
                P1ModeMethod.setSelection(spin_ndx);
		
                m_IKEIdType = info.IKEIdType;
		spin_ndx = VpnConfigInfo.IKEIDTypeValueToIndex(info.IKEIdType);
		IkeIdentityMethod.setSelection(spin_ndx);
		IkeIdValue.setText(info.IKEIDValue.toString());
                
                PFSExchange.setChecked(info.isPFS);
                
                m_SplitTunnelType = info.SplitTunnelType;
                // The split tunnel value is used directly as the position, which matches the
                // listener's mapping of positions 0, 1 and 2 to disable, manual and auto.
                spin_ndx = info.SplitTunnelType;
                SplitTunnelMethod.setSelection(spin_ndx);
                
                // With no subnets stored, a single blank row is added so that the list always
                // shows an editable entry.
                m_Routes.clear();
                if ( info.Subnet.size() == 0) {
                    VpnRouteInfo route = new VpnRouteInfo();
                    m_Routes.add(route);
                }
                else {
                    // Pairs subnet and mask by index, so SubnetMask must hold at least as many
                    // entries as Subnet.
                    ArrayList<String> subnet = info.Subnet;
                    ArrayList<String> subnet_mask = info.SubnetMask;
                    for (int idx=0; idx< subnet.size(); idx++) {
                        VpnRouteInfo route = new VpnRouteInfo();
                        route.m_Subnet = subnet.get(idx);
                        route.m_SubnetMask = subnet_mask.get(idx);
                        m_Routes.add(route);
                    }
                }

                m_SuiteBType = info.SuiteBType;
                // The Suite B value is used directly as the position, matching the listener's
                // order from none to GMAC256.
                spin_ndx = info.SuiteBType;
                SuiteBModesMethod.setSelection(spin_ndx);
                
                m_DHGroup = info.P1DHGroup;
                // A DH group value missing from the resource array selects position 0.
                spin_ndx = DHGroupToSpinnerIndex(m_DHGroup);
                DHGroupSpinner.setSelection(spin_ndx);
                
                m_IKEVersion = info.IKEVersion;
                // Version 1 selects position 0 and version 2 selects position 1, which is the
                // inverse of the listener's pos + 1.
                spin_ndx = m_IKEVersion - 1;
                IKEVersionSpinner.setSelection(spin_ndx);
                
		// The L2TP fields use the same saved flags as the XAuth fields.
		if (info.isUserNameSaved)
			L2TPUser.setText(info.L2TPUserName.toString());
		if (info.isPasswordSaved )
			L2TPPassword.setText(info.L2TPPassword.toString());
		DisplayL2TPPassword.setChecked(false);
		hasEmptiedL2TPField = false;
	}

	
	/**
	 * Appends the route rows to info.Subnet and info.SubnetMask without clearing them, so info
	 * should arrive with empty lists. Certificate and key data are copied with their type values.
	 */
	public void getVpnInfoFromView(VpnConfigInfo info)
	{
		info. VPNName = getVpnNameText();
		info.VPNType = m_VPNType; 
		info.ServerIPAddress = getServerIpAddressString();
		info.BackupServerIPAddress = getBackupServerIpAddressString();
		// A ticked box with an empty address is saved as false.
		info.BackupServerEnabled = getBackupServerEnabled();
		info.DeadPeerDetect = getDeadPeerDetection();
                info.MOBIKEEnabled = getMOBIKEEnabled();
		info.AuthMethod = m_AuthMethod;

		info.PreSharedKey = getPreSharedKeyText();
		info.ServerCertDataType = m_ServerCertDataType;		
		info.ClientCertDataType = m_ClientCertDataType;		
		info.ClientKeyDataType = m_ClientPrivateKeyDataType;		
		// Copies the Base64 strings and the list reference as held, without re-encoding them.
		info.ServerCertData = m_ServerCertData;
		info.ClientCertData = m_ClientCertData;
		info.ClientKeyData = m_ClientPrivateKeyData;
		
		info.isXAuthOn = m_isXAuthOn;
		info.XauthUserName = getXAuthUserText();
		info.XauthPassword = getXAuthPasswordText();

		info.P1Mode = m_P1Mode;
		info.IKEIdType = m_IKEIdType; 
		info.IKEIDValue = getIkeIdValueText();

                info.isPFS = getPFSExchange();
                
                info.SplitTunnelType = m_SplitTunnelType;
		ArrayList<String> subnet = info.Subnet;
                ArrayList<String> subnet_mask = info.SubnetMask;
                
                for (int idx=0; idx<m_Routes.size(); idx++) {
                    if ( (m_Routes.get(idx).m_Subnet == null||
                             (m_Routes.get(idx).m_Subnet.length() == 0) ) )
                         continue;
                    subnet.add(m_Routes.get(idx).m_Subnet);
                    subnet_mask.add(m_Routes.get(idx).m_SubnetMask);
                }
                
                info.SuiteBType = m_SuiteBType;
                info.P1DHGroup = m_DHGroup;
                info.IKEVersion = m_IKEVersion;

		info.L2TPUserName = getL2TPUserText();
		info.L2TPPassword = getL2TPPasswordText();

                // The saved flags follow the credentials of the config's VPN type. IPsec checks
                // the XAuth fields, and any other type checks the L2TP fields. For example, an
                // IPsec config with an XAuth user but an empty password saves isUserNameSaved true
                // and isPasswordSaved false.
                if (true == info.VPNType.equals(VpnConfigInfo.VPNTYPE_IPSEC)) {
                    info.isUserNameSaved = (info.XauthUserName.length() > 0);
                    info.isPasswordSaved = (info.XauthPassword.length() > 0);
                }
                else {
                    info.isUserNameSaved = (info.L2TPUserName.length() > 0);
                    info.isPasswordSaved = (info.L2TPPassword.length() > 0);
                }
	}

	/**
	 * Starts with only the "disable" panel visible. The three entries come in order from the
	 * resource array, so positions 0, 1 and 2 line up with the listener below.
	 */
	private void setupSplitTunnelSpinner(Context context)
	{
		SplitTunnelMethod = (Spinner)m_ConfigView.findViewById(R.id.split_tunnel_selection);
    	m_ConfigView.findViewById(R.id.tunnel_disable).setVisibility(View.VISIBLE);
    	m_ConfigView.findViewById(R.id.tunnel_manual).setVisibility(View.GONE);
    	m_ConfigView.findViewById(R.id.tunnel_auto).setVisibility(View.GONE);

		SplitTunnelMethodArray = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		SplitTunnelMethodArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		SplitTunnelMethodArray.add(context.getResources().getStringArray(R.array.splittunnelMethodList)[0]);		//Disable
		SplitTunnelMethodArray.add(context.getResources().getStringArray(R.array.splittunnelMethodList)[1]);		//Enable Manual
		SplitTunnelMethodArray.add(context.getResources().getStringArray(R.array.splittunnelMethodList)[2]);		//Enable Auto

		SplitTunnelMethod.setAdapter(SplitTunnelMethodArray);
		SplitTunnelMethod.setOnItemSelectedListener(new OnItemSelectedListenerSplitTunnelMethod());
	}
	
	/**
	 * Shows exactly one of the three split tunnel panels and records the matching constant;
	 * positions other than 0 to 2 change nothing.
	 */
	public class OnItemSelectedListenerSplitTunnelMethod implements OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
	    	switch (pos){
	    		case 0:
	    		{
	    	    	m_ConfigView.findViewById(R.id.tunnel_disable).setVisibility(View.VISIBLE);
	    	    	m_ConfigView.findViewById(R.id.tunnel_manual).setVisibility(View.GONE);
	    	    	m_ConfigView.findViewById(R.id.tunnel_auto).setVisibility(View.GONE);
	    	    	m_SplitTunnelType = VpnConfigInfo.SPLIT_TUNNEL_DISABLE;
	    	    	break;
	    		}
	    		case 1:
	    		{
	    	    	m_ConfigView.findViewById(R.id.tunnel_disable).setVisibility(View.GONE);
	    	    	m_ConfigView.findViewById(R.id.tunnel_manual).setVisibility(View.VISIBLE);
	    	    	m_ConfigView.findViewById(R.id.tunnel_auto).setVisibility(View.GONE);
	    	    	m_SplitTunnelType = VpnConfigInfo.SPLIT_TUNNEL_MANUAL;
	    	    	break;
	    		}
	    		case 2:
	    		{
	    	    	m_ConfigView.findViewById(R.id.tunnel_disable).setVisibility(View.GONE);
	    	    	m_ConfigView.findViewById(R.id.tunnel_manual).setVisibility(View.GONE);
	    	    	m_ConfigView.findViewById(R.id.tunnel_auto).setVisibility(View.VISIBLE);
	    	    	m_SplitTunnelType = VpnConfigInfo.SPLIT_TUNNEL_AUTO;
	    	    	break;
	    		}
	    	}
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent){
		}
	}

	/**
	 * Two entries, so the listener maps position 0 to main mode and position 1 to aggressive mode.
	 */
	private void setupP1ModeSpinner(Context context)
	{
		P1ModeMethod = (Spinner)m_ConfigView.findViewById(R.id.p1mode_selection);
		P1ModeMethodArray = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		P1ModeMethodArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		P1ModeMethodArray.add(context.getResources().getStringArray(R.array.P1ModeList)[0]);
		P1ModeMethodArray.add(context.getResources().getStringArray(R.array.P1ModeList)[1]);
		P1ModeMethod.setAdapter(P1ModeMethodArray);
		P1ModeMethod.setOnItemSelectedListener(new OnItemSelectedListenerP1ModeMethod());
	}
	
	public class OnItemSelectedListenerP1ModeMethod implements OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
	    	switch (pos){
	    		case 0:
	    		{
	    	    	m_P1Mode = VpnConfigInfo.P1_MAIN;
	    	    	break;
	    		}
	    		case 1:
	    		{
	    	    	m_P1Mode = VpnConfigInfo.P1_AGGRESSIVE;
	    	    	break;
	    		}
	    	}
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent){
		}
	}

	
	/**
	 * Position 0 turns XAuth on and position 1 turns it off. Both the auth listener and
	 * SetWidgetValues rely on this order.
	 */
	private void setupXAuthSpinner(Context context)
	{
		XAuthEnabledMethod = (Spinner)m_ConfigView.findViewById(R.id.xauth_selection);
    	m_ConfigView.findViewById(R.id.xauth_on_layout).setVisibility(View.VISIBLE);

		XAuthEnabledMethodArray = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		XAuthEnabledMethodArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		XAuthEnabledMethodArray.add(context.getResources().getStringArray(R.array.xauthMethodList)[0]);		//Enable
		XAuthEnabledMethodArray.add(context.getResources().getStringArray(R.array.xauthMethodList)[1]);		//Disable
		XAuthEnabledMethod.setAdapter(XAuthEnabledMethodArray);
		XAuthEnabledMethod.setOnItemSelectedListener(new OnItemSelectedListenerXAuthMethod());
	}
	
	/**
	 * Shows or hides the XAuth credentials section to match the choice.
	 */
	public class OnItemSelectedListenerXAuthMethod implements OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
	    	switch (pos){
	    		case 0:		//Enable
	    		{
	    	    	m_ConfigView.findViewById(R.id.xauth_on_layout).setVisibility(View.VISIBLE);
	    	    	m_isXAuthOn= true;
	    	    	break;
	    		}
	    		case 1:
	    		{
	    	    	m_ConfigView.findViewById(R.id.xauth_on_layout).setVisibility(View.GONE);
			        m_isXAuthOn= false;
	    	    	break;
	    		}
	    	}
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent){
		}
	}
	
	/**
	 * Six entries, whose positions the listener maps to PSK, certificate, hybrid RSA, EAP-MD5,
	 * EAP-MSCHAP and card-based auth. The certificate layout is shown until the first callback
	 * sets the real one.
	 */
	private void setupAuthSpinner(Context context)
	{
		AuthMethod = (Spinner)m_ConfigView.findViewById(R.id.general_auth_selection);
    	m_ConfigView.findViewById(R.id.auth_preshared_layout).setVisibility(View.GONE);
    	m_ConfigView.findViewById(R.id.auth_cert_layout).setVisibility(View.VISIBLE);

		AuthMethodArray = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		AuthMethodArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		AuthMethodArray.add(context.getResources().getStringArray(R.array.authMethodList)[0]);
		AuthMethodArray.add(context.getResources().getStringArray(R.array.authMethodList)[1]);
		AuthMethodArray.add(context.getResources().getStringArray(R.array.authMethodList)[2]);
		AuthMethodArray.add(context.getResources().getStringArray(R.array.authMethodList)[3]);
		AuthMethodArray.add(context.getResources().getStringArray(R.array.authMethodList)[4]);
		AuthMethodArray.add(context.getResources().getStringArray(R.array.authMethodList)[5]);
		AuthMethod.setAdapter(AuthMethodArray);
		AuthMethod.setOnItemSelectedListener(new OnItemSelectedListenerAuthMethod());
		m_AuthMethodSpinnerHitCount = 0;
	}

	/**
	 * Sets the layouts and m_AuthMethod on every call. Later calls also force dependent settings,
	 * each with a toast. For example, picking position 2 while IKE version is 2 and XAuth is off
	 * sets version 1 and XAuth on, and shows two toasts.
	 */
	public class OnItemSelectedListenerAuthMethod implements OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
	    	switch (pos){
	    	
	    		case 0: // PSK
	    			{
		    	    	m_ConfigView.findViewById(R.id.auth_cert_layout).setVisibility(View.GONE);
		    	    	m_ConfigView.findViewById(R.id.auth_preshared_layout).setVisibility(View.VISIBLE);
		    	    	m_AuthMethod= VpnConfigInfo.AUTH_PSK;
		    	    	break;
	    			}
	    		case 1: // Certificate
	    			{
		    	    	m_ConfigView.findViewById(R.id.auth_preshared_layout).setVisibility(View.GONE);
		    	    	m_ConfigView.findViewById(R.id.auth_cert_layout).setVisibility(View.VISIBLE);
		    	    	m_ConfigView.findViewById(R.id.auth_client_cert_layout).setVisibility(View.VISIBLE);
		    	    	m_ConfigView.findViewById(R.id.auth_private_key_layout).setVisibility(View.VISIBLE);
		    	    	m_AuthMethod = VpnConfigInfo.AUTH_CERT;
		    	    	// Certificate auth resets the IKE identity to automatic. The identity
		    	    	// spinner's listener then runs and hides the identity value field.
		    	    	if( (m_AuthMethodSpinnerHitCount != 0) &&
		    	    			(m_IKEIdType != VpnConfigInfo.ID_AUTO) ) {
		    	    		// Reset the IKE identity type to none
		    	    		m_IKEIdType = VpnConfigInfo.ID_AUTO;
		    				int spin_ndx = VpnConfigInfo.IKEIDTypeValueToIndex(m_IKEIdType);
		    				IkeIdentityMethod.setSelection(spin_ndx);
		    				Toast.makeText(m_Activity, R.string.toast_auth_changing_ikeid, Toast.LENGTH_LONG).show();
		    	    	}
		    			break;
	    			}
	    		case 2:
	    			{
		    	    	m_ConfigView.findViewById(R.id.auth_preshared_layout).setVisibility(View.GONE);
		    	    	m_ConfigView.findViewById(R.id.auth_cert_layout).setVisibility(View.VISIBLE);
		    	    	m_ConfigView.findViewById(R.id.auth_client_cert_layout).setVisibility(View.GONE);
		    	    	m_ConfigView.findViewById(R.id.auth_private_key_layout).setVisibility(View.GONE);
		    	    	m_AuthMethod = VpnConfigInfo.AUTH_HYBRIDRSA;
		    	    
		    	    	// Hybrid RSA forces IKE version 1 and XAuth on. Moving the IKE spinner
		    	    	// also runs its listener, which makes the phase-1 mode spinner visible
		    	    	// again.
		    	    	if(m_AuthMethodSpinnerHitCount != 0) {
			    	    	if(m_IKEVersion != 1) {
			    	    		// Force IKE version 1
			    	    		m_IKEVersion = 1;
			    	    		IKEVersionSpinner.setSelection(m_IKEVersion - 1);
			    				Toast.makeText(m_Activity, R.string.toast_auth_changing_ikeversion, Toast.LENGTH_LONG).show();
			    	    	}
	
			    	    	if(m_isXAuthOn == false) {
			    	    		m_isXAuthOn= true;
			    	    		XAuthEnabledMethod.setSelection(0);
		    	    			Toast.makeText(m_Activity, R.string.toast_auth_changing_xauth, Toast.LENGTH_LONG).show();
			    	    	}
		    	    	}
		    			break;
	    			}
	    		case 3:
       		    case 4:
	    			{
		    	       m_ConfigView.findViewById(R.id.auth_preshared_layout).setVisibility(View.GONE);
		    	       m_ConfigView.findViewById(R.id.auth_cert_layout).setVisibility(View.VISIBLE);
		    	       m_ConfigView.findViewById(R.id.auth_client_cert_layout).setVisibility(View.GONE);
		    	       m_ConfigView.findViewById(R.id.auth_private_key_layout).setVisibility(View.GONE);
                       // Both EAP entries share one layout and differ only in the constant they
                       // store.
                       if(pos == 3)
                    	   m_AuthMethod = VpnConfigInfo.AUTH_EAP_MD5;
                       else if(pos == 4)
                    	   m_AuthMethod = VpnConfigInfo.AUTH_EAP_MSCHAP;

		    	       // EAP forces IKE version 2 and XAuth on. The IKE spinner's listener then
		    	       // forces main mode and shows the MOBIKE box.
		    	       if(m_AuthMethodSpinnerHitCount != 0) {
		    	           if(m_IKEVersion != 2) {
		    	               // Force IKE version 2
		    	               m_IKEVersion = 2;
		    	               IKEVersionSpinner.setSelection(m_IKEVersion - 1);
		    	               Toast.makeText(m_Activity, R.string.toast_auth_changing_eap_ikeversion, Toast.LENGTH_LONG).show();
		    	           }

		    	           if(m_isXAuthOn == false) {
		    	               m_isXAuthOn= true;
		    	               XAuthEnabledMethod.setSelection(0);
		    	               Toast.makeText(m_Activity, R.string.toast_auth_changing_eap_xauth, Toast.LENGTH_LONG).show();
		    	           }
		    	       }
		    	       break;

	    			}
	    		case 5:
    			    {
	    		        m_ConfigView.findViewById(R.id.auth_preshared_layout).setVisibility(View.GONE);
	    		        m_ConfigView.findViewById(R.id.auth_cert_layout).setVisibility(View.VISIBLE);
	    		        m_ConfigView.findViewById(R.id.auth_client_cert_layout).setVisibility(View.GONE);
	    		        m_ConfigView.findViewById(R.id.auth_private_key_layout).setVisibility(View.GONE);
	    		        m_AuthMethod = VpnConfigInfo.AUTH_CAC_BASED;

	    		        if(m_AuthMethodSpinnerHitCount == 0) {
	    		        }
	    		        break;
    			    }
	    	}

                // The count also goes up after the first call, so only that first call skips the
                // forced changes.
                m_AuthMethodSpinnerHitCount++;
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent){
		}
	}

	/**
	 * Five identity entries, whose positions the listener maps to automatic, IPv4 address, FQDN,
	 * e-mail and key ID.
	 */
	private void setupIkeIdentitySpinner(Context context)
	{
		IkeIdentityMethod = (Spinner)m_ConfigView.findViewById(R.id.ike_identity_selection);

		IkeIdentityMethodArray = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		IkeIdentityMethodArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		IkeIdentityMethodArray.add(context.getResources().getStringArray(R.array.ikeIdentityMethodList)[0]);	//None
		IkeIdentityMethodArray.add(context.getResources().getStringArray(R.array.ikeIdentityMethodList)[1]);	//IPV4 Address
		IkeIdentityMethodArray.add(context.getResources().getStringArray(R.array.ikeIdentityMethodList)[2]);	//FQDN
		IkeIdentityMethodArray.add(context.getResources().getStringArray(R.array.ikeIdentityMethodList)[3]);	//E-Mail
		IkeIdentityMethodArray.add(context.getResources().getStringArray(R.array.ikeIdentityMethodList)[4]);	//KEY ID

		IkeIdentityMethod.setAdapter(IkeIdentityMethodArray);
		IkeIdentityMethod.setOnItemSelectedListener(new OnItemSelectedListenerIkeIdentityMethod());
	}

	/**
	 * Records the identity type, then shows the identity value field for every type except
	 * automatic.
	 */
	public class OnItemSelectedListenerIkeIdentityMethod implements OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
		    switch (pos){
	    		case 0:
	    		{
	    			m_IKEIdType= VpnConfigInfo.ID_AUTO;
		    	    break;
	    		}
	    		case 1:
	    		{
	    			m_IKEIdType= VpnConfigInfo.ID_IPADDR;
		    	    	break;
	    		}
	    		case 2:
	    		{
	    			m_IKEIdType= VpnConfigInfo.ID_FQDN;
		    	    	break;
	    		}
	    		case 3:
	    		{
	    			m_IKEIdType= VpnConfigInfo.ID_UFQDN;
		    	    	break;
	    		}
	    		case 4:
	    		{
	    			m_IKEIdType= VpnConfigInfo.ID_KEYID;
		    	    	break;
	    		}
	    	}

		    if(shouldIkeValueBeShown())
		   	   m_ConfigView.findViewById(R.id.ike_identity_value_layout).setVisibility(View.VISIBLE);
			else
		   	   m_ConfigView.findViewById(R.id.ike_identity_value_layout).setVisibility(View.GONE);
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent){
		}
	}

	
	
	
	/**
	 * Five entries: position 0 is none and positions 1 to 4 are the GCM and GMAC modes. The hit
	 * count starts at zero so that the first callback does not force anything.
	 */
	private void setupSuiteBModesSpinner(Context context)
	{
		SuiteBModesMethod = (Spinner)m_ConfigView.findViewById(R.id.suite_modes_selection);
		SuiteBModesMethodArray = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		SuiteBModesMethodArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SuiteBModesMethodArray.add(context.getResources().getStringArray(R.array.suitBModesMethodList)[0]);	//None
		SuiteBModesMethodArray.add(context.getResources().getStringArray(R.array.suitBModesMethodList)[1]);
		SuiteBModesMethodArray.add(context.getResources().getStringArray(R.array.suitBModesMethodList)[2]);
		SuiteBModesMethodArray.add(context.getResources().getStringArray(R.array.suitBModesMethodList)[3]);
		SuiteBModesMethodArray.add(context.getResources().getStringArray(R.array.suitBModesMethodList)[4]);
		SuiteBModesMethod.setAdapter(SuiteBModesMethodArray);
		SuiteBModesMethod.setOnItemSelectedListener(new OnItemSelectedListenerSuiteBModesMethod());
    	m_SuiteBSpinnerHitCount = 0;
	}

        /**
         * Records the Suite B mode. On later calls, any mode other than none forces the first DH
         * group, IKE version 2 and, under certificate auth, main mode. The IKE version 2 plus
         * Suite B check for certificate auth then runs, even when none was picked.
         */
        public class OnItemSelectedListenerSuiteBModesMethod implements OnItemSelectedListener
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                switch (pos)
                {
                    case 0:
                    {
                        m_SuiteBType = VpnConfigInfo.SUITEB_NONE;
                        break;
                    }
                    case 1:
                    {
                        m_SuiteBType = VpnConfigInfo.SUITEB_GCM128;
                        break;
                    }
                    case 2:
                    {
                        m_SuiteBType = VpnConfigInfo.SUITEB_GCM256;
                        break;
                    }
                    case 3:
                    {
                        m_SuiteBType = VpnConfigInfo.SUITEB_GMAC128;
                        break;
                    }
                    case 4:
                    {
                        m_SuiteBType = VpnConfigInfo.SUITEB_GMAC256;
                        break;
                    }
                    default:
                        break;
                }
                
                if( (m_SuiteBSpinnerHitCount != 0) )
                {
                    if(pos != 0) 
                    {   // SuiteB mode other than None is chosen
                        // DHGroupValueArray[0] is taken as the group required for Suite B; the
                        // spinner follows at position 0.
                        if(m_DHGroup != DHGroupValueArray[0]) 
                        {
                            m_DHGroup = DHGroupValueArray[0];
                            DHGroupSpinner.setSelection(0);
                    		Toast.makeText(m_Activity, R.string.toast_suiteb_changing_dhgroup, Toast.LENGTH_LONG).show();
                        }
                        if(m_IKEVersion != 2) 
                        {
                            m_IKEVersion = 2; // change to version 2
                            IKEVersionSpinner.setSelection(1);
                    		Toast.makeText(m_Activity, R.string.toast_suiteb_changing_ikeversion, Toast.LENGTH_LONG).show();
                        }
                        // Reads the auth method as it stands before the call below may switch it
                        // to certificate.
                        if((VpnConfigInfo.AUTH_CERT == m_AuthMethod) 
                        		&& (m_P1Mode != VpnConfigInfo.P1_MAIN)) 
                        {
                            m_P1Mode = VpnConfigInfo.P1_MAIN;
                            P1ModeMethod.setSelection(
									VpnConfigInfo.P1ModeValueToIndex(m_P1Mode));
                    		Toast.makeText(m_Activity, R.string.toast_suiteb_auth_changing_p1mode, Toast.LENGTH_LONG).show();
                        }
                    }
                    // Because IKE version was already set to 2 above, a Suite B choice switches
                    // the auth method to certificate in this same call.
                    IKEVersion_Cause_AuthSpinnerSelection();
                }
                m_SuiteBSpinnerHitCount++;
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent){
            }
        }


	
	
	
	/**
	 * Takes the group values from an integer resource and the labels from a string resource at the
	 * same positions. The label array must have at least as many entries as the value array.
	 */
	private void setupDHGroupSpinner(Context context)
   	{
                DHGroupSpinner = (Spinner)m_ConfigView.findViewById(R.id.p1dhgroup_selection);
       	DHGroupValueArray = context.getResources().getIntArray(R.array.DHGroupNumbers);
		int i;
		int num_groups = DHGroupValueArray.length;
		DHGroupLabelArray = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		DHGroupLabelArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for(i = 0; i < num_groups; i++) {
			DHGroupLabelArray.add(context.getResources().getStringArray(R.array.DHGroupLabels)[i]);
		}
		DHGroupSpinner.setAdapter(DHGroupLabelArray);
		DHGroupSpinner.setOnItemSelectedListener(new OnItemSelectedListenerDHGroupSpin());
   	}

        /**
         * Stores the group value found at the selected position, so m_DHGroup always holds a value
         * from the resource array.
         */
        public class OnItemSelectedListenerDHGroupSpin implements OnItemSelectedListener
        {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
                {
                   	m_DHGroup = DHGroupValueArray[pos];
                }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent){
            }
        }
   	
	/**
	 * Two labels, so only IKE version 1 or 2 can be selected.
	 */
	private void setupIKEVersionSpinner(Context context)
	{
		IKEVersionSpinner = (Spinner)m_ConfigView.findViewById(R.id.ike_version_selection);
		int i;
		int num_items = 2;
			
		IKEVersionLabelArray = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		IKEVersionLabelArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for(i=0; i<num_items; i++) {
			IKEVersionLabelArray.add(
					context.getResources().getStringArray(R.array.IKEVersionLabels)[i]);
		}
			
		IKEVersionSpinner.setAdapter(IKEVersionLabelArray);
		IKEVersionSpinner.setOnItemSelectedListener(new OnItemSelectedListenerIKEVersionSpin());
		m_IKEVersionSpinnerHitCount =0;
	}

        /**
         * Sets the version from the position. Later calls may switch the auth method for Suite B.
         * Every call, the first included, updates the phase-1 spinner and the MOBIKE box.
         */
        public class OnItemSelectedListenerIKEVersionSpin implements OnItemSelectedListener
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                m_IKEVersion = pos + 1;
                if( m_IKEVersionSpinnerHitCount != 0 )
                {
                    IKEVersion_Cause_AuthSpinnerSelection();
                }
                
                Enable_Disable_P1ModeSpinner();
                Enable_Disable_MOBIKEEnabledBox();
                m_IKEVersionSpinnerHitCount++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent){
            }
        }

        /**
         * Linear search that returns the position of the first entry equal to the value. For
         * example, a value found at position 2 returns 2, and a value not in the array returns 0,
         * the same as the first entry.
         */
        public int DHGroupToSpinnerIndex(Integer DHIn)
        {
        	int i, num_groups, hit=0;
        	
   		num_groups = DHGroupValueArray.length;
        	for(i=0; i<num_groups; i++) { 
        		if(DHIn.equals(DHGroupValueArray[i])) {
                		hit = i;
                		break;
        		}
        	}
    	
        	return hit;
       }
        
	/**
	 * Only one template entry is added and the spinner stays hidden, so the listener only ever
	 * receives position 0.
	 */
	private void setupTemplateSpinner(Context context){
 		TemplateMethod = (Spinner)m_ConfigView.findViewById(R.id.template_selection);
 		
 		TemplateMethodArray = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
 		TemplateMethodArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
 		TemplateMethodArray.add(context.getResources().getStringArray(R.array.templateMethodList)[0]);

 		TemplateMethod.setVisibility(View.GONE);
 		TemplateMethod.setAdapter(TemplateMethodArray);
 		TemplateMethod.setOnItemSelectedListener(new OnItemSelectedListenerTemplateMethod());
	}

	/**
	 * Sets the VPN type for the chosen position, then rebuilds the section layout.
	 */
	public class OnItemSelectedListenerTemplateMethod implements OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
			switch (pos){
			case 0:
				m_VPNType = VpnConfigInfo.VPNTYPE_IPSEC;
				break;
			case 1:
				m_VPNType= VpnConfigInfo.VPNTYPE_IPSEC_L2TP;
				break;
			case 2:
				m_VPNType= VpnConfigInfo.VPNTYPE_IPSEC_L2TP;
				break;
			}

			updateTemplateView(m_VPNType);
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent){
		}
	}


	/**
	 * Position 0 is basic and position 1 is advanced. The flag starts false until a listener
	 * callback or a restore changes it.
	 */
	private void setupAdvancedBasicSpinner(Context context){
 		AdvancedBasicSpinner = (Spinner)m_ConfigView.findViewById(R.id.advanced_basic_selection);

 		AdvancedBasicSpinnerArray = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
 		AdvancedBasicSpinnerArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
 		AdvancedBasicSpinnerArray.add(context.getResources().getStringArray(R.array.AdvancedSettingsList)[0]);		//Basic
 		AdvancedBasicSpinnerArray.add(context.getResources().getStringArray(R.array.AdvancedSettingsList)[1]);		//Advanced

 		AdvancedBasicSpinner.setAdapter(AdvancedBasicSpinnerArray);
 		AdvancedBasicSpinner.setOnItemSelectedListener(new OnItemSelectedListenerAdvancedBasicSpinner());
 		m_isAdvancedSettingsOn= false;
	}

	/**
	 * Records the choice, then redraws the layout so the advanced section follows it.
	 */
	public class OnItemSelectedListenerAdvancedBasicSpinner implements OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
			switch (pos){
			case 0:
				m_isAdvancedSettingsOn = false;
				break;
			case 1:
				m_isAdvancedSettingsOn = true;
				break;
			}
			updateTemplateView(m_VPNType);
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent){

		}
	}

	


	/**
	 * Always true, so the IPsec layout always shows the IKE identity section.
	 */
	private boolean shouldIkeIDBeShown()
	{
		return true;
	}

	
	/**
	 * The value field is hidden only for automatic identity, because every other type needs a
	 * value typed in.
	 */
	private boolean shouldIkeValueBeShown(){
		if(m_IKEIdType== VpnConfigInfo.ID_AUTO){
			return false;
		}
		return true;
	}

	/**
	 * IPsec layout: XAuth, auth and identity sections are shown and L2TP credentials are hidden.
	 * This method sets the advanced section to visible, and updateTemplateView then corrects it
	 * from the flag.
	 */
	public void showTemplateIpSec(){
		m_ConfigView.findViewById(R.id.xauth_set_layout).setVisibility(View.VISIBLE);
		m_ConfigView.findViewById(R.id.l2tp_uname_passwd_set_layout).setVisibility(View.GONE);
		m_ConfigView.findViewById(R.id.auth_set_layout).setVisibility(View.VISIBLE);
		m_ConfigView.findViewById(R.id.ikeid_set_layout).setVisibility(View.VISIBLE);

		if(shouldIkeValueBeShown()){
			m_ConfigView.findViewById(R.id.ike_identity_value_layout).setVisibility(View.VISIBLE);
		}
		else{
			m_ConfigView.findViewById(R.id.ike_identity_value_layout).setVisibility(View.GONE);
		}
		
		if(shouldIkeIDBeShown()){
			m_ConfigView.findViewById(R.id.ikeid_set_layout).setVisibility(View.VISIBLE);
		}
		else{
			m_ConfigView.findViewById(R.id.ikeid_set_layout).setVisibility(View.GONE);
		}
		
		m_ConfigView.findViewById(R.id.ipsec_misc_set_layout).setVisibility(View.VISIBLE);
		m_ConfigView.findViewById(R.id.ipsec_adv_misc_set_layout).setVisibility(View.VISIBLE);
	}

	/**
	 * IPsec over L2TP layout: shows the L2TP credentials in place of XAuth and keeps the IPsec
	 * sections.
	 */
	public void showTemplateIpSecL2TP(){
		m_ConfigView.findViewById(R.id.xauth_set_layout).setVisibility(View.GONE);
		m_ConfigView.findViewById(R.id.l2tp_uname_passwd_set_layout).setVisibility(View.VISIBLE);
		m_ConfigView.findViewById(R.id.auth_set_layout).setVisibility(View.VISIBLE);
		m_ConfigView.findViewById(R.id.ikeid_set_layout).setVisibility(View.VISIBLE);
		if(shouldIkeValueBeShown()){
			m_ConfigView.findViewById(R.id.ike_identity_value_layout).setVisibility(View.VISIBLE);
		}
		else{
			m_ConfigView.findViewById(R.id.ike_identity_value_layout).setVisibility(View.GONE);
		}

                
		m_ConfigView.findViewById(R.id.ipsec_misc_set_layout).setVisibility(View.VISIBLE);
                m_ConfigView.findViewById(R.id.ipsec_adv_misc_set_layout).setVisibility(View.VISIBLE);
	}

	/**
	 * L2TP-only layout: hides every IPsec section and shows only the L2TP credentials.
	 */
	public void showTemplateL2TP(){

		m_ConfigView.findViewById(R.id.xauth_set_layout).setVisibility(View.GONE);
		m_ConfigView.findViewById(R.id.l2tp_uname_passwd_set_layout).setVisibility(View.VISIBLE);
		m_ConfigView.findViewById(R.id.auth_set_layout).setVisibility(View.GONE);
		m_ConfigView.findViewById(R.id.ikeid_set_layout).setVisibility(View.GONE);
		m_ConfigView.findViewById(R.id.ipsec_misc_set_layout).setVisibility(View.GONE);
		m_ConfigView.findViewById(R.id.ipsec_adv_misc_set_layout).setVisibility(View.GONE);
	}

        /**
         * Applies the advanced flag to the advanced section and moves the basic or advanced
         * spinner to match, so a restored flag is shown correctly.
         */
        public void showAdvancedBasicSettings()
        {
	    if (m_isAdvancedSettingsOn) {
		    m_ConfigView.findViewById(R.id.ipsec_adv_misc_set_layout).setVisibility(View.VISIBLE);
		    AdvancedBasicSpinner.setSelection(1);
	    }
	    else  {
		    m_ConfigView.findViewById(R.id.ipsec_adv_misc_set_layout).setVisibility(View.GONE);
		    AdvancedBasicSpinner.setSelection(0);
	    }

        }
        
	/**
	 * Always selects template position 0 and the IPsec layout. The advanced flag is applied last
	 * so that it overrides the visibility showTemplateIpSec set.
	 */
	public void updateTemplateView(String vpnType){
	
		TemplateMethod.setSelection(0);
		showTemplateIpSec();

		showAdvancedBasicSettings();
	}

	/**
	 * Returning null accepts an edit and returning "" rejects it. Deletions are always accepted.
	 * Text that starts with a letter is treated as a host name and is not checked. Otherwise the
	 * text as it would look after the edit must be a dotted quad in progress.
	 */
	private InputFilter[] filterIPAddress() {
		if(DEBUG) LOG.d(TAG,"filterIPAddress");
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {

				if(DEBUG) LOG.d(TAG,"source is " + source + " start " + start + " end " + end);
				if(DEBUG) LOG.d(TAG,"dest is " + dest + " dstart " + dstart + " dend " + dend);

				if(DEBUG) LOG.d(TAG,"tp1");
				// An empty source range means the edit only deletes characters, so it is accepted.
				if (start == end) { // only delete
					return null;
				} else if ((dest.length() == 0 && Character.isLetter(source
						.charAt(start)))
						|| (dest.length() != 0 && Character.isLetter(dest
								.charAt(0)))) {
					// Every path through this branch returns null: when dest is non-empty its
					// first character is a letter, not a digit. So once the text starts with a
					// letter, any input is accepted, for example "a" followed by "1".
					if(DEBUG) LOG.d(TAG,"tp2");
					if (dend == dstart) {
						if ((dest.length() == 0) ? false : Character.isDigit(dest
								.charAt(0))) {
							return "";
						} else {
							return null;
						}
					} else {
						return null;
					}
				} else {
					if(DEBUG) LOG.d(TAG,"tp3");
					// "Invalid value" message := Blank
					if (end > start) {
						// Builds the text as it would read after the edit by splicing the new
						// characters in at dstart through dend.
						String destTxt = dest.toString();
						String resultingTxt = destTxt.substring(0, dstart)
								+ source.subSequence(start, end)
								+ destTxt.substring(dend);
						// Allows one to four groups of one to three digits with a trailing dot, so
						// partial input such as "192.168." is valid. Text such as "1..2" or "-1"
						// fails and is rejected.
						if (!resultingTxt.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) { 
							return "";
						}else { 
							String[] splits = resultingTxt.split("\\.");
							for (int i = 0; i < splits.length; i++) {

								if (Integer.valueOf(splits[i]) > 255) {
									return ""; 
								}
							} 
						} 
					}
					return null;
				}

			}
		};
		return filters;
	}

	/**
	 * Identifies the button by calling findViewById on the clicked view, which returns the view
	 * itself when its id matches. Pick buttons set the pending target and ask MasterControl to
	 * browse. Remove buttons clear the data, set the type to empty and reset the label. Returns
	 * false for any other button so the caller can handle it.
	 */
	public boolean imageButtonClicked(View v) {
		LOG.d(TAG,"imageButtonClicked");

		boolean config_view_handled_it = true;
		ImageButton b = (ImageButton)v;
		// Label shown after a removal, the same text SetWidgetValues uses for an empty type.
		String s = m_Activity.getResources().getString(R.string.config_cert_empty);

		// Server cert selection button
		if (b.findViewById(R.id.button_server_pick) != null) {
			LOG.d(TAG,"button_server_pick");
			setCertSelection(CERT_SELECTION.SERVER_CERT);
			Model model = new Model();
			model.setField(ActivityField.BROWSE_REQUEST, ActivityField.BROWSE_CA_CERT_ACTION);
			MasterControl.getInstance().requestBrowseFile(model);
		} 
		// Client cert selection button
		else if (b.findViewById(R.id.button_client_pick) != null) {
			LOG.d(TAG,"button_client_pick");
			setCertSelection(CERT_SELECTION.CLIENT_CERT);
			Model model = new Model();
			model.setField(ActivityField.BROWSE_REQUEST, ActivityField.BROWSE_USER_CERT_ACTION);
			MasterControl.getInstance().requestBrowseFile(model);
		} 
		// Private key cert selection button
		else if (b.findViewById(R.id.button_key_pick) != null) {
			LOG.d(TAG,"button_key_pick");
			setCertSelection(CERT_SELECTION.PRIVATE_KEY);
			Model model = new Model();
			model.setField(ActivityField.BROWSE_REQUEST, ActivityField.BROWSE_PRIV_KEY_ACTION);
			MasterControl.getInstance().requestBrowseFile(model);
		}
		// Server cert removal button
		else if (b.findViewById(R.id.button_server_remove) != null) {
			LOG.d(TAG,"button_server_remove");
			m_ServerCertData = "";
			m_ServerCertDataType = VpnConfigInfo.FTYPE_EMPTY;
			setServerCertText(s);
			// Client cert removal button
		} else if (b.findViewById(R.id.button_client_remove) != null) {
			LOG.d(TAG,"button_client_remove");
			// The client certificate data is a list, so removal leaves an empty list where the
			// other removals leave an empty string.
			m_ClientCertData =  new ArrayList<String>();
			m_ClientCertDataType = VpnConfigInfo.FTYPE_EMPTY;
			setClientCertText(s);

			// Private key removal button
		} else if (b.findViewById(R.id.button_key_remove) != null) {
			LOG.d(TAG,"button_key_remove");
			m_ClientPrivateKeyData = "";
			m_ClientPrivateKeyDataType = VpnConfigInfo.FTYPE_EMPTY;
			setClientPrivateKeyText(s);

		} else if(b.findViewById(R.id.add_subnet) != null) {
			LOG.d(TAG,"button_add_subnet");
			VpnRouteInfo route = new VpnRouteInfo();
			m_Routes.add(route);
			// The adapter wraps m_Routes, so this notify call is what makes the new blank row
			// appear.
			m_RouteTrafficAdapter.notifyDataSetChanged();	
		}
		// image button DNE
		else {
			config_view_handled_it = false;
			LOG.d(TAG,"image button does not exist...");
		}

		return config_view_handled_it;
	}	

    // If IKE v2 selected configure P1 Mode
    private void Enable_Disable_P1ModeSpinner()
    {
        // IKE version 2 forces main mode and hides the mode spinner. Version 1 shows the spinner
        // again and keeps whatever mode is selected.
        if (m_IKEVersion == 2)
        {
            m_P1Mode = VpnConfigInfo.P1_MAIN;
            int spin_ndx = VpnConfigInfo.P1ModeValueToIndex(m_P1Mode);
            P1ModeMethod.setSelection(spin_ndx);
            P1ModeMethod.setVisibility(View.GONE);
        }
        else
        {
            P1ModeMethod.setVisibility(View.VISIBLE);
        }
    }

    // If IKE v2 selected show the MOBIKE option
    private void Enable_Disable_MOBIKEEnabledBox()
    {
        if (m_IKEVersion == 2)
        {
            MOBIKEEnabledBox.setVisibility(View.VISIBLE);
        }
        else
        {
            // Unticking before hiding ensures that an IKE version 1 config is never saved with
            // MOBIKE on from a box the user cannot see.
            MOBIKEEnabledBox.setChecked(false);
            MOBIKEEnabledBox.setVisibility(View.GONE);
        }
    }

    /**
     * With IKE version 2 and any Suite B mode other than none, forces certificate auth. The auth
     * count is set to zero first, so the auth listener treats the forced selection as a first
     * call: it shows the certificate layout but does not reset the IKE identity or show that
     * toast.
     */
    private void IKEVersion_Cause_AuthSpinnerSelection()
    {
        if (m_IKEVersion == 2)
        {
            if (m_SuiteBType != VpnConfigInfo.SUITEB_NONE)
            {   // Suite B with IKE v2 switches auth to certificate
                if (m_AuthMethod != VpnConfigInfo.AUTH_CERT)
                {
                    m_AuthMethodSpinnerHitCount = 0;
                    AuthMethod.setSelection(1);
                    Toast.makeText(m_Activity, R.string.toast_suiteb_ikev2_changing_auth_type, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
