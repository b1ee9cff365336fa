package com.melletra.vpn.android.keyvpn;

import com.melletra.vpn.android.keyvpn.CertificateInfo;
import com.melletra.vpn.android.keyvpn.IEnterpriseStatusCallback;
import com.melletra.vpn.android.keyvpn.MocKeyVpnConnection;

/** The VPN service's profile, connection and certificate calls; the last int is the user (always 0). */
interface IEnterpriseMelletraVpnService {
    boolean createConnection(in MocKeyVpnConnection conn, String profileName, int user);
    MocKeyVpnConnection getConnection(String profileName, int user);
    List<MocKeyVpnConnection> getAllConnections(int user);
    boolean removeConnection(String profileName, IEnterpriseStatusCallback cb, int user);
    String getState(String profileName, int user);
    String getErrorString(String profileName, int user);
    int isAdminProfile(String profileName, int user);
    boolean startConnection(String profileName, IEnterpriseStatusCallback cb, int user);
    boolean stopConnection(String profileName, IEnterpriseStatusCallback cb, int user);
    boolean setCACertificate(String profileName, in byte[] cert, String password, int user);
    boolean setUserCertificate(String profileName, in byte[] pkcs12, String password, int user);
    CertificateInfo getCACertificate(String profileName, int user);
    CertificateInfo getUserCertificate(String profileName, int user);
    int setCertificateValidationCheck(in List<String> options, boolean enable);
    int getCertificateValidationStatus(String option);
}
