/*
 * Plain holder for app-wide counters and IKE settings; the constructor zeroes every count and
 * level and turns IKE auto-start off.
 */
package com.melletra.vpn.android.gui.model;

public class GlobalInfo {
	public Integer appVersNum;
	public Integer appStartTotalCount;
	public Integer appStartRebootCount;
	public boolean autoStartIKE;
	public Integer IKElogLevel;
	
	public GlobalInfo() {
		appVersNum		= 0;
		appStartTotalCount  = 0;
		appStartRebootCount = 0;
		autoStartIKE		= false;
		IKElogLevel 		= 0;
	}
}
