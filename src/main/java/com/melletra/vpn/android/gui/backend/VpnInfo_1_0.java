/*
 * Defines the version 1.0 stream layout for VPN profiles: a version tag, the VPN name, a count of
 * name/value pairs, then that many pair strings. marshall writes every profile field as a named
 * pair. unmarshall reads the name and the count, then matches each pair by its name to fill a
 * VpnConfigInfo; VpnInfoHelper reads the tag before calling it. readData and writeData move the
 * same layout as raw pair strings, so a profile can be copied without interpreting its fields. The
 * count written up front must equal the pairs that follow, because every reader loops on it.
 */
package com.melletra.vpn.android.gui.backend;

import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.model.VpnConfigInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VpnInfo_1_0 {
    /**
     * When true, readData logs the name, the pair count and each pair index as it reads.
     */
    private static final boolean DEBUG = true;
    
    private static final String TAG = VpnInfo_1_0.class.getSimpleName();
    private static Logger LOG = Logger.getInstance();

    /**
     * Written first by marshall and writeData; VpnInfoHelper compares against it to choose this
     * reader.
     */
    public static final String VPN_INFO_VERSION = "VpnInfo-1.0";

    public static final String NAME_VPNTYPE = "VPN_TYPE";
    public static final String NAME_SERVERIPADDRESS = "IPADDRESS";
    public static final String NAME_BACKUPSERVERIPADDRESS = "BACKUPIPADDRESS";
    public static final String NAME_BACKUPSERVERENABLED = "BACKUPENABLED";
    public static final String NAME_DEADPEERDETECT = "DPD";
    public static final String NAME_MOBIKE = "MOBIKE";
    public static final String NAME_L2TPUSER = "L2TP_USER";
    public static final String NAME_L2TPPASSWD = "L2TP_PASSWD";
    public static final String NAME_L2TPSECRET = "L2TP_SECRET";
    public static final String NAME_AUTHMETHOD = "AUTH_METHOD";
    public static final String NAME_PRESHAREDKEY = "PSK";
    public static final String NAME_CACERT = "CA_CERT_FILE";
    /**
     * Prefix only: certificates are written as CLI_CERT_0, CLI_CERT_1 and so on. CLI_CERT_CNT and
     * CLI_CERT_TYPE share this prefix and are told apart by the numeric-suffix check in
     * unmarshall.
     */
    public static final String NAME_CLIENTCERT = "CLI_CERT_";
    public static final String NAME_CLIENTCERTCNT = "CLI_CERT_CNT";
    public static final String NAME_CA_RELOAD_REQD = "CA_RELOAD_REQD";
    public static final String NAME_USR_RELOAD_REQD = "USR_RELOAD_REQD";
    public static final String NAME_CLIENTKEY = "CLI_KEY_FILE";
    public static final String NAME_CACERTTYPE = "CA_CERT_TYPE";
    public static final String NAME_CLIENTCERTTYPE = "CLI_CERT_TYPE";
    public static final String NAME_CLIENTKEYTYPE = "CLI_KEY_TYPE";
    public static final String NAME_CERTPASSWORD = "CERT_PASSWORD";
    public static final String NAME_XAUTH = "XAUTH";
    public static final String NAME_XAUTHUSERNAME = "XAUTH_USER";
    public static final String NAME_XAUTHPASSWORD = "XAUTH_PASSWD";
    public static final String NAME_P1MODE = "IKEP1MODE";
    public static final String NAME_IDTYPE = "ID_TYPE";
    public static final String NAME_IDVALUE = "ID_VALUE";
    public static final String NAME_PFS = "PFS";
    public static final String NAME_SPLITTUNNEL = "SPLIT_TUNNEL";
    /**
     * SUBNET_MASK contains SUBNET, so any reader must test for the mask name first. Indexed names
     * such as SUBNET0 and SUBNET_MASK0 are matched by containment.
     */
    public static final String NAME_SUBNET = "SUBNET";
    public static final String NAME_SUBNETMASK = "SUBNET_MASK";
    public static final String NAME_SUITEBTYPE = "SUITE_B_TYPE";
    public static final String NAME_P1DHGROUP = "P1DHGROUP";
    public static final String NAME_IKEVERSION = "IKEVERSION";
    public static final String NAME_PWD_SAVED = "PWD_SAVED";
    public static final String NAME_USR_SAVED = "USR_SAVED";

    public static final String NAME_USR_CERT = "USR_CERT";
    public static final String NAME_USR_CERT_PASSWORD = "USR_CERT_PASSWORD";

    private static final boolean DEBUG_ENABLE_CONFIG_CERT_DUMP = false;

    /**
     * Number of fixed pairs marshall writes, one per single-valued field including CLI_CERT_CNT.
     * Adding or removing a fixed pair there means changing this number, or readers will stop early
     * or leave pairs unread.
     */
    private static final int NUM_BASIC_PAIRS = 35;

    /**
     * Reads the name line and the pair count, then fills a VpnConfigInfo from each pair. Returns
     * null when the name or the count is missing. Names that match no branch, such as
     * CLI_CERT_CNT, are skipped. A non-numeric count or numeric value throws
     * NumberFormatException.
     */
    public static VpnConfigInfo unmarshall(InputStream in) throws IOException {
    	VpnConfigInfo res;

    	String line = StringFormatter.unmarshallString(in);
    	if (line == null)
    		res = null;
    	else {
    		// The name line goes to the constructor; any field not named in the stream keeps the
    		// value that constructor gives it.
    		res = new VpnConfigInfo(line);
    		line = StringFormatter.unmarshallString(in);
    		if (line == null)
    			res = null;
    		else {
    			// The loop bound comes from the stream, not from the names seen; a count of 0
    			// gives a profile with only the name set.
    			int i, numNVPairs = Integer.parseInt(line);
    			String name, value;
    			for (i = 0; i < numNVPairs; i++) {
		    		// If the stream ends partway through the pairs, the profile filled so far is
		    		// returned rather than null.
		    		line = StringFormatter.unmarshallString(in);
		    		if (line == null) {
		    			return res;
		    		}

		    		name = StringFormatter.getNamePart(line);
		    		value = StringFormatter.getValuePart(line);

		    		// Checked in order, and the first match wins. The SUBNET_MASK containment test
		    		// must stay ahead of the SUBNET one. A CLI_CERT_ name counts as a certificate
		    		// only when the rest of it is all digits: CLI_CERT_2 does, but CLI_CERT_CNT
		    		// and CLI_CERT_TYPE do not. Certificates, subnets and masks are appended in
		    		// stream order, and the index in their names is ignored.
		    		if (NAME_VPNTYPE.equals(name))
		    			res.VPNType = value;
		    		else if (NAME_SERVERIPADDRESS.equals(name))
		    			res.ServerIPAddress = value;
		    		else if (NAME_BACKUPSERVERIPADDRESS.equals(name))
		    			res.BackupServerIPAddress = value;
		    		else if (NAME_BACKUPSERVERENABLED.equals(name)) {
		    			// Only the exact string "true" sets the flag; any other value, including
		    			// "TRUE", stores false. The same rule holds for every boolean pair below.
		    			if (value.equals("true"))
		    				res.BackupServerEnabled = Boolean.valueOf(true);
		    			else
		    				res.BackupServerEnabled = Boolean.valueOf(false);
		    		}
		    		else if (NAME_DEADPEERDETECT.equals(name)) {
		    			if (value.equals("true"))
		    				res.DeadPeerDetect = Boolean.valueOf(true);
		    			else
		    				res.DeadPeerDetect = Boolean.valueOf(false);
		    		}
		    		else if (NAME_MOBIKE.equals(name)) {
		    			if (value.equals("true"))
		    				res.MOBIKEEnabled = Boolean.valueOf(true);
		    			else
		    				res.MOBIKEEnabled = Boolean.valueOf(false);
		    		}
		    		else if (NAME_AUTHMETHOD.equals(name))
		    			res.AuthMethod = Integer.parseInt(value);
		    		else if (NAME_PRESHAREDKEY.equals(name))
		    			res.PreSharedKey = value;
		    		else if (NAME_CACERT.equals(name))
		    			res.ServerCertData = value;
		    		else if (NAME_USR_CERT.equals(name))
		    			res.UserCertData = value;
		    		else if (name.startsWith(NAME_CLIENTCERT) && isNumeric(name.substring(NAME_CLIENTCERT.length())))
		    			res.ClientCertData.add(value);
		    		else if (NAME_CLIENTKEY.equals(name))
		    			res.ClientKeyData = value;
		    		else if (NAME_CACERTTYPE.equals(name))
		    			res.ServerCertDataType = Integer.parseInt(value);
		    		else if (NAME_CLIENTCERTTYPE.equals(name))
		    			res.ClientCertDataType = Integer.parseInt(value);
		    		else if (NAME_CLIENTKEYTYPE.equals(name))
		    			res.ClientKeyDataType = Integer.parseInt(value);
		    		else if (NAME_CERTPASSWORD.equals(name))
		    			res.CertPassword = value;
		    		else if (NAME_USR_CERT_PASSWORD.equals(name))
		    			res.UserCertPassword = value;
		    		else if (NAME_XAUTH.equals(name)) {
		    			if (value.equals("true"))
		    				res.isXAuthOn = Boolean.valueOf(true);
		    			else
		    				res.isXAuthOn = Boolean.valueOf(false);
		    		}
		    		else if (NAME_XAUTHUSERNAME.equals(name))
		    			res.XauthUserName = value;
		    		else if (NAME_XAUTHPASSWORD.equals(name))
		    			res.XauthPassword = value;
		    		else if (NAME_P1MODE.equals(name))
		    			res.P1Mode = Integer.parseInt(value);
		    		else if (NAME_IDTYPE.equals(name))
		    			res.IKEIdType = Integer.parseInt(value);
		    		else if (NAME_IDVALUE.equals(name))
		    			res.IKEIDValue = value;
		    		else if (NAME_PFS.equals(name)) {
		    			if (value.equals("true"))
		    				res.isPFS = Boolean.valueOf(true);
		    			else
		    				res.isPFS = Boolean.valueOf(false);
		    		}
		    		else if (NAME_SPLITTUNNEL.equals(name))
		    			res.SplitTunnelType = Integer.parseInt(value);
		    		else if (name.contains(NAME_SUBNETMASK))
		    			res.SubnetMask.add(value);
		    		else if (name.contains(NAME_SUBNET))
		    			res.Subnet.add(value);
		    		else if (NAME_SUITEBTYPE.equals(name))
		    			res.SuiteBType = Integer.parseInt(value);
		    		else if (NAME_P1DHGROUP.equals(name))
		    			res.P1DHGroup = Integer.parseInt(value);
		    		else if (NAME_IKEVERSION.equals(name))
		    			res.IKEVersion = Integer.parseInt(value);
		    		else if (NAME_L2TPUSER.equals(name))
		    			res.L2TPUserName = value;
		    		else if (NAME_L2TPPASSWD.equals(name))
		    			res.L2TPPassword = value;
		    		else if (NAME_L2TPSECRET.equals(name))
		    			res.L2TPSecret = value;
		    		else if (NAME_PWD_SAVED.equals(name)) {
		    			if (value.equals("true"))
		    				res.isPasswordSaved = Boolean.valueOf(true);
		    			else
		    				res.isPasswordSaved = Boolean.valueOf(false);
		    		}
		    		else if (NAME_USR_SAVED.equals(name)) {
		    			if (value.equals("true"))
		    				res.isUserNameSaved = Boolean.valueOf(true);
		    			else
		    				res.isUserNameSaved = Boolean.valueOf(false);
		    		}
		    		else if (NAME_CA_RELOAD_REQD.equals(name)) {
		    			if (value.equals("true"))
		    				res.reloadCACertReqd = Boolean.valueOf(true);
		    			else
		    				res.reloadCACertReqd = Boolean.valueOf(false);
		    		}
		    		else if (NAME_USR_RELOAD_REQD.equals(name)) {
		    			if (value.equals("true"))
		    				res.reloadUsrCertReqd = Boolean.valueOf(true);
		    			else
		    				res.reloadUsrCertReqd = Boolean.valueOf(false);
		    		}
	    		}
    		}
    	}

    	return res;
    }
    
    /**
     * Reads the same header as unmarshall but keeps each pair string exactly as read, in an array
     * sized by the stored count. Unlike unmarshall, a stream that ends before all pairs are read
     * yields null rather than a partial result. A negative count makes the array allocation throw.
     */
    public static VpnData readData(InputStream in) throws IOException
    {
    	VpnData res;

    	String line = StringFormatter.unmarshallString(in);
    	if (line == null)
    		res = null;
    	else {
    		if (DEBUG) LOG.d(TAG, "name ="+line);
    		res = new VpnData();
    		res.VPNName = line;
    		line = StringFormatter.unmarshallString(in);
    		if (line == null)
    			res = null;
    		else {
    			int i, numNVPairs = Integer.parseInt(line);
    			if (DEBUG) LOG.d(TAG, "Num NV Pairs ="+numNVPairs);
    			res.VPNConfig = new String[numNVPairs];
    			for (i = 0; i < numNVPairs; i++) {
    				if (DEBUG) LOG.d(TAG, "Reading NV-Pair["+i+"]");
		    		line = StringFormatter.unmarshallString(in);
		    		if (line == null)
		    			return null;
		    		// Stored unsplit; the name and value are not separated or checked here.
		    		res.VPNConfig[i] = line;
    			}
    		}
    	}

    	return res;    	
    }

    /**
     * Writes the full profile. Every Boolean and Integer field is turned to text with toString, so
     * each must be non-null. Subnet and SubnetMask must have the same length, because the loop
     * reads a mask for each subnet index.
     */
    public static void marshall(VpnConfigInfo info, OutputStream out) throws IOException {
    	// Count is 35 fixed pairs, plus one per client certificate, plus the subnets and masks.
    	// For example, 2 certificates and 1 subnet with its mask give 35 + 2 + 1 + 1 = 39.
    	int num_pairs = NUM_BASIC_PAIRS;
    	num_pairs += info.ClientCertData.size();
    	num_pairs += info.Subnet.size();
    	num_pairs += info.SubnetMask.size();

        // The tag goes first because VpnInfoHelper consumes it before calling unmarshall.
        StringFormatter.marshallString(out, VPN_INFO_VERSION);
        //VPN Name
        StringFormatter.marshallString(out, info.VPNName);
        //Number of NV Pairs
        StringFormatter.marshallString(out, Integer.toString(num_pairs));
        //NV Pairs
        StringFormatter.marshallNVPair(out, NAME_VPNTYPE, info.VPNType);
        StringFormatter.marshallNVPair(out, NAME_SERVERIPADDRESS, info.ServerIPAddress);
        StringFormatter.marshallNVPair(out, NAME_BACKUPSERVERIPADDRESS, info.BackupServerIPAddress);
        StringFormatter.marshallNVPair(out, NAME_BACKUPSERVERENABLED, info.BackupServerEnabled.toString());
        StringFormatter.marshallNVPair(out, NAME_DEADPEERDETECT, info.DeadPeerDetect.toString());
        StringFormatter.marshallNVPair(out, NAME_MOBIKE, info.MOBIKEEnabled.toString());
        StringFormatter.marshallNVPair(out, NAME_AUTHMETHOD, info.AuthMethod.toString());
        StringFormatter.marshallNVPair(out, NAME_PRESHAREDKEY, info.PreSharedKey);
        StringFormatter.marshallNVPair(out, NAME_CACERT, info.ServerCertData);
        // This count pair is written for readers, but unmarshall ignores it and collects
        // certificates from the indexed names that follow.
        StringFormatter.marshallNVPair(out, NAME_CLIENTCERTCNT, Integer.toString(info.ClientCertData.size()));
        for (int i = 0; i < info.ClientCertData.size(); i++) {
            String name = NAME_CLIENTCERT + Integer.toString(i);
            StringFormatter.marshallNVPair(out, name, info.ClientCertData.get(i));
        }
        StringFormatter.marshallNVPair(out, NAME_CLIENTKEY, info.ClientKeyData);
        StringFormatter.marshallNVPair(out, NAME_CACERTTYPE, info.ServerCertDataType.toString());
        StringFormatter.marshallNVPair(out, NAME_CLIENTCERTTYPE, info.ClientCertDataType.toString());
        StringFormatter.marshallNVPair(out, NAME_CLIENTKEYTYPE, info.ClientKeyDataType.toString());
        StringFormatter.marshallNVPair(out, NAME_XAUTH, info.isXAuthOn.toString());
        StringFormatter.marshallNVPair(out, NAME_XAUTHUSERNAME, info.XauthUserName);
        StringFormatter.marshallNVPair(out, NAME_XAUTHPASSWORD, info.XauthPassword);
        StringFormatter.marshallNVPair(out, NAME_P1MODE, info.P1Mode.toString());
        StringFormatter.marshallNVPair(out, NAME_IDTYPE, info.IKEIdType.toString());
        StringFormatter.marshallNVPair(out, NAME_IDVALUE, info.IKEIDValue);
        StringFormatter.marshallNVPair(out, NAME_PFS, info.isPFS.toString());
        StringFormatter.marshallNVPair(out, NAME_SPLITTUNNEL, info.SplitTunnelType.toString());
        // Written interleaved as SUBNET0, SUBNET_MASK0, SUBNET1 and so on. unmarshall appends each
        // value to its own list, so index i of the two lists stays paired.
        for (int i = 0; i < info.Subnet.size(); i++) {
            String subnetstr = NAME_SUBNET + i;
            String subnetmaskstr = NAME_SUBNETMASK + i;
            StringFormatter.marshallNVPair(out, subnetstr, info.Subnet.get(i));
            StringFormatter.marshallNVPair(out, subnetmaskstr, info.SubnetMask.get(i));
        }
        StringFormatter.marshallNVPair(out, NAME_SUITEBTYPE, info.SuiteBType.toString());
        StringFormatter.marshallNVPair(out, NAME_P1DHGROUP, info.P1DHGroup.toString());
        StringFormatter.marshallNVPair(out, NAME_IKEVERSION, info.IKEVersion.toString());
        StringFormatter.marshallNVPair(out, NAME_L2TPUSER, info.L2TPUserName);
        StringFormatter.marshallNVPair(out, NAME_L2TPPASSWD, info.L2TPPassword);
        StringFormatter.marshallNVPair(out, NAME_L2TPSECRET, info.L2TPSecret);
        StringFormatter.marshallNVPair(out, NAME_PWD_SAVED, info.isPasswordSaved.toString());
        StringFormatter.marshallNVPair(out, NAME_USR_SAVED, info.isUserNameSaved.toString());
        StringFormatter.marshallNVPair(out, NAME_CA_RELOAD_REQD, info.reloadCACertReqd.toString());
        StringFormatter.marshallNVPair(out, NAME_USR_RELOAD_REQD, info.reloadUsrCertReqd.toString());
        StringFormatter.marshallNVPair(out, NAME_CERTPASSWORD, info.CertPassword);
        StringFormatter.marshallNVPair(out, NAME_USR_CERT, info.UserCertData);
        StringFormatter.marshallNVPair(out, NAME_USR_CERT_PASSWORD, info.UserCertPassword);
    }
    
    /**
     * Writes a VpnData back in the layout readData expects. Each stored pair string goes out
     * unchanged through marshallString rather than marshallNVPair, so a readData/writeData round
     * trip copies pairs verbatim. The count is taken from the array length, so it always matches
     * the pairs written.
     */
    public static void writeData(VpnData data, OutputStream out) throws IOException {
        StringFormatter.marshallString(out, VPN_INFO_VERSION);

        //VPN Name
        StringFormatter.marshallString(out, data.VPNName);

        //Number of NV Pairs
        int len = data.VPNConfig.length;
        StringFormatter.marshallString(out, Integer.toString(len));

        //NV Pairs
        for (int i = 0; i < len; i++) {
            StringFormatter.marshallString(out, data.VPNConfig[i]);
        }
    }
    
    /**
     * True only for a non-null, non-empty string in which every character is a digit by
     * Character.isDigit, which also accepts non-ASCII digits. For example, "12" is true, while ""
     * and "1a" are false.
     */
    public static boolean isNumeric(String string) {
	    int length;
	    boolean result;

	    result = false;
	    if ((string != null) && (string.length() != 0)) {
	        length = string.length();
	        for (int i = 0; i < length; i++) {
	            if (!Character.isDigit(string.codePointAt(i))) {
	                return result;
	            }
	        }
	        result = true;
	    }
	    return result;
    }
}
