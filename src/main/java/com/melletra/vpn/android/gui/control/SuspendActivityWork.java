/*
 * Work for leaving a state: performWork only logs the state id given at construction and changes
 * nothing else.
 */
package com.melletra.vpn.android.gui.control;

import com.melletra.vpn.android.gui.logger.Logger;

public class SuspendActivityWork implements Work {
	private static final Logger LOG = Logger.getInstance();
	private static final String TAG = SuspendActivityWork.class.getSimpleName();

	private int m_StateId;

	public SuspendActivityWork(int stateId) {
		m_StateId = stateId;
	}

	@Override
	public void performWork() {
		LOG.d(TAG, "performWork: " + m_StateId);
	}

}
