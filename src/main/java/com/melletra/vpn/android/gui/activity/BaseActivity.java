/*
 * Contract for screens that a master controller stacks: each reports its type, action and view
 * name, and is told before it is pushed or popped.
 */
package com.melletra.vpn.android.gui.activity;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.View;

public interface BaseActivity {
	public int getType();
	public int getAction();
	public String getViewName();
	public void setViewName(String newView); 
	public void preparePop();
	public void preparePush();
	
	public void onViewActivate(Activity parent, View view);
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo);
	
}
