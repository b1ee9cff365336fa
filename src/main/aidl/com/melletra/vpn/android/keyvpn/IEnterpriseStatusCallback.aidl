package com.melletra.vpn.android.keyvpn;

/** Status reports of the VPN service: 1 idle, 2 connecting, 3 disconnecting, 4 connected, 5 failed. */
interface IEnterpriseStatusCallback {
    void updateStatus(String profileName, int status, String error);
}
