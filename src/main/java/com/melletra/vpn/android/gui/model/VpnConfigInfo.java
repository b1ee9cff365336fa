/*
 * Holds one VPN profile as public mutable fields and checks it before use. The constructor fills
 * every field with a default, dup copies a profile, and the static helpers turn positions into
 * phase-1 mode and IKE identity codes and back. ValidateAndCleanupConfig drives the checks: the
 * VPN type, the manual split-tunnel subnets through isIPValid, isSubnetValid and checkSubnet, the
 * server addresses, and then the credentials the chosen AuthMethod needs. Address checks resolve
 * the string on an AsyncTask and block until it returns. The username and password accessors pick
 * the XAuth or L2TP pair by VPNType.
 */
package com.melletra.vpn.android.gui.model;

import android.os.AsyncTask;

import com.melletra.vpn.android.gui.logger.Logger;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class VpnConfigInfo {
	private static final String TAG = VpnConfigInfo.class.getSimpleName();
	private static int DEBUG_everyother_counter = 0;
	private static final Logger LOG = Logger.getInstance();
	private static final boolean DEBUG_EVERYOTHER_FAILURE = false;

	private static final boolean DEBUG_FORCE_TO_GOOD_STATUS = true;

	//~ VPN Type constants
	public static final String VPNTYPE_IPSEC = "ipsec";
	/**
	 * PPTP has a constant, but ValidateAndCleanupConfig returns VALIDATION_QUALITY_BAD for it,
	 * shouldDisplayUnamePasswdPrompt returns false and setUserNamePasswd leaves the object
	 * unchanged.
	 */
	public static final String VPNTYPE_PPTP = "pptp";
	public static final String VPNTYPE_L2TP = "l2tp";
	public static final String VPNTYPE_IPSEC_L2TP = "ipsec_l2tp";

	//~ base IKE parameters
	public static final int ID_AUTO = 0;
	/**
	 * IKE identity type codes; ID_KEYID is 11 rather than 4, so positions 0 to 4 must go through
	 * IKEIDTypeIndexToValue and IKEIDTypeValueToIndex instead of being stored directly.
	 */
	public static final int ID_IPADDR = 1;
	public static final int ID_FQDN = 2;
	public static final int ID_UFQDN = 3;
	public static final int ID_KEYID = 11;

	/**
	 * Result tags returned by IPValidation; the validators compare against them with
	 * String.matches, where these plain letters and digits match only themselves.
	 */
	public static final String TAG_IPV4 = "ipv4";
	public static final String TAG_IPV6 = "ipv6";

	/**
	 * Authentication methods; ValidateAndCleanupConfig requires a server certificate type for
	 * CERT, HYBRIDRSA, both EAP kinds and CAC_BASED, and a client certificate type as well for
	 * CERT alone.
	 */
	public static final int AUTH_INVALID = 0;
	public static final int AUTH_CERT = 1;
	public static final int AUTH_PSK = 2;
	public static final int AUTH_HYBRIDRSA = 3;
	public static final int AUTH_EAP_MD5 = 4;
	public static final int AUTH_EAP_MSCHAP = 5;
	public static final int AUTH_CAC_BASED = 6;

	/**
	 * Phase-1 exchange codes 2 and 4; P1ModeIndexToValue maps positions 0 and 1 onto them.
	 */
	public static final int P1_MAIN = 2;
	public static final int P1_AGGRESSIVE = 4;
	
	/**
	 * Only SPLIT_TUNNEL_MANUAL makes the validator inspect Subnet and SubnetMask.
	 */
	public static final int SPLIT_TUNNEL_DISABLE = 0;
	public static final int SPLIT_TUNNEL_MANUAL = 1;
	public static final int SPLIT_TUNNEL_AUTO = 2;

	public static final int SUITEB_NONE = 0;
	public static final int SUITEB_GCM128 = 1;
	public static final int SUITEB_GCM256 = 2;
	public static final int SUITEB_GMAC128 = 3;
	public static final int SUITEB_GMAC256 = 4;

    // VPN config input validation quality
    public static final int VALIDATION_BAD_SUBNET = -3;
    /**
     * Every failure code is negative, which lets ValidateAndCleanupConfig test a result with rc <
     * 0; VALIDATION_QUALITY_OK is only an interim value inside that method and is never returned.
     */
    public static final int VALIDATION_BAD_IPADDRESS = -2;
    public static final int VALIDATION_QUALITY_BAD = -1;
    public static final int VALIDATION_QUALITY_OK = 0;
    public static final int VALIDATION_QUALITY_GOOD = 1;


	/**
	 * Certificate data formats; FTYPE_EMPTY (-1) means no data is loaded, and the validator treats
	 * it as a missing certificate.
	 */
	public static final int FTYPE_PEM = 0;
	public static final int FTYPE_DER = 1;
	public static final int FTYPE_P12 = 2;
	public static final int FTYPE_CFG = 3;
	public static final int FTYPE_EMPTY = -1;
		
	public String UserCertData;
	public String UserCertPassword;
	public boolean cfgLoad;
	public String VPNId;
	public String VPNName;
	public String VPNType;
	public String ServerIPAddress;
	public String BackupServerIPAddress;
	public Boolean BackupServerEnabled;
	public Boolean isDefaultRouteEnabled;
	public Boolean DeadPeerDetect;
	public Boolean MOBIKEEnabled;
	public Integer AuthMethod;
	public String PreSharedKey;
	public String ServerCertData;
	/**
	 * Client certificate entries; the constructor starts with an empty list and dup hands the same
	 * list object to the copy.
	 */
	public ArrayList<String> ClientCertData;
	public String ClientKeyData;
	public Integer ServerCertDataType;
	public Integer ClientCertDataType;
	public Integer ClientKeyDataType;
	public String CertPassword;
	public Boolean isXAuthOn;
	public String XauthUserName;
	public String XauthPassword;
	public Integer P1Mode;
	public Integer IKEIdType;
	public String IKEIDValue;
	public Boolean isPFS;
	public Integer SplitTunnelType;
	/**
	 * Subnet and SubnetMask are parallel lists where entry i of each forms one subnet/mask pair,
	 * so checkSubnet needs them to be the same non-zero size when split tunneling is manual.
	 */
	public ArrayList<String> Subnet;
	public ArrayList<String> SubnetMask;
	public Integer SuiteBType;
	public Integer P1DHGroup;
	public Integer IKEVersion;
	public String L2TPUserName;
	public String L2TPPassword;
	public String L2TPSecret;
	public Boolean isUserNameSaved;
	public Boolean isPasswordSaved;
	public String VPNOldName;
	public Boolean hasbeenModified;		
	//inner pieces
	public Boolean reloadCACertReqd;
	public Boolean reloadUsrCertReqd;
	public String pkcs12CAPasswd;
	public String pkcs12UsrPasswd;
	public byte[]	bytesCACert;
	public byte[]	bytesUsrCert;
	
	/**
	 * Maps position 0 to P1_MAIN and 1 to P1_AGGRESSIVE; any other position, for example 5, falls
	 * back to P1_MAIN. The while loop runs once and its breaks act as early exits.
	 */
	public static int P1ModeIndexToValue(int ndx) {
		int res = P1_MAIN;
		while (true) {
			if ( ndx == 0) {
				res = P1_MAIN;
				break;
			}
			if ( ndx == 1 ) {
				res = P1_AGGRESSIVE;
				break;
			}
			break;
		}
		return res;
	}
	
	/**
	 * Inverse of P1ModeIndexToValue: P1_AGGRESSIVE (4) gives 1, and every other value, including
	 * P1_MAIN, gives 0.
	 */
	public static int P1ModeValueToIndex (Integer P1) {
		int res = 0;
		if ( ! P1.equals(P1_MAIN) ) {
			if ( P1.equals(P1_AGGRESSIVE)) {			
				res = 1;
			}
		}
		return res;
	}
	
	/**
	 * Positions 0 to 3 map to codes of the same number and position 4 maps to ID_KEYID (11);
	 * out-of-range positions give ID_AUTO.
	 */
	public static int IKEIDTypeIndexToValue (int ndx) {
		int res = ID_AUTO;
		while (true) {
			if ( ndx == 0 ) {
				res = ID_AUTO;
				break;
			}
			if ( ndx == 1 ) {
				res = ID_IPADDR;
				break;
			}
			if ( ndx == 2 ) {
				res = ID_FQDN;
				break;
			}
			if ( ndx == 3 ) {
				res = ID_UFQDN;
				break;
			}
			if ( ndx == 4 ) {
				res = ID_KEYID;
				break;
			}
			break;
		}
		
		return res;
	}
	
	/**
	 * Inverse of IKEIDTypeIndexToValue, so code 11 gives 4; any unknown code gives 0, the ID_AUTO
	 * position.
	 */
	public static int IKEIDTypeValueToIndex (Integer IDT) {
		int res = 0;
		while (true) {
			if ( IDT.equals(ID_AUTO) ) {
				res = 0;
				break;
			}
			if ( IDT.equals(ID_IPADDR) ) {
				res = 1;
				break;
			}
			if ( IDT.equals(ID_FQDN) ) {
				res = 2;
				break;
			}
			if ( IDT.equals(ID_UFQDN) ) {
				res = 3;
				break;
			}
			if ( IDT.equals(ID_KEYID)) {
				res = 4;
				break;
			}
			break;
		}
		return res;
	}
	
	/**
	 * The VPN rule is fully specified and has a default for every parameter
	 */
	public VpnConfigInfo(String name) {
		// Defaults describe an IPsec profile using a pre-shared key with XAuth on, aggressive
		// phase 1, IKE version 1 and no split tunnel. Strings and lists start empty, so a fresh
		// instance fails ValidateAndCleanupConfig with VALIDATION_BAD_IPADDRESS because
		// ServerIPAddress is empty.
		cfgLoad = false;
		VPNName = name;
		VPNType = VPNTYPE_IPSEC;
        ServerIPAddress = "";	
	    BackupServerIPAddress = "";
	    BackupServerEnabled = false;
	    DeadPeerDetect = true;
	    MOBIKEEnabled = true;
	    AuthMethod = AUTH_PSK;
	    PreSharedKey = "";
	    ServerCertData = "";
	    ClientCertData = new ArrayList<String>();
	    ClientKeyData = "";
	    ServerCertDataType = FTYPE_EMPTY;
		ClientCertDataType = FTYPE_EMPTY;
		ClientKeyDataType = FTYPE_EMPTY;
		CertPassword = "";
		isXAuthOn = true;
		XauthUserName = "";
		XauthPassword = "";
		P1Mode = P1_AGGRESSIVE;
		IKEIdType = ID_AUTO;
		IKEIDValue = "";
		isPFS = false;
		SplitTunnelType = SPLIT_TUNNEL_DISABLE;
		Subnet = new ArrayList<String>();
		SubnetMask = new ArrayList<String>();
		SuiteBType = SUITEB_NONE;
		P1DHGroup = 0;
		IKEVersion = 1;
		L2TPUserName = "";
		L2TPPassword = "";
		L2TPSecret = "";
		isUserNameSaved = false;
		isPasswordSaved = false;
		VPNOldName = "";
		hasbeenModified = false;
		reloadCACertReqd = false;
		reloadUsrCertReqd = false;
		pkcs12CAPasswd = null;
		pkcs12UsrPasswd = null;
		bytesCACert = null;
		bytesUsrCert = null;
	}

	/**
	 * Builds the copy through the constructor, then overwrites the configuration fields; fields
	 * not assigned here, such as VPNId, UserCertData, VPNOldName, hasbeenModified, the reload
	 * flags, the PKCS#12 passwords and the certificate bytes, keep whatever the constructor leaves
	 * in them.
	 */
	public VpnConfigInfo dup (){
		VpnConfigInfo res = new VpnConfigInfo(this.VPNName);
		res.AuthMethod = this.AuthMethod;
		res.BackupServerEnabled = this.BackupServerEnabled;
		res.BackupServerIPAddress = this.BackupServerIPAddress;
		// ClientCertData is assigned by reference, so adding to this list changes it in both
		// objects.
		res.ClientCertData = this.ClientCertData;
		res.ClientCertDataType = this.ClientCertDataType;
		res.ClientKeyData = this.ClientKeyData;
		res.ClientKeyDataType = this.ClientKeyDataType;
		res.DeadPeerDetect = this.DeadPeerDetect;
		res.IKEIdType = this.IKEIdType;
		res.IKEIDValue = this.IKEIDValue;
		res.IKEVersion = this.IKEVersion;
		res.isPasswordSaved = this.isPasswordSaved;
		res.isPFS = this.isPFS;
		res.isUserNameSaved = this.isUserNameSaved;
		res.isXAuthOn = this.isXAuthOn;
		res.L2TPPassword = this.L2TPPassword;
		res.L2TPSecret = this.L2TPSecret;
		res.L2TPUserName = this.L2TPUserName;
		res.MOBIKEEnabled = this.MOBIKEEnabled;
		res.P1DHGroup = this.P1DHGroup;
		res.P1Mode = this.P1Mode;
		res.PreSharedKey = this.PreSharedKey;
		res.ServerCertData = this.ServerCertData;
		res.ServerCertDataType = this.ServerCertDataType;
		res.CertPassword = this.CertPassword;
		res.ServerIPAddress = this.ServerIPAddress;
		res.SplitTunnelType = this.SplitTunnelType;
		// Subnet and SubnetMask get new lists, so editing the copy's subnets leaves this object's
		// lists untouched.
		res.Subnet =new  ArrayList<String> ();
		res.Subnet.addAll(this.Subnet);
		res.SubnetMask = new ArrayList<String> ();
		res.SubnetMask.addAll(this.SubnetMask);
		res.SuiteBType = this.SuiteBType;
		res.VPNType = this.VPNType;
		res.XauthPassword = this.XauthPassword;
		res.XauthUserName = this.XauthUserName;
		return res;
	}

	/**
	 * Validates the VpnConfigInfo: VPN type, split tunnel subnets, server
	 * addresses and the authentication settings.
	 *
	 * @return VALIDATION_QUALITY_GOOD on success, otherwise VALIDATION_QUALITY_BAD,
	 *         VALIDATION_BAD_IPADDRESS or VALIDATION_BAD_SUBNET
	 */
	public int ValidateAndCleanupConfig() {
		// Each failing check overwrites rc, so the returned code comes from the last check that
		// failed; for example, a bad mask followed by an empty ServerIPAddress returns
		// VALIDATION_BAD_IPADDRESS.
		int rc;

		//~ bad garbage on the VPN type
		if (VPNType.equals (VPNTYPE_IPSEC)) {
			rc = VALIDATION_QUALITY_OK;
		} 
		else if (VPNType.equals(VPNTYPE_IPSEC_L2TP)) {
			rc = VALIDATION_QUALITY_OK;
		}
		else if (VPNType.equals(VPNTYPE_L2TP)) {
			rc = VALIDATION_QUALITY_OK;
		} else {
			// VPNTYPE_PPTP and any unknown type end here with VALIDATION_QUALITY_BAD.
			rc = VALIDATION_QUALITY_BAD;
		}
		// An unsupported type returns at once, before any address or credential check.
		if (rc < 0) // VPN type not supported
			return rc;
		// From here GOOD stands unless a later check replaces it.
		rc = VALIDATION_QUALITY_GOOD;

		if (SplitTunnelType == SPLIT_TUNNEL_MANUAL) {

            final int OCTET_AMOUNT = 4;
            // Each subnet must split into four dot-separated parts; "10.0.0" has three, which sets
            // VALIDATION_BAD_IPADDRESS and stops this loop, while a four-part string goes on to
            // isIPValid.
            for (String ip : Subnet) {
                String[] ipAddrString = ip.split("\\.");
                if (ipAddrString.length != OCTET_AMOUNT) {
                    rc = VALIDATION_BAD_IPADDRESS;
                    break;
                }
                else
                {
                    // An address that fails isIPValid sets the code but does not break, so the
                    // remaining subnets are still checked.
                    if (!isIPValid(ip)){
                        rc = VALIDATION_BAD_IPADDRESS;
                    }
                }
            }

            // Masks get the same part-count test, then isSubnetValid; failures here give
            // VALIDATION_BAD_SUBNET.
            for (String maskIP : SubnetMask) {
                String[] ipAddrString = maskIP.split("\\.");
                if (ipAddrString.length != OCTET_AMOUNT) {
                    rc = VALIDATION_BAD_SUBNET;
                    break;
                }
                else
                {
                    if (!isSubnetValid(maskIP)){
                        rc = VALIDATION_BAD_SUBNET;
                    }
                }
            }
		}

        // checkSubnet returns true unless split tunneling is manual, so for other types this never
        // changes rc.
        if (!checkSubnet(this)){
            rc = VALIDATION_BAD_SUBNET;
        }

		// BackupServerEnabled is unboxed here, and the backup address is only examined when that
		// flag is set.
		if (BackupServerEnabled && (BackupServerIPAddress.isEmpty() || !isIPValid(this.BackupServerIPAddress))) {
			rc = VALIDATION_BAD_IPADDRESS;
		}
        /* check Server PublicIP */
        if (ServerIPAddress == null || ServerIPAddress.isEmpty() || !isIPValid(this.ServerIPAddress)) {
            // An empty or unresolvable primary server address skips every authentication check
            // below.
            rc = VALIDATION_BAD_IPADDRESS;
        }
        else {
			/* authentication method validation */
			if (AuthMethod == AUTH_CERT ||
					AuthMethod == AUTH_HYBRIDRSA ||
					AuthMethod == AUTH_EAP_MD5 ||
					AuthMethod == AUTH_EAP_MSCHAP ||
					AuthMethod == AUTH_CAC_BASED
			) {
				// Every certificate-based method needs a server certificate; with one present,
				// only AUTH_CERT also requires a client certificate.
				if (ServerCertDataType == FTYPE_EMPTY) {
					rc = VALIDATION_QUALITY_BAD;
				} else if (AuthMethod == AUTH_CERT) {
					if (ClientCertDataType == FTYPE_EMPTY) {
						rc = VALIDATION_QUALITY_BAD;
					}
				}
			} else if (AuthMethod == AUTH_PSK) {
				// PSK needs a non-empty key; its content is not otherwise checked.
				if (PreSharedKey == null || PreSharedKey.length() == 0) {
					rc = VALIDATION_QUALITY_BAD;
				}
			} else {
                // Any other AuthMethod value, such as AUTH_INVALID, passes only when XAuth is on.
                if (!isXAuthOn) {
                    rc = VALIDATION_QUALITY_BAD;
                }
            }
        }
		return rc;
	}

	/**
	 * Determines whether or not the VpnConfigInfo indicates that the user should
	 * be prompted for a username/password, or not.
     *
	 * @return returns true if a username/password is to be prompted, false otherwise
	 */
	public boolean shouldDisplayUnamePasswdPrompt() {
		// IPsec prompts only when XAuth is on, both L2TP types always prompt, and PPTP or unknown
		// types never do; the initial true is replaced on every path.
		boolean res = true;
		//~ bad garbage on the VPN type
		if (VPNType.equals (VpnConfigInfo.VPNTYPE_IPSEC)) {
			res = isXAuthOn;
		} else if (VPNType.equals(VpnConfigInfo.VPNTYPE_IPSEC_L2TP) || VPNType.equals(VpnConfigInfo.VPNTYPE_L2TP)) {
			res = true;
		} else {
			res = false;
		}
		return res;
	}

	/**
	 * Sets up the VpnConfigInfo with the correct values for Username, password and save values
     *
	 * @param  user  the username value
     * @param  passwd the password value
     * @param  saveuser true if the username is to be saved, false otherwise
     * @param  savepasswd true if the password is to be saved, false otherwise
	 */
	public void setUserNamePasswd(String user, String passwd, boolean saveuser, boolean savepasswd) {
		// Credentials go to the XAuth pair for IPsec or the L2TP pair for both L2TP types; for any
		// other type nothing, including the save flags, is changed.
		if (VPNType.equals (VpnConfigInfo.VPNTYPE_IPSEC)) {
			XauthUserName = user;
			XauthPassword = passwd;
			isUserNameSaved=saveuser;
			isPasswordSaved =savepasswd ;
		} else if (VPNType.equals(VpnConfigInfo.VPNTYPE_IPSEC_L2TP) || VPNType.equals(VpnConfigInfo.VPNTYPE_L2TP)) {
			L2TPUserName = user;
			L2TPPassword = passwd;
			isUserNameSaved = saveuser;
			isPasswordSaved = savepasswd;
		}
	}

	/**
	 * Obtains the username type based upon the VPN type (eg. returns ipsec name if VPN type is ipsec)
     *
	 * @return returns the username value as a string
	 */
	public String getUserName() {
		// Returns an empty string when the username is not flagged as saved or the type is
		// unknown; otherwise it returns the XAuth or L2TP name chosen by VPNType.
		return !isUserNameSaved ? "" :
			VPNType.equals(VPNTYPE_IPSEC) ? XauthUserName :
		VPNType.equals(VPNTYPE_IPSEC_L2TP) ? L2TPUserName :
			VPNType.equals(VPNTYPE_L2TP) ? L2TPUserName : "" ;
	}

	/**
	 * Obtains the password type based upon the VPN type (eg. returns ipsec password if VPN type is ipsec)
     *
	 * @return returns the password value as a string
	 */
	public String getPassword() {
		// Same selection as getUserName, gated on isPasswordSaved instead.
		return !isPasswordSaved ? "" :
			VPNType.equals(VPNTYPE_IPSEC) ? XauthPassword :
				VPNType.equals(VPNTYPE_IPSEC_L2TP) ? L2TPPassword :
					VPNType.equals(VPNTYPE_L2TP) ? L2TPPassword : "";
	}

    private boolean isSubnetValid(String inString) {
        boolean res = true;
        byte[] bytes = null;
        try {
            // Any parse or lookup failure returns false instead of propagating.
            InetAddress ip= InetAddress.getByName(inString);
            bytes = ip.getAddress();
        } catch (UnknownHostException | IllegalStateException e) {
            return false;
        }
        catch (Exception e){
            return false;
        }
        boolean isZero = false;
        // a valid mask starts with a one bit and has no one bit after the first zero bit
        if (((bytes[0] & 0x80) >> 7) == 1)
        {
            // Each byte is read from its top bit down, shifting left once per step; isZero carries
            // across bytes, so a zero in one byte forbids ones in every later byte.
            for (byte b:bytes){
                for (int j = 0; j < 8; j++) {
                    if (((b & 0x80) >> 7) == 1 && isZero) {
                        return false;
                    }
                    if (((b & 0x80) >> 7) == 0) {
                        isZero = true;
                    }
                    b <<= 1;
                }
            }
        } else{
            return false;
        }
        return res;
    }

    private boolean isIPValid(String inString) {
        boolean isIpv4Address = true;
        boolean isIpv6Address = true;
        boolean res = true;
        if (!inString.contains(":")) {
            isIpv6Address = false;
        }
        if (!inString.contains(".")) {
            isIpv4Address = false;
        }
        for (int i = 0; i < inString.length(); i++){
            char currChar = inString.charAt(i);
            // Characters above 127 reject the string before any lookup.
            if (currChar < 0 || currChar > 127){
                return false;
            }
            if (isIpv4Address && ((currChar != '.' && currChar < '0') || currChar > '9')) {
                isIpv4Address = false;
            }
            else if (isIpv6Address && (currChar < '0' || (currChar > ':' && currChar < 'A') ||
                    (currChar > 'F' && currChar < 'a') || currChar > 'f')) {
                isIpv6Address = false;
            }
        }
        // A string that qualifies as IPv4 is never tried as IPv6.
        if (isIpv4Address){
            res = validateIpv4Address(inString);
        }
        else if (isIpv6Address) {
            res = validateIpv6Address(inString);
        }
        return res;
    }
    /**
     * Runs IPValidation for IPv4 and blocks on get() until it finishes; a "false" result, an
     * interruption or an execution failure all leave res false, the last two after logging.
     */
    private boolean validateIpv4Address(String inString) {
        boolean res = false;
        try {
            if(new IPValidation(true).execute(inString).get().matches(TAG_IPV4)){
                res = true;
            }
        } catch (InterruptedException ie){
            LOG.e(TAG, "validateIpv4Address: " + ie);
        } catch (ExecutionException ee){
            LOG.e(TAG, "validateIpv4Address: " + ee);
        }
        return res;
    }

    /**
     * IPv6 counterpart of validateIpv4Address, accepting only the ipv6 tag.
     */
    private boolean validateIpv6Address(String inString) {
        boolean res = false;
        try {
            if(new IPValidation(false).execute(inString).get().matches(TAG_IPV6)){
                res = true;
            }
        } catch (InterruptedException ie){
            LOG.e(TAG, "validateIpv6Address: " + ie);
        } catch (ExecutionException ee){
            LOG.e(TAG, "validateIpv6Address: " + ee);
        }
        return res;
    }

    private boolean checkSubnet(VpnConfigInfo vc) {
        boolean res = true;
        if (vc.SplitTunnelType != SPLIT_TUNNEL_MANUAL) {
            res = true;
        } else {
            if (vc.Subnet.size() != vc.SubnetMask.size()){
                res = false;
            } else {
                if (vc.Subnet.size() != 0) {
                    for (int i = 0; i < vc.Subnet.size(); i++){
                        String subnetArr = vc.Subnet.get(i);
                        String maskArr = vc.SubnetMask.get(i);
                        int[] ip = ipAddrParser(subnetArr);
                        int[] mask = ipAddrParser(maskArr);
                        // An entry that ipAddrParser cannot read fails the whole check.
                        if ((ip == null) || (mask == null)) {
                            return false;
                        }

                        for (int j = 0; j < ip.length; j++){
                            if ((ip[j] & mask[j]) != ip[j]){
                                return false;
                            }
                        }

                    }
                } else {
                    res = false;
                }
            }
        }
        return res;
    }

    /**
     * Turns an address into four ints; a dotted string must have exactly four parts, and any part
     * that Integer.parseInt rejects, such as "a", makes the result null.
     */
    private int[] ipAddrParser(String ipAddr){
        int[] parsedIP = new int[4];
        try {
            if (!ipAddr.contains(".")) {
                int ipRepresentation = Integer.parseInt(ipAddr);
                int mask = 0xf000;
                for (int i = 0; i < parsedIP.length; i++) {
                    parsedIP[i] = ipRepresentation & (mask >> i);
                }
            } else {
                String[] ipAddrString = ipAddr.split("\\.");
                if (ipAddrString.length != parsedIP.length) {
                    parsedIP = null;
                } else {
                    for (int i = 0; i < ipAddrString.length; i++) {
                        parsedIP[i] = Integer.parseInt(ipAddrString[i]);
                    }
                }
            }
        } catch (NumberFormatException e){
            parsedIP = null;
        }
        return parsedIP;
    }


    /**
     * AsyncTask whose doInBackground does the name lookup; the validate methods call execute and
     * then get, so their caller still waits for the answer.
     */
    private class IPValidation extends AsyncTask<String, Void, String> {

        boolean isIpv4 = false;

        public IPValidation(boolean ipv4) {
            this.isIpv4 = ipv4;
        }

        @Override
        protected void onPreExecute() {
        }


        @Override
        protected String doInBackground(String... params) {
            // Holds TAG_IPV4 or TAG_IPV6, chosen by the constructor flag, when getAllByName
            // succeeds.
            String ret;
            try
            {
                if (isIpv4) {
                    Inet4Address.getAllByName(params[0]);
                    ret = TAG_IPV4;
                } else {
                    Inet6Address.getAllByName(params[0]);
                    ret = TAG_IPV6;
                }
            }
            catch(Exception e) {
                // Any lookup exception is logged and becomes "false", which matches neither tag.
                ret = "false";
                LOG.e(TAG, "IPValidation: " + e);
            }

            return ret;
        }

        @Override
        protected void onPostExecute(String result) {

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }


}
