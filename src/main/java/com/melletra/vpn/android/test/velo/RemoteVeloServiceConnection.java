/*
 * Binds to the KeyVPN service by explicit package, class and action, and holds the AIDL proxy
 * while the link is up. Callers start with connectService; the system then calls
 * onServiceConnected, which stores the proxy that getService returns. When the link drops,
 * onServiceDisconnected clears the proxy, finishes the open activities and deletes the client
 * singletons so they are rebuilt on the next connection. disconnectService unbinds only after a
 * bind has succeeded. The flags m_Waiting, m_CanConnect and m_Bound are shared state that both the
 * callbacks and the caller-driven methods change.
 */
package com.melletra.vpn.android.test.velo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.melletra.vpn.android.gui.activity.MelletraVPNStartActivity;
import com.melletra.vpn.android.gui.activity.TabbedConfigActivityv4;
import com.melletra.vpn.android.gui.activity.VPNStatusActivity;
import com.melletra.vpn.android.gui.backend.ConnectivityClient;
import com.melletra.vpn.android.gui.backend.SettingsClient;
import com.melletra.vpn.android.gui.control.MasterControl;
import com.melletra.vpn.android.gui.keyvpn.RemoteKeyVPNServiceUtilsConn;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.logger.LoggerField;
import com.melletra.vpn.android.keyvpn.IEnterpriseMelletraVpnService;

/**
 * This class provides the connection link to the KeyVPN service.
 * We bind the VPN service using the AIDL interface.
 */
public class RemoteVeloServiceConnection implements ServiceConnection {

    /**
     * connectService sets this action on the bind intent along with the explicit component.
     */
    static private final String INTENT_ACTION_MELLETRA = "com.melletra.vpn.BIND_MELLETRA_SERVICE";

    private static final String   TAG = RemoteVeloServiceConnection.class.getSimpleName();
    private static final Logger   LOG = Logger.getInstance();

    private Context               m_Ctx;
    /**
     * Set only in onServiceConnected and null otherwise. connectService uses it as its guard.
     */
    private IEnterpriseMelletraVpnService      m_Service;
    /**
     * connectService clears this when it starts a bind attempt, and either callback sets it again.
     * It is true once the system has answered since the last attempt.
     */
    private boolean               m_Waiting;
    /**
     * Set true after a bind attempt that does not throw SecurityException. This includes the case
     * where m_Ctx is null and no bind is made. If bindService returns false, the flag keeps its
     * old value.
     */
    private boolean               m_CanConnect;
    /**
     * True only after bindService returned true. disconnectService checks it so that unbindService
     * is not called without a bind.
     */
    private boolean               m_Bound;

    /**
     * Instantiates a new remote service connection.
     * @param ctx the app's context
     *
     */
    public RemoteVeloServiceConnection(Context ctx) {
        LOG.setLogLevel(TAG, LoggerField.LOG_LEVEL_DEBUG);
        m_Ctx = ctx;
        m_Waiting = false;
        m_CanConnect = false;
    }

    /**
     * Gets the bound KeyVPN Service.
     *
     * @return the service
     */
    public IEnterpriseMelletraVpnService getService() {
        return m_Service;
    }

    public boolean isWaiting() {
        return m_Waiting;
    }

    /**
     * Can we connect to the KeyVPN Service?
     *
     * @return true, if successful
     */
    public boolean canConnect() {
        return m_CanConnect;
    }

    /* (non-Javadoc)
     * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        LOG.d(TAG, "Connected!");
        m_Waiting = true;
        // Turns the raw binder into the typed proxy that callers reach through getService.
        m_Service = IEnterpriseMelletraVpnService.Stub.asInterface(service);
        // Settings state from an earlier connection is cleared once a new link is up.
        SettingsClient.getInstance().resetAllStates();
    }

    /* (non-Javadoc)
     * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
     */
    @Override
    public void onServiceDisconnected(ComponentName className) {
        LOG.d(TAG, "Disconnected!");
        m_Waiting = true;
        m_Service = null;
        // The casts below assume MasterControl holds activities of exactly these types. A null
        // entry is skipped.
        MasterControl.getInstance().resetActivities(TabbedConfigActivityv4.class);
        MelletraVPNStartActivity main_activity = (MelletraVPNStartActivity) MasterControl.getInstance().getMainActivity();
        if (main_activity != null) {
            main_activity.finish();
        }
        VPNStatusActivity status_activity = (VPNStatusActivity) MasterControl.getInstance().getStatusActivity();
        if (status_activity != null) {
            status_activity.finish();
        }
        TabbedConfigActivityv4 tabbed_activity = (TabbedConfigActivityv4) MasterControl.getInstance()
                .getTabbedActivity();
        if (tabbed_activity != null) {
            tabbed_activity.finish();
        }
        /* Drop the singleton clients so they are recreated on the next connection. */
        SettingsClient.deleteInstance();
        ConnectivityClient.deleteInstance();
        RemoteKeyVPNServiceUtilsConn.deleteInstance();
    }

    /**
     * Connect to the KeyVPN service.
     */
    public void connectService() {
        // If a proxy is already held, the call does nothing and the flags stay unchanged.
        if (m_Service == null) {
            LOG.d(TAG, "connectService");
            m_Waiting = false;
            Intent bind = new Intent();
            bind.setClassName("com.melletra.vpn.android", "com.melletra.vpn.android.keyvpn.KeyVPNService");
            bind.setAction(INTENT_ACTION_MELLETRA);
            try {
                if (m_Ctx != null) {
                    // When bindService returns false, the method returns early and leaves m_Bound
                    // and m_CanConnect unchanged.
                    if (! m_Ctx.bindService(bind, this, Context.BIND_AUTO_CREATE)) {
                        LOG.e(TAG, "Failed to bind to Melletra VPN service");
                        return;
                    }
                    m_Bound = true;
                    // The service is also started with the same intent after the bind.
                    m_Ctx.startService(bind);
                }
            } catch (SecurityException e) {
                LOG.d(TAG, "connectService got SecurityException");
                m_CanConnect = false;
                return;
            }
            m_CanConnect = true;
        }
    }

    /**
     * Disconnect from the KeyVPN service.
     */
    public void disconnectService() {
        if (m_Bound) {
            LOG.d(TAG, "disconnectService");
            // Android does not call onServiceDisconnected for an explicit unbind, so the proxy is
            // cleared here. This lets a later connectService bind again.
            m_Service = null;
            m_Bound = false;
            m_Ctx.unbindService(this);
        }
    }

}
