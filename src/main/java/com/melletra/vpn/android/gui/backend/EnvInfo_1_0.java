/*
 * Defines version 1.0 of two string-based stream layouts. The environment layout is: the version
 * tag, the notification id, a pair count, then that many name/value pairs. The data layout is: the
 * version tag, the VPN name, a count, then that many config strings. Each writer emits the tag,
 * but each reader expects the caller to have consumed it already.
 */
package com.melletra.vpn.android.gui.backend;

import com.melletra.vpn.android.gui.model.VpnEnvInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EnvInfo_1_0
{
    public static final String ENV_INFO_VERSION = "EnvVersion-1.0";

    public static final String NAME_CURRSTATE = "CURRSTATE";
    public static final String NAME_PREVSTATE = "PREVSTATE";
    public static final String NAME_NCONNECT = "NCONN";
    public static final String NAME_CONNSTAMP = "CONNSTAMP";
    public static final String NAME_DISCONNSTAMP = "DISCONNSTAMP";
    public static final String NAME_LASTERROR = "LASTERR";

    /**
     * Must equal the number of marshallNVPair calls in marshall, because readers use this count to
     * know how many pairs to read.
     */
    public static final int TOTAL_PAIRS = 6;

	public static void marshall(VpnEnvInfo env, OutputStream connOut)
	      throws IOException{
		
	    StringFormatter.marshallString(connOut, ENV_INFO_VERSION);
	    
	    StringFormatter.marshallString(connOut,
		Integer.toString(env.notificationId));
	    
	    StringFormatter.marshallString(connOut,
					   Integer.toString(TOTAL_PAIRS));
	    
	    StringFormatter.marshallNVPair(connOut, NAME_CURRSTATE,
					   Integer.toString(env.currState));
	    
	    StringFormatter.marshallNVPair(connOut, NAME_PREVSTATE,
					   Integer.toString(env.previousState));
	    
	    StringFormatter.marshallNVPair(connOut, NAME_NCONNECT,
					   Integer.toString(env.numConnectAttempts));
	    
	    StringFormatter.marshallNVPair(connOut, NAME_CONNSTAMP,
					   Long.toString(env.lastConnectTimestamp));
	    
	    StringFormatter.marshallNVPair(connOut, NAME_DISCONNSTAMP,
					   Long.toString(env.lastDisconnectTimestamp));
	    
	    StringFormatter.marshallNVPair(connOut, NAME_LASTERROR, env.lastErrno);
	}

	public static VpnEnvInfo unmarshall(InputStream connIn) throws IOException
	{
		VpnEnvInfo env = null;

		// A missing id or count gives null.
		String val = StringFormatter.unmarshallString(connIn);
		if(val == null) {
			return env;
		}
		// A non-numeric id or count makes parseInt throw NumberFormatException rather than
		// IOException.
		int id = Integer.parseInt(val);

		env = new VpnEnvInfo(id);

		val = StringFormatter.unmarshallString(connIn);
		if(val == null)
			return null;
		int total = Integer.parseInt(val);

		for(int i = 0 ; i < total ; i++)
		{
			val = StringFormatter.unmarshallString(connIn);
			// If the stream ends partway through the pairs, the entry is returned with only the
			// fields read so far.
			if(val == null)
				return env;

			String name = StringFormatter.getNamePart(val);
			String value = StringFormatter.getValuePart(val);

			// Pairs are matched by name, so their order on the stream does not matter, and unknown
			// names are skipped while still counting toward the total.
			if(NAME_CURRSTATE.equals(name))
			{
				env.currState = Integer.parseInt(value);
			}
			else if(NAME_PREVSTATE.equals(name))
			{
				env.previousState = Integer.parseInt(value);
			}
			else if(NAME_NCONNECT.equals(name))
			{
				env.numConnectAttempts = Integer.parseInt(value);
			}
			else if(NAME_CONNSTAMP.equals(name))
			{
				env.lastConnectTimestamp = Long.parseLong(value);
			}
			else if(NAME_DISCONNSTAMP.equals(name))
			{
				env.lastDisconnectTimestamp = Long.parseLong(value);
			}
			else if(NAME_LASTERROR.equals(name))
			{
				env.lastErrno = value;
			}
		}
		return env;
	}
	
	public static VpnData readData(InputStream in) throws IOException
	{
		VpnData res = new VpnData();
		
		String val = StringFormatter.unmarshallString(in);
		if(val == null) res = null;
		else
		{
			res.VPNName = val;
			val = StringFormatter.unmarshallString(in);
			if(val == null) res = null;
			else
			{
				// A count of 0 yields an empty VPNConfig array rather than null. Any missing entry
				// discards the whole record.
				int total = Integer.parseInt(val);
				res.VPNConfig = new String[total];
				for(int i = 0 ; i < total ; i++)
				{
					val = StringFormatter.unmarshallString(in);
					if(val == null) return null;
					res.VPNConfig[i] = val;
				}
			}
		}
		
		return res;
	}
	
	public static void writeData(VpnData data, OutputStream out) throws IOException
	{
		// Example: name "work" with config {"a","b"} writes "EnvVersion-1.0", "work", "2", "a",
		// "b".
		StringFormatter.marshallString(out, ENV_INFO_VERSION);
		StringFormatter.marshallString(out, data.VPNName);
		int len = data.VPNConfig.length;
		StringFormatter.marshallString(out, Integer.toString(len));
		for(int i = 0 ; i < len ; i++)
		{
			StringFormatter.marshallString(out, data.VPNConfig[i]);
		}
	}
}
