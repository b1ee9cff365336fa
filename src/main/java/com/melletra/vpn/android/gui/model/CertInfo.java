/*
 * Mutable holder that pairs the original and current certificate state: loaded flags, certificate
 * types, certificate data and authentication method. The constructor sets the original method and
 * both original types to -1.
 */
package com.melletra.vpn.android.gui.model;

import java.util.ArrayList;

public class CertInfo {

    public boolean origCaCertLoaded = false;
    public boolean origUsrCertLoaded = false;
    public boolean currCaCertLoaded = false;
    public boolean currUsrCertLoaded = false;

    public int origAuthMethod;
    public int origCaCertType;
    public int origUsrCertType;
    public String currCertData = "";
    public ArrayList<String> currUsrCertData = null;
    public int currAuthMethod = VpnConfigInfo.AUTH_CERT;

    public CertInfo() {
        currCaCertLoaded = false;
        currUsrCertLoaded = false;

        origAuthMethod = -1;
        origCaCertType = -1;
        origUsrCertType = -1;
    }
}
