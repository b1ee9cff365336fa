/*
 * Keeps one shared VpnPolicyTestImpl and one RemoteVeloCallback in static fields, so any caller in
 * the process reaches the same objects. setContext must run before init, because init passes the
 * stored context to the policy constructor. init creates each object only if it is missing.
 * releasePolicy shuts the policy down and clears it, but the callback stays.
 */
package com.melletra.vpn.android.test.policy;

import android.content.Context;

import com.melletra.vpn.android.test.velo.RemoteVeloCallback;

public class EnterpriseServiceDummy {

    private static VpnPolicyTestImpl m_Policy;
    private static Context m_Ctx;
    private static RemoteVeloCallback m_Callback;

    public static void setContext(Context ctx) {
        m_Ctx = ctx;
    }

    public static VpnPolicy getPolicy() {
        return m_Policy;
    }

    public static RemoteVeloCallback getCallback() {
        return m_Callback;
    }

    public static void releasePolicy() {
        if (m_Policy != null) {
            m_Policy.shutdown();
            m_Policy = null;
        }
    }

    public static void init() {
        if (m_Policy == null) {
            m_Policy = new VpnPolicyTestImpl(m_Ctx);
        }
        if (m_Callback == null) {
            m_Callback = new RemoteVeloCallback();
        }
    }

    /**
     * Returns false before init and after releasePolicy, since the policy field is then null.
     */
    public static boolean isConnected() {
        if (m_Policy != null) {
            return m_Policy.isConnected();
        }
        return false;
    }

    public static boolean canConnect() {
        if (m_Policy != null) {
            return m_Policy.canConnect();
        }
        return false;
    }


}
