/*
 * Writes and reads version 1.0 of the global settings record as a fixed sequence of strings: the
 * tag, then three counters, the auto-start flag and the log level. There are no names or counts,
 * so the reader depends on the writer's field order, and any reordering or addition has to be made
 * in both methods.
 */
package com.melletra.vpn.android.gui.backend;

import com.melletra.vpn.android.gui.model.GlobalInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GlobalInfo_1_0
{
	public static final String GLOBAL_VERSION = "GLOBAL-Version-1.0";

	public static void marshall(GlobalInfo info, OutputStream out) throws IOException
	{
		StringFormatter.marshallString(out, GLOBAL_VERSION);
		StringFormatter.marshallString(out, Integer.toString(info.appVersNum));
		StringFormatter.marshallString(out, Integer.toString(info.appStartTotalCount));
		StringFormatter.marshallString(out, Integer.toString(info.appStartRebootCount));
		
		StringFormatter.marshallString(out, Boolean.toString(info.autoStartIKE));
		StringFormatter.marshallString(out, Integer.toString(info.IKElogLevel));
	}

	/**
	 * Expects the tag to have been read by the caller. If any of the five values is missing, the
	 * whole result is null rather than partly filled.
	 */
	public static GlobalInfo unmarshall(InputStream in) throws IOException
	{
		GlobalInfo res = new GlobalInfo();

		String val = StringFormatter.unmarshallString(in);
		if(val == null) return null;
		res.appVersNum = Integer.parseInt(val);

		val = StringFormatter.unmarshallString(in);
		if(val == null) return null;
		res.appStartTotalCount = Integer.parseInt(val);

		val = StringFormatter.unmarshallString(in);
		if(val == null) return null;
		res.appStartRebootCount = Integer.parseInt(val);
		
		val = StringFormatter.unmarshallString(in);
		if(val == null) return null;
		// parseBoolean gives true only for "true", ignoring case; any other string gives false.
		res.autoStartIKE = (Boolean.parseBoolean(val));
		
		val = StringFormatter.unmarshallString(in);
		if(val == null) return null;
		res.IKElogLevel = (Integer.parseInt(val));
		
		return res;
	}
}
