/*
 * Plain holder pairing a VPN profile name with its configuration strings.
 */
package com.melletra.vpn.android.gui.backend;

public class VpnData {
    public String VPNName;
    public String[] VPNConfig;
}
