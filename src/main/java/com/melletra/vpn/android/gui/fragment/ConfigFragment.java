package com.melletra.vpn.android.gui.fragment;

import com.melletra.vpn.android.gui.model.CertInfo;
import com.melletra.vpn.android.gui.model.VpnConfigInfo;

/**
 * Interface to allow callers to update any config fragment
 */
public interface ConfigFragment {

	/**
	 * Pushes the config, the set-only flag and certificate details into an implementing
	 * fragment.
	 */
	public void updateInfo(VpnConfigInfo info, boolean setOnly, CertInfo certInfo);
	
}
