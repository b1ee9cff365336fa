package com.melletra.vpn.android.gui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.logger.LoggerField;

/**
 * This activity handles incoming notifications. It logs the
 * notification's ID and KEY extras and finishes as soon as it starts.
 */
public class NotificationActivity extends Activity 
{
	private final static String TAG = NotificationActivity.class.getSimpleName();
	private final static Logger LOG = Logger.getInstance();
	private int m_id;
	private String m_key;
	
	/* Activity lifecycle methods */
	@Override
	protected void onPause()
	{
    	LOG.d(TAG, "onPause(vv)");
        super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		LOG.d(TAG, "onResume(^^)");
        super.onResume();
	}
	
	@Override
	public void onStart()
	{
		LOG.d(TAG, "onStart(^^)");
        super.onStart();
        
        // Calling finish here closes the activity as soon as it starts, so it never stays on
        // screen. onStop and onDestroy follow.
        finish();
	}
	
	@Override
	protected void onStop()
	{
		LOG.d(TAG, "onStop(vv)");
		super.onStop();
	}
	
	/**
	 * This method will be called the first time an activity is created. This method initializes the activity.
	 */
	@Override
	public void onCreate(Bundle state) 
	{
		LOG.d(TAG, "onCreate(^^)");
		super.onCreate(state);
		LOG.setLogLevel(TAG, LoggerField.LOG_LEVEL_DEBUG);
		
		Intent intent = getIntent();
		if (intent == null){
		  m_id = -1;
		  m_key = null;
		} else {
		  // A missing ID reads as -1 and a missing KEY as null, the same values used when there is
		  // no intent.
		  m_id = intent.getIntExtra("ID", -1);
		  m_key = intent.getStringExtra("KEY");
		}
		LOG.d(TAG, "id=" + m_id + "   key=" + m_key);
	}
	
    /**
     * This method is called when the activity is terminating.
     */
	@Override
	public void onDestroy() 
	{
		LOG.d(TAG, "onDestroy(vv)");
		super.onDestroy();
	}
}
