/*
 * Before each test, a JDK HttpServer on a free loopback port serves a marshalled VpnConfigInfo
 * only to the exact Basic credentials, and answers anything else with a 401 challenge. retrieve()
 * walks the UI from the VPN list to the server form and taps Retrieve; the fetch then runs
 * asynchronously, so both tests wait on dialogs. One test checks that the loaded dialog appears
 * back on the list and that Save stores the profile in the service AppHost holds. The other checks
 * that the failure dialog stays on the web screen and that nothing is stored. After each test the
 * server is stopped.
 */
package com.melletra.vpn.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.melletra.vpn.android.gui.activity.VPNConfigWebActivity;
import com.melletra.vpn.android.gui.activity.VPNStatusActivity;
import com.melletra.vpn.android.gui.backend.VpnInfoHelper;
import com.melletra.vpn.android.gui.model.VpnConfigInfo;
import com.melletra.vpn.android.keyvpn.MocKeyVpnConnection;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * "Add new VPN" -> "Load configuration from server": the app fetches a marshalled VpnConfigInfo
 * with HTTP basic authentication from a server on 127.0.0.1, shows it in the loaded-VPN dialog,
 * and Save stores it in the service.
 */
@RunWith(RobolectricTestRunner.class)
public class WebConfigTest {

    private HttpServer server;
    private String url;
    private AppHost host;

    @Before
    public void serveConfig() throws Exception {
        VpnConfigInfo info = new VpnConfigInfo("Branch");
        info.ServerIPAddress = "192.0.2.7";
        info.PreSharedKey = "branch-key";
        ByteArrayOutputStream cfg = new ByteArrayOutputStream();
        // The served body is exactly what marshall writes, so the app must unmarshall the same
        // format for the name, address and key to round-trip.
        VpnInfoHelper.marshall(info, cfg);
        byte[] body = cfg.toByteArray();
        // HTTP Basic sends Base64 of "user:password", so only alice with s3cret matches; any other
        // pair gives a different header.
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                "alice:s3cret".getBytes(StandardCharsets.UTF_8));

        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/vpn.cfg", exchange -> {
            // getFirst returns null when the header is absent, and equals(null) is false, so a
            // request without credentials also gets the 401.
            if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                // The declared length equals body.length, so the response is sent with a fixed
                // length rather than chunked.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"vpn\"");
                // A length of -1 means no body, and close() ends the exchange because no response
                // stream is opened and closed.
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
            }
        });
        server.start();
        // The real port is only known after bind, so the URL is built from the server's address.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/vpn.cfg";
        host = new AppHost();
    }

    @After
    public void stopServer() {
        // Each test gets its own server from @Before; stop(0) does not wait for open exchanges.
        server.stop(0);
    }

    /** From the VPN list: Add new VPN, the server entry, the form filled in, Retrieve tapped. */
    private VPNConfigWebActivity retrieve(VPNStatusActivity list, String user, String password) {
        AppHost.withText(list.getWindow().getDecorView(), list.getString(R.string.button_add_new_vpn))
                .performClick();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        String[] items = list.getResources().getStringArray(R.array.vpnconfig_add_with_file);
        // Checking that entry 2 is the server item before clicking makes a reordered array fail
        // here instead of opening another screen.
        assertEquals(list.getString(R.string.menu_loadconfig_http), items[2]);
        shadowOf(choices).clickOnItem(2);
        host.waitFor(() -> host.top() instanceof VPNConfigWebActivity, 5000);
        VPNConfigWebActivity web = (VPNConfigWebActivity) host.top();
        ((EditText) web.findViewById(R.id.url)).setText(url);
        ((EditText) web.findViewById(R.id.username)).setText(user);
        ((EditText) web.findViewById(R.id.password)).setText(password);
        // Retrieve only starts the fetch; the caller waits for the outcome.
        web.findViewById(R.id.button_retrieve).performClick();
        return web;
    }

    @Test
    public void rightCredentialsLoadTheServedProfileAndSaveStoresIt() throws Exception {
        VPNStatusActivity list = host.start();
        retrieve(list, "alice", "s3cret");

        // On success the web screen closes back to the list; the latest dialog may still be the
        // earlier choice dialog, which has no loaded_vpn_name view, so that view's presence tells
        // the two apart.
        host.waitFor(() -> host.top() == list && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.loaded_vpn_name) != null, 10000);
        Dialog loaded = ShadowDialog.getLatestDialog();
        assertTrue(loaded.isShowing());
        assertEquals("Branch",
                ((EditText) loaded.findViewById(R.id.loaded_vpn_name)).getText().toString());
        loaded.findViewById(R.id.save).performClick();

        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // After Save the list refreshes asynchronously, and its adapter items are the profile
        // names.
        host.waitFor(() -> rows.getAdapter().getCount() == 1, 5000);
        assertEquals("Branch", rows.getAdapter().getItem(0));
        MocKeyVpnConnection stored = host.vpn.getConnection("Branch", 0);
        assertNotNull(stored);
        // The stored profile's host and psk come from the served ServerIPAddress and PreSharedKey,
        // so these checks cover the field mapping.
        assertEquals("192.0.2.7", stored.host);
        assertEquals("branch-key", stored.psk);
    }

    @Test
    public void wrongPasswordShowsTheFailureDialogAndStoresNothing() throws Exception {
        VPNStatusActivity list = host.start();
        VPNConfigWebActivity web = retrieve(list, "alice", "wrong");

        String failure = web.getString(R.string.dialog_vpnconfigserver_failure);
        // The wrong password gets the 401, and the test waits until the latest alert carries the
        // failure text.
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failure.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 10000);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // This lets any pending navigation run first, so the next check shows the failure keeps
        // the web screen on top.
        host.settle(300);
        assertTrue(host.top() == web);
        assertTrue(host.vpn.getAllConnections(0).isEmpty());
    }
}
