package com.melletra.vpn.android.gui.model;

import com.melletra.vpn.android.utils.lang.StringUtils;

/**
 * Checked exception for rejected model input. The static checks below throw it with the message
 * that the caller passes in.
 */
public class InvalidDataModelInput extends java.lang.Exception {
	private static final long serialVersionUID = 1L;

	//
    // Constructors
    //
    public InvalidDataModelInput(String aMsg) { 
        super(aMsg); 
    }

    public InvalidDataModelInput() { 
        super();
    }

    //
    // Throws an exception if the input parameter is null
    //
    public static void checkNonNull(String aTestStr, String aMsg) throws InvalidDataModelInput {
        // Only null is rejected here. An empty or blank string passes, so use the checks below
        // when a value is required.
        if (null == aTestStr) {
            throw new InvalidDataModelInput(aMsg);
        }
    }
    
    //
    // Throws an exception if the string is null or an empty string
    //
    public static void checkNotEmpty(String aTestStr, String aMsg) throws InvalidDataModelInput {
        if (StringUtils.isEmpty(aTestStr)) {
            throw new InvalidDataModelInput(aMsg);
        }
    }

    //
    // Throws an exception if the string is null or an empty or blank 
    // string
    //
    public static void checkNotTrimmedNotEmpty(String aTestStr, String aMsg) throws InvalidDataModelInput {
        if (StringUtils.isTrimmedEmpty(aTestStr)) {
            throw new InvalidDataModelInput(aMsg);
        }
    }

}
