/*
 * Front end over the enterprise VPN policy for profile settings. It stores, edits, removes and
 * reads profiles through the policy, and keeps a cache of each profile's status and error text in
 * a static map. One instance is created lazily, and its constructor initialises
 * EnterpriseServiceDummy and takes that policy. setContext supplies the Context used to load error
 * texts from resources. Status codes are plain ints: 1 idle, 2 connecting, 3 disconnecting, 4
 * connected, 5 failed, and 7, which StatusTimer sets. allKeys refreshes the cache from the policy,
 * and setStatusAndRCode guards transitions and runs a one-minute timer while a profile is
 * connecting.
 */
package com.melletra.vpn.android.gui.backend;

import android.content.Context;
import android.os.RemoteException;

import com.melletra.vpn.android.gui.R;
import com.melletra.vpn.android.gui.keyvpn.RemoteKeyVPNServiceUtilsConn;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.logger.LoggerField;
import com.melletra.vpn.android.gui.model.VpnConfigInfo;
import com.melletra.vpn.android.keyvpn.MocKeyVpnConnection;
import com.melletra.vpn.android.test.policy.EnterpriseServiceDummy;
import com.melletra.vpn.android.test.policy.VpnPolicy;
import com.melletra.vpn.android.test.policy.VpnPolicyTestImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

public class SettingsClient {
	private static final String STATUS_IDLE = "IDLE";
	private static final String STATE_CONNECTED = "CONNECTED";
	private static final String STATE_DISCONNECTING = "DISCONNECTING";
	private static final String Status_Profile_Removed = "PROFILE REMOVED";
	private static final String STATE_FAILED = "FAILED";
	private static final String STATE_CONNECTING = "CONNECTING";
	public static final boolean HANDLES_PRIVATE_USER_KEY = false;
	private static final boolean USE_AIDL_SHORTCUT = true;

	private VpnPolicy m_Policy;
	private static final String TAG = SettingsClient.class.getSimpleName();
	private static final Logger LOG = Logger.getInstance();
	/**
	 * Singleton holder, filled by getInstance and cleared by deleteInstance.
	 */
	private static SettingsClient m_Me = null;

	/**
	 * Maps profile name to StatusError. It is created by the constructor and nulled by
	 * deleteInstance, so status calls between those two do nothing or use defaults.
	 */
	private static HashMap m_Map = null;
	private static Context m_Ctx = null;

	public static void setContext(Context ctx) {
		// Only the first context is kept until deleteInstance clears it; later calls still forward
		// the kept context to EnterpriseServiceDummy.
		if (m_Ctx == null) {
			m_Ctx = ctx;
		}
		EnterpriseServiceDummy.setContext(m_Ctx);
	}

	public static SettingsClient getInstance() {
		if (m_Me == null) {
			m_Me = new SettingsClient();
		}
		return m_Me;
	}

	/**
	 * Releases the policy, cancels every cached connecting timer so no pending StatusTimer runs
	 * later, and nulls all statics. The next getInstance builds a fresh policy and an empty map,
	 * and setContext must be called again.
	 */
	public static void deleteInstance() {
		EnterpriseServiceDummy.releasePolicy();
		if (m_Me != null) {
			m_Me.m_Policy = null;
		}
		if (m_Map != null) {
			for (Object e : m_Map.values()) {
				if (((StatusError) e).timer != null) ((StatusError) e).timer.cancel();
			}
		}
		m_Map = null;
		m_Ctx = null;
		m_Me = null;
	}

	public boolean canConnect() {
		if (m_Policy == null) {
			return false;
		}
		return m_Policy.canConnect();
	}

	/**
	 * Sets up the policy service before reading its policy, so m_Policy is null if the service
	 * gives none; every public call then returns its failure value.
	 */
	private SettingsClient() {
		LOG.setLogLevel(TAG, LoggerField.LOG_LEVEL_DEBUG);
		EnterpriseServiceDummy.init();
		m_Policy = EnterpriseServiceDummy.getPolicy();
		m_Map = new HashMap();
	}

	public void shutdown() {
	}

	/**
	 * Passes info.VPNOldName as the old name so a renamed profile replaces its previous entry.
	 */
	public synchronized boolean modify(String key, VpnConfigInfo info) {
		if (m_Policy == null) {
			return false;
		}
		LOG.d(TAG, "edit " + key);

		MocKeyVpnConnection c = VpnInfoHelper.convertToConnection(key, info);
		return m_Policy.createConnection(c, info.VPNOldName);
	}

	public synchronized boolean store(String key, VpnConfigInfo info) {
		boolean res = true;
		if (m_Policy == null) {
			return false;
		}

		LOG.d(TAG, "Store " + key);

		MocKeyVpnConnection c = VpnInfoHelper.convertToConnection(key, info);

		// Try to replace an existing profile first, otherwise create a new one.
		res = m_Policy.createConnection(c, key);
		if (res == false) {
			res = m_Policy.createConnection(c, null);
		}

		// A successful store resets the profile's cache entry to a fresh StatusError (status 1,
		// default error text), discarding any earlier status and timer reference.
		if ((res == true) && (m_Map != null)) {
			m_Map.put(key, new StatusError());
		}
		return res;
	}

	public synchronized boolean remove(String key) {
		boolean result = false;
		if (m_Policy == null) {
			return result;
		}
		LOG.d(TAG, "Remove " + key);

		result = m_Policy
				.deleteProfile(key, EnterpriseServiceDummy.getCallback());

		// The cache entry is dropped even when the policy reports that deletion failed.
		if (m_Map != null) {
			m_Map.remove(key);
		}
		return result;
	}
	
	// Converts a VPN state string to its numeric status; -1 for a missing state.
	private int getStatusFromStrStatus(String status) {

		// Any non-empty string not listed below falls back to 1, the same as IDLE.
		int code = 1;
		LOG.i(TAG,"getStatusFromStrStatus called with status : "+status);
		if (status == null || status.isEmpty()) {
			return -1;
		}
		if (status.equals(STATUS_IDLE)) {
			code = 1;
		} else if (status.equals(STATE_CONNECTED)) {
			code = 4;
		} else if (status.equals(STATE_DISCONNECTING)) {
			code = 3;
		} else if (status.equals(STATE_CONNECTING)) {
			code = 2;
		} else if (status.equals(STATE_FAILED)) {
			code = 5;
		}
		return code;
	}

	// Relies on the Enterprise API calls.
	public synchronized ArrayList<String> allKeys() {
		LOG.d(TAG, "AllKeys");

		ArrayList<String> res;
		if (m_Policy == null) {
			return null;
		}
		res = new ArrayList<String>();

		// Returns null, not an empty list, when the policy gives no list.
		String vpn[] = m_Policy.getVpnList();
		if (vpn == null) {
			return null;
		}

		for (int i = 0; i < vpn.length; i++) {
			res.add(vpn[i]);
			/*
			 * Update the status of each profile in its mapped StatusError
			 * object after each retrieval of allKeys()
			 */
			String str_status = m_Policy.getState(vpn[i]);
			int status = getStatusFromStrStatus(str_status);
			StatusError staErr = (StatusError) m_Map.get(vpn[i]);
			// A profile cached as 2 (connecting) is not overwritten from the policy, so it stays
			// connecting until setStatusAndRCode changes it or its timer moves it to 7. A state
			// the parser reports as -1 is skipped.
			if(status != -1 && (staErr == null || staErr.status != 2)) {
				setStatusAndRCode(vpn[i], status, m_Policy.getErrorString(vpn[i]));
			}
		}
		return res;
	}

	// Retrieve the VPN configuration with the given name from the policy.
	public synchronized VpnConfigInfo retrieve(String key) {
		VpnConfigInfo res;
		if (m_Policy == null) {
			return null;
		}

		LOG.d(TAG, "Retrieve " + key);

		res = null;
		MocKeyVpnConnection c = m_Policy.getConnection(key);
		if (c != null) {
			res = VpnInfoHelper.convertFromConnection(key, c);
			// Non-empty stored credentials mark the matching saved flags so the form can show them
			// as saved.
			if (!res.XauthUserName.isEmpty()) {
				res.isUserNameSaved = true;
			}
			if (!res.XauthPassword.isEmpty()) {
				res.isPasswordSaved = true;
			}
		}
		if (res == null) {
			return null;
		}

		// The server certificate counts as P12 only when the policy holds a CA certificate and the
		// method is not pre-shared key; for example, a PSK profile that has a CA certificate still
		// gets FTYPE_EMPTY.
		if (m_Policy.getCACertificate(key) != null
				&& res.AuthMethod.intValue() != VpnConfigInfo.AUTH_PSK) {
			res.ServerCertDataType = VpnConfigInfo.FTYPE_P12;
		} else {
			res.ServerCertDataType = VpnConfigInfo.FTYPE_EMPTY;
		}

		// The client certificate counts as P12 only for certificate authentication, even if a user
		// certificate is stored for another method.
		if (m_Policy.getUserCertificate(key) != null
				&& res.AuthMethod.intValue() == VpnConfigInfo.AUTH_CERT) {
			res.ClientCertDataType = VpnConfigInfo.FTYPE_P12;
		} else {
			res.ClientCertDataType = VpnConfigInfo.FTYPE_EMPTY;
		}

		// The client key is never taken from an external source.
		res.ClientKeyDataType = VpnConfigInfo.FTYPE_EMPTY;

		return res;
	}

	// Return whether a VPN profile with the given name exists.
	public synchronized boolean isKnown(String key) {

		if (m_Policy == null) {
			return false;
		}
		String keys[] = m_Policy.getVpnList();
		if (keys == null) {
			return false;
		}
		// Exact, case-sensitive match against each name in the policy list.
		for (String k : keys) {
			if (k.equals(key) == true) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Formats bytes as lines of 16: each byte as two hex digits and a space, padded to 48
	 * characters, then a character column. For example, bytes 0x41 0x0A give "41 0a " padded to
	 * 48, then "A.".
	 */
	private String hexDump(byte[] data) {
		StringBuffer result = new StringBuffer();
		int pos = 0;
		int max = data.length;

		if (data.length == 0) {
			return "";
		}

		while (pos < max) {
			int lineMax = Math.min(max - pos, 16);

			StringBuffer line = new StringBuffer();

			for (int i = 0; i < lineMax; i++) {
				int b = data[pos + i];
				// Maps signed bytes -128..-1 to 128..255; for example, -1 becomes 255 and prints
				// as ff.
				b = (b + 256) % 256;
				String code = Integer.toString(b, 16);

				// Values up to 15 get a leading zero, so 0x0A prints as "0a", not "a".
				if (b <= 0x0F) {
					line.append('0');
				}
				line.append(code);
				line.append(' ');
			}

			// Pad out with spaces
			while (line.length() < 48) {
				// 48 is 16 entries of three characters, so the character column lines up even on a
				// short last line.
				line.append(' ');
			}

			for (int i = 0; i < lineMax; i++) {
				char c = (char) data[pos + i];
				// Control bytes and negative bytes, which cast to chars above 0x7F, print as '.'.
				if (c < 0x20 || c > 0x7F) {
					c = '.';
				}
				line.append(c);
			}
			line.append('\n');
			result.append(line);
			// Adding 16 also on a short last line pushes pos past max and ends the loop.
			pos += 16;
		}
		return result.toString();
	}

	public synchronized boolean setCACertificate(String profileName,
			byte[] certBlob, String password) {
		if (m_Policy == null) {
			return false;
		}
		return m_Policy.setCACertificate(profileName, certBlob, password);
	}

	public synchronized boolean setUserCertificate(String profileName,
			byte[] pkcs12Blob, String password) {
		if (m_Policy == null) {
			return false;
		}
		return m_Policy.setUserCertificate(profileName, pkcs12Blob, password);
	}

	// Returns the cached status of the profile, or idle if none is known.
	public synchronized int getStatus(String key) {
		// -1 here means there is no policy; a profile with no cache entry gets 1 below.
		if (m_Policy == null) {
			return -1;
		}

		LOG.d(TAG, "getStatus " + key);

		StatusError staErr = (StatusError) m_Map.get(key);
		return (staErr != null) ? staErr.status : 1;
	}

	// Return a string describing the reason for the profile's failure to start.
	public String getErrorString(String key) {
		String errString = null;
		if (m_Policy == null) {
			return null;
		}

		LOG.d(TAG, "GetErrorString " + key);

		if (m_Map != null) {
			StatusError staErr = (StatusError) m_Map.get(key);
			if (staErr != null) {
				errString = staErr.errString;
				if (m_Ctx != null) {
					String[] errorList = m_Ctx.getResources().getStringArray(
							R.array.errnoMessageList);
					if (errorList != null) {
						// Reading the error also consumes it: the stored text is returned, then
						// replaced by the first errnoMessageList entry, so a second call returns
						// that entry.
						staErr.errString = errorList[0];
					}
				}
			}
		}
		return errString;
	}

	public synchronized void resetAllStates() {
		LOG.d(TAG, "resetAllStates");

		// Takes the policy fresh from EnterpriseServiceDummy rather than m_Policy. It asks
		// ConnectivityClient to reconnect each listed profile cached as 4; profiles found only in
		// the cache are ignored.
		VpnPolicy p = EnterpriseServiceDummy.getPolicy();
		if (p == null) {
			return;
		}
		String vpns[] = p.getVpnList();
		if (vpns == null) {
			return;
		}

		if ((m_Map == null) || (m_Map.isEmpty() == true)) {
			return;
		}

		// Reconnect every profile that was connected.
		for (String profileName : vpns) {
			StatusError staErr = (StatusError) m_Map.get(profileName);
			if (staErr != null) {
				if (staErr.status == 4) {
					ConnectivityClient.getInstance().connectVPN(profileName);
				}
			}
		}
	}

	/**
	 * Writes the status directly, without the transition guards or timer handling of
	 * setStatusAndRCode; StatusTimer uses it to set 7. It returns true even when the map is null
	 * and nothing is stored.
	 */
	public synchronized boolean setStatus(String key, int newStatus) {
		LOG.d(TAG, "In setStatus");
		if (m_Map != null) {
			StatusError staErr = (StatusError) m_Map.get(key);
			if (staErr == null) {
				staErr = new StatusError();
			}
			staErr.status = newStatus;
			m_Map.put(key, staErr);
		}
		return true;
	}

	/**
	 * Per-profile cache entry. It starts at status 1 with the first errnoMessageList entry as its
	 * error, or an empty string when no context is set.
	 */
	private class StatusError {
		public int status;
		public String errString;
		/**
		 * True while setStatusAndRCode has a StatusTimer scheduled for this profile; it stops a
		 * second timer being started.
		 */
		public boolean timerStarted;
		public Timer timer;	// this profile's connecting timer

		public StatusError() {
			status = 0;
			errString = null;
			timerStarted = false;

			String[] errorList = null;
			if (m_Ctx != null) {
				errorList = m_Ctx.getResources().getStringArray(
						R.array.errnoMessageList);
			}
			if (errorList != null) {
				errString = errorList[0]; // No Error.
			} else {
				errString = "";
			}
			status = 1;
		}
	}

	/**
	 * Binds the utils service before each check. Any result other than -1 counts as valid; a
	 * RemoteException or a missing service gives false.
	 */
	public synchronized boolean verifyCACert(byte[] caCert, String password) {
		LOG.d(TAG, "verifyCACert()");
		boolean ret = false;
		RemoteKeyVPNServiceUtilsConn conn = RemoteKeyVPNServiceUtilsConn
				.getInstance(m_Ctx);
		if (conn != null)
			conn.connectToUtilsService();
		if (conn != null && conn.getUtilsService() != null) {
			try {
				if (conn.getUtilsService().verifyCACertificate(caCert, password) != -1) {
					ret = true;
				}
			} catch (RemoteException e) {
				LOG.d(TAG, "Call to verifyCACert failed");
			}
		} else
			ret = false;
		return ret;
	}

	/**
	 * Returns the service's own boolean answer, or false if the service is missing or the remote
	 * call throws.
	 */
	public synchronized boolean verifyUserCert(byte[] userCert, String password) {
		LOG.d(TAG, "verifyUserCert()");
		boolean ret = false;

		RemoteKeyVPNServiceUtilsConn conn = RemoteKeyVPNServiceUtilsConn
				.getInstance(m_Ctx);
		if (conn != null)
			conn.connectToUtilsService();
		if (conn != null && conn.getUtilsService() != null) {
			try {
				ret = conn.getUtilsService().verifyUserCertificate(userCert,
						password);
			} catch (RemoteException e) {
				LOG.d(TAG, "Call to verifyUserCert failed");
			}
		} else {
			ret = false;
		}

		return ret;
	}

	/**
	 * Updates status and error text under transition rules and always returns true, even when the
	 * update is ignored.
	 */
	public synchronized boolean setStatusAndRCode(String key, int newStatus,
			String errorStr) {
		LOG.d(TAG, "setStatusAndRCode");
		if (m_Map != null) {

			if (errorStr == null) {
				// A null error text is replaced by the policy's current error string for the
				// profile.
				errorStr = m_Policy.getErrorString(key);
			}
			StatusError staErr = (StatusError) m_Map.get(key);

			if (staErr == null) {
				staErr = new StatusError();
			} else if (staErr.status == 5) { /* Was Failed Previously */
				String[] errorList = null;
				if (m_Ctx != null) {
					errorList = m_Ctx.getResources().getStringArray(
							R.array.errnoMessageList);
				}
				// Once a profile has failed, an update carrying the first errnoMessageList entry
				// is ignored, so that text cannot overwrite the failure.
				if ((errorList != null) && (errorStr.equals(errorList[0]))) {
					/* The VPN is already in failed state */
					return true;
				}
			}

			// Ignored transitions leave the entry unchanged. For example, status 2 followed by
			// newStatus 1 keeps 2, and its timer keeps running.
			if (!((staErr.status == 2) && (newStatus == 1))) {
				/*
				 * A transition from connecting to IDLE status must not be
				 * allowed
				 */
				if (!((staErr.status == 7) && (newStatus == 2))) {
					/*
					 * A transition from TRYING_TO_RECONNECT state to Connecting
					 * should not be allowed
					 */
					if (newStatus == 2 && staErr.timerStarted == false) {

						// Entering 2 schedules a StatusTimer that runs after 60000 ms and sets 7;
						// timerStarted stops repeated updates to 2 from adding more timers.
						StatusTimer task = new StatusTimer(key);
						staErr.timer = new Timer();
						// 1 minute fixed delay
						staErr.timer.schedule(task, 60000, 60000);
						staErr.timerStarted = true;
					} else if (staErr.timerStarted == true && newStatus != 2) {
						staErr.timerStarted = false;
						if (staErr.timer != null) {
							staErr.timer.cancel();
							staErr.timer.purge();
							staErr.timer = null;
						}
					}
					staErr.status = newStatus;
					staErr.errString = errorStr;
					m_Map.put(key, staErr);
				}
			}

		}
		return true;
	}

	public String anyVPNIsActive() {
		ArrayList<String> vpns;

		// allKeys also refreshes the cache from the policy, so the getStatus values below are
		// current.
		vpns = allKeys();

		if (vpns == null || vpns.size() == 0) {
			return null;
		}

		for (int i = 0; i < vpns.size(); i++) {
			String s = vpns.get(i);

			int rc = getStatus(s);
			// connected, disconnecting, connecting or reconnecting
			if (rc == 4 || rc == 3 || rc == 2 || rc == 6) {
				return s;
			}
		}

		return null;
	}

	public boolean isAvailable() {
		return EnterpriseServiceDummy.isConnected();
	}

	public boolean hasFailed() {
		if (EnterpriseServiceDummy.getPolicy() == null) {
			return false;
		}
		// Casts the policy to VpnPolicyTestImpl; reports failure whenever a policy exists and is
		// not waiting.
		VpnPolicyTestImpl p = (VpnPolicyTestImpl) EnterpriseServiceDummy
				.getPolicy();
		if (p.isWaiting()) {
			return false;
		} else {
			return true;
		}
	}

}
