package com.melletra.vpn.android.gui.model;

import android.content.SharedPreferences;

/*
 * 
 * Interface that needs to be implemented in order to store and load
 * persistent information for the application.
 * 
 */
public interface PersistentInfo {
  /**
   * Each operation receives the SharedPreferences to work on and reports its outcome as a boolean.
   */
  public boolean store(SharedPreferences preferences) ;
  public boolean load(SharedPreferences preferences) ;
  public boolean addToModel(SharedPreferences preferences, Model model);
}
