/*
 * Shared integer codes and string keys that activities and their controller exchange, mostly
 * through Intent extras. The int codes sit in separate ranges: 1000s for lifecycle states, 2000s
 * for requests, 3000s for actions, 4000s for list events (plus NO_ERROR at 4100), 5000s for screen
 * types and 6000s for view events, so no two int codes share a value. The string keys name extras
 * such as the request, action, view name, certificate flags and raw file bytes with their types.
 */
package com.melletra.vpn.android.gui.activity;

public class ActivityField {
	/**
	 * Lies above the 4000–4004 event codes, so it cannot collide with any of them.
	 */
	public final static int NO_ERROR = 4100;
	public final static String NAME_VPNSTATUS = "VPNStatus";
	public final static String NAME_OPTIONS = "Options";
	public final static String NAME_FILEBROWSER = "FileBrowser";
	public final static String ACTIVITY_BACKGROUND_TASK = "ActivityBackgroundTask";

	/*
	 * Request Code
	 */
	public final static int VPNSTATUS_REQUEST = 2000;
	/**
	 * Request codes run from 2000 to 2005, one for each screen that can be started for a result.
	 */
	public final static int CONFIGURATION_REQUEST = 2001;
	public final static int DETAILED_STATUS_REQUEST = 2002;
	public final static int SETTINGS_REQUEST = 2003;
	public final static int BROWSE_REQUEST = 2004;
	public final static int SERVER_SETTINGS_REQUEST = 2005;
	
	/*
	 * Action Code
	 */
	public final static int NO_ACTION = 3000;
	/**
	 * Action codes run from 3000 to 3009 and are carried under KEY_ACTION.
	 */
	public final static int EXIT_ACTION = 3001;
	public final static int VPNSTATUS_ACTION = 3002;
	public final static int EDIT_ACTION = 3003;
	public final static int BROWSE_CA_CERT_ACTION = 3004;
    public final static int BROWSE_USER_CERT_ACTION = 3005;
    public final static int BROWSE_PRIV_KEY_ACTION = 3006;
    public final static int BROWSE_CONFIGFILE_ACTION = 3007;
    public final static int LOAD_CONFIGFILE_ACTION = 3008;
    public final static int RETRIEVE_SETTINGS = 3009;
	
	/*
	 * Data Key
	 */
	public static final String KEY_REQUEST = "Request";
	/**
	 * BaseFragmentActivityv4.onCreate reads KEY_REQUEST, KEY_ACTION, KEY_VIEWNAME and
	 * KEY_VIEWPARENT from the launching Intent's extras.
	 */
	public static final String KEY_ACTION = "Action";
	public static final String KEY_VIEWNAME = "ViewName";
	public static final String KEY_VIEWPARENT = "ViewParent";
	public static final String KEY_VPN_NAME = "VpnName";
    public static final String KEY_RELOAD_CA_CERT = "NeedReloadCaCert";
    public static final String KEY_UNCHECK_RELOAD_CA_CERT = "NeedUncheckReloadCaCert";
    public static final String KEY_RELOAD_CA_CERT_PASSWD = "ReloadCACertPasswd";
    public static final String KEY_RELOAD_USR_CERT = "NeedReloadUsrCert";
    public static final String KEY_RELOAD_USR_CERT_PASSWD = "ReloadUserCertPasswd";
    
	/**
	 * The KEY_RETURN_* and KEY_ORIG_* keys are separate from the outgoing request and action keys,
	 * so a result can carry both values.
	 */
	public static final String KEY_RETURN_REQUEST = "ReturnRequest";
	public static final String KEY_RETURN_ACTION = "ReturnAction";
	public static final String KEY_ORIG_AUTH_METHOD = "OrigAuthMethod";
	public static final String KEY_ORIG_CACERT_LOADED = "OrigCaCertLoaded";
    public static final String KEY_ORIG_USRCERT_LOADED = "OrigUserCertLoaded";
	
	/**
	 * A path string, unlike the other keys here.
	 */
	public static final String DIR_MENU = "/menu";
	
	/*
	 * Interface Object Type
	 */
	public final static int SIMPLE_ACTIVITY = 5000;
	/**
	 * These are the values a BaseActivity reports from getType.
	 */
	public final static int LIST_ACTIVITY = 5001;
	
	/*
	 * Event Code
	 */
	public final static int NO_OP_EVENT = 4000;
	public static final int POPTO_EVENT = 4001;
	public static final int ADAPTER_BUTTON_EVENT = 4002;	// like the buttons embedded in list element
	public static final int SELECTION_NEED_UPDATED_EVENT = 4003;
	public static final int ICONS_NEED_UPDATED_EVENT = 4004;
	
	/**
	 * Lifecycle state codes; BaseFragmentActivityv4 stores ON_CREATE in m_ActivityState at the end
	 * of onCreate.
	 */
	public static final int ON_CREATE = 1000;
	public static final int ON_START = 1001;
	public static final int ON_RESUME = 1002;
	public static final int ON_PAUSE = 1003;
	public static final int ON_STOP = 1004;
	public static final int ON_DESTROY = 1005;
	
	// Used to make the controller take no action
	public final static int SKIP_VIEW_EVENT = 6001;	
	public final static int VPN_USER_PASSWD_CHANGE_EVENT = 6002;
	public final static int SAVE_VPN_INFO_EVENT = 6003;
	public final static int SAVE_LOADEDVPN_INFO_EVENT = 6004;
	public final static int EDIT_VPN_INFO_EVENT = 6005;
	public final static int VPN_DELETE_EVENT = 6006;
	public final static int VPN_STATUS_EVENT = 6007;
	public final static int UPDATE_VPN_INFO_VIEW_EVENT = 6008;
	public static final int SETTINGS_VIEW_EVENT = 6009;    
	/**
	 * Numbered 6000, one below SKIP_VIEW_EVENT, though it is declared last.
	 */
	public final static int ADD_NEW_VPN_EVENT = 6000;	
	
	/**
	 * Extras keys for file contents passed as byte arrays, each paired with a key for its type.
	 */
	public final static String KEY_CONFIGFILE_BYTES = "ConfigFileBytes";
	public final static String KEY_CA_CERT_BYTES = "CaCertBytes";
	public final static String KEY_CA_CERT_TYPE = "CaCertType";

    public final static String KEY_USER_CERT_BYTES = "UserCertBytes";
    public final static String KEY_USER_CERT_TYPE = "UserCertType";
    public final static String KEY_USER_KEY_BYTES = "UserKeyBytes";
    public final static String KEY_USER_KEY_TYPE = "UserKeyType";
	

	/**
	 * Private so that the class is only a holder of constants and is never instantiated.
	 */
	private ActivityField() {
			
	}
}
