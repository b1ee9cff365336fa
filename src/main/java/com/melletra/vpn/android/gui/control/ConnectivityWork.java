/*
 * Runs one connect or disconnect request for the VPN named by a key through ConnectivityClient.
 * When a connect cannot be started, it records status 5 for that key in SettingsClient and
 * releases the VPNListAdapter lock. Exceptions are logged and swallowed, so the calling thread
 * carries on.
 */
package com.melletra.vpn.android.gui.control;

import com.melletra.vpn.android.gui.adapter.VPNListAdapter;
import com.melletra.vpn.android.gui.backend.ConnectivityClient;
import com.melletra.vpn.android.gui.backend.SettingsClient;
import com.melletra.vpn.android.gui.logger.Logger;

/**
 * Class: ConnectivityWork
 * 
 * This class sends the connect or disconnect command for one VPN to
 * ConnectivityClient.
 */

public class ConnectivityWork implements Work {
    private static final String TAG = ConnectivityWork.class.getSimpleName();
    private static final Logger LOG = Logger.getInstance();

    public static final int CONNECT_CMD = 0;
    public static final int DISCONNECT_CMD = 1;

    private String m_Key;
    /**
     * Must be CONNECT_CMD or DISCONNECT_CMD; with any other value performWork only logs start and
     * stop.
     */
    private int m_Cmd;

    /**
     * Constructor.
     */
    public ConnectivityWork(int cmd, String key) {
        super();
        m_Key = key;
        m_Cmd = cmd;
    }

    @Override
    public void performWork() {
        LOG.d(TAG, "ConnectivityExec start");

        try {
            switch (m_Cmd) {
                case CONNECT_CMD:
                    boolean res = ConnectivityClient.getInstance()
                            .connectVPN(m_Key);
                    // Only the failure path releases the lock here; on success this method leaves
                    // it as it is.
                    if (!res) {
                        /*
                         * Connecting could not be started: update the status
                         * and release the list lock.
                         */
                        SettingsClient.getInstance().setStatusAndRCode(
                                m_Key,
                                5,
                                null);
                        VPNListAdapter.releaseLock();
                    }
                    break;
                case DISCONNECT_CMD:
                    // The result of disconnectVPN is not checked, so no status is written for a
                    // disconnect.
                    ConnectivityClient.getInstance().disconnectVPN(m_Key);
                    break;
            }
        } catch (Exception ex) {
            LOG.e(TAG, "Exception in task: " + ex);
            ex.printStackTrace();
        }
        LOG.d(TAG, "ConnectivityExec stop");
    }
}
