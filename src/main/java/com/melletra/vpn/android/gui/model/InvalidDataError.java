/*
 * Subclass of InvalidDataModelInput, so callers catching that checked exception also catch this
 * one.
 */
package com.melletra.vpn.android.gui.model;

public class InvalidDataError extends InvalidDataModelInput {
	private static final long serialVersionUID = 1L;

	public InvalidDataError() { super(); }
    public InvalidDataError(String str) { super(str); }
}
