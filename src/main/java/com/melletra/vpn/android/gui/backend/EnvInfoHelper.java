/*
 * Reads and writes environment records and VPN data records on streams. Each reader first consumes
 * a version tag and passes the rest of the stream to EnvInfo_1_0 only if the tag matches its
 * version string; otherwise it logs and returns null. The writers call EnvInfo_1_0 directly, and
 * EnvInfo_1_0 writes the tag itself.
 */
package com.melletra.vpn.android.gui.backend;

import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.model.VpnEnvInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EnvInfoHelper
{
    private static final String TAG = EnvInfoHelper.class.getSimpleName();
	private static final Logger LOG = Logger.getInstance();

    public static void marshall(VpnEnvInfo env, OutputStream connOut) throws IOException {

			EnvInfo_1_0.marshall(env, connOut);
    }

    public static VpnEnvInfo unmarshall(InputStream connIn) throws IOException {
		
		VpnEnvInfo env = null;
	
		// The tag is consumed here, so EnvInfo_1_0.unmarshall starts reading at the notification
		// id.
		String val = StringFormatter.unmarshallString(connIn);
		if(val == null) {
		LOG.e(TAG, "unmarshall: Failed to extract initial string!");
		} else if(val.equals(EnvInfo_1_0.ENV_INFO_VERSION)) {
		
		LOG.d(TAG, "Version 1.0");
		env = EnvInfo_1_0.unmarshall(connIn);
		
		} else {
		LOG.e(TAG, "unmarshall: Umatched version:" + val);
		}
	
		return env;
    }
	
	public static VpnData read(InputStream ins) throws IOException
	{
		VpnData res = null;
		
		String val = StringFormatter.unmarshallString(ins);
		if(val == null) {
			LOG.e(TAG, "unmarshall: Failed to extract initial string!");
		} else if(val.equals(EnvInfo_1_0.ENV_INFO_VERSION)) {
			
			LOG.d(TAG, "Version 1.0");
			// As with unmarshall, the tag has already been read, so readData starts at the VPN
			// name.
			res = EnvInfo_1_0.readData(ins);
		
		} else {
			LOG.e(TAG, "unmarshall: Umatched version:" + val);
		}
		
		return res;
	}
	
	public static void write(OutputStream outs, VpnData data) throws IOException
	{
		EnvInfo_1_0.writeData(data, outs);
	}
}
