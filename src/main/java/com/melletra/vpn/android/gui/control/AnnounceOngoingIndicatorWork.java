/*
 * Keeps the single ongoing notification in step with VPN state when run from the background
 * thread. It asks NotificationTracker for the key of an active VPN. With a key it builds and posts
 * the notification with ID 0, and a tap on it opens NotificationActivity for that key; with no key
 * it cancels ID 0. The notification service comes from the Activity given at construction, so that
 * Activity must still be usable when performWork runs.
 */
package com.melletra.vpn.android.gui.control;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.melletra.vpn.android.gui.activity.NotificationActivity;
import com.melletra.vpn.android.gui.backend.SettingsClient;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.notify.NotificationTracker;

/**
 * Class: AnnounceOngoingIndicatorWork This class is designed to (from the
 * background thread) show the ongoing notification while any VPN is active,
 * and remove it otherwise.
 */

public class AnnounceOngoingIndicatorWork implements Work
{

    private static final String TAG = AnnounceOngoingIndicatorWork.class.getSimpleName();
    private static final Logger LOG = Logger.getInstance();

    /**
     * Context used both to reach the notification service and to build the Intent and
     * PendingIntent.
     */
    private Activity m_Act;

    /**
     * Constructor.
     */
    public AnnounceOngoingIndicatorWork(Activity act)
    {
        m_Act = act;
    }


    @Override
    public void performWork()
    {
        String key = NotificationTracker.anyVPNIsActive(SettingsClient.getInstance());

        // A null key means no VPN is active, which selects the removal branch below.
        if (key != null)
        {
            LOG.d(TAG, "Make sure ONGOING is visible");

            NotificationManager mNotificationManager = (NotificationManager)
                    m_Act.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null)
            {
                Intent notificationIntent = new Intent(m_Act, NotificationActivity.class);
                notificationIntent.putExtra("ID", 0);
                notificationIntent.putExtra("KEY", key);

                // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent,
                // so a tap carries the newest KEY rather than one from an earlier post.
                PendingIntent contentIntent = PendingIntent.getActivity(m_Act, 0,
                                                            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification notification = NotificationTracker.createOngoing(
                                            3,
                                            key, m_Act, contentIntent);

                // Send the notification.
                int notificationID = 0;
                LOG.d(TAG, "Sending Notification.");
                // Posting again with the same ID 0 updates the shown notification in place rather
                // than adding a second one.
                mNotificationManager.notify(notificationID, notification);
            }
            else
            {
                LOG.w(TAG, "mNotificationManager is null.");
            }
        }
        else
        {
            LOG.d(TAG, "Make sure ONGOING is removed");

            NotificationManager mNotificationManager = (NotificationManager)
                    m_Act.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null)
            {
                // Remove the ONGOING notification.
                int notificationID = 0;
                LOG.d(TAG, "Cancelling Notification.");
                // Uses the same ID 0 as the notify call above, so this removes the notification
                // that branch posted.
                mNotificationManager.cancel(notificationID);
            }
            else
            {
                LOG.w(TAG, "mNotificationManager is null.");
            }
        }
    }

}
