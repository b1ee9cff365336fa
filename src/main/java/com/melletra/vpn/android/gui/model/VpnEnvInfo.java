/*
 * A plain mutable record of one profile's connection bookkeeping, plus a lookup of the display
 * label for a status number.
 */
package com.melletra.vpn.android.gui.model;

import android.content.Context;

import com.melletra.vpn.android.gui.R;

/**
 * Run-time state of one VPN profile: its notification id, current and previous status, connect
 * counters and the last error. The status values index R.array.stateMessageList (0 need config
 * settings, 1 ready to connect, 2 connecting, 3 disconnecting, 4 connected, 5 failed, 6 profile
 * removal, 7 retrying connection).
 */
public class VpnEnvInfo {
	public int notificationId;
	public int currState;
	public int previousState;
	public int numConnectAttempts;
	public long lastConnectTimestamp;
	public long lastDisconnectTimestamp;
	public String lastErrno;

	/**
	 * Starts in state 0 (need config settings) with no attempts, no timestamps and an empty error.
	 */
	public VpnEnvInfo(int notificationId) {
		this.notificationId		= notificationId;
		currState				= 0;
		previousState			= 0;
		numConnectAttempts		= 0;
		lastConnectTimestamp	= 0;
		lastDisconnectTimestamp	= 0;
		lastErrno				= "";
	}

	/**
	 * The label of a status from R.array.stateMessageList; a status outside the list (for example
	 * -1 while the service is not bound) gives "".
	 */
	public static String getStateString(int state, Context context) {
		String[] states = context.getResources().getStringArray(R.array.stateMessageList);
		// The bounds come from the array itself. With the eight labels listed above, 7 gives the
		// retrying label, and 8 or -1 gives "".
		if (state < 0 || state >= states.length) {
			return "";
		}
		return states[state];
	}
}
