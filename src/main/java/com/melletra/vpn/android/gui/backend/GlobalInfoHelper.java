/*
 * Reads and writes the global settings record. unmarshall consumes the version tag and calls
 * GlobalInfo_1_0 only if it matches GLOBAL_VERSION; otherwise it logs and returns null. marshall
 * delegates directly, and GlobalInfo_1_0 writes the tag itself.
 */
package com.melletra.vpn.android.gui.backend;

import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.model.GlobalInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GlobalInfoHelper
{
    private static final String TAG = GlobalInfoHelper.class.getSimpleName();
    private static final Logger LOG = Logger.getInstance();

	public static void marshall(OutputStream outs, GlobalInfo data) throws IOException
	{
		GlobalInfo_1_0.marshall(data, outs);
	}

	public static GlobalInfo unmarshall(InputStream in) throws IOException
	{
		GlobalInfo info = null;

		String val = StringFormatter.unmarshallString(in);
		if(val == null) {
			LOG.e(TAG, "unmarshall: Failed to extract initial string!");
		} else if(val.equals(GlobalInfo_1_0.GLOBAL_VERSION)) {

			// The tag is already consumed, so GlobalInfo_1_0.unmarshall starts at appVersNum.
			info = GlobalInfo_1_0.unmarshall(in);

		} else {
			LOG.e(TAG, "unmarshall: Umatched version:" + val);
		}
		return info;
	}
}
