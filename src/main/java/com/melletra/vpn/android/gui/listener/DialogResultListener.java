package com.melletra.vpn.android.gui.listener;

import android.view.View;

/**
 * Interface for a dialog open/close result
 *
 */
public interface DialogResultListener {

	/**
	 * verifyChange is true only when delivered from onResume after a restore from saved state.
	 */
	public void onViewCreated(View view, boolean verifyChange);
	public void positiveResult();
	public void negativeResult();
	public void onDialogShow();

}
