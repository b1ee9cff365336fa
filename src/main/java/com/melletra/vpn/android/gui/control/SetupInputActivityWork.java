package com.melletra.vpn.android.gui.control;

import android.app.Activity;
import android.content.Intent;

import com.melletra.vpn.android.gui.activity.FileBrowserActivity;
import com.melletra.vpn.android.gui.activity.SettingsAndConfigActivity;
import com.melletra.vpn.android.gui.activity.TabbedConfigActivityv4;
import com.melletra.vpn.android.gui.activity.VPNConfigWebActivity;
import com.melletra.vpn.android.gui.activity.VPNStatusActivity;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.model.Model;

/*
 * Starts the input activity that belongs to the given state.
 */
public class SetupInputActivityWork implements Work {
	
	private static final String TAG = SetupInputActivityWork.class.getSimpleName();
	private static final Logger LOG = Logger.getInstance();

	private int m_StateId;
	private Model m_Input;

	private static final boolean USE_V4_FRAGMENT = true;

	public SetupInputActivityWork(int stateId, Model input) {
		m_StateId = stateId;
		m_Input = input;
	}

	@Override
	public void performWork() {
		LOG.d(TAG, "performWork: "+m_StateId);
		
		switch (m_StateId) {
		case 101:  setupActivityStatus();
			break;
		case 102:  setupActivityConfig();
			break;
		case 103: setupActivityDetailed();
			break;
		case 104: setupActivityBrowser();
			break;
		case 105:  setupActivitySettings();
			break;
		case 106: setupActivityRetrieveSettings();
		break;
		}
		
	}

	private void setupActivityRetrieveSettings() {
		Activity mA = (Activity) MasterControl.getInstance().getTopActivity();
		Intent i = null;

		// Get value of browse action
		Integer browseAction = (Integer) m_Input.getField(2005);
		if (browseAction == null) {
			LOG.w(TAG, "setupInputActivity: Bad BROWSE Action Value.");
			browseAction = 0;
		}

		i = new Intent(mA, VPNConfigWebActivity.class);
		i.putExtra("Request", 2005);
		i.putExtra("Action", browseAction.intValue());
		mA.startActivityForResult(i, 2005);
		
	}

	private void setupActivitySettings() {
		Activity mA = (Activity) MasterControl.getInstance().getTopActivity();
		Intent i = null;

		i = new Intent(mA, SettingsAndConfigActivity.class);
		i.putExtra("Request", 2003);
		i.putExtra("Action", 3003);
		i.putExtra("ViewName", "settings view");
		i.putExtra("ViewParent", "vpnstatus view");
		mA.startActivityForResult(i, 2003);
		
	}

	private void setupActivityDetailed() {
		Activity mA = (Activity) MasterControl.getInstance().getTopActivity();
		Intent i = null;
		
		i = new Intent(mA, SettingsAndConfigActivity.class);
		i.putExtra("Request", 2002);
		i.putExtra("Action", 3000);
		mA.startActivityForResult(i, 2002);
		
	}

	private void setupActivityBrowser() {
		Activity mA = (Activity) MasterControl.getInstance().getTopActivity();
		Intent i;

		// Get value of browse action
		Integer browseAction = (Integer) m_Input.getField(2004);
		String vpnName = (String) m_Input.getField(2);

		boolean origCaCertLoaded = false;
		boolean origUsrCertLoaded = false;
		int origAuthMethod = 0;

		if (m_Input.getField(200) != null)
			origAuthMethod = (Integer) m_Input.getField(200);
		if (m_Input.getField(201) != null)
			origCaCertLoaded = (Boolean) m_Input.getField(201);
		if (m_Input.getField(202) != null)
			origUsrCertLoaded = (Boolean) m_Input.getField(202);

		if (browseAction == null) {
			LOG.w(TAG, "setupInputActivity: Bad BROWSE Action Value.");
			browseAction = 0;
		}
		if (vpnName == null) {
			LOG.w(TAG, "setupInputActivity: Bad VPN Name Value.");
			vpnName = "";
		}
		i = new Intent(mA, FileBrowserActivity.class);

		i.putExtra("Request", 2004);
		i.putExtra("Action", browseAction.intValue());
		i.putExtra("VpnName", vpnName);
		i.putExtra("ViewName", "filebrowser view");
		i.putExtra("ViewParent", "configuration view");
		i.putExtra("OrigAuthMethod", origAuthMethod);
		i.putExtra("OrigCaCertLoaded", origCaCertLoaded);
		i.putExtra("OrigUserCertLoaded", origUsrCertLoaded);

		mA.startActivityForResult(i, 2004);

	}

	private void setupActivityStatus() {
		Activity mA = (Activity) MasterControl.getInstance().getTopActivity();
		Intent i = null;

		i = new Intent(mA, VPNStatusActivity.class);
		i.putExtra("Request", 2000);
		i.putExtra("Action", 3002);
		i.putExtra("ViewName", "VPNStatus");
		i.putExtra("ViewParent", "/menu");
		mA.startActivityForResult(i, 2000);

	}

	private void setupActivityConfig() {
		Activity mA = (Activity) MasterControl.getInstance().getTopActivity();

		String vpn_name;
		Intent i;

		i = new Intent(mA, TabbedConfigActivityv4.class);
		i.putExtra("Request", 2001);
		i.putExtra("Action", 3003);
		i.putExtra("ViewName", "configuration view");
		i.putExtra("ViewParent", "vpnstatus view");
		vpn_name = "No Name";
		if (m_Input != null) {
			if (m_Input.getField(2) != null) {
				vpn_name = (String) m_Input.getField(2);
			}
		}
		i.putExtra("VpnName", vpn_name);
		mA.startActivityForResult(i, 2001);

	}

}
