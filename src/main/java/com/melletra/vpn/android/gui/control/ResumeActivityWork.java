/*
 * Queued on MasterControl's serial executor when a pop leaves a state on top. Only CNTL_VPNSTATUS
 * has an action, which refreshes the VPN info of the top activity if it is a VPNStatusActivity.
 */
package com.melletra.vpn.android.gui.control;

import com.melletra.vpn.android.gui.activity.BaseActivity;
import com.melletra.vpn.android.gui.activity.VPNStatusActivity;
import com.melletra.vpn.android.gui.logger.Logger;

/**
 * Refresh view after we come back from other activities like 
 * editing the configuration of the VPN profile. 
 */
public class ResumeActivityWork implements Work {

	private static final String TAG = ResumeActivityWork.class.getSimpleName();
	private static final Logger LOG = Logger.getInstance();

	private int m_StateId;

	public ResumeActivityWork(int id) {
		m_StateId = id;
	}
	
	@Override
	public void performWork() {	
		LOG.d(TAG, "performWork: "+m_StateId);
		switch (m_StateId) {
		case MasterControl.CNTL_VPNSTATUS:
			updateVpnInfo();
			break;
		}
	}

	private void updateVpnInfo() {
		// getTopActivity falls back to the main activity when the stack is empty, so the type
		// check below decides whether anything is refreshed.
		BaseActivity topActivity = MasterControl.getInstance().getTopActivity();
		if (topActivity != null) {
			LOG.d(TAG, "TOP is: "+topActivity);
			if (topActivity instanceof VPNStatusActivity) {
				VPNStatusActivity statusActivity = (VPNStatusActivity)topActivity;
				statusActivity.updateVpnInfo();
			}
		}
	}
}
