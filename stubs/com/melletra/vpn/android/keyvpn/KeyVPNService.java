/*
 * A plain stand-in of the separate VPN service app (package com.melletra.vpn.android), for the tests and
 * the start example. The real service is a host program and a device driver that is not rebuilt here;
 * this class only keeps profiles, states, certificates and option flags in memory and reports status
 * changes through the callback. It connects nothing.
 *
 * Behaviour:
 * - profiles are kept by MocKeyVpnConnection.name, in creation order; callers always get copies
 *   (a Parcel round trip, so their strings are never null and forwardRoutes is never null).
 * - getState: "IDLE", "CONNECTING", "CONNECTED", "DISCONNECTING", "FAILED"; null for an unknown profile.
 *   getErrorString: "" while there is no error, the failure text after a failed start; null for an
 *   unknown profile. isAdminProfile: 0 for every name.
 * - startConnection (known profile, returns true; false for an unknown one): status 2, then 4, or 5 with
 *   an error text when XAuth is on with an empty user name or password, or when certificate auth
 *   (authMethod 1) has no user certificate. stopConnection (known profile): 3, then 1. Non-failure
 *   statuses carry "" as their error text. The callback is called synchronously, after the state has
 *   changed and outside this object's lock; a null callback is skipped.
 *   removeConnection does not call the callback.
 * - setCACertificate: X.509 (PEM or DER), else PKCS#12 opened with the password (a trusted certificate
 *   entry, else the top of a key entry's chain). setUserCertificate: PKCS#12 opened with the password
 *   and holding a key entry whose key opens with it; the entry's certificate is kept. Both return false,
 *   and keep what they had, for an unknown profile or data that does not parse that way.
 * - verifyCACertificate: -1 when it does not parse as above, 0 when it does and today is within its
 *   validity dates, 1 when it parses but is expired or not yet valid. verifyUserCertificate: true when
 *   setUserCertificate would accept the data.
 * - setCertificateValidationCheck: 0 when every option is one of the three keys (they all take enable),
 *   -1 for a null or empty list or an unknown key (nothing changes). getCertificateValidationStatus:
 *   1 on, 0 off (all start off), -1 for an unknown key.
 * - getLogs(maxLines): the last maxLines lines of this stand-in's record of the commands it was given
 *   and what it did (queries such as getState are not recorded), newline-separated; "" when none.
 */
package com.melletra.vpn.android.keyvpn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class KeyVPNService extends Service {

    public static final String ACTION_BIND_MELLETRA_SERVICE = "com.melletra.vpn.BIND_MELLETRA_SERVICE";
    public static final String ACTION_KEYVPN_SERVICE_UTILS = "com.melletra.vpn.KEYVPN_SERVICE_UTILS";

    static final String IDLE = "IDLE";
    static final String CONNECTING = "CONNECTING";
    static final String CONNECTED = "CONNECTED";
    static final String DISCONNECTING = "DISCONNECTING";
    static final String FAILED = "FAILED";

    static final String[] CHECK_OPTIONS = {
            "KEYVPN_CHECK_CERT_SUBJECT_NAME",
            "KEYVPN_CHECK_CERT_KEYUSAGE",
            "KEYVPN_CHECK_CERT_REVOKE_STATUS"};

    private static final int AUTH_CERT = 1;
    private static final int MAX_LOG_LINES = 1000;

    /** One profile as the service keeps it. */
    private static class Profile {
        MocKeyVpnConnection conn;
        X509Certificate caCert;
        X509Certificate userCert;
        String state = IDLE;
        String error = "";
    }

    /** A status report to deliver once the lock is released. */
    private static class Report {
        final String name;
        final int status;
        final String error;

        Report(String name, int status, String error) {
            this.name = name;
            this.status = status;
            this.error = error;
        }
    }

    private final List<Profile> profiles = new ArrayList<Profile>();
    private final Map<String, Boolean> checks = new HashMap<String, Boolean>();
    private final LinkedList<String> logLines = new LinkedList<String>();

    private final IBinder mainBinder = new MainBinder();
    private final IBinder utilsBinder = new UtilsBinder();

    public KeyVPNService() {
        for (String option : CHECK_OPTIONS) {
            checks.put(option, Boolean.FALSE);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_BIND_MELLETRA_SERVICE.equals(action)) {
            return mainBinder;
        }
        if (ACTION_KEYVPN_SERVICE_UTILS.equals(action)) {
            return utilsBinder;
        }
        return null;
    }

    // ---- helpers (callers hold the lock) ----

    private void log(String line) {
        logLines.add(line);
        if (logLines.size() > MAX_LOG_LINES) {
            logLines.removeFirst();
        }
    }

    private Profile find(String name) {
        if (name == null) {
            return null;
        }
        for (Profile p : profiles) {
            if (name.equals(p.conn.name)) {
                return p;
            }
        }
        return null;
    }

    /** A copy through a Parcel, as a real binder call would give. */
    static MocKeyVpnConnection copy(MocKeyVpnConnection c) {
        Parcel parcel = Parcel.obtain();
        try {
            c.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return MocKeyVpnConnection.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** Why the profile cannot connect, or null when it has every credential its settings ask for. */
    private static String missingCredential(Profile p) {
        MocKeyVpnConnection c = p.conn;
        if (c.isUserAuthEnabled && c.username.isEmpty()) {
            return "XAuth is enabled but the user name is empty";
        }
        if (c.isUserAuthEnabled && c.password.isEmpty()) {
            return "XAuth is enabled but the password is empty";
        }
        if (c.authMethod == AUTH_CERT && p.userCert == null) {
            return "Certificate authentication needs a user certificate";
        }
        return null;
    }

    private void deliver(IEnterpriseStatusCallback cb, List<Report> reports) {
        if (cb == null) {
            return;
        }
        for (Report r : reports) {
            try {
                cb.updateStatus(r.name, r.status, r.error);
            } catch (RemoteException | RuntimeException e) {
                synchronized (this) {
                    log("callback updateStatus(" + r.name + ", " + r.status + ") failed: " + e);
                }
            }
        }
    }

    // ---- certificate parsing (java.security) ----

    private static KeyStore openPkcs12(byte[] data, String password) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(data), chars(password));
            return ks;
        } catch (Exception e) {
            return null;
        }
    }

    private static char[] chars(String password) {
        return password != null ? password.toCharArray() : new char[0];
    }

    /** X.509 PEM or DER, else a certificate of a PKCS#12 opened with the password; null when neither. */
    static X509Certificate parseCaCertificate(byte[] data, String password) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            Certificate c = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(data));
            if (c instanceof X509Certificate) {
                return (X509Certificate) c;
            }
        } catch (Exception e) {
            // not X.509; try PKCS#12 below
        }
        KeyStore ks = openPkcs12(data, password);
        if (ks == null) {
            return null;
        }
        try {
            X509Certificate fromKeyEntry = null;
            for (String alias : Collections.list(ks.aliases())) {
                if (ks.isCertificateEntry(alias) && ks.getCertificate(alias) instanceof X509Certificate) {
                    return (X509Certificate) ks.getCertificate(alias);
                }
                Certificate[] chain = ks.getCertificateChain(alias);
                if (fromKeyEntry == null && chain != null && chain.length > 0
                        && chain[chain.length - 1] instanceof X509Certificate) {
                    fromKeyEntry = (X509Certificate) chain[chain.length - 1];
                }
            }
            return fromKeyEntry;
        } catch (Exception e) {
            return null;
        }
    }

    /** The certificate of a PKCS#12 key entry whose key opens with the password; null otherwise. */
    static X509Certificate parseUserCertificate(byte[] data, String password) {
        KeyStore ks = openPkcs12(data, password);
        if (ks == null) {
            return null;
        }
        try {
            for (String alias : Collections.list(ks.aliases())) {
                if (!ks.isKeyEntry(alias)) {
                    continue;
                }
                Key key = ks.getKey(alias, chars(password));
                Certificate cert = ks.getCertificate(alias);
                if (key != null && cert instanceof X509Certificate) {
                    return (X509Certificate) cert;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private static String describe(X509Certificate cert) {
        return cert.getSubjectX500Principal().getName();
    }

    // ---- IEnterpriseMelletraVpnService ----

    private class MainBinder extends IEnterpriseMelletraVpnService.Stub {

        @Override
        public boolean createConnection(MocKeyVpnConnection conn, String profileName, int user) {
            synchronized (KeyVPNService.this) {
                if (conn == null || conn.name == null || conn.name.isEmpty()) {
                    log("createConnection " + profileName + ": refused, no profile name");
                    return false;
                }
                MocKeyVpnConnection kept = copy(conn);
                if (profileName == null) {
                    if (find(kept.name) != null) {
                        log("createConnection " + kept.name + ": refused, name exists");
                        return false;
                    }
                    Profile p = new Profile();
                    p.conn = kept;
                    profiles.add(p);
                    log("createConnection " + kept.name + ": created");
                    return true;
                }
                Profile p = find(profileName);
                if (p == null) {
                    log("createConnection " + kept.name + " replacing " + profileName + ": refused, no such profile");
                    return false;
                }
                if (!kept.name.equals(profileName) && find(kept.name) != null) {
                    log("createConnection " + kept.name + " replacing " + profileName + ": refused, name exists");
                    return false;
                }
                p.conn = kept;
                log(kept.name.equals(profileName)
                        ? "createConnection " + profileName + ": replaced"
                        : "createConnection " + profileName + ": replaced, renamed to " + kept.name);
                return true;
            }
        }

        @Override
        public MocKeyVpnConnection getConnection(String profileName, int user) {
            synchronized (KeyVPNService.this) {
                Profile p = find(profileName);
                return p != null ? copy(p.conn) : null;
            }
        }

        @Override
        public List<MocKeyVpnConnection> getAllConnections(int user) {
            synchronized (KeyVPNService.this) {
                List<MocKeyVpnConnection> all = new ArrayList<MocKeyVpnConnection>();
                for (Profile p : profiles) {
                    all.add(copy(p.conn));
                }
                return all;
            }
        }

        @Override
        public boolean removeConnection(String profileName, IEnterpriseStatusCallback cb, int user) {
            synchronized (KeyVPNService.this) {
                Profile p = find(profileName);
                if (p == null) {
                    log("removeConnection " + profileName + ": refused, no such profile");
                    return false;
                }
                profiles.remove(p);
                log("removeConnection " + profileName + ": removed (was " + p.state + ")");
                return true;
            }
        }

        @Override
        public String getState(String profileName, int user) {
            synchronized (KeyVPNService.this) {
                Profile p = find(profileName);
                return p != null ? p.state : null;
            }
        }

        @Override
        public String getErrorString(String profileName, int user) {
            synchronized (KeyVPNService.this) {
                Profile p = find(profileName);
                return p != null ? p.error : null;
            }
        }

        @Override
        public int isAdminProfile(String profileName, int user) {
            return 0;
        }

        @Override
        public boolean startConnection(String profileName, IEnterpriseStatusCallback cb, int user) {
            List<Report> reports = new ArrayList<Report>();
            synchronized (KeyVPNService.this) {
                Profile p = find(profileName);
                if (p == null) {
                    log("startConnection " + profileName + ": refused, no such profile");
                    return false;
                }
                log("startConnection " + profileName + ": connecting to " + p.conn.host);
                reports.add(new Report(profileName, 2, ""));
                String missing = missingCredential(p);
                if (missing == null) {
                    p.state = CONNECTED;
                    p.error = "";
                    reports.add(new Report(profileName, 4, ""));
                    log("startConnection " + profileName + ": connected");
                } else {
                    p.state = FAILED;
                    p.error = missing;
                    reports.add(new Report(profileName, 5, missing));
                    log("startConnection " + profileName + ": failed, " + missing);
                }
            }
            deliver(cb, reports);
            return true;
        }

        @Override
        public boolean stopConnection(String profileName, IEnterpriseStatusCallback cb, int user) {
            List<Report> reports = new ArrayList<Report>();
            synchronized (KeyVPNService.this) {
                Profile p = find(profileName);
                if (p == null) {
                    log("stopConnection " + profileName + ": refused, no such profile");
                    return false;
                }
                log("stopConnection " + profileName + ": disconnecting (was " + p.state + ")");
                reports.add(new Report(profileName, 3, ""));
                p.state = IDLE;
                p.error = "";
                reports.add(new Report(profileName, 1, ""));
                log("stopConnection " + profileName + ": idle");
            }
            deliver(cb, reports);
            return true;
        }

        @Override
        public boolean setCACertificate(String profileName, byte[] cert, String password, int user) {
            synchronized (KeyVPNService.this) {
                Profile p = find(profileName);
                if (p == null) {
                    log("setCACertificate " + profileName + ": refused, no such profile");
                    return false;
                }
                X509Certificate parsed = parseCaCertificate(cert, password);
                if (parsed == null) {
                    log("setCACertificate " + profileName + ": refused, data does not parse");
                    return false;
                }
                p.caCert = parsed;
                log("setCACertificate " + profileName + ": kept " + describe(parsed));
                return true;
            }
        }

        @Override
        public boolean setUserCertificate(String profileName, byte[] pkcs12, String password, int user) {
            synchronized (KeyVPNService.this) {
                Profile p = find(profileName);
                if (p == null) {
                    log("setUserCertificate " + profileName + ": refused, no such profile");
                    return false;
                }
                X509Certificate parsed = parseUserCertificate(pkcs12, password);
                if (parsed == null) {
                    log("setUserCertificate " + profileName
                            + ": refused, not a PKCS#12 with a key that opens with the password");
                    return false;
                }
                p.userCert = parsed;
                log("setUserCertificate " + profileName + ": kept " + describe(parsed));
                return true;
            }
        }

        @Override
        public CertificateInfo getCACertificate(String profileName, int user) {
            synchronized (KeyVPNService.this) {
                Profile p = find(profileName);
                return p != null && p.caCert != null ? new CertificateInfo() : null;
            }
        }

        @Override
        public CertificateInfo getUserCertificate(String profileName, int user) {
            synchronized (KeyVPNService.this) {
                Profile p = find(profileName);
                return p != null && p.userCert != null ? new CertificateInfo() : null;
            }
        }

        @Override
        public int setCertificateValidationCheck(List<String> options, boolean enable) {
            synchronized (KeyVPNService.this) {
                if (options == null || options.isEmpty()) {
                    log("setCertificateValidationCheck: refused, no options");
                    return -1;
                }
                for (String option : options) {
                    if (!checks.containsKey(option)) {
                        log("setCertificateValidationCheck: refused, unknown option " + option);
                        return -1;
                    }
                }
                for (String option : options) {
                    checks.put(option, enable);
                    log("setCertificateValidationCheck " + option + " = " + (enable ? "on" : "off"));
                }
                return 0;
            }
        }

        @Override
        public int getCertificateValidationStatus(String option) {
            synchronized (KeyVPNService.this) {
                Boolean on = option != null ? checks.get(option) : null;
                if (on == null) {
                    return -1;
                }
                return on ? 1 : 0;
            }
        }
    }

    // ---- IKeyVPNServiceUtils ----

    private class UtilsBinder extends IKeyVPNServiceUtils.Stub {

        @Override
        public int verifyCACertificate(byte[] cert, String password) {
            synchronized (KeyVPNService.this) {
                X509Certificate parsed = parseCaCertificate(cert, password);
                if (parsed == null) {
                    log("verifyCACertificate: -1, data does not parse");
                    return -1;
                }
                try {
                    parsed.checkValidity();
                    log("verifyCACertificate: 0, " + describe(parsed));
                    return 0;
                } catch (Exception e) {
                    log("verifyCACertificate: 1, outside its validity dates, " + describe(parsed));
                    return 1;
                }
            }
        }

        @Override
        public boolean verifyUserCertificate(byte[] pkcs12, String password) {
            synchronized (KeyVPNService.this) {
                X509Certificate parsed = parseUserCertificate(pkcs12, password);
                log("verifyUserCertificate: " + (parsed != null ? "true, " + describe(parsed)
                        : "false, not a PKCS#12 with a key that opens with the password"));
                return parsed != null;
            }
        }

        @Override
        public String getLogs(int maxLines) {
            synchronized (KeyVPNService.this) {
                int from = Math.max(0, logLines.size() - Math.max(0, maxLines));
                return String.join("\n", logLines.subList(from, logLines.size()));
            }
        }
    }
}
