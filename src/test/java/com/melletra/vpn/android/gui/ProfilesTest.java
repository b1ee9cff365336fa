/*
 * Drives the VPN list and the tabbed profile editor under Robolectric the way a user would, then
 * checks the records that end up in host.vpn. Each test either seeds MocKeyVpnConnection records
 * through host.vpn before host.start() or starts empty, and it stores the returned list activity
 * in the list field, which addNew, rows and contextMenu read. The private helpers build up user
 * steps: row and tapRow find a list row by its fragment tag and tap it, while dialog, type, pick
 * and ok fill in the dialog that tap opened, and save presses the editor's save button. Nearly
 * every step ends with host.pump() so that work queued by the UI runs before the next lookup.
 */
package com.melletra.vpn.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.melletra.vpn.android.gui.activity.TabbedConfigActivityv4;
import com.melletra.vpn.android.gui.activity.VPNStatusActivity;
import com.melletra.vpn.android.keyvpn.MocKeyVpnConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Issue 4: adding, editing and deleting VPN profiles from the VPN list through the profile
 * editor (Basic and Advanced tabs, the Keys overlay) and the row's context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    /**
     * Replaced in setUp before every test; the helpers reach the app only through it.
     */
    private AppHost host;
    /**
     * Set by each test's own host.start() call, not in setUp, so addNew, rows and contextMenu can
     * only be used after a test has started the app.
     */
    private VPNStatusActivity list;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    // ---- what a user does ----

    /** "Add new VPN" -> "Enter configuration manually": the editor of a new profile. */
    private TabbedConfigActivityv4 addNew() {
        // Finds the add button by its visible label in the decor view, so the step follows the
        // text the user sees.
        AppHost.withText(list.getWindow().getDecorView(),
                list.getString(R.string.button_add_new_vpn)).performClick();
        // Item 0 of the chooser that opens is manual entry; clickOnItem goes through the dialog's
        // item listener just as a real tap would.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The editor starts as a new activity, so the test waits until it is on top before
        // casting.
        host.waitFor(() -> host.top() instanceof TabbedConfigActivityv4, 5000);
        return (TabbedConfigActivityv4) host.top();
    }

    /** Row pos of the list shown by the fragment with this tag ("basic", "advanced", "key"). */
    private View row(TabbedConfigActivityv4 editor, String tag, int pos) {
        // Pumps first so that a list just shown or refreshed by the previous step has laid out its
        // child views.
        host.pump();
        Fragment f = editor.getSupportFragmentManager().findFragmentByTag(tag);
        ListView lv = (ListView) f.getView().findViewById(android.R.id.list);
        // A ListView only has child views for its visible rows, so an off-screen position must be
        // scrolled in before getChildAt can reach it.
        if (pos < lv.getFirstVisiblePosition() || pos > lv.getLastVisiblePosition()) {
            lv.setSelection(pos);                       // scrolls the row into view
            host.pump();
        }
        // The child index counts from the first visible row: with rows 2 to 7 visible, position 6
        // is child 4.
        View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
        assertNotNull("row " + pos + " of " + tag, row);
        return row;
    }

    /** Taps row pos of the list shown by the fragment with this tag. */
    private void tapRow(TabbedConfigActivityv4 editor, String tag, int pos) {
        View row = row(editor, tag, pos);
        ListView lv = (ListView) row.getParent();
        // Passes the row view, its adapter position and its id, which are the same arguments a
        // real tap hands to the fragment's item listener.
        lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
        host.pump();
    }

    /** The dialog a row opened. */
    private static Dialog dialog() {
        // Only the most recent dialog is returned, so callers read it right after the tap that
        // opened it; a nested dialog, such as a delete confirmation, takes its place.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The id must name an EditText inside that dialog, or the cast fails.
     */
    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private void ok(Dialog d) {
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pumping lets the positive button's handler finish updating the editor before the next
        // row is read.
        host.pump();
    }

    /** Basic row 0 (name) and row 1 (server). */
    private void nameAndServer(TabbedConfigActivityv4 editor, String name, String server) {
        // Basic row 0 edits the name and row 1 edits the server, each in its own single-field
        // dialog under text1.
        tapRow(editor, "basic", 0);
        type(dialog(), R.id.text1, name);
        ok(dialog());
        tapRow(editor, "basic", 1);
        type(dialog(), R.id.text1, server);
        ok(dialog());
    }

    /** Keys -> Pre-shared key, typed, OK, then back to the tabs. */
    private void psk(TabbedConfigActivityv4 editor, String key) {
        // Basic row 3 opens the Keys overlay, whose list fragment is tagged "key"; its row 0 is
        // the pre-shared key.
        tapRow(editor, "basic", 3);
        tapRow(editor, "key", 0);
        type(dialog(), R.id.text1, key);
        ok(dialog());
        // Back closes only the overlay and leaves the editor open on its tabs, which later steps
        // need in order to read Basic and Advanced rows again.
        editor.onBackPressed();
        host.pump();
    }

    private void save(TabbedConfigActivityv4 editor) {
        // There is no pump here: callers either wait for the list to come back or pump and then
        // read the toast.
        editor.findViewById(R.id.SaveSettings).performClick();
    }

    private ListView rows() {
        // Its adapter items are the profile names in display order.
        return (ListView) list.findViewById(android.R.id.list);
    }

    /** Taps the radio row ritemN of the open dialog. */
    private void pick(int ritemId) {
        // The ritem ids are the dialog's radio rows, numbered from 1 in the order shown, so ritem2
        // is the second choice.
        dialog().findViewById(ritemId).performClick();
    }

    private void showTab(TabbedConfigActivityv4 editor, int index) {
        FragmentTabHost tabs = (FragmentTabHost) editor.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(index);      // a tap on the tab (Robolectric's TabHost keeps no tab views)
        // Pumping lets the newly shown tab's fragment create its list before row looks it up by
        // tag.
        host.pump();
    }

    /** The value text a row of a tab shows. */
    private String shown(TabbedConfigActivityv4 editor, String tag, int pos) {
        // text2 of a row holds the value summary, while text1 holds the row's title.
        return ((TextView) row(editor, tag, pos).findViewById(R.id.text2)).getText().toString();
    }

    /** Long-presses the list row of this profile and picks the context menu entry with this title. */
    private void contextMenu(String name, int title) {
        // Pumps so that the list shows rows for any records loaded since the last step.
        host.pump();
        ListView lv = rows();
        View row = null;
        // Only rows that are currently laid out are searched, and if two rows show the same name
        // the last one wins.
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView n = (TextView) lv.getChildAt(i).findViewById(R.id.name);
            if (name.equals(n.getText().toString())) {
                row = lv.getChildAt(i);
            }
        }
        assertNotNull(name, row);
        // performLongClick must report the event as handled, otherwise no context menu answered
        // the long press.
        assertTrue(row.performLongClick());
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = ((AlertDialog) menu).getListView();
        // The context menu is an AlertDialog whose entries are a ListView; pumping lays out its
        // children so that getChildAt(i) returns an entry view.
        host.pump();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched by their title string, not by position, so the menu order can
            // change without breaking the tests.
            if (list.getString(title).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                host.pump();
                return;
            }
        }
        throw new AssertionError("no menu entry " + list.getString(title));
    }

    private MocKeyVpnConnection stored(String name) {
        // getConnection declares RemoteException; turning it into an AssertionError lets a waitFor
        // condition call stored without handling the checked exception.
        try {
            return host.vpn.getConnection(name, 0);
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Only the fields the tests read back are set; the first test expects an untouched editor to
     * store p1Mode 4 and DPD on as well, which matches the values here.
     */
    private static MocKeyVpnConnection seed(String name, String server, String psk) {
        MocKeyVpnConnection c = new MocKeyVpnConnection();
        c.name = name;
        c.host = server;
        c.psk = psk;
        c.authMethod = 2;
        c.ikeVersion = 1;
        c.p1Mode = 4;
        c.deadPeerDetect = true;
        return c;
    }

    // ---- the jobs ----

    @Test
    public void twoProfilesAddedWithDifferentSettingsAreStoredWithThem() throws Exception {
        // The first profile uses IKEv1 with XAuth off, one split tunnel route and changed Advanced
        // settings.
        list = host.start();

        TabbedConfigActivityv4 editor = addNew();
        nameAndServer(editor, "Office", "10.0.0.1");
        tapRow(editor, "basic", 2);                     // XAuth off
        pick(R.id.ritem1);
        ok(dialog());
        // ritem3 shows the route table, and only its first row is filled in.
        tapRow(editor, "basic", 6);                     // split tunnel, one subnet
        pick(R.id.ritem3);
        TableLayout table = (TableLayout) dialog().findViewById(R.id.table1);
        ((EditText) table.getChildAt(0).findViewById(R.id.text1)).setText("192.168.10.0");
        ((EditText) table.getChildAt(0).findViewById(R.id.text2)).setText("255.255.255.0");
        ok(dialog());
        psk(editor, "secret");
        showTab(editor, 1);                             // IKEv1: DPD, PFS, Suite B, phase 1, DH
        clickCheckRow(editor, 0);                       // DPD off
        // Under IKEv1, Advanced row 3 is the phase 1 mode and row 4 is the DH group.
        tapRow(editor, "advanced", 3);
        pick(R.id.ritem1);                              // main mode
        ok(dialog());
        tapRow(editor, "advanced", 4);
        pick(R.id.ritem5);                              // DH group 14
        ok(dialog());
        save(editor);
        // Waiting for a count of one confirms that the record arrived in the list, not just that
        // the list came back on top.
        host.waitFor(() -> host.top() == list && rows().getAdapter().getCount() == 1, 5000);

        // The second profile uses IKEv2 with XAuth credentials typed into the XAuth dialog.
        editor = addNew();
        nameAndServer(editor, "Home", "vpn.example.org");
        tapRow(editor, "basic", 2);                     // XAuth on, with credentials
        type(dialog(), R.id.text1, "alice");
        type(dialog(), R.id.text2, "pw1");
        ok(dialog());
        tapRow(editor, "basic", 5);                     // IKEv2
        pick(R.id.ritem2);
        ok(dialog());
        psk(editor, "other");
        showTab(editor, 1);                             // IKEv2: MOBIKE first
        clickCheckRow(editor, 0);                       // MOBIKE off
        clickCheckRow(editor, 2);                       // PFS on
        // With MOBIKE as row 0 every IKEv1 row moves down one, so row 3 is Suite B here rather
        // than phase 1.
        tapRow(editor, "advanced", 3);
        pick(R.id.ritem2);                              // Suite B GCM-128
        ok(dialog());
        save(editor);
        host.waitFor(() -> host.top() == list && rows().getAdapter().getCount() == 2, 5000);

        // Home is listed first although it was added second, so the list does not keep insertion
        // order.
        assertEquals("Home", rows().getAdapter().getItem(0));
        assertEquals("Office", rows().getAdapter().getItem(1));
        MocKeyVpnConnection office = host.vpn.getConnection("Office", 0);
        assertEquals("10.0.0.1", office.host);
        assertEquals("secret", office.psk);
        assertFalse(office.isUserAuthEnabled);
        assertEquals(1, office.ikeVersion);
        // The ritem3 choice is stored as splitTunnelType 1, and the one route comes back as a
        // single subnet/mask string.
        assertEquals(1, office.splitTunnelType);
        assertEquals("[192.168.10.0/255.255.255.0]", office.forwardRoutes.toString());
        assertFalse(office.deadPeerDetect);
        // Settings left untouched keep their defaults: PFS stays off for Office, and Home keeps
        // DPD on and p1Mode 4.
        assertFalse(office.pfs);
        assertEquals(2, office.p1Mode);
        assertEquals(14, office.p1DHGroup);
        MocKeyVpnConnection home = host.vpn.getConnection("Home", 0);
        assertEquals("vpn.example.org", home.host);
        assertEquals("other", home.psk);
        assertTrue(home.isUserAuthEnabled);
        assertEquals("alice", home.username);
        assertEquals("pw1", home.password);
        assertEquals(2, home.ikeVersion);
        assertEquals(0, home.splitTunnelType);
        assertFalse(home.mobikeEnabled);
        assertTrue(home.deadPeerDetect);
        assertTrue(home.pfs);
        assertEquals(1, home.SuiteBType);
        assertEquals(4, home.p1Mode);
    }

    /** Taps a check row of the Advanced tab (the row itself takes the tap). */
    private TabbedConfigActivityv4 edit(String name) {
        // Opens an existing profile through the row's context menu; the editor is a new activity,
        // so the test waits for it before the cast.
        contextMenu(name, R.string.menu_edit);
        host.waitFor(() -> host.top() instanceof TabbedConfigActivityv4, 5000);
        return (TabbedConfigActivityv4) host.top();
    }

    private void clickCheckRow(TabbedConfigActivityv4 editor, int pos) {
        // The check box ritem1 inside the row takes the tap, so it is clicked directly instead of
        // through tapRow.
        row(editor, "advanced", pos).findViewById(R.id.ritem1).performClick();
        host.pump();
    }

    /**
     * Changing the server keeps the record under its name, while changing the name moves the
     * record to the new name.
     */
    @Test
    public void editStoresChangesAndANewNameRenames() throws Exception {
        // The record is seeded before start so that the list shows it when it first appears.
        host.vpn.createConnection(seed("Office", "10.0.0.1", "secret"), null, 0);
        list = host.start();
        host.waitFor(() -> rows().getChildCount() == 1, 5000);

        TabbedConfigActivityv4 editor = edit("Office");
        // Basic row 1 showing the stored server proves that the editor loaded the record.
        assertEquals("10.0.0.1", shown(editor, "basic", 1));
        tapRow(editor, "basic", 1);
        type(dialog(), R.id.text1, "10.0.0.2");
        ok(dialog());
        save(editor);
        // stored() is read inside the wait because the record may change after the list is already
        // back on top.
        host.waitFor(() -> host.top() == list && stored("Office").host.equals("10.0.0.2"), 5000);

        editor = edit("Office");
        tapRow(editor, "basic", 0);
        type(dialog(), R.id.text1, "Head office");
        ok(dialog());
        save(editor);
        host.waitFor(() -> host.top() == list && "Head office".equals(rows().getAdapter().getItem(0)), 5000);
        assertEquals(1, rows().getAdapter().getCount());
        // The old name no longer finds a record, and the renamed one keeps the server from the
        // first edit and the seeded key.
        assertNull(host.vpn.getConnection("Office", 0));
        MocKeyVpnConnection renamed = host.vpn.getConnection("Head office", 0);
        assertEquals("10.0.0.2", renamed.host);
        assertEquals("secret", renamed.psk);
    }

    /**
     * Each save is refused for one problem at a time, so the test clears the problems one by one
     * and reads the toast that each save raises.
     */
    @Test
    public void invalidNameServerSubnetOrKeyIsRefusedAndBackStoresNothing() throws Exception {
        list = host.start();
        TabbedConfigActivityv4 editor = addNew();

        save(editor);                                   // no name
        host.pump();
        assertEquals(list.getString(R.string.toast_invalid_name), ShadowToast.getTextOfLatestToast());

        // The name is now set, but the server holds two "::" groups, which no IPv6 address may
        // have.
        nameAndServer(editor, "Office", "fe80::1::1");
        psk(editor, "secret");
        save(editor);
        host.pump();
        assertEquals(list.getString(R.string.toast_invalid_ipaddress), ShadowToast.getTextOfLatestToast());

        tapRow(editor, "basic", 1);
        type(dialog(), R.id.text1, "10.0.0.1");
        ok(dialog());
        tapRow(editor, "basic", 6);                     // 10.1.1.0 is not within mask 255.0.0.0
        pick(R.id.ritem3);
        TableLayout table = (TableLayout) dialog().findViewById(R.id.table1);
        ((EditText) table.getChildAt(0).findViewById(R.id.text1)).setText("10.1.1.0");
        ((EditText) table.getChildAt(0).findViewById(R.id.text2)).setText("255.0.0.0");
        ok(dialog());
        save(editor);
        host.pump();
        assertEquals(list.getString(R.string.toast_invalid_subnet), ShadowToast.getTextOfLatestToast());

        // Choosing ritem1 instead of the route table drops the route check, which leaves the empty
        // key as the only problem.
        tapRow(editor, "basic", 6);
        pick(R.id.ritem1);
        ok(dialog());
        psk(editor, "");
        save(editor);
        host.pump();
        assertEquals(list.getString(R.string.toast_invalid_config), ShadowToast.getTextOfLatestToast());
        // A refused save leaves the editor open.
        assertTrue(host.top() == editor);

        // Back from the editor discards the unsaved profile; settle gives any late store time to
        // happen before the test checks that the store is empty.
        editor.onBackPressed();
        host.waitFor(() -> host.top() == list, 5000);
        host.settle(200);
        assertEquals(0, rows().getAdapter().getCount());
        assertTrue(host.vpn.getAllConnections(0).isEmpty());
    }

    @Test
    public void deleteAfterConfirmationRemovesOneProfileAndKeepsTheOther() throws Exception {
        host.vpn.createConnection(seed("Office", "10.0.0.1", "secret"), null, 0);
        host.vpn.createConnection(seed("Home", "10.0.0.9", "other"), null, 0);
        list = host.start();
        host.waitFor(() -> rows().getChildCount() == 2, 5000);

        // Delete first opens a confirmation, and the record goes only when its delete button is
        // pressed.
        contextMenu("Home", R.string.menu_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.delete).performClick();
        host.waitFor(() -> rows().getAdapter().getCount() == 1, 5000);

        assertEquals("Office", rows().getAdapter().getItem(0));
        assertNull(host.vpn.getConnection("Home", 0));
        assertNotNull(host.vpn.getConnection("Office", 0));
    }

    /** The Advanced rows follow the IKE version chosen in Basic (MOBIKE is IKEv2 only). */
    @Test
    public void advancedShowsTheMobikeRowOnlyForIkev2() throws Exception {
        // The Advanced tab has five rows for a new profile, six once IKEv2 is picked in Basic row
        // 5 (with MOBIKE as row 0), and five again after IKEv1.
        list = host.start();
        TabbedConfigActivityv4 editor = addNew();
        showTab(editor, 1);
        assertEquals(5, advancedRows(editor).getCount());

        showTab(editor, 0);
        tapRow(editor, "basic", 5);
        pick(R.id.ritem2);
        ok(dialog());
        showTab(editor, 1);
        assertEquals(6, advancedRows(editor).getCount());
        assertEquals(list.getString(R.string.config_cat_mikeextension),
                ((TextView) advancedRows(editor).getChildAt(0).findViewById(R.id.text1)).getText().toString());

        showTab(editor, 0);
        tapRow(editor, "basic", 5);
        pick(R.id.ritem1);
        ok(dialog());
        showTab(editor, 1);
        assertEquals(5, advancedRows(editor).getCount());
    }

    private ListView advancedRows(TabbedConfigActivityv4 editor) {
        // Unlike row, this does not scroll; getCount comes from the adapter, so off-screen rows
        // count too.
        host.pump();
        return (ListView) editor.getSupportFragmentManager().findFragmentByTag("advanced")
                .getView().findViewById(android.R.id.list);
    }

    /** BasicFragmentv4.checkSettingsConsistency: EAP needs IKEv2 and XAuth. */
    @Test
    public void eapChosenInKeysForcesIkev2AndXauthWithToasts() throws Exception {
        // XAuth is turned off first so that choosing EAP has something to turn back on.
        list = host.start();
        TabbedConfigActivityv4 editor = addNew();
        tapRow(editor, "basic", 2);                     // XAuth off
        pick(R.id.ritem1);
        ok(dialog());
        // Clears earlier toasts so that the wait and the checks below see only the toasts the EAP
        // choice raises.
        ShadowToast.reset();

        tapRow(editor, "basic", 3);
        tapRow(editor, "key", 3);                       // EAP-MD5
        ok(dialog());
        editor.onBackPressed();                         // the Keys overlay closes
        // The toasts come once the overlay has closed, so the test waits for the first one.
        host.waitFor(() -> ShadowToast.shownToastCount() > 0, 5000);

        assertTrue(ShadowToast.showedToast(list.getString(R.string.toast_auth_changing_eap_ikeversion)));
        assertTrue(ShadowToast.showedToast(list.getString(R.string.toast_auth_changing_eap_xauth)));
        // Both forced settings show in Basic: row 5 reads IKEv2 and row 2 starts with the XAuth-on
        // text.
        assertEquals(list.getString(R.string.config_ikeversion_2), shown(editor, "basic", 5));
        assertTrue(shown(editor, "basic", 2).startsWith(list.getString(R.string.config_xauth_on)));

        ShadowToast.reset();                            // IKEv1 picked again is put back
        tapRow(editor, "basic", 5);
        pick(R.id.ritem1);
        ok(dialog());
        // Picking IKEv1 while EAP is chosen raises the IKE version toast again, and Basic row 5
        // still shows IKEv2.
        assertEquals(list.getString(R.string.toast_auth_changing_eap_ikeversion), ShadowToast.getTextOfLatestToast());
        assertEquals(list.getString(R.string.config_ikeversion_2), shown(editor, "basic", 5));
    }

    /** The user leaves the app and comes back: the activity saves its state on the way out. */
    private void background(Activity a) {
        // The same activity instance goes through pause, save-state, stop, restart, start and
        // resume, which is the platform's order for a trip to the background without recreation;
        // the filled Bundle is dropped, so nothing is restored from it.
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(a);
        in.callActivityOnSaveInstanceState(a, new Bundle());
        in.callActivityOnStop(a);
        in.callActivityOnRestart(a);
        in.callActivityOnStart(a);
        in.callActivityOnResume(a);
        host.pump();
    }

    private void subnet(String net, String mask) {
        // Fills only the first row of the route table in the open dialog.
        TableLayout table = (TableLayout) dialog().findViewById(R.id.table1);
        ((EditText) table.getChildAt(0).findViewById(R.id.text1)).setText(net);
        ((EditText) table.getChildAt(0).findViewById(R.id.text2)).setText(mask);
    }

    /** The tunnel dialog open while the app went to the background: Cancel and OK keep their meaning. */
    @Test
    public void tunnelDialogAcrossABackgroundTripCancelsAndConfirmsAsItShould() throws Exception {
        // The profile is seeded with one stored route so that Cancel has a value to fall back to.
        MocKeyVpnConnection office = seed("Office", "10.0.0.1", "secret");
        office.splitTunnelType = 1;
        office.forwardRoutes = new ArrayList<>(Arrays.asList("10.1.0.0/255.255.0.0"));
        host.vpn.createConnection(office, null, 0);
        list = host.start();
        host.waitFor(() -> rows().getChildCount() == 1, 5000);
        TabbedConfigActivityv4 editor = edit("Office");
        // The tunnel dialog is left open across the background trip, and Cancel is then pressed on
        // it.
        tapRow(editor, "basic", 6);
        background(editor);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.pump();

        tapRow(editor, "basic", 6);                     // Cancel kept the stored route
        TableLayout table = (TableLayout) dialog().findViewById(R.id.table1);
        assertEquals("10.1.0.0", ((EditText) table.getChildAt(0).findViewById(R.id.text1)).getText().toString());
        // A second route is typed and confirmed with OK after another background trip, and then a
        // third route replaces it before the save.
        subnet("10.2.0.0", "255.255.0.0");
        background(editor);
        ok(dialog());
        tapRow(editor, "basic", 6);
        subnet("10.3.0.0", "255.255.0.0");
        ok(dialog());
        tapRow(editor, "basic", 3);                     // Keys opened and closed: the tabs refresh
        editor.onBackPressed();
        // settle lets the tabs finish refreshing after the overlay closes, before save reads them.
        host.settle(500);
        save(editor);
        host.waitFor(() -> host.top() == list, 5000);
        host.settle(300);
        // Only the route from the last OK is stored; the earlier confirmed route was replaced, not
        // added.
        assertEquals("[10.3.0.0/255.255.0.0]", stored("Office").forwardRoutes.toString());
    }

    /** A certificate's delete confirmation, opened from its auth dialog, keeps that auth method. */
    @Test
    public void confirmingACertificateDeleteKeepsTheAuthMethodShown() throws Exception {
        // The key is empty because authMethod 3 uses the CA certificate, which setCACertificate
        // then stores from the FilesTest PEM.
        MocKeyVpnConnection office = seed("Office", "10.0.0.1", "");
        office.authMethod = 3;                          // hybrid RSA: a CA certificate
        host.vpn.createConnection(office, null, 0);
        host.vpn.setCACertificate("Office", FilesTest.CA_PEM.getBytes(StandardCharsets.US_ASCII), null, 0);
        list = host.start();
        host.waitFor(() -> rows().getChildCount() == 1, 5000);
        TabbedConfigActivityv4 editor = edit("Office");
        // Keys row 2 opens the certificate dialog, which lists the stored CA certificate in list1.
        tapRow(editor, "basic", 3);
        tapRow(editor, "key", 2);
        ListView certs = (ListView) dialog().findViewById(R.id.list1);
        host.pump();
        certs.getChildAt(0).findViewById(R.id.img1).performClick();     // delete the CA certificate
        host.pump();
        // The delete button opened a confirmation, which is now the latest dialog, so ok confirms
        // it.
        ok(dialog());
        // After the confirmation, Keys row 2 still starts with the CA certificate text, so
        // deleting the certificate did not change the auth method.
        assertTrue(shown(editor, "key", 2).startsWith(list.getString(R.string.config_cert_ca)));
    }
}
