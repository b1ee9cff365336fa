package com.melletra.vpn.android.gui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.melletra.vpn.android.gui.control.MasterControl;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.logger.LoggerField;

/**
 * Model class for all Activities within this application.
 * Since, within this application, we don't show multiple
 * activities concurrently, the MasterControl class is used to
 * navigate between Activities. An activity adds itself to a
 * stack in the MasterControl class through pushThisActivity.
 */

public abstract class ModelActivity extends Activity implements BaseActivity
{
    protected int m_ActivityState;
    
    protected int m_Request;
    protected int m_Action;
    
    protected String m_ViewName;
    protected String m_ViewParent;
    
    
    protected boolean m_OnCreateDone;
    protected boolean m_OnFinishedDone;

    
    protected ImageView myImageView;
    protected View m_View;
	
    private final static String TAG = ModelActivity.class.getSimpleName();
    private final static Logger LOG = Logger.getInstance();
    
    private static final boolean DEBUG=true;
    
    //Set while MasterControl is pushing or popping this activity.
    protected boolean m_ControlPushing;
    protected boolean m_ControlPopping;
    
    protected void pushThisActivity(ModelActivity ma)
    {
    	//This uses the controlled push instead of android push.
    	LOG.d(TAG, "pushThisActivity(^^)");
    	MasterControl.getInstance().pushActivity(this);
    }
    

    protected void popThisActivity(ModelActivity ma)
    {
    	//This uses the controlled pop instead of android pop.
    	//Thus to ensure to not do a double pop when control
    	//pops.
    	LOG.d(TAG, "popThisActivity(vv)");
    	
    	// m_ControlPopping is set only by preparePop and is cleared in onCreate. While it is set,
    	// MasterControl is already removing this activity, so a pop here would be a second one.
    	if(!m_ControlPopping){
    		LOG.d(TAG, "popThisActivity() Popping.");
    		MasterControl.getInstance().popActivity();
    	}
    	else
    		LOG.d(TAG, "popThisActivity()  Control is popping. No Pop needed.");
    }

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
	protected void onStart()
	{
		LOG.d(TAG, "onStart(^^)");
        super.onStart();
	}

    @Override
	protected void onStop()
	{
		LOG.d(TAG, "onStop(vv)");
		super.onStop();
		// Every stop, including one caused by a pop, dismisses MasterControl's progress indicator
		// at once.
		MasterControl.getInstance().requestDismissProgressImmediate();
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        LOG.d(TAG, "onCreate(^^)");
        super.onCreate(savedInstanceState);
        LOG.setLogLevel(TAG, LoggerField.LOG_LEVEL_DEBUG);
        
        //turn off title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Bundle extras = null;
        if(getIntent() != null){
        	extras = getIntent().getExtras();
        }
        // Without extras every field falls back to 0 or null, so subclasses must handle a null
        // view name.
        if(extras==null) {
            LOG.w(TAG, "extras is null");
            m_Request =  0;
            m_Action = 0;
            m_ViewName = null;
            m_ViewParent = null;
        } else {
        	// getInt yields 0 for a missing key, and getString yields null.
        	m_Request =  extras.getInt("Request");
            m_Action =  extras.getInt("Action");
            
            m_ViewName = extras.getString("ViewName");
            m_ViewParent = extras.getString("ViewParent");
        }
        LOG.d(TAG, "Request=" + m_Request + ", Action=" + m_Action + "\n" + "ViewName=" + m_ViewName + ", ViewParent=" + m_ViewParent);
        
        // Every creation starts in state 1000 with both control flags cleared.
        m_ActivityState = ActivityField.ON_CREATE;
        m_OnCreateDone = true;
        m_OnFinishedDone = false;
        m_ControlPushing = false;
        m_ControlPopping = false;
        
        //Activity specific tasks should be done in the extended
        //activity. For basic procesing, just do it here
    }
    
    
    @Override
    protected void onDestroy() 
    {
    	LOG.d(TAG, "onDestroy(vv)");
    	
        super.onDestroy();
        
        if(!m_ControlPopping){
        }
    }
    
    
    @Override
    public void preparePop()
    {
    	LOG.d(TAG,"preparePop...");
        LOG.d(TAG,"view name is " + m_ViewName + " state is " + m_ActivityState);
        // Set before MasterControl pops this activity, so popThisActivity then skips its own pop.
        m_ControlPopping = true;
    }
    
    @Override
    public void preparePush()
    {
    	m_ControlPushing = true;
    }
    
	@Override
	public int getAction() 
	{
		return m_Action;
	}
	
	@Override
	public abstract int getType();
	
	@Override
	public abstract void onViewActivate(Activity activity, View view);
	
	@Override
	public String getViewName() 
	{
		return m_ViewName;
	}
	
	@Override
	public void setViewName(String name) 
	{
		m_ViewName = name;
	}
}
