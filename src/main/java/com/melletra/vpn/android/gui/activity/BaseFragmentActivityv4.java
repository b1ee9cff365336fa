/*
 * Base for fragment activities that a MasterControl singleton keeps on a stack. onCreate hides the
 * title bar and copies the caller's request, action, view name and parent from the Intent extras.
 * It then resets the push and pop flags. popThisActivity asks the controller to pop only when
 * preparePop has not already marked a pop that the controller started, so one pop never runs
 * twice. onStop tells the controller to dismiss any progress indicator at once. Subclasses supply
 * getType and onViewActivate.
 */
package com.melletra.vpn.android.gui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.melletra.vpn.android.gui.control.MasterControl;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.logger.LoggerField;

public abstract class BaseFragmentActivityv4 extends FragmentActivity implements BaseActivity{
	private static final boolean DEBUG = true;
	private static final String TAG = BaseFragmentActivityv4.class.getSimpleName();
	private static final Logger LOG = Logger.getInstance();

	/**
	 * Root view for subclasses to set; it is not assigned here.
	 */
	protected View m_View;

	// the request from the caller Activity
	protected int m_Request;

	// the action from the caller Activity
	protected int m_Action;

	/* the name of this Activity */
	protected String m_ViewName;
	/**
	 * Name of the parent screen, read from KEY_VIEWPARENT.
	 */
	protected String m_ViewParent;

	/* state of this Activity */
	protected int m_ActivityState;

	// have finished its onCreate
	protected boolean m_OnCreateDone;

	// have finished the response to onFinished
	protected boolean m_OnFinishedDone;

	// if we are pushing
	protected boolean m_ControlPushing;

	// if we are popping
	protected boolean m_ControlPopping;

	/**
	 * Left for subclasses; it is not touched here.
	 */
	protected ImageView myImageView;

	protected void pushThisActivity(BaseFragmentActivityv4 ma) {
		LOG.d(TAG, "pushThisActivity(^^)");
		MasterControl.getInstance().pushActivity(this);

	}

	protected void popThisActivity(BaseFragmentActivityv4 ma) {
		LOG.d(TAG, "popThisActivity(vv)");
		// preparePop sets m_ControlPopping when the controller itself is removing this activity,
		// so calling popActivity again is skipped.
		if (!m_ControlPopping) {
			LOG.d(TAG, "popThisActivity() Popping.");
			MasterControl.getInstance().popActivity();
		} else {
			LOG.d(TAG, "popThisActivity()  Control is popping. No Pop needed.");
		}
	}

	@Override
	protected void onPause() {
		LOG.d(TAG, "onPause(vv)");
		super.onPause();
	}



	@Override
	protected void onResume() {
		LOG.d(TAG, "onResume(^^)");
		super.onResume();
	}


	

	@Override
	protected void onStart() {
		LOG.d(TAG, "onStart(^^)");
		super.onStart();
	}

	@Override
	protected void onStop() {
		LOG.d(TAG, "onStop(vv)");
		super.onStop();
		// Runs after super.onStop so that a progress dialog does not stay up over a screen that is
		// no longer visible.
		MasterControl.getInstance().requestDismissProgressImmediate();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOG.d(TAG, "onCreate(^^)");
		super.onCreate(savedInstanceState);

		// Turns on debug logging for this class's tag each time an instance is created.
		LOG.setLogLevel(TAG, LoggerField.LOG_LEVEL_DEBUG);
		// Android requires window features to be requested before content is set, so subclasses
		// must call setContentView only after super.onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Bundle extras = null;
		if (getIntent() != null) {
			extras = getIntent().getExtras();
		}
		// With no extras, the request and action stay 0, the names stay null and none of the state
		// flags below are set.
		if (extras == null) {
			LOG.w(TAG, "extras is null");
			return;
		}
		m_Request = extras.getInt(ActivityField.KEY_REQUEST);
		m_Action = extras.getInt(ActivityField.KEY_ACTION);
		m_ViewName = extras.getString(ActivityField.KEY_VIEWNAME);
		m_ViewParent = extras.getString(ActivityField.KEY_VIEWPARENT);

		LOG.d(TAG, "Request=" + m_Request + ", Action=" + m_Action + "\nViewName=" + m_ViewName + ", ViewParent=" + m_ViewParent);

		// These flags are set only after the extras are read, so m_OnCreateDone marks a full
		// onCreate.
		m_ActivityState = ActivityField.ON_CREATE;
		m_OnCreateDone = true;
		m_OnFinishedDone = false;
		m_ControlPushing = false;
		m_ControlPopping = false;
	}

	@Override
	protected void onDestroy() {
		LOG.d(TAG, "onDestroy(vv)");

		super.onDestroy();
		if (!m_ControlPopping) {
		}

	}

	@Override
	public void preparePop() {
		LOG.d(TAG, "preparePop...");
		LOG.d(TAG, "view name is " + m_ViewName + " state is " + m_ActivityState);
		// Marks that the controller started this pop; popThisActivity reads the flag.
		m_ControlPopping = true;
	}

	@Override
	public void preparePush() {
		m_ControlPushing = true;
	}
	
	@Override
	public int getAction() {
		return m_Action;
	}

	@Override
	public String getViewName() {
		return m_ViewName;
	}

	@Override
	public void setViewName(String name) {
		this.m_ViewName = name;
	}

	/**
	 * Subclasses return a screen-type code such as SIMPLE_ACTIVITY or LIST_ACTIVITY.
	 */
	public abstract int getType();

	public abstract void onViewActivate(Activity parent, View navigator);

}
