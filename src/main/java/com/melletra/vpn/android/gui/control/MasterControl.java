/*
 * Central singleton that sequences the GUI: it keeps a stack of logical states and a separate
 * stack of live activities, and turns state changes, view events and service callbacks into Work
 * objects run off the caller's thread. State transitions, view events, saves and indicator work go
 * to one serial executor, so they run in submission order. VPN connect and disconnect, file loads
 * and server fetches go to a three-thread pool and may overlap. Results come back through the
 * announce methods and updateStatus, which dismiss the shared progress dialog and hand data to
 * whichever activity is on top. The dialog is shown and dismissed by posting runnables to the top
 * activity's UI thread, guarded by a flag that drops duplicate show requests.
 */
package com.melletra.vpn.android.gui.control;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Base64;
import android.view.View;

import com.melletra.vpn.android.gui.activity.BaseActivity;
import com.melletra.vpn.android.gui.activity.FileBrowserActivity;
import com.melletra.vpn.android.gui.activity.VPNConfigWebActivity;
import com.melletra.vpn.android.gui.activity.VPNStatusActivity;
import com.melletra.vpn.android.gui.adapter.VPNListAdapter;
import com.melletra.vpn.android.gui.backend.SettingsClient;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.logger.LoggerField;
import com.melletra.vpn.android.gui.model.Model;
import com.melletra.vpn.android.gui.model.VpnConfigInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class MasterControl {

	private static final String TAG = MasterControl.class.getSimpleName();

	private static final Logger LOG = Logger.getInstance();

	// Activity and State 
	public static final int CNTL_FIRSTSTART           = 1;
	/**
	 * State ids passed as stateId to stateChange and switched on by the Work classes. Their values
	 * overlap the control modes below (101 is both CNTL_VPNSTATUS and POP_CONTROL), so each must
	 * go in its own parameter.
	 */
	public static final int CNTL_VPNSTATUS            = 101;
	public static final int CNTL_MAIN                 = 100;	
	public static final int CNTL_DETAILED_STATUS      = 103;
	public static final int CNTL_FILE_BROWSER         = 104;
	public static final int CNTL_CONFIGURATION        = 102;	
	public static final int CNTL_SETTINGS             = 105;
	public static final int CNTL_RETRIEVE_SERVER_SETTINGS = 106;	

	// Allows us to just check for "???" rather than long String
	private static final String ANY_CLASS = "???";   

	// Control modes
	public static final int PUSH_CONTROL    = 100;		
	public static final int POP_CONTROL     = 101;		
	public static final int REPLACE_CONTROL = 102;		
	public static final int POPTO_CONTROL   = 103;
	/**
	 * stateChange has no case for POPTO_CONTROL or RESETTO_CONTROL, so passing either as the type
	 * changes nothing.
	 */
	public static final int RESETTO_CONTROL = 104;
	
	// Alert Ids 
	public static final int ALERT_FAILED_CONNECTION = 100;
	/**
	 * Passed to VPNStatusActivity.showAlert by announceConnectionFailed and
	 * announceDisconnectFailed.
	 */
	public static final int ALERT_FAILED_DISCONNECT = 101;
	
	public static final String VPN_NO_NAME = "No Name";
	
	/**
	 * Created on the first getInstance call and returned by every later one.
	 */
	private static MasterControl m_Me;
	
	private static final int MAX_THREADS = 3;
	/**
	 * Stays null until initPreferences is called with a non-null activity.
	 */
	private static SharedPreferences m_PersistentData;
	
	// Reference to main Activity for screen size, etc.
	protected Activity m_MainActivity = null;
	
	// Reference to status activity
	protected Activity m_statusActivity = null;
	protected Activity m_tabbedActivity = null;

	// Use new ViewPager
	public static final boolean USE_V4_FRAGMENT = true;

	/**
	 * Cleared by requestVPNConnect and by updateStatus. While it is true, requestVPNDisconnect
	 * submits nothing.
	 */
	private boolean m_lock = false;

	/**
	 * Logical states, last pushed on top, each holding its id and the input model given to its
	 * setup work. It is only read and changed inside synchronized methods.
	 */
	protected Stack<State> m_StateStack;
	/**
	 * Live activities with the top at index 0, not at the end: pushActivity inserts at 0 and the
	 * pops take firstElement, so Stack's own push, pop and peek must not be mixed in.
	 */
	protected Stack<BaseActivity> m_ActivityStack;
	/**
	 * One thread named MCP. Work queued here runs one item at a time in submission order, which
	 * the suspend/setup and reset/resume pairs queued by stateChange rely on.
	 */
	private ExecutorService m_Exec;
	/**
	 * Connectivity, file-load and server-fetch work runs here and may overlap each other and the
	 * serial executor.
	 */
	private ExecutorService m_ThreadPool;
	/**
	 * One reusable runnable each; showProgress overwrites the context and strings of ShowProgress
	 * before every post.
	 */
	private ShowProgress    m_ShowProgress;
	private DismissProgress m_DismissProgress;
	private Model m_Global;
	/**
	 * Set before the dialog is shown. It is cleared when a dialog is dismissed inline or
	 * cancelled, or when none could be shown, and while it is set further progress requests are
	 * dropped.
	 */
	private boolean m_ProgressUp;
	private ProgressDialog m_ProgressDialog;	

	private MasterControl() {
		LOG.setLogLevel(TAG, LoggerField.LOG_LEVEL_DEBUG);
		m_StateStack = new Stack<State>();
		m_ActivityStack = new Stack<BaseActivity>();
		m_Exec = Executors.newSingleThreadExecutor(new ThreadFactory() {
		    public Thread newThread(Runnable r) {
		      Thread th = new Thread(r);
		      th.setName("MCP");
		      return th;
		    }
		  });
		m_ThreadPool = Executors.newFixedThreadPool(MAX_THREADS);
		m_ShowProgress = new ShowProgress();
		m_DismissProgress = new DismissProgress();
		m_Global = new Model();
	}

	public static MasterControl getInstance() {
		if (m_Me == null) {
			m_Me = new MasterControl();
		}
		return m_Me;
	}
	
	/**
	 * A null activity leaves any previously stored preferences in place.
	 */
	public static void initPreferences( Activity act){
		if( act != null){
			m_PersistentData = act.getPreferences(Activity.MODE_PRIVATE);
		}
	}
	
	/**
	 * Both executors stop taking new work, but work already queued still runs. Request methods
	 * called afterwards have their submissions rejected by the executors.
	 */
	public void shutdown() {
		m_Exec.shutdown();
		m_ThreadPool.shutdown();
	}

	public Model getGlobalModel() {
		return m_Global;
	}

	/**
	 * Calls preparePush before inserting at index 0, so the activity becomes the top. Null is
	 * refused and returns false.
	 */
	public synchronized boolean pushActivity(BaseActivity act) {
		boolean res = false;
		LOG.d(TAG, "+++++++++++++++++++++++++++++++++++++++pushActivity::name=" + (act != null ? act.getViewName() : null));
		LOG.d(TAG, "+++++++ pushActivity: ActivityStackSize = "+m_ActivityStack.size());
		if (act != null) {
			LOG.d(TAG, "+++++++++++++++++++++++++++++++++++++++pushActivity= "+act+" : Calling preparePush");
			act.preparePush();
			m_ActivityStack.add(0, act);
			res = true;
		}
		return res;
	}

	/**
	 * Calls preparePop on the top entry, then removes it. Returns false when the stack is empty.
	 */
	public synchronized boolean popActivity() {
		boolean res = false;
		LOG.d(TAG, "+++++++++++++++++++++++++++++++++++++++popActivity");
		LOG.d(TAG, "+++++++ popActivity: ActivityStackSize = "+m_ActivityStack.size());
		if (!m_ActivityStack.empty()) {
			BaseActivity activity = m_ActivityStack.firstElement();
			if (activity != null) {
				LOG.d(TAG, "+++++++++++++++++++++++++++++++++++++++popActivity= "+activity+" : Calling preparePop");
				activity.preparePop();
				m_ActivityStack.remove(activity);
				res = true;
			}
		}
		return res;
	}

	/**
	 * Pops from the top until the stack is empty, calling preparePop on each entry, and then
	 * returns true. It returns false, leaving the rest in place, if it meets a null entry or the
	 * stack is null.
	 */
	public synchronized boolean popAllActivities() {
		boolean res = false;
		
		if (m_ActivityStack != null) {
			while (!m_ActivityStack.empty()) {
				BaseActivity activity = m_ActivityStack.firstElement();
				if (activity == null) {
					return res;
				}
				else {
					activity.preparePop();
					m_ActivityStack.remove(activity);
				}
			}
			res = true;
		}
		return res;
	}

	/**
	 * Pops from the top down to and including the first activity whose class name equals that of
	 * top; a null top pops everything. Example: a stack [C, B, A] with C on top and top = B pops
	 * C, then B, and leaves A. If top is given but no entry has exactly that class, nothing is
	 * popped. popActivity re-enters this object's lock on the same thread.
	 */
	public synchronized void resetActivities(Class<?> top) {
		String topName = ANY_CLASS;
		if (top != null) {
			topName = top.getName();
		}
		LOG.d(TAG, "Stop after "+topName);
		if (!m_ActivityStack.empty()) {
			if (!topName.equals(ANY_CLASS)) {
				boolean found = false;
				for (BaseActivity act : m_ActivityStack) {
					if (act.getClass().getName().equals(topName)) {
						found = true;
					}
				}
				if (!found) {
					LOG.d(TAG, "+++++++++++++++++++++++++++++++++++++++resetActivities (Activity not on stack)");
					return;
				}
			}
			LOG.d(TAG, "+++++++++++++++++++++++++++++++++++++++resetActivities: Start ActivityStackSize = "+m_ActivityStack.size());
			while (!m_ActivityStack.empty()) {
				BaseActivity activity = m_ActivityStack.firstElement();
				// Matching is by exact class name, so a subclass of top does not stop the loop.
				// With ANY_CLASS no class name can equal "???", so the loop empties the stack.
				if (activity.getClass().getName().equals(topName)) {
					// Pop the target activity as well, then stop
					popActivity();
					break;
				}
				else {
					popActivity();
				}
			}
			LOG.d(TAG, "+++++++++++++++++++++++++++++++++++++++resetActivities: End ActivityStackSize = "+m_ActivityStack.size());
		}
		else {
			LOG.d(TAG, "+++++++++++++++++++++++++++++++++++++++resetActivities (Empty Stack)");
		}
	}

	/**
	 * Falls back to the main activity when the stack is empty, so callers get null only if no main
	 * activity has been set.
	 */
	protected synchronized BaseActivity getTopActivity() {
		// To prevent App from crashing when activity stack is empty
		return (m_ActivityStack.size() == 0 ? (BaseActivity)getMainActivity(): m_ActivityStack.firstElement());
	}

	// This function is here to prevent MasterControl from 
	// exposing activity stack to other modules
	protected synchronized int getActivitySize() {
		return m_ActivityStack.size();
	}
	
	/**
	 * Accessors for the main, status and tabbed activities, so that
	 * callers need not pass in the current activity for each method
	 * on MasterControl.
	 */
	public synchronized Activity getMainActivity() {
		return m_MainActivity;
	}

	public synchronized void setMainActivity(Activity mainact) {
		m_MainActivity = mainact;
	}
	
	public synchronized Activity getStatusActivity() {
		return m_statusActivity;
	}

	public synchronized void setStatusActivity(Activity status_act) {
		m_statusActivity = status_act;
	}
	
	public synchronized Activity getTabbedActivity() {
		return m_tabbedActivity;
	}

	public synchronized void setTabbedActivity(Activity tabbed_act) {
		m_tabbedActivity = tabbed_act;
	}

	public synchronized void clearTabbedActivity() {
		m_tabbedActivity = null;
	}

	/**
	 * PUSH queues a suspend of the old top state, then setup of the new one. POP queues a reset of
	 * the popped state, then a resume of the new top. REPLACE queues a reset of the old top, then
	 * setup of the new one, with no suspend or resume. Other type values do nothing. The state
	 * stack changes at once under the lock, while the queued work runs later, in that order, on
	 * the serial executor.
	 */
	public synchronized void stateChange(int type, int stateId, Model in) {
		LOG.d(TAG, "stateChange");
		switch (type) {
		
		case PUSH_CONTROL :
			if (m_StateStack.size() > 0) {
				State topState = m_StateStack.peek();
				if (topState != null) {
					Work suspend = new SuspendActivityWork(topState.stateId);
					m_Exec.execute(new Worker(suspend));
				}
			}
			// A null input becomes a fresh Model. Either way assignAllFromModel is called on it
			// with the global model, and a non-null caller model is the object stored in the new
			// state.
			if (in == null ) {
				in = new Model();
				in.assignAllFromModel(MasterControl.getInstance().getGlobalModel());
			} else {
				in.assignAllFromModel(MasterControl.getInstance().getGlobalModel());
			}
			State newState = new State();
			newState.stateId = stateId; 
			newState.inData = in;
			m_StateStack.push(newState);            
			Work setup = new SetupInputActivityWork(newState.stateId, newState.inData);
			m_Exec.execute(new Worker(setup));
			break;
			
		case POP_CONTROL :
			// With no state pushed, POP does nothing.
			if (!m_StateStack.isEmpty()) {
				State poppedState = m_StateStack.pop();
				Work reset = new ResetInputActivityWork(poppedState.stateId);
				m_Exec.execute(new Worker(reset));
				if (m_StateStack.size() > 0) {
					State topState = m_StateStack.peek();
					if (topState != null) {
						Work resume = new ResumeActivityWork(topState.stateId);
						m_Exec.execute(new Worker(resume));
					}
				}
			}
			break;
			
		case REPLACE_CONTROL :
			if (in == null ) {
				in = new Model();
				in.assignAllFromModel(MasterControl.getInstance().getGlobalModel());
			} else {
				in.assignAllFromModel(MasterControl.getInstance().getGlobalModel());
			}
			newState = new State();
			newState.stateId = stateId; 
			newState.inData = in;
			if (!m_StateStack.isEmpty()) {
				State poppedState = m_StateStack.pop();
				Work reset = new ResetInputActivityWork(poppedState.stateId);
				m_Exec.execute(new Worker(reset));
			}
			m_StateStack.push(newState);            
			setup = new SetupInputActivityWork(newState.stateId, newState.inData);
			m_Exec.execute(new Worker(setup));
			break;
		}
	}

	/**
	 * Queues any work on the serial executor, behind any state work still pending.
	 */
	public void executeWork(Work w) {
		LOG.d(TAG, "executeWork");
		m_Exec.execute(new Worker(w));
	}

	/**
	 * The event goes to the top state as a ViewEventWork built from src, code and cfg. With no
	 * state pushed, it is dropped.
	 */
	public synchronized void requestViewUpdate(View src, int code, Object env, Object cfg) {
		LOG.d(TAG, "requestViewUpdate");
		if (m_StateStack.size() > 0 ) {
			// We always send the viewEvent to the Work controller of the
			// Top state
			State topState = m_StateStack.peek();
			Work update = new ViewEventWork(topState.stateId, src, code, cfg);
			m_Exec.execute(new Worker(update));
		}
	}

	public void requestProgressBar(String title, String text) {
		LOG.d(TAG, "requestProgressBar");
		showProgress(title, text);
	}

	public void requestDismissProgressBar() {
		LOG.d(TAG, "requestDismissProgressBar");
		dismissProgress();
	}

	public void requestProgressCancel() {
		LOG.d(TAG, "requestProgressCancel: TBI!!");
	}
	
	/**
	 * Dismisses on the calling thread rather than posting to the top activity's UI thread.
	 */
	public void requestDismissProgressImmediate() {
		LOG.d(TAG, "requestDismissProgressImmediate");
		dismissProgressInline();
	}

	public void requestBrowseFile(Model data) {
		LOG.d(TAG, "requestBrowseFile");
		stateChange(MasterControl.PUSH_CONTROL, MasterControl.CNTL_FILE_BROWSER, data);
	}

	/**
	 * Clears m_lock, then queues the connect command on the pool.
	 */
	public void requestVPNConnect(String vpnName) {
		LOG.d(TAG, "requestVPNConnect");
		m_lock = false;
		Work w = new ConnectivityWork(ConnectivityWork.CONNECT_CMD, vpnName);
		m_ThreadPool.execute(new Worker(w));
	}

	/**
	 * Queues the disconnect only while m_lock is false; otherwise the request is dropped without
	 * notice.
	 */
	public void requestVPNDisconnect(String vpnName) {
		LOG.d(TAG, "requestVPNDisconnect");
		if (!m_lock) {
			Work w = new ConnectivityWork(ConnectivityWork.DISCONNECT_CMD, vpnName);
			m_ThreadPool.execute(new Worker(w));
		}
	}


	/**
	 * Runs on the pool, so it may overlap other loads and connectivity work.
	 */
	public void requestCfgFileLoad(Model data) {
		LOG.d(TAG, "requestCfgFileLoad");
		Work load = new LoadCfgFileWork(data);
		m_ThreadPool.execute(new Worker(load));
	}

	public void requestP12CertFileLoad(Model data) {
		LOG.d(TAG, "requestP12CertFileLoad");
		Work load = new LoadP12FileWork(data);
		m_ThreadPool.execute(new Worker(load));
	}

	/**
	 * Fetches the URL with HTTP basic authentication on the thread pool and hands the bytes to the
	 * VPNConfigWebActivity on top, or tells it that the fetch failed.
	 */
	public void requestCfgFileFromServer(final String name, final String pw, final String url) {
		LOG.d(TAG, "requestCfgFileFromServer");
		m_ThreadPool.execute(new Worker(new Work() {
			public void performWork() {
				byte[] bytes = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// The header value is "Basic " plus the Base64 of name:pw in UTF-8, and
					// NO_WRAP keeps it on one line. For example, name a and password b give "Basic
					// YTpi".
					conn.setRequestProperty("Authorization", "Basic "
							+ Base64.encodeToString((name + ":" + pw).getBytes("UTF-8"), Base64.NO_WRAP));
					// Any status other than 200 leaves bytes null, which is reported below as a
					// failed fetch, just as an exception is.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						// Reads until read returns no more bytes and keeps the whole body in
						// memory.
						for (int n; (n = in.read(buf)) > 0; ) {
							out.write(buf, 0, n);
						}
						in.close();
						bytes = out.toByteArray();
					}
					conn.disconnect();
				} catch (Exception e) {
					LOG.e(TAG, "requestCfgFileFromServer:", e);
				}
				// Progress is dismissed whether or not the fetch worked. The result is dropped if
				// some other activity is on top by then.
				requestDismissProgressBar();
				BaseActivity act = getTopActivity();
				if (act instanceof VPNConfigWebActivity) {
					final VPNConfigWebActivity web = (VPNConfigWebActivity) act;
					if (bytes == null) {
						web.showGetConfigurationFailedDialog();
					} else {
						// bytes is assigned more than once, so a final copy is needed for the
						// Runnable to capture it.
						final byte[] cfg = bytes;
						web.runOnUiThread(new Runnable() {
							public void run() {
								web.setConfigurationByteStream(cfg);
							}
						});
					}
				}
			}
		}));
	}

	public void requestVPNConfigFromWeb(Model data) {
		LOG.d(TAG, "requestVPNConfigFromWeb");
		stateChange(PUSH_CONTROL, CNTL_RETRIEVE_SERVER_SETTINGS, data);
	}

	public void requestVpnConfigFileSave(VpnConfigInfo info) {
		LOG.d(TAG, "requestVpnConfigFileSave");
		Work save = new WriteConfigFileWork(info);
		m_Exec.execute(new Worker(save));
	}

	public void requestClearTempIndicators() {
		LOG.d(TAG, "requestClearTempIndicators");
		Activity currActivity = (Activity)getTopActivity();
		Work clear = new ClearTempIndicatorsWork(currActivity);
		m_Exec.execute(new Worker(clear));
	}

	/**
	 * The alert is shown only when the top activity's view name is "VPNStatus"; otherwise the call
	 * only dismisses progress.
	 */
	public void announceConnectionFailed(VpnConfigInfo info) {
		LOG.d(TAG, "announceConnectionFailed");
		requestDismissProgressBar();
		BaseActivity topActivity = getTopActivity();
		if (topActivity.getViewName().equals("VPNStatus")) {
			((VPNStatusActivity)topActivity).showAlert(ALERT_FAILED_CONNECTION, info);
		}
	}

	public void announceConnectionSuccess(VpnConfigInfo info) {
		LOG.d(TAG, "announceConnectionSuccess");
		requestDismissProgressBar();
	}

	public void announceDisconnectFailed(VpnConfigInfo info) {
		LOG.d(TAG, "announceDisconnectFailed");
		requestDismissProgressBar();
		BaseActivity topActivity = getTopActivity();
		if (topActivity.getViewName().equals("VPNStatus")) {
			((VPNStatusActivity)topActivity).showAlert(ALERT_FAILED_DISCONNECT, info);
		}
	}

	public void announceDisconnectSuccess(VpnConfigInfo info) {
		LOG.d(TAG, "announceDisconnectSuccess");
		requestDismissProgressBar();
	}
		
	/**
	 * Runs on the caller's thread. The reply reaches processLoadCfgReply only if a
	 * FileBrowserActivity is on top; otherwise it is dropped after progress is dismissed.
	 */
	public void announceCfgFileReply(Model data) {
		requestDismissProgressBar();		
		BaseActivity act = getTopActivity();
		if (act instanceof FileBrowserActivity) {
			FileBrowserActivity browser = (FileBrowserActivity) act;
			browser.processLoadCfgReply(data);
		}
	}

	public void announceP12CertFileReply(Model data) {
		requestDismissProgressBar();		
		BaseActivity act = getTopActivity();
		if (act instanceof FileBrowserActivity) {
			FileBrowserActivity browser = (FileBrowserActivity) act;
			browser.processLoadP12Reply(data);
		}
	}

	public void announceServiceConnected(ComponentName name, IBinder binder) {
		LOG.d(TAG, "announceServiceConnected");
	}

	public void announceServiceDisconnected(ComponentName name) {
		LOG.d(TAG, "announceServiceDisconnected");
	}

	public void updateStatus(String profileName, int status, String error) {	
		LOG.d(TAG, "updateStatus: "+profileName+" status = "+status+" error = "+error);
		// Status -1 is ignored with no side effects. Any other value clears m_lock, stores the
		// status, asks the top state to refresh and shows or removes the ongoing notification.
		// Statuses 1, 4, 5 and 6 also release the list
		// adapter lock.
		if (status != -1) { // prevent spurious input...
			m_lock = false;
			SettingsClient.getInstance().setStatusAndRCode(profileName, status, error);
			requestViewUpdate(null, 1002, null, null);
			// Takes the top activity as of this call, although the work runs later on the serial
			// executor.
			executeWork(new AnnounceOngoingIndicatorWork((Activity)getTopActivity()));
			if (status == 1  || 
					status == 5 || 
					status == 4 ||
					status == 6) {
				VPNListAdapter.releaseLock();	
			}
		}
	}
	
	// Since these events are user driven, we allow debounce
	// via ProgressDialog
	private void showProgress(String title, String text) {
		// Because m_ProgressUp is set before the runnable is posted, a second request made before
		// the dialog appears is also skipped. With no activity available nothing is shown and the
		// flag stays clear.
		if (m_ProgressUp ) {
			LOG.d(TAG, "Duplicate PROGRESS. Skipped!!");
		} else {
			Activity activity = (Activity)getTopActivity();
			if (activity != null) {
				if (m_ShowProgress != null) {					
					m_ProgressUp = true;					
					m_ShowProgress.setContext(activity);
					m_ShowProgress.setStrings(title, text);
					activity.runOnUiThread(m_ShowProgress);
				}
			}
		}
	}

	/**
	 * Posts the dismiss to the top activity's UI thread; with no activity nothing is dismissed.
	 */
	private void dismissProgress() {
		Activity activity = (Activity)getTopActivity();
		if (activity != null) {
			if (m_DismissProgress != null) {
				activity.runOnUiThread(m_DismissProgress);
			}
		}
	}
	
	/**
	 * After a dialog is dismissed, its reference and the flag are always cleared, even if dismiss
	 * throws. When no dialog is stored, the flag is left as it is.
	 */
	public synchronized void dismissProgressInline() {
		// If we have a dialog, dismiss it.
		if (m_ProgressDialog != null) {
			LOG.d(TAG, "dismissProgressInline() on UI thread");
			
			try {
				m_ProgressDialog.dismiss();
			} catch (Exception e) {
				LOG.e(TAG, "dismissProgressInline() Error in dismiss progress spinner.");
			}
			
			m_ProgressDialog = null;
			m_ProgressUp = false;
		} else {
			LOG.d(TAG, "dismissProgressInline() No Progress spinner.");			
		}
	}
		
	/**
	 * Pairs a state id with the input model given to its setup work.
	 */
	private class State {
		public int stateId;
		public Model inData;
	}

	/**
	 * Wraps every queued Work so an exception from performWork is logged instead of escaping run
	 * on the executor thread.
	 */
	private class Worker implements Runnable {
		private Work m_Work;
		public Worker(Work w) {
			m_Work = w;
		}
		public void run() {
			try {
				m_Work.performWork();				
			}catch ( Exception e) {
				LOG.e(TAG, "Work:", e);
			}
		}
	}

	protected class DismissProgress implements Runnable {
		public void run() {
			LOG.d(TAG, "Run dismiss progress on UI thread: Calling dismissProgressInline()");
			dismissProgressInline();
		}
	}

	/**
	 * Holds the context and strings set by showProgress and builds the dialog on the UI thread. A
	 * missing context, title or text shows nothing and clears m_ProgressUp, so later requests are
	 * not blocked.
	 */
	protected class ShowProgress implements Runnable {
		private Context m_Context;
		private String m_Title;		
		private String m_Text;				
		public void setContext(Context c) {
			m_Context = c;
		}
		public void setStrings(String title, String text) {
			m_Title = title;			
			m_Text = text;
		}
		public void run() {
			LOG.d(TAG, "Run show progress on UI thread");
			if (m_Context != null && m_Title != null && m_Text != null) {

				// The dialog is indeterminate and cancelable. Cancelling clears the stored dialog
				// and the flag, then calls requestProgressCancel, which only logs.
				m_ProgressDialog = ProgressDialog.show(m_Context, m_Title, m_Text, true, true, 
						new DialogInterface.OnCancelListener() { // Called when the dialog is cancelled
							public void onCancel(DialogInterface dialog) {
								LOG.d(TAG, "ShowProgress onCancel Listener called.");	
								m_ProgressDialog = null;
								m_ProgressUp = false;	
								requestProgressCancel();
							}
						});
			} else {
				LOG.w(TAG, "Error in ShowProgress progress spinner ");
				m_ProgressUp = false;
			}
		}		
	}
}
