/*
 * A single action with no arguments or result, run through performWork.
 */
package com.melletra.vpn.android.gui.control;

public interface Work {
	public void performWork();

}
