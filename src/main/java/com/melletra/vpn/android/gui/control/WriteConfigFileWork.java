/*
 * Writes one profile record to a fixed file in the top activity's private files directory.
 * VpnInfoHelper.marshall serialises the record into a FileOutputStream, which replaces any earlier
 * content of vpninfo_temp.img. Errors are printed, not rethrown, so the caller gets no sign that
 * the write failed.
 */
package com.melletra.vpn.android.gui.control;

import android.app.Activity;

import com.melletra.vpn.android.gui.backend.VpnInfoHelper;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.model.VpnConfigInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class WriteConfigFileWork implements Work {

	private static final Logger LOG = Logger.getInstance();
	private static final String TAG = WriteConfigFileWork.class.getSimpleName();

	private VpnConfigInfo m_Info;

	public WriteConfigFileWork(VpnConfigInfo info) {
		m_Info = info;
	}

	@Override
	public void performWork() {
		// The record holds the profile's secrets: it goes to the app's own storage.
		String path = ((Activity) MasterControl.getInstance().getTopActivity()).getFilesDir().toString();
		OutputStream fOut = null;
		// The leading slash in the child name still places the file inside the files directory.
		File file = new File(path, "/vpninfo_temp.img");

		LOG.d(TAG, "Writing: " + path + "/vpninfo_temp.img");
		try {
			fOut = new FileOutputStream(file);

			VpnInfoHelper.marshall(m_Info, fOut);

			fOut.flush();
			fOut.close();
			LOG.d(TAG, "Done Writing: " + path + "/vpninfo_temp.img");

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// Closes the stream after a failed write or flush; an error while closing is ignored.
			try { fOut.close(); } catch (IOException ce) { }
		}

	}

}
