package com.melletra.vpn.android.keyvpn;

/** Out-of-band utilities of the VPN service. */
interface IKeyVPNServiceUtils {
    int verifyCACertificate(in byte[] cert, String password);
    boolean verifyUserCertificate(in byte[] pkcs12, String password);
    String getLogs(int maxLines);
}
