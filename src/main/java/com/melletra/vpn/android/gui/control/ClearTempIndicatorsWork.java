package com.melletra.vpn.android.gui.control;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import com.melletra.vpn.android.gui.backend.SettingsClient;
import com.melletra.vpn.android.gui.logger.Logger;

import java.util.ArrayList;

/**
 * Class: ClearTempIndicatorsWork
 * 
 * This class is run (from the background thread) when temporary notifications
 * are to be cleared; when any VPN is configured it logs the request and looks
 * up the notification service.
 */

public class ClearTempIndicatorsWork implements Work
{

    private static final String TAG = ClearTempIndicatorsWork.class.getSimpleName();
    private static final Logger LOG = Logger.getInstance();

    private Activity m_Act;

    /**
     * Constructor.
     */
    public ClearTempIndicatorsWork(Activity act)
    {
        m_Act = act;
    }


    @Override
    public void performWork()
    {

        // Returns early when no VPN is configured, whether the key list is null or empty; only
        // then is anything logged.
        ArrayList<String> v = SettingsClient.getInstance().allKeys();
        if (v == null || v.size() == 0)
        {
            return;
        }

        LOG.d(TAG, "clearTemporaryNotifications");

        NotificationManager mNotificationManager = (NotificationManager)
                m_Act.getSystemService(Context.NOTIFICATION_SERVICE);
    }

}
