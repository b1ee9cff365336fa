package com.melletra.vpn.android.gui.keyvpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.logger.LoggerField;
import com.melletra.vpn.android.keyvpn.IKeyVPNServiceUtils;

/**
 * This singleton class connects to the Utilities interface of the VPN service.
 * Use it to collect information out-of-band of normal operations.
 * 
 */
public class RemoteKeyVPNServiceUtilsConn implements ServiceConnection {

	private static final String INTENT_ACTION_KEYVPN_UTILS = 
			"com.melletra.vpn.KEYVPN_SERVICE_UTILS";

	private static final String TAG = RemoteKeyVPNServiceUtilsConn.class.
			getSimpleName();
	private static final Logger LOG = Logger.getInstance();

	/**
	 * Single shared instance, holding the Context from the first getInstance call.
	 */
	private static RemoteKeyVPNServiceUtilsConn m_remoteKeyVPNUtilService = null;

	private IKeyVPNServiceUtils m_utilsServiceBinder = null;

	private Context m_Ctx;
	private boolean m_Bound;	// from bindService until unbindService

	/**
	 * Private 1x constructor for singleton.
	 *
	 * @param ctx
	 */
	private RemoteKeyVPNServiceUtilsConn(Context ctx) {
		LOG.setLogLevel(TAG,LoggerField.LOG_LEVEL_DEBUG);
		m_Ctx = ctx;
	}

	/**
	 * Singleton MUST be deleted and re-created when destroying and creating 
	 * Activity with new context.
	 * 
	 * @param ctx
	 * @return RemoteKeyVPNServiceUtilsConn
	 */
	public static RemoteKeyVPNServiceUtilsConn getInstance(Context ctx) {
		// Later calls ignore ctx; the first context stays in use until deleteInstance.
		if (m_remoteKeyVPNUtilService == null) {
			m_remoteKeyVPNUtilService = new RemoteKeyVPNServiceUtilsConn(ctx);
		}
		return m_remoteKeyVPNUtilService;
	}

	/**
	 * Method to delete singleton instance (MUST be called during onDestroy).
	 */
	public static void deleteInstance() {
		if (m_remoteKeyVPNUtilService != null) {
			// Drops references without unbinding; call disconnectFromUtilsService first while
			// bound.
			m_remoteKeyVPNUtilService.m_Ctx = null;
			m_remoteKeyVPNUtilService.m_utilsServiceBinder = null;
			m_remoteKeyVPNUtilService = null;
		}
	}

	/**
	 * AIDL Utility Service reference.
	 *
	 * @return IKeyVPNServiceUtils
	 */
	public IKeyVPNServiceUtils getUtilsService() {
		return m_utilsServiceBinder;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder utils_service) {
		// getUtilsService returns null until this runs, since binding completes asynchronously.
		m_utilsServiceBinder = IKeyVPNServiceUtils.Stub
				.asInterface(utils_service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		LOG.d(TAG, "Disconnected from Utils Service!");
		// Cleared first, because connectToUtilsService only binds while the binder is null.
		m_utilsServiceBinder = null;

		// Try to bind again...
		connectToUtilsService();
	}


	/**
	 * Attempt connecting to VPN Service "utils" interface only.
	 */
	public void connectToUtilsService() {
		// The binder only arrives later in onServiceConnected, so this check still passes until
		// then.
		if (m_utilsServiceBinder == null) {

			LOG.d(TAG, "connectToUtilsService");

			Intent service_intent = new Intent();
			// Explicit package and class, so the intent reaches only that service.
			service_intent.setClassName(
					"com.melletra.vpn.android",
					"com.melletra.vpn.android.keyvpn.KeyVPNService");
			service_intent.setAction(INTENT_ACTION_KEYVPN_UTILS);
			
			boolean res = false;
			try {
				// After deleteInstance the context is null, res stays false and the failure is
				// logged.
				if (m_Ctx != null)
					res = m_Ctx.bindService(service_intent, this,
							Context.BIND_AUTO_CREATE);
				m_Bound |= res;
				if (res == false) {
					LOG.e(TAG, "Failed to bind to Melletra KeyVPN Utils service." +
							" " +
							"Exiting.");
				}
				
			}
			catch (SecurityException se) {
				LOG.d(TAG, "connectToUtilsService got SecurityException");
			}
		}
	}

	/**
	 * Detach from Utilities service.
	 */
	public void disconnectFromUtilsService() {
		
		if (m_Bound && m_Ctx != null) {
			LOG.d(TAG, "disconnectFromUtilsService");
			m_utilsServiceBinder = null;
			m_Bound = false;
			m_Ctx.unbindService(this); // context not null included in if
		}
	}

}
