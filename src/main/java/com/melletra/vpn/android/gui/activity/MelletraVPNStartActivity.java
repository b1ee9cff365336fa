package com.melletra.vpn.android.gui.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.melletra.vpn.android.gui.R;
import com.melletra.vpn.android.gui.backend.ConnectivityClient;
import com.melletra.vpn.android.gui.backend.SettingsClient;
import com.melletra.vpn.android.gui.control.MasterControl;
import com.melletra.vpn.android.gui.control.Work;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.logger.LoggerField;

/**
 * This class provides a splash screen for the application displaying the app
 * name and icon while the application is starting up. It then hands off
 * processing to the MasterControl class to launch the actual application. This
 * is the top level activity so it must be able to pop up when all other
 * activities are popped (torn down)
 * If we dont have VPNService already installed then we immediatly exit
 */
public class MelletraVPNStartActivity extends Activity implements BaseActivity
{
	
    private static final String TAG = MelletraVPNStartActivity.class.getSimpleName();
	private Logger LOG;
	private static final String MELLETRA_SERVICE_PKG="com.melletra.vpn.android";
	
	/**
	 * In milliseconds. performWork keeps the splash up at least this long, counted from when it
	 * starts.
	 */
	private static final int SPLASH_TIMEOUT = 3000;

    private static final boolean IN_SYSTEM_APP=false;
    
	public ServiceConnection m_SettingsService;
	public ServiceConnection m_Connection;
	
	private boolean m_bindServiceFailed=false;
	
	private StartupTask systemStartupTask;

    // specifically overriding to turn off access to hardware keys
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		// Neither key handler calls super, so the Activity's own key handling, such as Back
		// finishing it, never runs here.
		return false;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return false;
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
        StartupWorkLauncher myWork = new StartupWorkLauncher(this.getApplicationContext());
        
        // performWork blocks in sleeps until the settings service is available, so MasterControl
        // must not run it on the UI thread.
        MasterControl.getInstance().executeWork(myWork);
	}
	
	
	@Override
	protected void onStop()
	{
		LOG.d(TAG, "onStop(vv)");
		super.onStop();
        if (systemStartupTask != null)
            systemStartupTask.cancel(true);
	}

    @Override
    protected void onDestroy() {
        LOG.d(TAG, "onDestroy(vv)");
        super.onDestroy();
        // This is the top-level activity, so destroying it tears down every activity MasterControl
        // still holds.
        MasterControl.getInstance().popAllActivities();
    }

    /**
     * True only when the service package is installed; NameNotFoundException means it is absent.
     */
    public boolean checkIfKeyVPNServicePkgInstalled()
    {
        try {
            Context context = this.getApplicationContext();
            context.getPackageManager().getPackageInfo(MELLETRA_SERVICE_PKG, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;   
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Logger.setAppName(getString(R.string.app_name));
        	    	
        LOG = Logger.getInstance();
    	LOG.setLogLevel(TAG, LoggerField.LOG_LEVEL_DEBUG);
    	
        
        LOG.d(TAG, "onCreate(^^)");
        super.onCreate(savedInstanceState);

        // Verify that we have a VPN Service already installed before continuing
        if (!checkIfKeyVPNServicePkgInstalled()) {
            LOG.d(TAG, "onCreate(), com.melletra.vpn.android not installed, Exiting.");
            // finish() during onCreate makes the system skip onStart, so the startup work is never
            // launched and setMainActivity is never called. onDestroy still runs and calls
            // popAllActivities.
            finish();
        } else {

            // Must come before setContentView, or requestWindowFeature throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.flash_view);

            MasterControl.initPreferences(this);

            //Log display and memory information
            displayMetricInformation();
            MasterControl.getInstance().setMainActivity(this);
        }
	}
	

	// display a failure dialog; cancelling it exits the app
	private void fipsFailed()
	{
        // The dialog is built on the UI thread, so this may be called from a worker thread.
        // Cancelling it finishes this activity.
        Runnable dia = new Runnable()
        {

			@Override
			public void run() {
				Dialog view_fips_failure = new Dialog(MelletraVPNStartActivity.this);
				view_fips_failure.requestWindowFeature(Window.FEATURE_NO_TITLE);
				view_fips_failure.setContentView(R.layout.fips_fail_view);
				view_fips_failure.setCancelable(true);
				DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {
						MelletraVPNStartActivity.this.finish();
					}
				};
				view_fips_failure.setOnCancelListener(cancelListener);
				
			    TextView tv = (TextView) view_fips_failure.findViewById(R.id.failure_message);
			    if (tv != null) {
			    	tv.setText(getString(R.string.fips_failed));
			    }

				view_fips_failure.show();
				
			}
        	
        };
        this.runOnUiThread(dia);		

	}

	public void setBindServiceFailure()
	{
		m_bindServiceFailed = true;
	}
	
	/**
	 * Startup steps run through MasterControl. It connects the settings and connectivity clients,
	 * waits for the settings service, keeps the splash up for SPLASH_TIMEOUT and then reports the
	 * state change that ends this activity.
	 */
	public final class StartupWorkLauncher implements Work {
		private Context m_context;
		public StartupWorkLauncher(Context cc)
		{
			 m_context = cc;
		}
		
	    /**
	     * Same as fipsFailed, with the permission-denied layout and message.
	     */
	    private void permDenied()
	    {
	        Runnable dia = new Runnable() {

	            @Override
	            public void run() {
	                Dialog view_perm_denied = new Dialog(MelletraVPNStartActivity.this);
	                view_perm_denied.requestWindowFeature(Window.FEATURE_NO_TITLE);
	                view_perm_denied.setContentView(R.layout.service_perm_deny);
	                view_perm_denied.setCancelable(true);
	                DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener(){

	                    @Override
	                    public void onCancel(DialogInterface dialog) {
	                        MelletraVPNStartActivity.this.finish();
	                    }
	                };
	                view_perm_denied.setOnCancelListener(cancelListener);

	                TextView tv = (TextView) view_perm_denied.findViewById(R.id.failure_message);
	                if (tv != null) {
	                    tv.setText(getString(R.string.service_perm_denied));
	                }

	                view_perm_denied.show();

	            }

	        };
	        MelletraVPNStartActivity.this.runOnUiThread(dia);
	    }


		@Override
		public void performWork() { 

		long splash_start = System.currentTimeMillis(); // startup time.
		long splash_end = splash_start + SPLASH_TIMEOUT;

		long current=0;
		LOG.d(TAG,"Initial Startup...");
		SettingsClient.setContext(m_context);
		SettingsClient sc = SettingsClient.getInstance();
		// When the settings service cannot be reached, the client instance is deleted and this
		// activity finishes without sending any state change.
		if (sc.canConnect()){
			// create the ConnectivityClient (just in case we need it)
			ConnectivityClient.setContext(m_context,null);
			// Called only for its side effect of creating the client; the instance is not kept
			// here.
			ConnectivityClient.getInstance();

			// Polls every 250 ms with no upper limit, so this returns only once the settings
			// service reports available. An interrupt is only printed, and polling continues.
			while (! sc.isAvailable())
			{
				try {
					Thread.sleep(250); // wait 1/4 second
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// make sure we spend atleast SPLASH_TIMEOUT here
			current = System.currentTimeMillis();
			// Pads startup to at least SPLASH_TIMEOUT after splash_start. If the service was ready
			// after 1200 ms, this sleeps the remaining 1800 ms. If it took 3500 ms, there is no
			// sleep and the overrun is logged.
			if (current <= splash_end)
			{
				LOG.d(TAG,"Initial Startup sleeping for " + (splash_end-current) + "milliseconds...");
				try {
					Thread.sleep(splash_end-current);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else
			{
				LOG.d(TAG,"Initial Startup took " + (current-splash_start) + ">" + SPLASH_TIMEOUT);
			}

			// since all was successfull, send a message back to the MasterControl
			// to conclude the MelletraVPNStartActivity

			MasterControl.getInstance().stateChange(MasterControl.PUSH_CONTROL, MasterControl.CNTL_VPNSTATUS, null);
			LOG.d(TAG, "Initial Startup completed.");
			

		}
		else
		{
			// I need to kill this app because we cannot contact the SettingsService
            // in which case we're on a platform where we shouldn't even be running.
			SettingsClient.deleteInstance();
			finish();
		}
		 
	}

	}


    /**
     * Runs the same steps as StartupWorkLauncher, but as an AsyncTask with a progress dialog and
     * no minimum display time. It polls every 50 ms and stops when cancelled.
     */
    private final class StartupTask extends AsyncTask<Void, Void, Void>
    {
        private ProgressDialog pd;

        private Context m_context;

        public StartupTask(Context ctx) {
            m_context = ctx;
        }

        protected void onPreExecute()
        {
            LOG.d(TAG, "StartupTask onPreExecute()");
            // onPreExecute runs on the UI thread, so the dialog can be shown here.
            pd = ProgressDialog.show(MelletraVPNStartActivity.this, getString(R.string.app_initializing_title), getString(R.string.app_initializing_message));
        }

        protected Void doInBackground(Void... params)
        {
            LOG.d(TAG, "StartupTask doInBackground()");

            SettingsClient.setContext(m_context);
            SettingsClient sc = SettingsClient.getInstance();
            if (sc.canConnect()) {
            	ConnectivityClient.setContext(m_context,null);
            	ConnectivityClient.getInstance();

            	while (! sc.isAvailable())
            	{
            		try {
            			// If the task has been cancelled, we will get a call to onCancelled after
            			// this method completes, which dismisses the progress dialog.
            			if (!isCancelled())
            				Thread.sleep(50);
            			else
            				return null;
            		} catch (InterruptedException e) {
            			e.printStackTrace();
            		}
            	}

            	// A cancelled task sends no state change, so a stopped activity does not move the
            	// flow on.
            	if (!isCancelled())
            		MasterControl.getInstance().stateChange(MasterControl.PUSH_CONTROL, MasterControl.CNTL_VPNSTATUS, null);

            } else {
                // I need to kill this app because we cannot contact the SettingsService
                // in which case we're on a platform where we shouldn't even be running.
            	SettingsClient.deleteInstance();
    			finish();
            }
            return null;
        }

        /**
         * Exactly one of onPostExecute and onCancelled runs on the UI thread after doInBackground,
         * so the dialog is dismissed either way.
         */
        public void onPostExecute(Void res)
        {
            LOG.d(TAG, "StartupTask onPostExecute()");
            if (pd!=null) {
                pd.dismiss();
            }
        }

        @Override
        public void onCancelled(Void res) {
            LOG.i(TAG, "StartupTask onCancelled()");
            if (pd!=null) {
                pd.dismiss();
            }
        }
    }

	/**
	 * Forwards service connect and disconnect callbacks unchanged to MasterControl.
	 */
	protected class IndicatorConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MasterControl.getInstance().announceServiceConnected(name, service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			MasterControl.getInstance().announceServiceDisconnected(name);
		}
	};

    /**
     * Logging only. getMemoryClass is in megabytes. Densities other than high, medium and low log
     * no density line.
     */
    private void displayMetricInformation()
    {
         DisplayMetrics outMetrics = new DisplayMetrics();
         getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
         LOG.d(TAG,"height is " + outMetrics.heightPixels + " width is " + outMetrics.widthPixels);
         ActivityManager ac = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
         int heapsize = ac.getMemoryClass();
         LOG.d(TAG,"heapsize is " + heapsize + " Mbytes");
         ActivityManager.MemoryInfo mem_info = new ActivityManager.MemoryInfo();
         ac.getMemoryInfo(mem_info);
         LOG.d(TAG,"Available is " + mem_info.availMem +  " Bytes low Memory is " + mem_info.lowMemory + " threshold is "+ mem_info.threshold + " Bytes");      
         int density = outMetrics.densityDpi;
         if (density == DisplayMetrics.DENSITY_HIGH)
         {
             LOG.d(TAG,"density is high");
         }
         else if (density == DisplayMetrics.DENSITY_MEDIUM)
         {
             LOG.d(TAG,"density is medium");
         }
         else if (density == DisplayMetrics.DENSITY_LOW)
         {
             LOG.d(TAG,"density is low");
         }
    }
    

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		LOG.d(TAG,"onActivityResult: requestCode = " + requestCode + " resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		
		
		String name = null;
		String id = null;
		String parentId = null;
		
		//only continue processing the activity
		//if it was started successfully (ie. RESULT_OK)
		if (resultCode != RESULT_OK)
			return;
		
		// 3000 stays when there is no data intent, it carries no extras or no ReturnAction.
		int action = ActivityField.NO_ACTION; //just set the action to something
		
		if(data != null && data.getExtras() != null)
		{
			Bundle bundle = data.getExtras();
			action = bundle.getInt("ReturnAction", ActivityField.NO_ACTION);
			name = bundle.getString("ViewName");
			parentId = bundle.getString("ViewParent");
		}
		
		if (name == null){
			name = "no name";
		}
		if (id == null){
			id = "no id";	
		}
		LOG.d(TAG, "name is " + name + " parentId is  id is " + id);
		
		// Only a VPNStatus result carrying action 3001 finishes this activity and passes 101 and 0
		// to stateChange. Any other result is ignored.
		if (name.equals("VPNStatus"))
		{
			//only the vpn status page will result in an action indicating the application should be shutdown
			if(action==ActivityField.EXIT_ACTION)
			{
				LOG.d(TAG,"tp1");
				finish();
				MasterControl.getInstance().stateChange(MasterControl.POP_CONTROL, 0, null);
			}
		}
	}

	@Override
	public int getAction() {
		return 0; //unimplemented
	}

	@Override
	public int getType() {
		return ActivityField.SIMPLE_ACTIVITY;
	}

	@Override
	public void onViewActivate(Activity activity, View view) {
	}

	@Override
	public void preparePop() {
	}

	@Override
	public void preparePush() {
	}

	@Override
	public String getViewName() {
		// Always null; setViewName below discards its argument.
		return null;
	}

	@Override
	public void setViewName(String name) {
	}
}
