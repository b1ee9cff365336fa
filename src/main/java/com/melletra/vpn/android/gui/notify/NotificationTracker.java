/*
 * Static helpers for the connection notification. One forwards the active-VPN query to
 * SettingsClient, and the other builds the ongoing notification for a connected profile. Posting
 * and cancelling the notification are left to the caller.
 */
package com.melletra.vpn.android.gui.notify;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import com.melletra.vpn.android.gui.R;
import com.melletra.vpn.android.gui.backend.SettingsClient;
import com.melletra.vpn.android.gui.logger.Logger;

/**
 * Builds the status bar notifications that track the VPN connections.
 */
public class NotificationTracker {

	private static final String TAG = NotificationTracker.class.getSimpleName();
	private static final Logger LOG = Logger.getInstance();

	/**
	 * The key of a VPN that is connecting, connected, disconnecting or reconnecting, or null when
	 * none is.
	 */
	public static String anyVPNIsActive(SettingsClient settings) {
		return settings.anyVPNIsActive();
	}

	/**
	 * The ongoing "connected to VPN key" notification; touching it fires intent. kind is the
	 * caller's notification kind (3 for the ongoing indicator) and is only logged.
	 */
	public static Notification createOngoing(int kind, String key, Context context, PendingIntent intent) {
		LOG.d(TAG, "createOngoing kind " + kind + " key " + key);

		// For the key "Office", the text is the connected string, a space, then "Office". It
		// serves as both the content text and the ticker text.
		String text = context.getString(R.string.notif_connected_to_vpn) + " " + key;

		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(R.drawable.melletra_notif_always)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setTicker(text)
				.setContentIntent(intent)
				.setOngoing(true);

		return builder.build();
	}
}
