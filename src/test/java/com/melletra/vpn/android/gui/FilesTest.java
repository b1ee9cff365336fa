/*
 * Drives the app through Robolectric to check that VPN profiles and certificates reach the mock
 * VPN service from files. Each test first writes encrypted configuration, PEM or PKCS#12 files
 * into external storage. It then loads them through the file browser, through the editor's
 * certificate dialog, or through LoadFileActivity started by a VIEW intent. Helpers stand for user
 * steps (open the browser, tap an entry, type a password, answer the replace question), and most
 * of them pump the main looper through AppHost so dialogs and activity switches have happened
 * before the next step. host and storage are set in setUp; list is set by each test once the
 * status screen is on top, and loadFromFile, rows and replaceQuestion read through it.
 */
package com.melletra.vpn.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melletra.vpn.android.gui.activity.FileBrowserActivity;
import com.melletra.vpn.android.gui.activity.LoadFileActivity;
import com.melletra.vpn.android.gui.activity.TabbedConfigActivityv4;
import com.melletra.vpn.android.gui.activity.VPNStatusActivity;
import com.melletra.vpn.android.gui.backend.VpnInfoHelper;
import com.melletra.vpn.android.gui.control.MasterControl;
import com.melletra.vpn.android.gui.model.VpnConfigInfo;
import com.melletra.vpn.android.gui.view.IconifiedText;
import com.melletra.vpn.android.keyvpn.MocKeyVpnConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Issue 6: VPN configurations and certificates loaded from files on external storage, through the
 * file browser ("Add new VPN" -> load from file; the editor's Keys) and through a VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /**
     * A self-signed certificate (EC P-256, "CN=Lab", valid 2000-2164) as a CA certificate file. Its
     * Base64 needs no padding, so the file browser takes it for PEM (type 0), not DER.
     */
    static final String CA_PEM = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBNDCB26ADAgECAghmqbF8uTAs1TAKBggqhkjOPQQDAjAOMQwwCgYDVQQDEwNM\n"
            + "YWIwIBcNMDAwMTAxMDAwMDAwWhgPMjE2NDA0MTAwMDAwMDBaMA4xDDAKBgNVBAMT\n"
            + "A0xhYjBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABCcAw1wOEyYNn8rGKew4XAlA\n"
            + "o0upns/eNJi3hBrN69GCrVmLjAy38DNC4MfplJaF1mPIUDWEACCd8OUghRj1rESj\n"
            + "ITAfMB0GA1UdDgQWBBQ2z5iwFH2uyh+B2v/GQAP4zQv6EjAKBggqhkjOPQQDAgNI\n"
            + "ADBFAiA1RYihCUqkhqdB2DKbMLOIaXjljrIyADSrMR5wUmEkEwIhAKpW63v1+LSj\n"
            + "fLldYjIB3K31aOneJnVkc0plUmtRA4IK\n"
            + "-----END CERTIFICATE-----\n";

    /** A PKCS#12 (password "secret12") holding the key of that certificate and the certificate. */
    private static final String USER_P12 = "MIID3AIBAzCCA4YGCSqGSIb3DQEHAaCCA3cEggNzMIIDbzCCASYGCSqGSIb3DQEHAaCCARcEggETMIIBDzCCAQsGCyqGSIb3"
            + "DQEMCgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBRM+LI3S6W4K4T9YjF3v62Yaje3vQICJxACASAw"
            + "DAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEA8QCRkOhUr83700u3E1j7IEUPTfpiDHqVTp70cCzlv9gpKqsQM4RyoFbALW"
            + "FQhozRclrE/eIdBOLXeBw8yFUzmz7W9pPfqhTgfpWEBT+15+9XWlNvMwSJGlVTizKPrUYaGTMTwwFwYJKoZIhvcNAQkUMQoe"
            + "CAB1AHMAZQByMCEGCSqGSIb3DQEJFTEUBBJUaW1lIDE3OTczNzYzMjM2NTcwggJBBgkqhkiG9w0BBwagggIyMIICLgIBADCC"
            + "AicGCSqGSIb3DQEHATBmBgkqhkiG9w0BBQ0wWTA4BgkqhkiG9w0BBQwwKwQUHvcRpveq6BE9i2x64FkMUExpM7cCAicQAgEg"
            + "MAwGCCqGSIb3DQIJBQAwHQYJYIZIAWUDBAEqBBBGyMFbRce3DAzGYmI9Pu3fgIIBsAOVRBNdNqE7vkfXNVrdp6hld1s26itX"
            + "LawtyV/OKgqW43TvRoblGLqEAzN0HW9YIq7Hhszey5FFGNl329B5ZfLAEW/M1rw8yo4MN4S2eKWkgv4lcawaW0+zFMvSP/0n"
            + "tGAT898TzSFJD0Qn2hDMBK2+ek2jISWfrguVCRA2KSbR9F2cRnPmfXwpfniBknzQV26pbViMwmgsrryT5DYJZmL4LbmQFwoc"
            + "6yveYFFy5WsbMRdHF1w4FDZ7Q8GDS66ksEx3qhR4lheey7f+xmXXTTnyb0EvOhFStHlXAq72defbw/gDLSVXgMbjYHYlFh9j"
            + "QQp6tYohMx7jGXFHbDR8111pZBS6GNO5Gc665R1jZkFAsB4VvwlWFtFexOHXpdNL2J+RPFp6Jdq2fRGuQEAKoOND6G6akcT3"
            + "zTtytsU7ndIopxVIHQCY/hd/ml4GO/k8DbUcp8O1925XcalJbnun0VCyvvbA/XDoK48/GhpPG1pPSYIAuE6WXWr9dcXRLmxi"
            + "U6g9jg0HLJCHMClye4GD/8WWVWr5/85MiWbVHDrhGpYV8hz/kmErCu3BKIHpVp8rjTBNMDEwDQYJYIZIAWUDBAIBBQAEIPZn"
            + "k7laUmz+2XnEszutQ6siVJ1k69gvfowF1/6NPisLBBQxgMyuaC9d9fY1KCGmyuqmIKMjGQICJxA=";

    /**
     * Fresh for each test. It supplies the mock service (host.vpn), activity launching, the top
     * activity, and the pump, settle and waitFor calls that every helper relies on.
     */
    private AppHost host;
    /**
     * The status screen from host.start(), or from host.top() in the VIEW-intent tests. It stays
     * null until then, so helpers that read strings or rows through it must not run earlier.
     */
    private VPNStatusActivity list;
    /**
     * Robolectric's external storage root; every input file is written here, and the file browser
     * lists it when opened.
     */
    private File storage;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // mkdirs makes sure the directory exists before tests write files or create subfolders in
        // it; it does nothing if the directory is already there.
        storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
    }

    // ---- input files ----

    /** A profile as a configuration file would carry it. */
    private static VpnConfigInfo profile(String name, String server, String psk) {
        // Only name, server and pre-shared key are set; tests add other fields themselves, and an
        // empty psk is how they build a profile that fails validation.
        VpnConfigInfo info = new VpnConfigInfo(name);
        info.ServerIPAddress = server;
        info.PreSharedKey = psk;
        return info;
    }

    /**
     * Writes info as an encrypted configuration file: "VpnInfo-1.0", the iteration count (4 bytes,
     * big-endian), the salt length and salt, then the marshalled profile encrypted with
     * AES/CBC/PKCS5Padding under a PBKDF2WithHmacSHA1 key (256 bits) and the salt as IV.
     */
    private File configFile(String fileName, VpnConfigInfo info, String password) throws Exception {
        // The profile is marshalled into memory first because the whole plaintext must go to
        // doFinal in a single call.
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        VpnInfoHelper.marshall(info, plain);
        // Fixed salt bytes 1, 8, 15, … 106 (i*7+1 for i = 0..15) make every file the same. Sixteen
        // bytes also lets the salt serve as the AES-CBC IV, which must match AES's 16-byte block.
        byte[] salt = new byte[16];
        for (int i = 0; i < salt.length; i++) {
            salt[i] = (byte) (i * 7 + 1);
        }
        // The count is written into the header as well, so the reader can derive the same key from
        // the password.
        int iterations = 1000;
        // A 256-bit PBKDF2 output is used directly as an AES-256 key.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(salt));
        File file = new File(storage, fileName);
        // The header order must match what the app reads: ASCII tag, 4-byte iteration count, one
        // length byte, the salt, then ciphertext up to the end of the file. writeByte keeps only
        // the low 8 bits of the length.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.write("VpnInfo-1.0".getBytes(StandardCharsets.US_ASCII));
            out.writeInt(iterations);
            out.writeByte(salt.length);
            out.write(salt);
            out.write(aes.doFinal(plain.toByteArray()));
        }
        // The file is returned so the VIEW-intent tests can build a file URI from it.
        return file;
    }

    /** The profile "Office" (10.0.0.1) the service already holds. */
    private void storedOffice() throws Exception {
        MocKeyVpnConnection old = new MocKeyVpnConnection();
        old.name = "Office";
        old.host = "10.0.0.1";
        old.psk = "old";
        old.authMethod = 2;
        host.vpn.createConnection(old, null, 0);
    }

    // ---- what a user does ----

    /** "Add new VPN" -> "Load configuration from file": the file browser on external storage. */
    private FileBrowserActivity loadFromFile() {
        // Finds the Add button by its label. It then asserts that item 1 of the choice list is the
        // load-from-file entry before clicking it, so a reordered array fails here instead of
        // opening the wrong screen.
        AppHost.withText(list.getWindow().getDecorView(), list.getString(R.string.button_add_new_vpn)).performClick();
        String[] items = list.getResources().getStringArray(R.array.vpnconfig_add_with_file);
        assertEquals(list.getString(R.string.menu_loadconfig_file), items[1]);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The browser is not on top right after the click; waitFor polls for up to 5000 ms.
        host.waitFor(() -> host.top() instanceof FileBrowserActivity, 5000);
        return (FileBrowserActivity) host.top();
    }

    /** Taps the entry of this name in the browser's list; it must show, with its icon. */
    private void tap(FileBrowserActivity browser, String name) {
        // Pumps first so the browser has filled its adapter from the directory.
        host.pump();
        ListView lv = browser.getListView();
        // Linear search by exact entry text. Each row is built with getView instead of being taken
        // from the ListView's children, so entries outside the visible area still work.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            IconifiedText entry = (IconifiedText) lv.getAdapter().getItem(i);
            if (entry.getText().equals(name)) {
                View row = lv.getAdapter().getView(i, null, lv);
                // Checking the text and the icon shows that the row renders, not only that the
                // adapter holds the entry.
                assertEquals(name, ((TextView) row.findViewById(R.id.text)).getText().toString());
                assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
                // Runs the browser's item-click handler as a tap would: tapping "vpn" in the first
                // test must open that folder and add its path button.
                lv.performItemClick(row, i, lv.getItemIdAtPosition(i));
                host.pump();
                return;
            }
        }
        // Reached only when no adapter entry matched; the message names the missing entry.
        throw new AssertionError("no entry " + name + " in the file browser");
    }

    /** Taps the file's entry, then Load. */
    private void pickAndLoad(FileBrowserActivity browser, String name) {
        tap(browser, name);
        // Load acts on the entry selected by tap, so the two must run in this order.
        browser.findViewById(R.id.button_load).performClick();
        host.pump();
    }

    /** Types the password into the password dialog the browser opened and taps its Load. */
    private void password(String pw) {
        // Takes the most recent dialog, so it must run right after the browser opened its password
        // dialog and before any other dialog appears.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.cfg_file_passwd)).setText(pw);
        // Nothing is awaited here; callers check the outcome afterwards with waitFor.
        d.findViewById(R.id.load).performClick();
    }

    /**
     * The status screen's list; its adapter items are the profile names as strings, which tests
     * compare directly.
     */
    private ListView rows() {
        return (ListView) list.findViewById(android.R.id.list);
    }

    /** The question the browser asks when the file's profile name is taken. */
    private AlertDialog replaceQuestion() {
        // Waits up to 10 s for a showing alert whose message is the replace text. String.valueOf
        // turns a missing message into "null" instead of throwing inside the lambda.
        String question = list.getString(R.string.dialog_replace_vpn);
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && question.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())),
                10000);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button must read Replace, so tests press POSITIVE to replace and NEGATIVE
        // to keep the stored profile.
        assertEquals(list.getString(R.string.button_replace),
                ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        return ask;
    }

    /** Taps row pos of the list shown by the editor's fragment with this tag. */
    private void tapRow(TabbedConfigActivityv4 editor, String tag, int pos) {
        host.pump();
        // Fragments are looked up by tag ("basic", "key") in the editor's support fragment
        // manager.
        ListView lv = (ListView) editor.getSupportFragmentManager().findFragmentByTag(tag)
                .getView().findViewById(android.R.id.list);
        // getChildAt takes an index among the visible children, so pos is shifted by the first
        // visible position; a row scrolled out of view would give null.
        lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, lv.getItemIdAtPosition(pos));
        host.pump();
    }

    /** Taps the CA (0) or user (1) certificate row of the Keys certificate dialog. */
    private void tapCertRow(AlertDialog certs, int pos) {
        host.pump();
        ListView lv = (ListView) certs.findViewById(R.id.list1);
        // Unlike tapRow, this builds the row with getView, so it does not depend on the dialog's
        // list having laid out its children. It does not pump, so callers wait for the browser
        // themselves.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getItemIdAtPosition(pos));
    }

    /**
     * Works only for AlertDialogs. The pump lets the click's effects land before the next step.
     */
    private void ok(Dialog d) {
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    /** Picks user.p12 with its password in the user certificate row of the Keys certificate dialog. */
    private void userP12(AlertDialog certs, TabbedConfigActivityv4 editor) {
        // Row 1 opens the browser for the user certificate.
        tapCertRow(certs, 1);
        host.waitFor(() -> host.top() instanceof FileBrowserActivity, 5000);
        pickAndLoad((FileBrowserActivity) host.top(), "user.p12");
        // After Load on a .p12 file, the browser opens a password dialog whose field is
        // p12_file_passwd, not the configuration dialog's cfg_file_passwd.
        Dialog p12 = ShadowDialog.getLatestDialog();
        ((EditText) p12.findViewById(R.id.p12_file_passwd)).setText("secret12");
        p12.findViewById(R.id.load).performClick();
        // Finished when the browser has closed and the editor is on top again; the certificate
        // dialog is left open for the caller to confirm.
        host.waitFor(() -> host.top() == editor, 10000);
    }

    /** What Android starts when a configuration file is opened in another app. */
    private LoadFileActivity openFromElsewhere(File file) {
        // A file URI with the generic binary MIME type, as another app would send it.
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.fromFile(file), "application/octet-stream");
        // Launched directly through host rather than from the status screen, so list stays unset
        // until the test reads it from host.top().
        LoadFileActivity load = host.launch(LoadFileActivity.class, view, null);
        host.pump();
        // layout1 must be visible once the file is read. The later states the tests wait for are
        // layout2 (error) and layout3 (replace question).
        assertEquals(View.VISIBLE, load.findViewById(R.id.layout1).getVisibility());
        return load;
    }

    /**
     * Does not pump; callers wait for a layout to become visible or for the top activity to
     * change.
     */
    private void loadWithPassword(LoadFileActivity load, String pw) {
        ((EditText) load.findViewById(R.id.cfg_file_passwd)).setText(pw);
        load.findViewById(R.id.load).performClick();
    }

    // ---- the jobs ----

    @Test
    public void configFileWithItsPasswordBecomesAListedProfileWithItsSettings() throws Exception {
        // IKE version, PFS and the Xauth user name are added to prove that fields beyond name,
        // server and key survive marshalling, encryption and import.
        VpnConfigInfo office = profile("Office", "10.1.2.3", "s3cret");
        office.IKEVersion = 2;
        office.isPFS = true;
        office.XauthUserName = "alice";
        // A subfolder tests directory navigation: tapping it must add a path button whose last
        // label is the folder's name.
        new File(storage, "vpn").mkdir();
        configFile("vpn/office.keyvpncfg", office, "filepw");
        list = host.start();

        FileBrowserActivity browser = loadFromFile();
        tap(browser, "vpn");
        ViewGroup path = (ViewGroup) browser.findViewById(R.id.directory_buttons);
        assertEquals("vpn", ((Button) path.getChildAt(path.getChildCount() - 1)).getText().toString());
        pickAndLoad(browser, "office.keyvpncfg");
        password("filepw");
        // Done when the browser has closed back to the list and the list shows exactly one row.
        host.waitFor(() -> host.top() == list && rows().getAdapter().getCount() == 1, 10000);

        assertEquals("Office", rows().getAdapter().getItem(0));
        // The mock service holds the fields under its own names (host, psk, ikeVersion, pfs,
        // username), and each must equal the value set on the VpnConfigInfo above.
        MocKeyVpnConnection c = host.vpn.getConnection("Office", 0);
        assertEquals("10.1.2.3", c.host);
        assertEquals("s3cret", c.psk);
        assertEquals(2, c.ikeVersion);
        assertTrue(c.pfs);
        assertEquals("alice", c.username);
    }

    @Test
    public void wrongPasswordIsRefusedWithItsMessageAndStoresNothing() throws Exception {
        // The first file tests the wrong password; the second, with an empty pre-shared key, tests
        // a failed validation. Both use the same password.
        configFile("office.keyvpncfg", profile("Office", "10.1.2.3", "s3cret"), "filepw");
        configFile("nokey.keyvpncfg", profile("Home", "10.4.4.4", ""), "filepw");
        list = host.start();

        FileBrowserActivity browser = loadFromFile();
        pickAndLoad(browser, "office.keyvpncfg");
        password("wrong");
        // The assertions require index 1 of FileCfgErrorMessageList for a bad password and index 2
        // for a failed validation.
        String wrongPassword = list.getResources().getStringArray(R.array.FileCfgErrorMessageList)[1];
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && wrongPassword.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()),
                10000);
        assertEquals(list.getString(R.string.dialog_load_vpn_cfg_failure),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // settle gives any late activity switch time to happen before checking that the browser is
        // still on top and nothing was stored.
        host.settle(300);
        assertTrue(host.top() == browser);
        assertTrue(host.vpn.getAllConnections(0).isEmpty());

        // a profile that fails validation (no pre-shared key) is refused with its message too
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // The browser stays open after a failure, so a second file is loaded from the same screen
        // once the error is dismissed.
        pickAndLoad(browser, "nokey.keyvpncfg");
        password("filepw");
        String invalid = list.getResources().getStringArray(R.array.FileCfgErrorMessageList)[2];
        host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && invalid.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()),
                10000);
        assertTrue(host.top() == browser);
        assertTrue(host.vpn.getAllConnections(0).isEmpty());
    }

    @Test
    public void aDuplicateNameIsReplacedOnlyWhenTheUserAsks() throws Exception {
        storedOffice();
        configFile("office.keyvpncfg", profile("Office", "10.9.9.9", "new"), "filepw");
        list = host.start();

        FileBrowserActivity browser = loadFromFile();
        pickAndLoad(browser, "office.keyvpncfg");
        password("filepw");
        AlertDialog ask = replaceQuestion();
        // NEGATIVE keeps the stored profile and leaves the browser open with the file still
        // selected.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle(300);
        assertTrue(host.top() == browser);
        assertEquals("10.0.0.1", host.vpn.getConnection("Office", 0).host);

        // Load is pressed again without a new tap, relying on the selection made before.
        browser.findViewById(R.id.button_load).performClick();
        host.pump();
        password("filepw");
        ask = replaceQuestion();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> host.top() == list, 10000);
        MocKeyVpnConnection c = host.vpn.getConnection("Office", 0);
        assertEquals("10.9.9.9", c.host);
        assertEquals("new", c.psk);
        // A count of 1 shows that the replace overwrote the profile instead of adding a second
        // Office.
        assertEquals(1, host.vpn.getAllConnections(0).size());
    }

    @Test
    public void caPemAndUserPkcs12PickedInKeysAreStoredWithTheNewProfile() throws Exception {
        // The PEM is written as ASCII text; the PKCS#12 goes to disk as raw bytes decoded from the
        // Base64 constant.
        try (FileOutputStream out = new FileOutputStream(new File(storage, "ca.pem"))) {
            out.write(CA_PEM.getBytes(StandardCharsets.US_ASCII));
        }
        try (FileOutputStream out = new FileOutputStream(new File(storage, "user.p12"))) {
            out.write(java.util.Base64.getDecoder().decode(USER_P12));
        }
        list = host.start();
        AppHost.withText(list.getWindow().getDecorView(), list.getString(R.string.button_add_new_vpn)).performClick();
        // Item 0 of the add list opens the editor for a blank profile instead of the file browser.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.waitFor(() -> host.top() instanceof TabbedConfigActivityv4, 5000);
        TabbedConfigActivityv4 editor = (TabbedConfigActivityv4) host.top();
        // Rows 0 and 1 of the basic list open text dialogs for the name and the server; each is
        // confirmed with OK.
        tapRow(editor, "basic", 0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text1)).setText("Lab");
        ok(ShadowDialog.getLatestDialog());
        tapRow(editor, "basic", 1);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text1)).setText("10.0.0.5");
        ok(ShadowDialog.getLatestDialog());

        tapRow(editor, "basic", 3);                     // Keys
        tapRow(editor, "key", 1);                       // Certificate: CA and user rows
        AlertDialog certs = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 0 is the CA certificate. A PEM needs no password, so the editor is back on top right
        // after Load.
        tapCertRow(certs, 0);
        host.waitFor(() -> host.top() instanceof FileBrowserActivity, 5000);
        pickAndLoad((FileBrowserActivity) host.top(), "ca.pem");
        host.waitFor(() -> host.top() == editor, 5000);

        userP12(certs, editor);
        // OK on the certificate dialog keeps both picks; back leaves the Keys screen so that Save
        // is reachable.
        ok(certs);
        editor.onBackPressed();
        host.pump();
        editor.findViewById(R.id.SaveSettings).performClick();
        host.waitFor(() -> host.top() == list && rows().getAdapter().getCount() == 1, 10000);

        assertEquals("Lab", rows().getAdapter().getItem(0));
        // The saved profile must carry authMethod 1, and both certificates must be stored under
        // its name.
        assertEquals(1, host.vpn.getConnection("Lab", 0).authMethod);
        assertNotNull(host.vpn.getCACertificate("Lab", 0));
        assertNotNull(host.vpn.getUserCertificate("Lab", 0));
    }

    @Test
    public void aUserPkcs12PickedWhileEditingIsStoredWithTheRenamedProfile() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(storage, "user.p12"))) {
            out.write(java.util.Base64.getDecoder().decode(USER_P12));
        }
        // Lab already exists with a CA certificate, so only the user certificate is picked while
        // editing.
        MocKeyVpnConnection lab = new MocKeyVpnConnection();
        lab.name = "Lab";
        lab.host = "10.0.0.5";
        lab.authMethod = 1;
        host.vpn.createConnection(lab, null, 0);
        host.vpn.setCACertificate("Lab", CA_PEM.getBytes(StandardCharsets.US_ASCII), null, 0);
        list = host.start();
        host.waitFor(() -> rows().getChildCount() == 1, 5000);
        // A long click opens a context list whose item 0 is Edit.
        assertTrue(rows().getChildAt(0).performLongClick());
        host.pump();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(menu.getChildAt(0), 0, 0);                // Edit
        host.waitFor(() -> host.top() instanceof TabbedConfigActivityv4, 5000);
        TabbedConfigActivityv4 editor = (TabbedConfigActivityv4) host.top();
        // The profile is renamed before the .p12 is picked, so the test checks that the
        // certificate is stored under the new name, Lab 2.
        tapRow(editor, "basic", 0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text1)).setText("Lab 2");
        ok(ShadowDialog.getLatestDialog());

        tapRow(editor, "basic", 3);                     // Keys
        tapRow(editor, "key", 1);                       // Certificate
        AlertDialog certs = (AlertDialog) ShadowDialog.getLatestDialog();
        userP12(certs, editor);
        ok(certs);
        editor.onBackPressed();
        host.pump();
        editor.findViewById(R.id.SaveSettings).performClick();
        host.waitFor(() -> host.top() == list && "Lab 2".equals(rows().getAdapter().getItem(0)), 10000);
        assertNotNull(host.vpn.getUserCertificate("Lab 2", 0));
    }

    @Test
    public void aProfileWrittenToAFileStaysInTheAppsOwnStorage() throws Exception {
        list = host.start();
        // Saves a profile through MasterControl directly. The written image must appear in the
        // app's files directory and not in external storage.
        MasterControl.getInstance().requestVpnConfigFileSave(profile("Office", "10.1.2.3", "s3cret"));
        File written = new File(list.getFilesDir(), "vpninfo_temp.img");
        // Polls until the file appears, for up to 5 s.
        host.waitFor(written::exists, 5000);
        assertFalse(new File(storage, "vpninfo_temp.img").exists());
    }

    @Test
    public void aConfigFileOpenedFromElsewhereIsStoredAndTheAppStartsWithIt() throws Exception {
        LoadFileActivity load = openFromElsewhere(
                configFile("home.keyvpncfg", profile("Home", "10.4.4.4", "homekey"), "filepw"));
        loadWithPassword(load, "filepw");
        // Loading ends by starting the status screen. list is taken from host.top() because
        // host.start() was never called.
        host.waitFor(() -> host.top() instanceof VPNStatusActivity, 15000);
        list = (VPNStatusActivity) host.top();
        // The adapter can be null until the screen has loaded, hence the null check before
        // counting.
        host.waitFor(() -> rows().getAdapter() != null && rows().getAdapter().getCount() == 1, 5000);

        assertEquals("Home", rows().getAdapter().getItem(0));
        MocKeyVpnConnection c = host.vpn.getConnection("Home", 0);
        assertEquals("10.4.4.4", c.host);
        assertEquals("homekey", c.psk);
    }

    @Test
    public void aNewConfigOpenedFromElsewhereIsRefusedWhenInvalidAndReadWholeFromAPipedStream() throws Exception {
        LoadFileActivity bad = openFromElsewhere(
                configFile("nokey.keyvpncfg", profile("Home", "10.4.4.4", ""), "filepw"));
        loadWithPassword(bad, "filepw");
        // An invalid profile shows layout2, with the message prefixed by "Error: ", and nothing is
        // stored.
        host.waitFor(() -> bad.findViewById(R.id.layout2).getVisibility() == View.VISIBLE, 10000);
        assertEquals("Error: " + bad.getResources().getStringArray(R.array.FileCfgErrorMessageList)[2],
                ((TextView) bad.findViewById(R.id.vpn_name)).getText().toString());
        assertTrue(host.vpn.getAllConnections(0).isEmpty());

        // a provider's pipe: no MIME type, at most 64 bytes a read and said to be available
        File file = configFile("home.keyvpncfg", profile("Home", "10.4.4.4", "homekey"), "filepw");
        // Registers a stream for a content URI in Robolectric's resolver; the intent built below
        // carries no MIME type.
        Uri uri = Uri.parse("content://files.example/home.keyvpncfg");
        shadowOf(host.app.getContentResolver()).registerInputStream(uri,
                new FilterInputStream(new FileInputStream(file)) {
                    // available and read are both capped at 64 bytes. The load only succeeds if
                    // the file is read to the end of the stream, not taken from one read or from
                    // available().
                    @Override public int available() throws IOException { return Math.min(super.available(), 64); }
                    @Override public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 64));
                    }
                });
        // openFromElsewhere is not used because it builds a file URI; this intent carries the
        // registered content URI.
        LoadFileActivity load = host.launch(LoadFileActivity.class, new Intent(Intent.ACTION_VIEW, uri), null);
        loadWithPassword(load, "filepw");
        host.waitFor(() -> host.top() instanceof VPNStatusActivity, 15000);
        assertEquals("homekey", host.vpn.getConnection("Home", 0).psk);
    }

    @Test
    public void aDuplicateOpenedFromElsewhereReplacesTheProfileOnlyWhenItIsValid() throws Exception {
        storedOffice();

        // no pre-shared key: the replace fails and the stored profile stays
        LoadFileActivity load = openFromElsewhere(
                configFile("bad.keyvpncfg", profile("Office", "10.9.9.9", ""), "filepw"));
        loadWithPassword(load, "filepw");
        // layout3 is the replace question; it must name the stored profile, Office.
        View ask = load.findViewById(R.id.layout3);
        host.waitFor(() -> ask.getVisibility() == View.VISIBLE, 10000);
        assertEquals("Office", ((TextView) ask.findViewById(R.id.vpn_name)).getText().toString());
        // Proceeding with an empty pre-shared key must show the save-error toast and keep the
        // stored host, 10.0.0.1.
        ask.findViewById(R.id.proceed).performClick();
        host.pump();
        assertEquals(load.getString(R.string.toast_save_cfg_error), ShadowToast.getTextOfLatestToast());
        MocKeyVpnConnection kept = host.vpn.getConnection("Office", 0);
        assertNotNull(kept);
        assertEquals("10.0.0.1", kept.host);

        LoadFileActivity again = openFromElsewhere(
                configFile("good.keyvpncfg", profile("Office", "10.9.9.9", "new"), "filepw"));
        loadWithPassword(again, "filepw");
        View ask2 = again.findViewById(R.id.layout3);
        host.waitFor(() -> ask2.getVisibility() == View.VISIBLE, 10000);
        // Before proceed, the stored profile is still the old one, so showing the question alone
        // changes nothing.
        assertEquals("10.0.0.1", host.vpn.getConnection("Office", 0).host);
        ask2.findViewById(R.id.proceed).performClick();
        host.waitFor(() -> host.top() instanceof VPNStatusActivity, 15000);
        MocKeyVpnConnection replaced = host.vpn.getConnection("Office", 0);
        assertEquals("10.9.9.9", replaced.host);
        assertEquals("new", replaced.psk);
        // Exactly one Office remains, now holding the file's host and key.
        assertEquals(1, host.vpn.getAllConnections(0).size());
    }
}
