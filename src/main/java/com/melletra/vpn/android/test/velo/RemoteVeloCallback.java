/*
 * Receives status updates that the bound KeyVPN service pushes through the AIDL callback stub, and
 * passes each update unchanged to the MasterControl singleton.
 */
package com.melletra.vpn.android.test.velo;

import android.os.RemoteException;

import com.melletra.vpn.android.gui.control.MasterControl;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.logger.LoggerField;
import com.melletra.vpn.android.keyvpn.IEnterpriseStatusCallback;

/**
 * Implement the remote callback used by KeyVPN Service to report status updates.
 *
 */
public class RemoteVeloCallback extends IEnterpriseStatusCallback.Stub {
    private final static String    TAG = RemoteVeloCallback.class.getSimpleName();
    private final static Logger    LOG = Logger.getInstance();

    public RemoteVeloCallback() {
        // Debug logging is enabled for this class's tag.
        LOG.setLogLevel(TAG, LoggerField.LOG_LEVEL_DEBUG);
    }

    @Override
    public void updateStatus(final String profileName, final int status, final String error) throws RemoteException {
        // Runs on a binder thread, not the main thread.
        MasterControl.getInstance().updateStatus(profileName, status, error);
    }
}
