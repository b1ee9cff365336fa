/*
 * Queued by MasterControl when a state is popped or replaced: it maps the state id to an activity
 * class and has MasterControl pop the activity stack down to and including that class. Ids with no
 * mapping here, such as CNTL_MAIN, CNTL_FIRSTSTART and CNTL_SETTINGS, leave the stack alone.
 */
package com.melletra.vpn.android.gui.control;

import com.melletra.vpn.android.gui.activity.FileBrowserActivity;
import com.melletra.vpn.android.gui.activity.SettingsAndConfigActivity;
import com.melletra.vpn.android.gui.activity.TabbedConfigActivityv4;
import com.melletra.vpn.android.gui.activity.VPNConfigWebActivity;
import com.melletra.vpn.android.gui.activity.VPNStatusActivity;
import com.melletra.vpn.android.gui.logger.Logger;

public class ResetInputActivityWork implements Work {

	private static final String TAG = ResetInputActivityWork.class.getSimpleName();
	private static final Logger LOG = Logger.getInstance();
	// Use new ViewPager
	private static final boolean USE_V4_FRAGMENT = true;

	/**
	 * Id of the state that was just removed from the state stack.
	 */
	private int m_StateId;

	public ResetInputActivityWork(int id) {
		m_StateId = id;
	}
	
	@Override
	public void performWork() {	
		LOG.d(TAG, "performWork: "+m_StateId);
		// If the mapped class is not on the activity stack, resetActivities pops nothing.
		switch (m_StateId) {
		case MasterControl.CNTL_VPNSTATUS:
			MasterControl.getInstance().resetActivities(VPNStatusActivity.class);
			break;
		case MasterControl.CNTL_CONFIGURATION:
			MasterControl.getInstance().resetActivities(TabbedConfigActivityv4.class);
			break;
		case MasterControl.CNTL_DETAILED_STATUS:
			MasterControl.getInstance().resetActivities(SettingsAndConfigActivity.class);
			break;
		case MasterControl.CNTL_FILE_BROWSER:
			MasterControl.getInstance().resetActivities(FileBrowserActivity.class);
			break;
		case MasterControl.CNTL_RETRIEVE_SERVER_SETTINGS:
			MasterControl.getInstance().resetActivities(VPNConfigWebActivity.class);
			break;

		}
		// The same five ids then reach savePreferenceData.
		switch (m_StateId) {
		case MasterControl.CNTL_VPNSTATUS:
		case MasterControl.CNTL_CONFIGURATION:
		case MasterControl.CNTL_DETAILED_STATUS:
		case MasterControl.CNTL_FILE_BROWSER:
		case MasterControl.CNTL_RETRIEVE_SERVER_SETTINGS:
			savePreferenceData();
			break;
		}
	}

	private void savePreferenceData() {
		// No data to save
	}
}
