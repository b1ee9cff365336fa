/*
 * Launches the screen for one control state. performWork maps the state id given at construction
 * to a builder method. Each builder takes the top activity from MasterControl, fills an Intent
 * with a "Request" code, an "Action" and screen-specific extras, and starts the target with
 * startActivityForResult. The request code passed to startActivityForResult is always the constant
 * put in the "Request" extra, so a returned result can be matched to the screen that sent it.
 * Values read from the input Model fall back to defaults when absent.
 */
package com.melletra.vpn.android.gui.control;

import android.app.Activity;
import android.content.Intent;

import com.melletra.vpn.android.gui.activity.ActivityField;
import com.melletra.vpn.android.gui.activity.FileBrowserActivity;
import com.melletra.vpn.android.gui.activity.SettingsAndConfigActivity;
import com.melletra.vpn.android.gui.activity.TabbedConfigActivityv4;
import com.melletra.vpn.android.gui.activity.VPNConfigWebActivity;
import com.melletra.vpn.android.gui.activity.VPNStatusActivity;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.model.Model;
import com.melletra.vpn.android.gui.model.ModelField;

/*
 * Starts the input activity that belongs to the given state.
 */
public class SetupInputActivityWork implements Work {
	
	private static final String TAG = SetupInputActivityWork.class.getSimpleName();
	private static final Logger LOG = Logger.getInstance();

	/**
	 * One of the MasterControl.CNTL_* ids; this value alone picks which screen is started.
	 */
	private int m_StateId;
	/**
	 * Optional field values for the new screen; only the retrieve-settings, file-browser and
	 * configuration builders read it.
	 */
	private Model m_Input;

	private static final boolean USE_V4_FRAGMENT = true;

	public SetupInputActivityWork(int stateId, Model input) {
		m_StateId = stateId;
		m_Input = input;
	}

	@Override
	public void performWork() {
		LOG.d(TAG, "performWork: "+m_StateId);
		
		// There is no default branch, so an id not listed here is only logged and no screen is
		// started.
		switch (m_StateId) {
		case MasterControl.CNTL_VPNSTATUS:  setupActivityStatus();
			break;
		case MasterControl.CNTL_CONFIGURATION:  setupActivityConfig();
			break;
		case MasterControl.CNTL_DETAILED_STATUS: setupActivityDetailed();
			break;
		case MasterControl.CNTL_FILE_BROWSER: setupActivityBrowser();
			break;
		case MasterControl.CNTL_SETTINGS:  setupActivitySettings();
			break;
		case MasterControl.CNTL_RETRIEVE_SERVER_SETTINGS: setupActivityRetrieveSettings();
		break;
		}
		
	}

	private void setupActivityRetrieveSettings() {
		// Every builder starts from the activity on top of MasterControl's stack, so the new
		// screen is launched from that activity and returns its result to it.
		Activity mA = (Activity) MasterControl.getInstance().getTopActivity();
		Intent i = null;

		// Get value of browse action
		Integer browseAction = (Integer) m_Input.getField(ActivityField.SERVER_SETTINGS_REQUEST);
		// SERVER_SETTINGS_REQUEST serves both as the Model field key and as the request code; when
		// the field is absent, action 0 is sent.
		if (browseAction == null) {
			LOG.w(TAG, "setupInputActivity: Bad BROWSE Action Value.");
			browseAction = 0;
		}

		i = new Intent(mA, VPNConfigWebActivity.class);
		i.putExtra("Request", ActivityField.SERVER_SETTINGS_REQUEST);
		i.putExtra("Action", browseAction.intValue());
		mA.startActivityForResult(i, ActivityField.SERVER_SETTINGS_REQUEST);
		
	}

	private void setupActivitySettings() {
		Activity mA = (Activity) MasterControl.getInstance().getTopActivity();
		Intent i = null;

		i = new Intent(mA, SettingsAndConfigActivity.class);
		i.putExtra("Request", ActivityField.SETTINGS_REQUEST);
		i.putExtra("Action", ActivityField.EDIT_ACTION);
		i.putExtra("ViewName", "settings view");
		i.putExtra("ViewParent", "vpnstatus view");
		mA.startActivityForResult(i, ActivityField.SETTINGS_REQUEST);
		
	}

	private void setupActivityDetailed() {
		Activity mA = (Activity) MasterControl.getInstance().getTopActivity();
		Intent i = null;
		
		// Detailed status reuses the settings activity and is told apart only by its request code
		// and NO_ACTION; no view names are passed.
		i = new Intent(mA, SettingsAndConfigActivity.class);
		i.putExtra("Request", ActivityField.DETAILED_STATUS_REQUEST);
		i.putExtra("Action", ActivityField.NO_ACTION);
		mA.startActivityForResult(i, ActivityField.DETAILED_STATUS_REQUEST);
		
	}

	private void setupActivityBrowser() {
		Activity mA = (Activity) MasterControl.getInstance().getTopActivity();
		Intent i;

		// Get value of browse action
		Integer browseAction = (Integer) m_Input.getField(ActivityField.BROWSE_REQUEST);
		String vpnName = (String) m_Input.getField(ModelField.USER_VPN_NAME);

		boolean origCaCertLoaded = false;
		boolean origUsrCertLoaded = false;
		int origAuthMethod = 0;

		// Each original-state field is optional; when absent, the browser receives auth method 0
		// and both cert-loaded flags as false.
		if (m_Input.getField(ModelField.ORIG_AUTH_METHOD) != null)
			origAuthMethod = (Integer) m_Input.getField(ModelField.ORIG_AUTH_METHOD);
		if (m_Input.getField(ModelField.ORIG_CACERT_LOADED) != null)
			origCaCertLoaded = (Boolean) m_Input.getField(ModelField.ORIG_CACERT_LOADED);
		if (m_Input.getField(ModelField.ORIG_USRCERT_LOADED) != null)
			origUsrCertLoaded = (Boolean) m_Input.getField(ModelField.ORIG_USRCERT_LOADED);

		if (browseAction == null) {
			LOG.w(TAG, "setupInputActivity: Bad BROWSE Action Value.");
			browseAction = 0;
		}
		// A missing name becomes the empty string, so the VpnName extra is never null.
		if (vpnName == null) {
			LOG.w(TAG, "setupInputActivity: Bad VPN Name Value.");
			vpnName = "";
		}
		i = new Intent(mA, FileBrowserActivity.class);

		i.putExtra("Request", ActivityField.BROWSE_REQUEST);
		i.putExtra("Action", browseAction.intValue());
		i.putExtra("VpnName", vpnName);
		i.putExtra("ViewName", "filebrowser view");
		i.putExtra("ViewParent", "configuration view");
		i.putExtra("OrigAuthMethod", origAuthMethod);
		i.putExtra("OrigCaCertLoaded", origCaCertLoaded);
		i.putExtra("OrigUserCertLoaded", origUsrCertLoaded);

		mA.startActivityForResult(i, ActivityField.BROWSE_REQUEST);

	}

	private void setupActivityStatus() {
		Activity mA = (Activity) MasterControl.getInstance().getTopActivity();
		Intent i = null;

		i = new Intent(mA, VPNStatusActivity.class);
		i.putExtra("Request", ActivityField.VPNSTATUS_REQUEST);
		i.putExtra("Action", ActivityField.VPNSTATUS_ACTION);
		i.putExtra("ViewName", "VPNStatus");
		i.putExtra("ViewParent", "/menu");
		mA.startActivityForResult(i, ActivityField.VPNSTATUS_REQUEST);

	}

	private void setupActivityConfig() {
		Activity mA = (Activity) MasterControl.getInstance().getTopActivity();

		String vpn_name;
		Intent i;

		i = new Intent(mA, TabbedConfigActivityv4.class);
		i.putExtra("Request", ActivityField.CONFIGURATION_REQUEST);
		i.putExtra("Action", ActivityField.EDIT_ACTION);
		i.putExtra("ViewName", "configuration view");
		i.putExtra("ViewParent", "vpnstatus view");
		// This default applies when there is no input, as when ADD_NEW_VPN_EVENT pushes an unnamed
		// profile, so the editor always receives a name.
		vpn_name = "No Name";
		if (m_Input != null) {
			if (m_Input.getField(ModelField.USER_VPN_NAME) != null) {
				vpn_name = (String) m_Input.getField(ModelField.USER_VPN_NAME);
			}
		}
		i.putExtra("VpnName", vpn_name);
		mA.startActivityForResult(i, ActivityField.CONFIGURATION_REQUEST);

	}

}
