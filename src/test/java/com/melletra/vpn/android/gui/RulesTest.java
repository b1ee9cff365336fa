/*
 * Checks the rules the UI tests depend on, under Robolectric with a fresh AppHost per test:
 * MasterControl's activity stack, SettingsClient's cached status for each profile, the return
 * codes of VpnConfigInfo.ValidateAndCleanupConfig, VpnInfoHelper's record format and service
 * conversion, and the reply codes of LoadCfgFileWork and LoadP12FileWork. The stack test pushes
 * Screen stubs that log each pop into popped, while the file-load tests push a Browser on top so
 * that each work's reply lands in replies. The encrypted helper builds a configuration file byte
 * by byte, and the load tests cut or alter it to reach each failure code.
 */
package com.melletra.vpn.android.gui;

import static com.melletra.vpn.android.gui.model.VpnConfigInfo.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.View;

import com.melletra.vpn.android.gui.activity.BaseActivity;
import com.melletra.vpn.android.gui.activity.FileBrowserActivity;
import com.melletra.vpn.android.gui.backend.SettingsClient;
import com.melletra.vpn.android.gui.backend.StringFormatter;
import com.melletra.vpn.android.gui.backend.VpnInfoHelper;
import com.melletra.vpn.android.gui.control.LoadCfgFileWork;
import com.melletra.vpn.android.gui.control.LoadP12FileWork;
import com.melletra.vpn.android.gui.control.MasterControl;
import com.melletra.vpn.android.gui.control.ViewEventWork;
import com.melletra.vpn.android.gui.model.Model;
import com.melletra.vpn.android.gui.model.VpnConfigInfo;
import com.melletra.vpn.android.keyvpn.MocKeyVpnConnection;
import com.melletra.vpn.android.utils.crypto.ByteArrayStreamCrypto;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** The rules and error paths the jobs rest on: stack, status, validation, records, file loads. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Each test gets its own folder for the files it writes, and JUnit removes it after the test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private AppHost host;
    /**
     * Holds labels in the order preparePop was called on them, so a test can read which screens a
     * reset or pop removed and in what order.
     */
    private final List<String> popped = new ArrayList<>();
    /**
     * Holds every Model a load work sent to Browser, in arrival order; load clears it before each
     * run.
     */
    private final List<Model> replies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();                   // fresh MasterControl and SettingsClient
        // SettingsClient gets the host's application context before any test calls getInstance.
        SettingsClient.setContext(host.app);
    }

    // ---- MasterControl: the activity stack ----

    class Screen implements BaseActivity {
        /**
         * Only preparePop records anything; the other BaseActivity methods do nothing, so the
         * stack can be driven without any Android activity.
         */
        final String label;
        Screen(String label) { this.label = label; }
        public void preparePop() { popped.add(label); }
        public int getType() { return 0; }
        public int getAction() { return 0; }
        public String getViewName() { return label; }
        public void setViewName(String v) { }
        public void preparePush() { }
        public void onViewActivate(Activity a, View v) { }
        public void onCreateContextMenu(ContextMenu m, View v, ContextMenu.ContextMenuInfo i) { }
    }
    /**
     * These add nothing except a distinct class for resetActivities to match.
     */
    class B extends Screen { B(String l) { super(l); } }
    class C extends Screen { C(String l) { super(l); } }

    @Test
    public void resetActivitiesPopsThroughTheNewestInstanceOfItsTarget() {
        MasterControl mc = MasterControl.getInstance();
        for (Screen s : new Screen[] {new B("B1"), new Screen("A"), new B("B2"), new C("C")}) {
            mc.pushActivity(s);                 // the stack is [C, B2, A, B1], top first
        }
        // Resetting to B pops C and then B2, the newest B, which is popped as well; A and B1 stay.
        mc.resetActivities(B.class);
        assertEquals(Arrays.asList("C", "B2"), popped);
        mc.resetActivities(C.class);            // not on the stack: nothing goes
        assertEquals(2, popped.size());
        // popAllActivities reports true and pops the rest top first, A and then B1.
        assertTrue(mc.popAllActivities());
        assertEquals(Arrays.asList("C", "B2", "A", "B1"), popped);

        mc.pushActivity(new C("C3"));
        mc.pushActivity(new Screen("A3"));
        mc.resetActivities(null);               // null: the whole stack
        // The last two entries show that the null reset popped top first, A3 before C3.
        assertEquals(Arrays.asList("A3", "C3"), popped.subList(4, 6));
        // popAllActivities on the now empty stack still reports true and pops nothing.
        assertTrue(mc.popAllActivities());
        assertEquals(6, popped.size());
    }

    // ---- SettingsClient: the cached status of a profile ----

    @Test
    public void statusTransitionsFollowTheRulesAndReadingTheErrorConsumesIt() {
        SettingsClient sc = SettingsClient.getInstance();
        // The first entry of errnoMessageList is what getErrorString returns once no error is
        // pending.
        String noError = host.app.getResources().getStringArray(R.array.errnoMessageList)[0];

        // Each call either applies the new status or keeps the old one, and the inline notes name
        // the transitions that must be refused.
        sc.setStatusAndRCode("Office", 2, "");
        sc.setStatusAndRCode("Office", 1, "");  // connecting may not fall back to idle
        assertEquals(2, sc.getStatus("Office"));
        sc.setStatusAndRCode("Office", 4, "");
        assertEquals(4, sc.getStatus("Office"));
        // setStatus puts 7 in place with no error text, as the check at the end of this block
        // shows.
        sc.setStatus("Office", 7);
        sc.setStatusAndRCode("Office", 2, "");  // retrying may not go back to connecting
        assertEquals(7, sc.getStatus("Office"));

        sc.setStatusAndRCode("Office", 5, "no route");
        // Reading the error text consumes it: the first call returns the message and the next
        // returns the no-error entry.
        assertEquals("no route", sc.getErrorString("Office"));
        assertEquals(noError, sc.getErrorString("Office"));
        sc.setStatusAndRCode("Office", 1, noError);     // a failure stays until a real message
        assertEquals(5, sc.getStatus("Office"));
        // An empty message, unlike the no-error text, lets the failure move to status 1.
        sc.setStatusAndRCode("Office", 1, "");
        assertEquals(1, sc.getStatus("Office"));
    }

    // ---- VpnConfigInfo.ValidateAndCleanupConfig ----

    private static VpnConfigInfo valid() {
        // The smallest profile that passes has a name, a server and a key; the builders below
        // start from it.
        VpnConfigInfo info = new VpnConfigInfo("Office");
        info.ServerIPAddress = "10.0.0.1";
        info.PreSharedKey = "key";
        return info;
    }

    /** A valid profile with these manual split tunnel routes: subnet, mask, subnet, ... */
    private static VpnConfigInfo manual(String... subnetMask) {
        VpnConfigInfo info = valid();
        info.SplitTunnelType = SPLIT_TUNNEL_MANUAL;
        // Entries alternate between Subnet and SubnetMask, so an odd count leaves the last subnet
        // with no mask.
        for (int i = 0; i < subnetMask.length; i++) {
            (i % 2 == 0 ? info.Subnet : info.SubnetMask).add(subnetMask[i]);
        }
        return info;
    }

    private static VpnConfigInfo routed() {
        // Two well-formed routes; tests that need a failing route change one of them.
        return manual("10.1.0.0", "255.255.0.0", "10.2.0.0", "255.255.255.0");
    }

    @Test
    public void splitTunnelRoutesAndServerAddressesAreChecked() {
        // The check returns 1 for a valid profile and a negative code for each fault: -3 for
        // routes, -2 for the server address and -1 for authentication or VPN type.
        assertEquals(1, routed().ValidateAndCleanupConfig());
        assertEquals(-3, manual().ValidateAndCleanupConfig());     // manual needs a route
        assertEquals(-3, manual("10.0.1.0", "255.0.255.0").ValidateAndCleanupConfig());    // holes
        assertEquals(-3, manual("0.0.0.0", "0.0.0.0").ValidateAndCleanupConfig());  // a zero bit first
        // Three entries leave the second subnet without a mask.
        assertEquals(-3, manual("10.1.0.0", "255.255.0.0", "10.2.0.0").ValidateAndCleanupConfig());

        VpnConfigInfo info = valid();
        info.SplitTunnelType = SPLIT_TUNNEL_AUTO;     // routes matter only if manual
        info.Subnet.add("x");
        assertEquals(1, info.ValidateAndCleanupConfig());
        // An IPv6 server passes; the backup address has two "::" groups but is checked only once
        // the backup is enabled.
        info.ServerIPAddress = "2001:db8::1";
        info.BackupServerIPAddress = "1::2::3";
        assertEquals(1, info.ValidateAndCleanupConfig());           // backup off: not checked
        info.BackupServerEnabled = true;
        assertEquals(-2, info.ValidateAndCleanupConfig());
        info.BackupServerIPAddress = "";                            // enabled, with no address
        assertEquals(-2, info.ValidateAndCleanupConfig());

        info = routed();                        // the last failing check gives the code
        // Here both the route mask and the server fail, and -2 comes back, so the server check
        // runs after the route check.
        info.SubnetMask.set(0, "255.0.255.0");
        info.ServerIPAddress = "";
        assertEquals(-2, info.ValidateAndCleanupConfig());
    }

    /**
     * Builds a valid profile with only the authentication fields changed, so the return code comes
     * from the authentication check alone; a type of -1 means no certificate of that kind.
     */
    private static int auth(int method, int caType, int userType, boolean xauth) {
        VpnConfigInfo info = valid();
        info.AuthMethod = method;
        info.ServerCertDataType = caType;
        info.ClientCertDataType = userType;
        info.isXAuthOn = xauth;
        return info.ValidateAndCleanupConfig();
    }

    @Test
    public void authenticationNeedsItsCertificatesOrXauthAndTheVpnTypeMustBeKnown() {
        // Certificate authentication needs both a CA certificate and a user certificate, with or
        // without XAuth.
        assertEquals(-1, auth(AUTH_CERT, -1, 2, true));       // no CA certificate
        assertEquals(-1, auth(AUTH_CERT, 0, -1, true));       // no user certificate
        assertEquals(1, auth(AUTH_CERT, 0, 2, false));
        // Hybrid RSA needs only the CA certificate.
        assertEquals(1, auth(AUTH_HYBRIDRSA, 2, -1, false));  // CA only
        // EAP-MD5 with no certificates fails even with XAuth on, and AUTH_INVALID passes only with
        // XAuth on.
        assertEquals(-1, auth(AUTH_EAP_MD5, -1, -1, true));
        assertEquals(-1, auth(AUTH_INVALID, -1, -1, false));
        assertEquals(1, auth(AUTH_INVALID, -1, -1, true));

        VpnConfigInfo info = valid();
        // On an otherwise valid profile, PPTP is refused and L2TP is accepted.
        info.VPNType = VPNTYPE_PPTP;
        assertEquals(-1, info.ValidateAndCleanupConfig());
        info.VPNType = VPNTYPE_L2TP;
        assertEquals(1, info.ValidateAndCleanupConfig());
    }

    // ---- VpnInfoHelper: the stored record and the service's connection ----

    private static byte[] marshall(VpnConfigInfo info) throws Exception {
        // marshall writes to any OutputStream; collecting the bytes in memory lets the tests cut
        // or splice them.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        VpnInfoHelper.marshall(info, out);
        return out.toByteArray();
    }

    private static VpnConfigInfo unmarshall(byte[] bytes) throws Exception {
        return VpnInfoHelper.unmarshall(new ByteArrayInputStream(bytes));
    }

    @Test
    public void aRecordReadsBackWithEveryWrittenFieldAndOnlyUnderItsVersion() throws Exception {
        // Every field the record writes is moved away from its default, so a field lost on write
        // or read shows up in the comparisons.
        VpnConfigInfo info = routed();                  // every written field changed
        info.VPNType = VPNTYPE_L2TP;
        info.BackupServerIPAddress = "10.0.0.2";
        info.BackupServerEnabled = info.isPFS = info.isPasswordSaved = info.isUserNameSaved = true;
        info.reloadCACertReqd = info.reloadUsrCertReqd = true;
        info.DeadPeerDetect = info.MOBIKEEnabled = info.isXAuthOn = false;
        info.AuthMethod = 1;
        // The key contains the '=' that also follows "PSK" in the written record, and it must
        // still read back whole.
        info.PreSharedKey = "a=b";
        info.ServerCertData = "ca";
        info.ClientCertData.addAll(Arrays.asList("c0", "c1"));
        info.ClientKeyData = "key";
        info.ServerCertDataType = info.P1Mode = info.IKEVersion = 2;
        info.ClientCertDataType = info.ClientKeyDataType = info.SuiteBType = 3;
        info.IKEIdType = 11;
        info.P1DHGroup = 14;
        info.IKEIDValue = "group";
        info.XauthUserName = info.L2TPUserName = "alice";
        info.XauthPassword = info.L2TPPassword = info.L2TPSecret = "pw";
        info.CertPassword = "capw";
        info.UserCertData = "0a0b";
        info.UserCertPassword = "userpw";
        byte[] bytes = marshall(info);

        VpnConfigInfo back = unmarshall(bytes);
        assertEquals("a=b", back.PreSharedKey);
        assertEquals(info.Subnet, back.Subnet);
        assertEquals(Arrays.asList("capw", "0a0b", "userpw"),
                Arrays.asList(back.CertPassword, back.UserCertData, back.UserCertPassword));
        assertNotNull(VpnInfoHelper.read(new ByteArrayInputStream(bytes)));    // as many pairs as counted
        assertArrayEquals(bytes, marshall(back));   // nothing written was lost or changed

        // a record cut short keeps what it holds; the rest stays at the defaults
        int psk = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("PSK=") - 2;
        // The cut falls two bytes before the "PSK=" text, so the record ends just before the key
        // pair: AuthMethod, written earlier, survives, and the key stays empty.
        VpnConfigInfo cut = unmarshall(Arrays.copyOf(bytes, psk));
        assertEquals(1, cut.AuthMethod.intValue());
        assertEquals("", cut.PreSharedKey);

        ByteArrayOutputStream other = new ByteArrayOutputStream();
        // This header replaces the first 13 bytes, which the test treats as the record's version
        // header, with one naming another version.
        StringFormatter.marshallString(other, "VpnInfo-2.0");
        other.write(bytes, 13, bytes.length - 13);  // the same body under another version
        // A record under a version other than its own reads as null, and so does an empty stream.
        assertNull(unmarshall(other.toByteArray()));
        assertNull(unmarshall(new byte[0]));
    }

    @Test
    public void routesGoToTheServiceAndBackAndOneMalformedRouteDropsThemAll() {
        VpnConfigInfo info = routed();
        // convertToConnection puts the routes on the service's connection, and converting back
        // yields the same subnet and mask lists.
        MocKeyVpnConnection c = VpnInfoHelper.convertToConnection("Office", info);
        VpnConfigInfo back = VpnInfoHelper.convertFromConnection("Office", c);
        assertEquals(info.Subnet, back.Subnet);
        assertEquals(info.SubnetMask, back.SubnetMask);

        // One route with no mask part makes the whole split tunnel unreadable: the type goes to 0
        // and Subnet to null, while other fields such as the server still come across.
        c.forwardRoutes.add("10.3.0.0");
        back = VpnInfoHelper.convertFromConnection("Office", c);
        assertEquals(0, back.SplitTunnelType.intValue());
        assertNull(back.Subnet);
        assertEquals("10.0.0.1", back.ServerIPAddress);
    }

    // ---- ViewEventWork: a profile stored ----

    @Test
    public void aFailedStoreWithNoScreenOnTopLetsTheWorkFinish() {
        VpnConfigInfo info = valid();
        info.reloadCACertReqd = true;
        info.bytesCACert = new byte[] {1};
        // Runs with no screen on the stack and an unbound service; the test expects performWork to
        // return and clear bytesCACert even though the store fails.
        new ViewEventWork(101, null, 6002, info).performWork();    // the service is not bound yet
        assertNull(info.bytesCACert);
    }

    // ---- LoadCfgFileWork and LoadP12FileWork: the codes of a failed load ----

    /** On top of the activity stack, where the file browser would be, it takes the replies. */
    class Browser extends FileBrowserActivity {
        /**
         * Pushed on MasterControl's stack, it receives the load works' replies and keeps them in
         * replies, with no file browser screen running.
         */
        @Override
        public synchronized void processLoadCfgReply(Model data) { replies.add(data); }
        @Override
        public void processLoadP12Reply(Model data) { replies.add(data); }
    }

    private File file(String name, byte[] bytes) throws Exception {
        // Writes the bytes to a new file in the temporary folder and returns that file.
        return Files.write(new File(dir.getRoot(), name).toPath(), bytes).toFile();
    }

    /** A configuration file: version, iterations, salt length, salt, AES of the plain bytes. */
    private static byte[] encrypted(byte[] plain) throws Exception {
        byte[] salt = new byte[16];
        // PBKDF2 with HMAC-SHA1, 1000 iterations and 256 output bits turns the password into an
        // AES-256 key.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec("pw".toCharArray(), salt, 1000, 256)).getEncoded();
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The salt also serves as the CBC IV, so a reader needs nothing besides the header to
        // decrypt.
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(salt));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("VpnInfo-1.0".getBytes(StandardCharsets.US_ASCII));
        // After the 11 version bytes come four bytes holding 1000 big-endian (3 × 256 + 232), the
        // iteration count used above, and then one byte of 16, the salt length.
        out.write(new byte[] {0, 0, 3, (byte) 0xE8, 16});
        out.write(salt);
        // The body is the AES-CBC ciphertext of the plain bytes, padded to a multiple of 16.
        out.write(aes.doFinal(plain));
        return out.toByteArray();
    }

    private Model load(boolean p12, File f) {
        Model m = new Model();
        // Field 1 carries the file path and field 2 carries the same password that encrypted uses.
        m.setField(1, f.getPath());
        m.setField(2, "pw");
        m.setField(6, "");
        m.setField(8, 2);                       // a user certificate
        // Cleared before each run so that the size check counts only this run's reply.
        replies.clear();
        (p12 ? new LoadP12FileWork(m) : new LoadCfgFileWork(m)).performWork();
        // Every load sends exactly one reply, and field 202 is checked to be false on each one.
        assertEquals(1, replies.size());
        assertEquals(Boolean.FALSE, replies.get(0).getField(202));    // the dialog stays open
        return replies.get(0);
    }

    private int code(File f) {
        // Field 101 of the reply holds the result code of the load.
        return (Integer) load(false, f).getField(101);
    }

    @Test
    public void aConfigFileThatCannotBeReadGivesTheCodeOfItsFault() throws Exception {
        // Browser sits on top so that the load's reply reaches replies.
        MasterControl.getInstance().pushActivity(new Browser());
        ByteArrayOutputStream v2 = new ByteArrayOutputStream();
        StringFormatter.marshallString(v2, "VpnInfo-2.0");
        // A well-formed file from which each failing case is cut: 11 version bytes, 5 count bytes,
        // 16 salt bytes, then the ciphertext.
        byte[] good = encrypted(marshall(valid()));

        // 14 bytes end inside the four iteration-count bytes.
        assertEquals(702, code(file("short", Arrays.copyOf(good, 14))));
        // An unknown version gives the same 702 as a truncated header.
        assertEquals(702, code(file("other", "VpnInfo-9.9 and more".getBytes(StandardCharsets.US_ASCII))));
        assertEquals(702, code(file("salt", Arrays.copyOf(good, 19))));     // 3 of 16 salt bytes
        // Dropping the last 5 bytes leaves a ciphertext that is not a whole number of 16-byte
        // blocks, so decryption fails with 701.
        assertEquals(701, code(file("cut", Arrays.copyOf(good, good.length - 5))));
        // A file that decrypts but whose record carries version 2.0 gives 704, and a path with no
        // file gives 706.
        assertEquals(704, code(file("v2", encrypted(v2.toByteArray()))));
        assertEquals(706, code(new File(dir.getRoot(), "missing")));
    }

    @Test
    public void aConfigFileLoadsWhileTheSettingsGiveNoListOfNames() throws Exception {
        MasterControl.getInstance().pushActivity(new Browser());
        assertNull(SettingsClient.getInstance().allKeys());        // the service is not bound yet
        Model m = new Model();
        m.setField(1, file("office", encrypted(marshall(valid()))).getPath());
        m.setField(2, "pw");
        m.setField(6, "");
        new LoadCfgFileWork(m).performWork();
        // The load does not depend on the name list: with allKeys null, a good file still comes
        // back with 700.
        assertEquals(700, replies.get(0).getField(101));
    }

    @Test
    public void theFileCipherTakesTheNewKeyOfEachInit() throws Exception {
        byte[] plain = marshall(valid());
        byte[] file = encrypted(plain);
        // The body starts at byte 32, which is 11 version bytes, 5 count bytes and 16 salt bytes.
        byte[] body = Arrays.copyOfRange(file, 32, file.length);   // after version, count, salt
        ByteArrayStreamCrypto cipher = new ByteArrayStreamCrypto("AES/CBC/PKCS5Padding", "AES");
        // The first init, with the wrong password, must be replaced by the second one, or the
        // decrypt below would fail.
        assertTrue(cipher.init(new byte[16], 1000, "other"));
        assertTrue(cipher.init(new byte[16], 1000, "pw"));
        assertArrayEquals(plain, cipher.decrypt(body));
        // This overload takes a ready SecretKeySpec and skips key derivation; encrypt followed by
        // decrypt must round-trip under it.
        assertTrue(cipher.init(new byte[16], new SecretKeySpec(new byte[32], "AES")));
        assertArrayEquals(plain, cipher.decrypt(cipher.encrypt(plain)));
    }

    @Test
    public void aCertificateFileThatCannotBeUsedGivesItsCode() throws Exception {
        MasterControl.getInstance().pushActivity(new Browser());
        // A missing certificate file gives 601 and false in field 106.
        Model missing = load(true, new File(dir.getRoot(), "missing.p12"));
        assertEquals(601, missing.getField(101));
        assertEquals(Boolean.FALSE, missing.getField(106));
        // Three arbitrary bytes that are no PKCS#12 file give 607.
        assertEquals(607, load(true, file("bad.p12", new byte[] {1, 2, 3})).getField(101));
    }
}
