/*
 * A Parcelable profile record passed to and from the VPN service. writeToParcel writes eight
 * strings, a six-entry boolean array, a seven-entry int array and the route list, and CREATOR
 * reads them back in the same order. A field added to one side must therefore be added at the same
 * place on the other. Nulls are smoothed on the way in: null strings become "" and a null route
 * list becomes an empty list.
 */
package com.melletra.vpn.android.keyvpn;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A VPN profile as the VPN service keeps it. Strings read from a parcel are never null, and
 * forwardRoutes ("subnet/mask" entries) is never null.
 */
public class MocKeyVpnConnection implements Parcelable {

    public String name, host, groupname, username, password, psk, id, backupVPNServer;
    public boolean isUserAuthEnabled, pfs, deadPeerDetect, mobikeEnabled, isDefaultrouteEnabled,
            backupServerEnabled;
    public int p1Mode, authMethod, ikeVersion, iPSecIDType, p1DHGroup, splitTunnelType, SuiteBType;
    public List<String> forwardRoutes = new ArrayList<String>();

    public MocKeyVpnConnection() {
    }

    public static final Creator<MocKeyVpnConnection> CREATOR = new Creator<MocKeyVpnConnection>() {
        public MocKeyVpnConnection createFromParcel(Parcel in) {
            MocKeyVpnConnection c = new MocKeyVpnConnection();
            // The index order here must match the array in writeToParcel; swapping two entries
            // would silently exchange their values.
            String[] s = new String[8];
            for (int i = 0; i < s.length; i++) {
                s[i] = in.readString();
                if (s[i] == null) {
                    s[i] = "";
                }
            }
            c.name = s[0];
            c.host = s[1];
            c.groupname = s[2];
            c.username = s[3];
            c.password = s[4];
            c.psk = s[5];
            c.id = s[6];
            c.backupVPNServer = s[7];
            // The arrays are read by fixed index, so a parcel written with fewer entries throws
            // ArrayIndexOutOfBoundsException.
            boolean[] b = in.createBooleanArray();
            c.isUserAuthEnabled = b[0];
            c.pfs = b[1];
            c.deadPeerDetect = b[2];
            c.mobikeEnabled = b[3];
            c.isDefaultrouteEnabled = b[4];
            c.backupServerEnabled = b[5];
            int[] n = in.createIntArray();
            c.p1Mode = n[0];
            c.authMethod = n[1];
            c.ikeVersion = n[2];
            c.iPSecIDType = n[3];
            c.p1DHGroup = n[4];
            c.splitTunnelType = n[5];
            c.SuiteBType = n[6];
            List<String> routes = in.createStringArrayList();
            // A list written by writeStringList(null) reads back as null, which is replaced here
            // so forwardRoutes is never null after unparcelling.
            c.forwardRoutes = routes != null ? routes : new ArrayList<String>();
            return c;
        }

        public MocKeyVpnConnection[] newArray(int size) {
            return new MocKeyVpnConnection[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings written as null come back as "" through CREATOR.
        for (String s : new String[] {name, host, groupname, username, password, psk, id, backupVPNServer}) {
            dest.writeString(s);
        }
        dest.writeBooleanArray(new boolean[] {isUserAuthEnabled, pfs, deadPeerDetect, mobikeEnabled,
                isDefaultrouteEnabled, backupServerEnabled});
        dest.writeIntArray(new int[] {p1Mode, authMethod, ikeVersion, iPSecIDType, p1DHGroup,
                splitTunnelType, SuiteBType});
        dest.writeStringList(forwardRoutes);
    }
}
