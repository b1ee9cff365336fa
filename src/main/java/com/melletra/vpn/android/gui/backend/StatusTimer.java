/*
 * TimerTask scheduled by SettingsClient.setStatusAndRCode when a profile starts connecting. When
 * it runs, it sets the profile to status 7, refreshes the status activity, and cancels itself.
 */
package com.melletra.vpn.android.gui.backend;

import com.melletra.vpn.android.gui.activity.VPNStatusActivity;
import com.melletra.vpn.android.gui.control.MasterControl;

import java.util.TimerTask;

public class StatusTimer extends TimerTask {
	String m_key = null;
	
	public StatusTimer(String key) {
		m_key = key;
	}
	
	@Override
	public void run() {
		SettingsClient.getInstance().setStatus(m_key,  7);
		// Inform the status activity of this change
		VPNStatusActivity status_activity = 
				((VPNStatusActivity)MasterControl.getInstance().getStatusActivity());
		status_activity.updateVpnInfo();
		// Cancelling stops the periodic schedule, so the task runs only once.
		cancel();
	}

}
