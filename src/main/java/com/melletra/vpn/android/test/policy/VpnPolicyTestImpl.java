/*
 * Implements VpnPolicy by forwarding each call to a remote IEnterpriseMelletraVpnService taken
 * from a RemoteVeloServiceConnection that the constructor creates and starts. Each forwarding
 * method fetches the service again. If the service is null, the method returns a fallback value:
 * false, null or -1. Otherwise it makes the call, and if that throws RemoteException it logs the
 * error and returns the same fallback. So a caller cannot tell a missing service or a remote
 * failure from a real negative answer. shutdown ends the connection, and no method here reconnects
 * it.
 */
package com.melletra.vpn.android.test.policy;

import android.content.Context;
import android.os.RemoteException;

import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.logger.LoggerField;
import com.melletra.vpn.android.keyvpn.CertificateInfo;
import com.melletra.vpn.android.keyvpn.IEnterpriseMelletraVpnService;
import com.melletra.vpn.android.keyvpn.IEnterpriseStatusCallback;
import com.melletra.vpn.android.keyvpn.MocKeyVpnConnection;
import com.melletra.vpn.android.test.velo.RemoteVeloServiceConnection;

import java.util.ArrayList;
import java.util.List;

public class VpnPolicyTestImpl implements VpnPolicy {

	private static final String TAG = VpnPolicyTestImpl.class.getSimpleName();
	/**
	 * Shared logger. Every remote failure below is logged under TAG with the exception attached.
	 */
	private static final Logger	LOG	= Logger.getInstance();

	/**
	 * Created once in the constructor. Each method calls getService on it rather than keeping a
	 * reference to the service.
	 */
	private RemoteVeloServiceConnection m_Conn;
    /**
     * Option keys for the certificate validation calls. Each set/get pair below uses exactly one
     * of these three keys.
     */
    private final String KEYVPN_CHECK_CERT_SUBJECT_NAME = "KEYVPN_CHECK_CERT_SUBJECT_NAME";
    private final String KEYVPN_CHECK_CERT_KEYUSAGE  = "KEYVPN_CHECK_CERT_KEYUSAGE";
    private final String KEYVPN_CHECK_CERT_REVOKE_STATUS = "KEYVPN_CHECK_CERT_REVOKE_STATUS";


    /**
     * Package-private, so only code in this package, such as EnterpriseServiceDummy.init, can
     * construct it. Starts connecting to the service at once. isConnected turns true only when the
     * connection object returns a service.
     */
    VpnPolicyTestImpl(Context pctx) {
        LOG.setLogLevel(TAG, LoggerField.LOG_LEVEL_DEBUG);
        m_Conn = new RemoteVeloServiceConnection(pctx);
        m_Conn.connectService();
    }

    /**
     * After this, each method depends on what getService returns and falls back to false, null or
     * -1 when it is null.
     */
    public void shutdown() {
        m_Conn.disconnectService();
    }


    /**
     * True exactly when the connection returns a service, the same test every forwarding method
     * makes before calling out.
     */
    public boolean isConnected() {
        return m_Conn.getService() != null;
    }

    public boolean isWaiting() {
        return m_Conn.isWaiting();
    }

    public boolean canConnect() {
        return m_Conn.canConnect();
    }

    /**
     * Passes cb on to removeConnection. Returns false when no service is available or the call
     * throws, so false does not separate those cases from a refused removal.
     */
    @Override
    public boolean deleteProfile(String name, IEnterpriseStatusCallback cb) {
        IEnterpriseMelletraVpnService serv = m_Conn.getService();

        boolean result = false;

        if (serv != null) {
            try {
                result = serv.removeConnection(name, cb, 0);
            } catch (RemoteException e) {
                LOG.e(TAG, "Service exception", e);
            }
        }

        return result;
    }

    /**
     * Returns null when the service is absent or throws. Otherwise returns whatever state string
     * the service reports for the profile.
     */
    @Override
    public String getState(String name) {
        IEnterpriseMelletraVpnService serv = m_Conn.getService();
        String state = null;

        if (serv != null) {
            try {
                state = serv.getState(name, 0);
            } catch (RemoteException e) {
                LOG.e(TAG, "Service exception", e);
            }
        }

        return state;
    }

    /**
     * Copies the name field of each connection, keeping the service's order. For example, a list
     * of two connections gives a two-element array. Returns null when the service is absent,
     * throws or returns a null list. Returns an empty array for an empty list.
     */
    @Override
    public String[] getVpnList() {
        String[] res = null;
        IEnterpriseMelletraVpnService serv = m_Conn.getService();

        if (serv != null) {
            try {

                List<MocKeyVpnConnection> connectionList = serv.getAllConnections(0);

                if (connectionList != null) {
                    res = new String[connectionList.size()];

                    for (int ind = 0; ind < connectionList.size(); ind++) {
                        res[ind] = connectionList.get(ind).name;
                    }
                } else {
                    LOG.e(TAG, "Recieved NULL connection list!");
                }
            } catch (RemoteException e) {
                LOG.e(TAG, "Service exception", e);
            }
        }

        return res;
    }

    /**
     * Maps the service's int reply to a boolean. A reply of 1 gives true. A reply of -1, or any
     * other value such as 0, leaves res false. A missing service or a RemoteException also gives
     * false.
     */
    @Override
    public boolean isAdminProfile(String name) {
        boolean res = false;

        IEnterpriseMelletraVpnService serv = m_Conn.getService();

        if (serv != null) {
            try {
                int isAdminProfile = serv.isAdminProfile(name, 0);
                if (isAdminProfile == 1) {
                    res = true;
                } else if (isAdminProfile != -1) {
                    res = false;
                }
            } catch (RemoteException e) {
                LOG.e(TAG, "Service exception", e);
            }
        }

        return res;
    }

    /**
     * Asks the service to start the named profile and passes cb through. False covers no service,
     * a remote failure and a refusal alike.
     */
    @Override
    public boolean connect(String name, IEnterpriseStatusCallback cb) {
        boolean result = false;
        IEnterpriseMelletraVpnService msrv;

        msrv = m_Conn.getService();

        if (msrv != null) {
            try {
                result = msrv.startConnection(name, cb,
                        0);
            } catch (RemoteException e) {
                LOG.e(TAG, "Service exception", e);
            }
        }

        return result;
    }

    /**
     * Asks the service to stop the named profile and passes cb through. The result has the same
     * three-way ambiguity as connect.
     */
    @Override
    public boolean disconnect(String name, IEnterpriseStatusCallback cb) {
        boolean result = false;
        IEnterpriseMelletraVpnService msrv;

        msrv = m_Conn.getService();

        if (msrv != null) {
            try {
                result = msrv.stopConnection(name, cb, 0);
            } catch (RemoteException e) {
                LOG.e(TAG, "Service exception", e);
            }
        }

        return result;
    }

    /**
     * Returns null when the service is absent or throws, which looks the same as the service
     * having no error text.
     */
    @Override
    public String getErrorString(String name) {
        String error = null;
        IEnterpriseMelletraVpnService msrv;

        msrv = m_Conn.getService();

        if (msrv != null) {
            try {
                error = msrv.getErrorString(name, 0);
            } catch (RemoteException e) {
                LOG.e(TAG, "Service exception", e);
            }
        }

        return error;
    }

    /**
     * Returns null when no service is available or the remote call fails.
     */
    @Override
    public CertificateInfo getCACertificate(String name) {
        CertificateInfo info = null;
        IEnterpriseMelletraVpnService msrv;

        msrv = m_Conn.getService();

        if (msrv != null) {
            try {
                info = msrv.getCACertificate(name, 0);
            } catch (RemoteException e) {
                LOG.e(TAG, "Service exception", e);
            }
        }

        return info;
    }

    /**
     * Returns null when no service is available or the remote call fails.
     */
    @Override
    public CertificateInfo getUserCertificate(String name) {
        CertificateInfo info = null;
        IEnterpriseMelletraVpnService msrv;

        msrv = m_Conn.getService();

        if (msrv != null) {
            try {
                info = msrv.getUserCertificate(name, 0);
            } catch (RemoteException e) {
                LOG.e(TAG, "Service exception", e);
            }
        }

        return info;
    }

    /**
     * Passes the certificate bytes and password to the service without checking them here. Returns
     * false when no service is available or on RemoteException.
     */
    @Override
    public boolean setCACertificate(String name, byte[] caCert, String password) {
        boolean result = false;
        IEnterpriseMelletraVpnService msrv;

        msrv = m_Conn.getService();

        if (msrv != null) {
            try {
                result = msrv.setCACertificate(name, caCert, password, 0);
            } catch (RemoteException e) {
                LOG.e(TAG, "Service exception", e);
            }
        }

        return result;
    }

    /**
     * Same pattern as setCACertificate, applied to the user certificate.
     */
    @Override
    public boolean setUserCertificate(String name, byte[] userCert, String password) {
        boolean result = false;
        IEnterpriseMelletraVpnService msrv;

        msrv = m_Conn.getService();

        if (msrv != null) {
            try {
                result = msrv.setUserCertificate(name, userCert, password, 0);
            } catch (RemoteException e) {
                LOG.e(TAG, "Service exception", e);
            }
        }

        return result;
    }

    /**
     * Passes the caller's connection object and profile name to the service. Returns false when no
     * service is available or the call throws.
     */
    @Override
    public boolean createConnection(MocKeyVpnConnection conn, String profileName) {
        boolean result = false;
        IEnterpriseMelletraVpnService msrv;

        msrv = m_Conn.getService();

        if (msrv != null) {
            try {
                result = msrv.createConnection(conn, profileName, 0);
            } catch (RemoteException e) {
                LOG.e(TAG, "Service exception", e);
            }
        }

        return result;
    }

    /**
     * Returns null when no service is available or the call throws, so null does not show whether
     * the profile exists.
     */
    @Override
    public MocKeyVpnConnection getConnection(String name) {
        MocKeyVpnConnection conn = null;
        IEnterpriseMelletraVpnService msrv;

        msrv = m_Conn.getService();

        if (msrv != null) {
            try {
                conn = msrv.getConnection(name, 0);
            } catch (RemoteException e) {
                LOG.e(TAG, "Service exception", e);
            }
        }

        return conn;
    }


    /**
     * Wraps the revocation-status key in a one-element list, because setCertificateValidationCheck
     * takes a list of keys, and passes the flag with it. Returns -1 when no service is available
     * or on RemoteException. Otherwise returns the service's int reply unchanged.
     */
    public int setCheckCertUnkRevok(boolean revok) {
        int res = -1;

        IEnterpriseMelletraVpnService msrv = m_Conn.getService();

        if(msrv != null) {
            try {
                List<String> optList = new ArrayList<>();
                optList.add(KEYVPN_CHECK_CERT_REVOKE_STATUS);
                res = msrv.setCertificateValidationCheck(optList, revok);

            } catch (RemoteException e) {
                LOG.e(TAG,"Service exception", e);
            }

        }

        return res;
    }

    /**
     * Queries the single key directly, unlike the setter's list. A service reply of -1 looks the
     * same as a missing service.
     */
    public int getCheckCertUnkRevok() {
    int res = -1;
    IEnterpriseMelletraVpnService msrv = m_Conn.getService();
        if(msrv != null) {
        try {
            res = msrv.getCertificateValidationStatus(KEYVPN_CHECK_CERT_REVOKE_STATUS);

        } catch (RemoteException e) {
            LOG.e(TAG,"Service exception", e);
        }

    }

    return res;

    }

    /**
     * Same pattern as setCheckCertUnkRevok, using the subject-name key.
     */
    public int setCheckCertSubName(boolean subN) {
        int res = -1;
        IEnterpriseMelletraVpnService msrv = m_Conn.getService();

        if(msrv != null) {
            try {
                List<String> optList = new ArrayList<>();
                optList.add(KEYVPN_CHECK_CERT_SUBJECT_NAME);
                res = msrv.setCertificateValidationCheck(optList, subN);

            } catch (RemoteException e) {
                LOG.e(TAG,"Service exception", e);
            }

        }

        return res;

    }

    /**
     * Reads the subject-name check through the same key the setter writes. Returns -1 on no
     * service or failure.
     */
    public int getCheckCertSubName() {

        int res = -1;
        IEnterpriseMelletraVpnService msrv = m_Conn.getService();
        if(msrv != null) {
            try {
                res = msrv.getCertificateValidationStatus(KEYVPN_CHECK_CERT_SUBJECT_NAME);

            } catch (RemoteException e) {
                LOG.e(TAG,"Service exception", e);
            }

        }

        return res;
    }


    /**
     * Same one-key list pattern, using the key-usage option.
     */
    public int setCheckCertKeyUsage(boolean keyUsg) {

        int res = -1;
        IEnterpriseMelletraVpnService msrv = m_Conn.getService();

        if(msrv != null) {
            try {
                List<String> optList = new ArrayList<>();
                optList.add(KEYVPN_CHECK_CERT_KEYUSAGE);
                res = msrv.setCertificateValidationCheck(optList, keyUsg);

            } catch (RemoteException e) {
                LOG.e(TAG,"Service exception", e);
            }
        }

        return res;
    }


    /**
     * Reads the key-usage check through the same key the setter writes. Returns -1 on no service
     * or failure.
     */
    public int getCheckCertKeyUsage() {
        int res = -1;
        IEnterpriseMelletraVpnService msrv = m_Conn.getService();

        if(msrv != null) {
            try {
                res = msrv.getCertificateValidationStatus(KEYVPN_CHECK_CERT_KEYUSAGE);


            } catch (RemoteException e) {
                LOG.e(TAG,"Service exception", e);
            }
        }

        return res;
    }

}
