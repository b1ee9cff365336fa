/*
 * Converts a VPN profile between its stored stream form and the connection object used to set up a
 * tunnel. Writing hands off to VpnInfo_1_0, which starts the stream with its version tag. Reading
 * consumes that tag here and then passes the rest of the stream to the matching VpnInfo_1_0
 * reader, so those readers expect the tag to be gone already. The two convert methods copy fields
 * one by one between VpnConfigInfo and MocKeyVpnConnection. They also translate manual
 * split-tunnel routes between parallel subnet and mask lists and single "subnet/mask" strings.
 */
package com.melletra.vpn.android.gui.backend;

import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.model.VpnConfigInfo;
import com.melletra.vpn.android.keyvpn.MocKeyVpnConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class VpnInfoHelper {
    private static final String TAG = VpnInfoHelper.class.getSimpleName();
    private static final Logger LOG = Logger.getInstance();

    public static void marshall(VpnConfigInfo info, OutputStream out) throws IOException {
        VpnInfo_1_0.marshall(info, out);
    }


    /**
     * Returns null, after logging, when no version string can be read or when the tag is not
     * VPN_INFO_VERSION, so callers must check the result before use.
     */
    public static VpnConfigInfo unmarshall(InputStream in) throws IOException {
        VpnConfigInfo info = null;
        String version = StringFormatter.unmarshallString(in);

        if (version == null) {
            LOG.e(TAG, "unmarshall: Failed to extract initial string!");
        } else if (version.equals(VpnInfo_1_0.VPN_INFO_VERSION)) {
            LOG.d(TAG, "Version 1.0");
            info = VpnInfo_1_0.unmarshall(in);
        } else {
            LOG.e(TAG, "unmarshall: Umatched version:" + version);
        }

        return info;
    }

    public static void write(VpnData data, OutputStream out) throws IOException {
        VpnInfo_1_0.writeData(data, out);
    }

    /**
     * Uses the same version dispatch as unmarshall, but yields the pair strings unparsed in a
     * VpnData; it is the reading half of write.
     */
    public static VpnData read(InputStream in) throws IOException {
        VpnData data = null;
        String version = StringFormatter.unmarshallString(in);

        if (version == null) {
            LOG.e(TAG, "unmarshall: Failed to extract initial string!");
        } else if (version.equals(VpnInfo_1_0.VPN_INFO_VERSION)) {
            LOG.d(TAG, "Version 1.0");
            data = VpnInfo_1_0.readData(in);
        } else {
            LOG.e(TAG, "unmarshall: Umatched version:" + version);
        }

        return data;
    }

    /**
     * Builds a new connection from the profile field by field. Forward routes are filled only for
     * a manual split tunnel whose subnet and mask lists have the same length.
     */
    public static MocKeyVpnConnection convertToConnection(String key, VpnConfigInfo info) {
        MocKeyVpnConnection connection = new MocKeyVpnConnection();

        connection.name                 =   info.VPNName;
        connection.host                 =   info.ServerIPAddress;
        connection.groupname            =   info.IKEIDValue;
        connection.username             =   info.XauthUserName;
        connection.password             =   info.XauthPassword;

        connection.isUserAuthEnabled    = info.isXAuthOn;
        connection.p1Mode               = info.P1Mode;
        connection.authMethod           = info.AuthMethod;
        connection.ikeVersion           = info.IKEVersion;
        connection.pfs                  = info.isPFS;
        connection.psk                  = info.PreSharedKey;

        connection.iPSecIDType          = info.IKEIdType;
        connection.id                   = info.VPNId;
        connection.p1DHGroup            = info.P1DHGroup;

        connection.deadPeerDetect       = info.DeadPeerDetect;
        connection.mobikeEnabled        = info.MOBIKEEnabled;

        connection.splitTunnelType      = info.SplitTunnelType;
        connection.SuiteBType           = info.SuiteBType;

        // Set to true whatever the profile holds; info.isDefaultRouteEnabled is not read here,
        // though convertFromConnection copies the flag back.
        connection.isDefaultrouteEnabled = true;

        connection.backupServerEnabled  = info.BackupServerEnabled;
        connection.backupVPNServer      = info.BackupServerIPAddress;

        // Split tunnel type 1: build the forward routes as "subnet/mask"
        if ((info.SplitTunnelType.intValue() == VpnConfigInfo.SPLIT_TUNNEL_MANUAL) &&
                (info.Subnet.size() == info.SubnetMask.size())) {
            connection.forwardRoutes = new ArrayList<String>();
            for (int i = 0; i < info.Subnet.size(); i++) {
                String fw_route = info.Subnet.get(i) + "/" + info.SubnetMask.get(i);
                connection.forwardRoutes.add(fw_route);
            }
        }

        return connection;
    }

    /**
     * Builds a profile from a connection, passing key to the VpnConfigInfo constructor; c.name is
     * not copied. Routes are split back into subnet and mask lists only for a manual split tunnel
     * with at least one route; otherwise the lists are left as the constructor made them.
     */
    public static VpnConfigInfo convertFromConnection(String key, MocKeyVpnConnection c) {
        VpnConfigInfo info = new VpnConfigInfo(key);

        info.ServerIPAddress = c.host;
        info.IKEIDValue =   c.groupname;
        info.XauthUserName = c.username;
        info.XauthPassword = c.password;

        info.isXAuthOn = c.isUserAuthEnabled;
        info.P1Mode = c.p1Mode;
        info.AuthMethod = c.authMethod;
        info.IKEVersion = c.ikeVersion;
        info.isPFS = c.pfs;
        info.PreSharedKey = c.psk;

        info.IKEIdType = c.iPSecIDType;

        info.VPNId = c.id;

        info.P1DHGroup = c.p1DHGroup;
        info.DeadPeerDetect = c.deadPeerDetect;
        info.MOBIKEEnabled = c.mobikeEnabled;

        info.SplitTunnelType = c.splitTunnelType;
        info.SuiteBType = c.SuiteBType;

        info.isDefaultRouteEnabled = c.isDefaultrouteEnabled;
        info.BackupServerEnabled = c.backupServerEnabled;
        info.BackupServerIPAddress = c.backupVPNServer;

        if ((info.SplitTunnelType.intValue() == VpnConfigInfo.SPLIT_TUNNEL_MANUAL) &&
                (c.forwardRoutes.size() > 0)) {
            info.Subnet = new ArrayList<String>();
            info.SubnetMask = new ArrayList<String>();

            for (int i = 0; i < c.forwardRoutes.size(); i++) {
                // Split up address and mask
                String fw_route = c.forwardRoutes.get(i);
                String[] parsed = fw_route.split("/");
                if ((parsed != null) && (parsed.length == 2)) {
                    if (parsed[0] != null) {
                        info.Subnet.add(parsed[0]);
                    } else {
                        info.Subnet.add("");
                    }

                    if (parsed[1] != null) {
                        info.SubnetMask.add(parsed[1]);
                    } else {
                        info.SubnetMask.add("");
                    }
                } else {
                    // One malformed route throws away every route parsed so far and turns split
                    // tunnelling off, so the profile never carries partial lists.
                    LOG.e(TAG, "Parser error of subnet string " + fw_route);
                    info.Subnet = null;
                    info.SubnetMask = null;
                    info.SplitTunnelType = VpnConfigInfo.SPLIT_TUNNEL_DISABLE;
                    return info;
                }
            }
        }
        return info;
    }
}
