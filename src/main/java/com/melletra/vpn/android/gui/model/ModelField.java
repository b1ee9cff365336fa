package com.melletra.vpn.android.gui.model;

/**
 * 
 * ModelField is just a place where we define the keys that we use when adding
 * different fields into the Model object.
 * 
 */
public class ModelField {
  //
  // These keys are used to hold the
  // corresponding information
  //
  public static final int INTENT_INPUT_URI              = 100;
  /**
   * Every key must be distinct. Two constants with the same value would overwrite each other's
   * entry in a Model.
   */
  public static final int USER_CONNECTION_VPN           = 3;
  public static final int USER_RETRY_CONNECTION_VPN     = 4;
  public static final int USER_SELECTION_INFO           = 1;
  public static final int USER_VPN_NAME                 = 2;

  //
  // These are used to temporarily hold information during the login 
  // process.
  //
  public static final int ORIG_AUTH_METHOD              = 200;
  public static final int ORIG_CACERT_LOADED            = 201;
  public static final int ORIG_USRCERT_LOADED           = 202;

  // constants only - never instantiated
  private ModelField() {}

}
