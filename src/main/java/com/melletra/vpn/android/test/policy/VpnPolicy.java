/*
 * Declares the operations a test client uses on named VPN profiles: listing, creating, reading,
 * connecting, disconnecting and deleting them, reading state and error text, and reading or
 * storing CA and user certificates. The six certificate-check methods return int rather than
 * boolean. In VpnPolicyTestImpl, -1 means no reply came from the service.
 */
package com.melletra.vpn.android.test.policy;

import com.melletra.vpn.android.keyvpn.CertificateInfo;
import com.melletra.vpn.android.keyvpn.IEnterpriseStatusCallback;
import com.melletra.vpn.android.keyvpn.MocKeyVpnConnection;

public interface VpnPolicy {
    boolean deleteProfile(String name, IEnterpriseStatusCallback cb);

    String getState(String name);

    String[] getVpnList();

    boolean isAdminProfile(String name);

    boolean connect(String name, IEnterpriseStatusCallback cb);

    boolean disconnect(String name, IEnterpriseStatusCallback cb);

    String getErrorString(String name);

    CertificateInfo getCACertificate(String name);

    CertificateInfo getUserCertificate(String name);

    boolean setUserCertificate(String name, byte[] userCert, String password);

    boolean setCACertificate(String name, byte[] caCert, String password);

    /**
     * Takes the connection object first and the profile name second, unlike the name-first order
     * of the other profile methods.
     */
    boolean createConnection(MocKeyVpnConnection conn, String profileName);

    MocKeyVpnConnection getConnection(String profileName);

    boolean canConnect();

    int setCheckCertUnkRevok(boolean revok);
    int getCheckCertUnkRevok();
    int setCheckCertSubName(boolean subname);
    int getCheckCertSubName();
    int setCheckCertKeyUsage(boolean keyUsg);
    int getCheckCertKeyUsage();
}
