/*
 * Robolectric drives the app through AppHost, which exposes the VPN service as host.vpn and can
 * start activities, report the top one and wait on a condition. The first test stores one profile
 * in that service before start, waits for the list adapter to show it, reads the row's two text
 * views and draws the window into a PNG. The second test launches the launcher activity, waits
 * until the VPN list is on top, then feeds the launcher an empty result from that child and checks
 * it does not finish.
 */
package com.melletra.vpn.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melletra.vpn.android.gui.activity.MelletraVPNStartActivity;
import com.melletra.vpn.android.gui.activity.VPNStatusActivity;
import com.melletra.vpn.android.keyvpn.MocKeyVpnConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: from the launcher activity through the splash to the VPN list, which shows the
 * profiles the VPN service holds. Also the README's start command: it prints the rows and writes
 * target/vpn-list.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startShowsTheServiceProfilesInTheVpnList() throws Exception {
        AppHost host = new AppHost();
        MocKeyVpnConnection office = new MocKeyVpnConnection();
        office.name = "Office";
        office.host = "10.0.0.1";
        // With the service in this document, a null profile name asks for a new profile, so this
        // fails if a profile named "Office" already exists.
        host.vpn.createConnection(office, null, 0);

        VPNStatusActivity list = host.start();
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // The adapter is set asynchronously after start, so the test polls; a count of exactly 1
        // means only the seeded profile is listed.
        host.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1, 5000);

        // A null convertView makes the adapter inflate a fresh row, so the row's text comes
        // straight from getView.
        View row = rows.getAdapter().getView(0, null, rows);
        String name = ((TextView) row.findViewById(R.id.name)).getText().toString();
        String state = ((TextView) row.findViewById(R.id.state)).getText().toString();
        System.out.println("VPN list: " + name + " - " + state);
        assertEquals("Office", name);
        // A freshly created profile has never been started, and the list shows that idle state
        // with this text.
        assertEquals(list.getString(R.string.state_ready_to_connect), state);

        View screen = list.getWindow().getDecorView();
        // Native graphics mode is what makes draw() produce real pixels here; the bitmap takes the
        // decor view's laid-out size.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // FileOutputStream throws when the target directory does not exist, so the test must run
        // where target/ is present.
        try (FileOutputStream out = new FileOutputStream("target/vpn-list.png")) {
            assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }

    @Test
    public void aChildResultWithoutExtrasLeavesTheStartRunning() throws Exception {
        AppHost host = new AppHost();
        MelletraVPNStartActivity start = host.launch(MelletraVPNStartActivity.class, new Intent(Intent.ACTION_MAIN), null);
        // This allows longer than the list wait because the splash comes first.
        host.waitFor(() -> host.top() instanceof VPNStatusActivity, 15000);

        // receiveResult matches its first intent against the one the launcher used to start the
        // child; the empty result intent carries no extras.
        shadowOf(start).receiveResult(host.top().getIntent(), Activity.RESULT_OK, new Intent());
        assertFalse(start.isFinishing());
    }
}
