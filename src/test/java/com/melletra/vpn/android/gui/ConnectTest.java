/*
 * Exercises connecting and disconnecting VPN profiles through the real list screen. startWith
 * creates the profiles in the bound service and starts the app until every profile has a row. row,
 * state and assertLooks read what a row shows, and menu drives the long-press menu. The service's
 * own state and error strings are compared with what the screen shows. Each test builds a new
 * AppHost, so state from one test does not carry into the next.
 */
package com.melletra.vpn.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melletra.vpn.android.gui.activity.NotificationActivity;
import com.melletra.vpn.android.gui.activity.VPNStatusActivity;
import com.melletra.vpn.android.keyvpn.MocKeyVpnConnection;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Connect, disconnect, status and the ongoing notification, from the app's start: rows of the VPN
 * list are tapped (or long-pressed for their menu) and follow what the VPN service reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private AppHost host;
    private VPNStatusActivity list;
    private ListView rows;

    private void startWith(MocKeyVpnConnection... profiles) throws Exception {
        host = new AppHost();
        for (MocKeyVpnConnection p : profiles) {
            // Profiles are created through the service before the app starts, so the first list
            // already holds them.
            host.vpn.createConnection(p, null, 0);
        }
        list = host.start();
        rows = (ListView) list.findViewById(android.R.id.list);
        // Waits until as many rows are drawn as profiles were created.
        host.waitFor(() -> rows.getChildCount() == profiles.length, 5000);
    }

    /**
     * A profile with only a name and a host; every other field keeps its default.
     */
    private static MocKeyVpnConnection profile(String name) {
        MocKeyVpnConnection c = new MocKeyVpnConnection();
        c.name = name;
        c.host = "10.0.0.1";
        return c;
    }

    /** The row of the list as it shows now. */
    private View row(String name) {
        // Looks only at the child views currently drawn, matching on the text in R.id.name.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.name)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private String state(String name) {
        return ((TextView) row(name).findViewById(R.id.state)).getText().toString();
    }

    /** Until the row shows the state and takes taps (rows drawn while a connect is pending take none). */
    private void waitForState(String name, int stateRes) {
        String want = list.getString(stateRes);
        // row(name) is looked up afresh on every check rather than held across pumps, and both
        // conditions must hold at the same time.
        host.waitFor(() -> want.equals(state(name)) && row(name).hasOnClickListeners(), 5000);
    }

    private void assertLooks(String name, int stateRes, int icon, int background) {
        View row = row(name);
        assertEquals(list.getString(stateRes), state(name));
        ImageView status = (ImageView) row.findViewById(R.id.status);
        assertEquals(View.VISIBLE, status.getVisibility());
        // getCreatedFromResId compares the resource ids the drawables were loaded from, not the
        // images themselves.
        assertEquals(icon, shadowOf(status.getDrawable()).getCreatedFromResId());
        assertEquals(background,
                shadowOf(row.findViewById(R.id.vpncontainer).getBackground()).getCreatedFromResId());
    }

    /** Long-presses the row and picks the menu entry. */
    private void menu(String name, int titleRes) {
        assertTrue(row(name).performLongClick());
        host.pump();
        // The long press must show the menu as an AlertDialog with a list. Its adapter items are
        // MenuItems, matched here by title.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) items.getAdapter().getItem(i);
            if (item.getTitle().toString().equals(list.getString(titleRes))) {
                // A matching but disabled entry fails the test instead of being clicked.
                assertTrue(item.isEnabled());
                items.performItemClick(items.getChildAt(i), i, i);
                host.pump();
                return;
            }
        }
        throw new AssertionError("no menu entry " + list.getString(titleRes));
    }

    private String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingARowConnectsAndTappingAgainDisconnects() throws Exception {
        startWith(profile("Office"));
        // A new profile with a host shows as ready to connect before anything is tapped.
        assertLooks("Office", R.string.state_ready_to_connect,
                R.drawable.ic_list_ready_to_connect, R.drawable.status_button_ready);

        row("Office").performClick();
        waitForState("Office", R.string.state_connected);
        // The service's own state string must agree with the label on screen.
        assertEquals("CONNECTED", host.vpn.getState("Office", 0));
        assertLooks("Office", R.string.state_connected,
                R.drawable.ic_list_connected, R.drawable.status_button_connected);

        row("Office").performClick();
        waitForState("Office", R.string.state_ready_to_connect);
        assertEquals("IDLE", host.vpn.getState("Office", 0));
        // The service log returned by getLogs must include stopConnection for this profile.
        assertTrue(host.utils.getLogs(10).contains("stopConnection Office"));
        assertLooks("Office", R.string.state_ready_to_connect,
                R.drawable.ic_list_ready_to_connect, R.drawable.status_button_ready);
    }

    @Test
    public void connectingASecondVpnWhileOneIsUpShowsTheSingleConnectionDialog() throws Exception {
        startWith(profile("Home"), profile("Office"));
        row("Home").performClick();
        waitForState("Home", R.string.state_connected);
        // Office must be ready and taking taps before it is tapped, or the tap would land on a row
        // that takes none.
        waitForState("Office", R.string.state_ready_to_connect);

        row("Office").performClick();
        host.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ArrayList<View> shown = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(shown,
                list.getString(R.string.layout_single_connection), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        dialog.findViewById(R.id.cancel).performClick();
        host.waitFor(() -> !dialog.isShowing(), 2000);
        // Cancelling leaves Office idle and does not disturb the connected Home.
        assertEquals("IDLE", host.vpn.getState("Office", 0));
        assertEquals("CONNECTED", host.vpn.getState("Home", 0));
    }

    @Test
    public void xauthWithoutUserNameFailsAndItsStatusShowsTheServiceError() throws Exception {
        MocKeyVpnConnection office = profile("Office");
        // User authentication is on with a password but no user name set, which makes the connect
        // end in FAILED.
        office.isUserAuthEnabled = true;
        office.password = "secret";
        startWith(office);

        row("Office").performClick();
        waitForState("Office", R.string.state_failed);
        assertEquals("FAILED", host.vpn.getState("Office", 0));
        assertLooks("Office", R.string.state_failed,
                R.drawable.ic_list_failed_to_connect, R.drawable.status_button_failed);

        // Tapping the status icon, not the row, opens the status dialog.
        row("Office").findViewById(R.id.status).performClick();
        host.pump();
        Dialog status = ShadowDialog.getLatestDialog();
        assertTrue(status.isShowing());
        assertEquals(list.getString(R.string.state_failed), text(status, R.id.current_connection_state));
        String error = host.vpn.getErrorString("Office", 0);
        // The dialog must show the service's error text verbatim.
        assertTrue(error.contains("user name"));
        assertEquals(error, text(status, R.id.last_statusmsg));
    }

    @Test
    public void theOngoingNotificationShowsWhileConnectedAndGoesAfter() throws Exception {
        startWith(profile("Office"), profile("Home"));
        NotificationManager nm = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        menu("Office", R.string.menu_connect);
        // The ongoing notification is expected under id 0.
        host.waitFor(() -> shadowOf(nm).getNotification(0) != null, 5000);
        Notification ongoing = shadowOf(nm).getNotification(0);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(shadowOf(ongoing).getContentText().toString().contains("Office"));
        assertEquals(NotificationActivity.class.getName(),
                shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());
        // The notification's intent opens NotificationActivity with the profile name in the KEY
        // extra.
        assertEquals("Office", shadowOf(ongoing.contentIntent).getSavedIntent().getStringExtra("KEY"));

        waitForState("Office", R.string.state_connected);
        menu("Office", R.string.menu_status);
        Dialog status = ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.state_connected), text(status, R.id.current_connection_state));
        // For a connected profile, the last status line shows the connected message rather than an
        // error.
        assertEquals(list.getString(R.string.status_connected), text(status, R.id.last_statusmsg));
        status.findViewById(R.id.done).performClick();

        menu("Office", R.string.menu_disconnect);
        // After disconnecting, no notification of any kind may remain.
        host.waitFor(() -> shadowOf(nm).getAllNotifications().isEmpty(), 5000);
        waitForState("Office", R.string.state_ready_to_connect);
        assertEquals("IDLE", host.vpn.getState("Office", 0));

        menu("Home", R.string.menu_connect);            // the next one opens the other VPN
        host.waitFor(() -> shadowOf(nm).getNotification(0) != null, 5000);
        // The new notification reuses id 0 and now names Home in its KEY extra.
        assertEquals("Home", shadowOf(shadowOf(nm).getNotification(0).contentIntent)
                .getSavedIntent().getStringExtra("KEY"));
    }
}
