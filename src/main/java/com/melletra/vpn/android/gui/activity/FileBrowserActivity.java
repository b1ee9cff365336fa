/*
 * Lets the user walk the device's file system and pick a certificate, private key, PKCS#12 bundle
 * or encrypted VPN configuration file; for LOAD_CONFIGFILE_ACTION it skips browsing and opens a
 * configuration file whose URI was left in the global model. Browsing runs through browseTo, which
 * keeps currentDirectory, the list built by refreshList and the breadcrumb bar built by
 * setDirectoryButtons in step. The Load button hands the path in the filename field to
 * pickFileOrDirectory, which reads PEM and DER files itself and opens a password dialog for
 * PKCS#12 and configuration files. Those dialogs pass a request Model to MasterControl, and
 * replies come back through processLoadP12Reply and processLoadCfgReply, which post finisher
 * runnables onto the UI thread. m_currState, the current directory and file, and the live
 * StatefullDialog are written in onSaveInstanceState and rebuilt in onCreate, so a rotation
 * restores the dialog and can re-send an in-flight load.
 */
package com.melletra.vpn.android.gui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melletra.vpn.android.gui.R;
import com.melletra.vpn.android.gui.adapter.FileManagerAdapter;
import com.melletra.vpn.android.gui.backend.SettingsClient;
import com.melletra.vpn.android.gui.backend.VpnInfoHelper;
import com.melletra.vpn.android.gui.control.MasterControl;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.logger.LoggerField;
import com.melletra.vpn.android.gui.manager.FileManager;
import com.melletra.vpn.android.gui.model.Model;
import com.melletra.vpn.android.gui.model.ModelField;
import com.melletra.vpn.android.gui.model.VpnConfigInfo;
import com.melletra.vpn.android.gui.model.VpnEnvInfo;
import com.melletra.vpn.android.gui.view.IconifiedText;
import com.melletra.vpn.android.utils.crypto.ByteArrayStreamCrypto;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Also serves as the callback for the runtime storage permission request, so the listing can be
 * rebuilt once READ_EXTERNAL_STORAGE is granted.
 */
public class FileBrowserActivity extends ModelListActivity implements BaseActivity, ActivityCompat.OnRequestPermissionsResultCallback {
	private static final String TAG = FileBrowserActivity.class.getSimpleName();
	private static final Logger LOG = Logger.getInstance();

	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 0;

	private static final boolean USE_MELLETRA_PKCS12 = true;
	private static final boolean DONT_ALLOW_NAMECHANGE = true;
	private static final boolean INCLUDE_CA_P12_SUPPORT = true;
	private static final boolean INCLUDE_SEPERATE_KEY_PASSWD_SUPPORT = false;

	// Model field ids used in load requests and replies
	public static final int MDL_FILENAME = 1;
	/**
	 * The low ids are request inputs that the password dialogs put into a Model; the 100s and 200s
	 * are status and result fields that the finisher runnables read back from the reply Model.
	 */
	public static final int MDL_FILEPASSWD = 2;
	public static final int MDL_KEYPASSWD = 3;
	public static final int MDL_GET_CERT = 4;
	public static final int MDL_GET_KEY = 5;
	public static final int MDL_VPNNAME = 6;
	public static final int MDL_VPNCFG_INFO = 7;
	public static final int MDL_CERT_TYPE = 8;
	public static final int MDL_LOAD_STATUS = 101;
	public static final int MDL_CERT_BYTES = 102;
	public static final int MDL_KEY_BYTES = 103;
	public static final int MDL_CERT_NUM = 104;
	public static final int MDL_CA_CERT_RELOAD_REQD = 105;
	public static final int MDL_USR_CERT_RELOAD_REQD = 106;
	public static final int MDL_CA_PKCS12_PASSWD = 107;
	public static final int MDL_USR_PKCS12_PASSWD = 108;
	public static final int MDL_LOAD_STAGE = 201;
	public static final int MDL_DO_FINISH = 202;

	/**
	 * Scratch buckets that refreshList clears and refills on every directory change, then joins in
	 * the order SD card, directories, files.
	 */
	List<IconifiedText> m_ListDir = new ArrayList<IconifiedText>();
	List<IconifiedText> m_ListFile = new ArrayList<IconifiedText>();
	List<IconifiedText> m_ListSdCard = new ArrayList<IconifiedText>();
	/**
	 * Backs the list adapter in the same order, so a click position from onListItemClick indexes
	 * straight into it.
	 */
	private List<IconifiedText> directoryEntries = new ArrayList<IconifiedText>();
	/**
	 * Starts as an empty-path File, so the first browseTo to any real directory counts as a change
	 * and runs a full refresh instead of opening the directory input.
	 */
	private File currentDirectory = new File("");
	/**
	 * Absolute path of external storage, set by getSdCardPath; entries and breadcrumbs equal to it
	 * get the SD card icon.
	 */
	private String m_SdCardPath = "";

	/**
	 * Lets the anonymous listeners reach the activity's application context.
	 */
	FileBrowserActivity m_This;
	private TextView m_Filename;
	private Button m_ButtonLoad;
	private Button m_ButtonCancel;
	private EditText m_EditDirectory;

	/**
	 * Reload flags set by the PKCS#12 finisher and by the replace-duplicate path; finish() turns
	 * them into result extras, with CA taking priority over user.
	 */
	private boolean m_reloadCACertReqd;
	private boolean m_reloadUserCertReqd;
	private boolean m_unreloadCACert;
	/**
	 * Certificate bytes taken from a PKCS#12 reply, returned with the matching reload flag.
	 */
	private byte[] m_caCert;
	private byte[] m_userCert;

	/**
	 * PKCS#12 passwords from the reply, passed back so the caller can reload the certificate.
	 */
	private String m_pkcs12CAPasswd = "";
	private String m_pkcs12UserPasswd = "";

	// what have we been asked to pick
	private ArrayList<byte[]> m_FileCertBytes;
	private byte[] m_FileKeyBytes;
	private byte[] m_FileRawBytes;
	private int m_FileCertType;
	private int m_FileKeyType;
	private LinearLayout m_DirectoryButtons;

	/**
	 * VPN name from the caller's extras; sent with each PKCS#12 request.
	 */
	private String m_VpnName;
	/**
	 * The caller's original auth method and certificate state, handed back unchanged on cancel so
	 * the caller can restore its own view.
	 */
	private int m_OrigAuthMethod;
	private boolean origCaCertLoaded;
	private boolean origUserCertLoaded;
	private LinearLayout m_DirectoryInput;
	private ImageButton m_ButtonDirectoryPick;
	/**
	 * Chooses the RESULT_CANCELED branch in finish(); set by the Cancel button and by the back
	 * key.
	 */
	private boolean m_BackKeyPressed;

	/**
	 * Shared by the config dialog and FinishCfgFileExec: m_configReload is true while a config
	 * load request is out, and m_dupCfg is true once the duplicate-name path has decided the
	 * existing profile may not be replaced. Both are saved in the dialog's bundle.
	 */
	private boolean m_configReload = false,m_dupCfg = false;
	/**
	 * The parsed configuration held while the duplicate-name dialog waits for Replace or Cancel.
	 */
	public VpnConfigInfo m_StoreInfo;

	/**
	 * Cert type values put into request models as MDL_CERT_TYPE and into result extras.
	 */
	public static final int CERT_TYPE_CA = 1;
	public static final int CERT_TYPE_USER = 2;

	/**
	 * Must equal the length of "." plus CONFIG_EXTENSION (1 + 9 = 10); onCreate strips this many
	 * characters.
	 */
	public static final int CONFIG_EXTENSION_LENGTH = 10;
	/**
	 * Compared with the file extension in getFileType and stripped from the display name in
	 * onCreate.
	 */
	public static final String CONFIG_EXTENSION = "keyvpncfg";

	public int getType() {
		return 0;
	}

	public void onViewActivate(Activity a, View v) {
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
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Two entry modes: a direct configuration-file load with no list, or the browser, which
	    // may also restore an interrupted dialog from savedInstanceState.
	    LOG.d(TAG, "onCreate(^^)");
		super.onCreate(savedInstanceState);
	    LOG.setLogLevel(TAG, LoggerField.LOG_LEVEL_DEBUG);

	    m_This = this;
	    m_BackKeyPressed = false;

	    // In direct-load mode nothing is shown when the global model holds no URI.
	    if (m_Action == ActivityField.LOAD_CONFIGFILE_ACTION)
	    {
	  	    LOG.d(TAG, "Directly load file - no browsing.");
            Model g = MasterControl.getInstance().getGlobalModel();
            Uri data = (Uri) g.getField(ModelField.INTENT_INPUT_URI);
            if (data != null)
            {
                pushThisActivity(this);
                // The URI is removed once taken, so a later create of this activity does not load
                // the same file again.
                g.removeField(ModelField.INTENT_INPUT_URI);
                String path = data.getPath();
                // For a URI ending in "office.keyvpncfg" this yields "office", which the password
                // dialog shows as the VPN name.
                String name = data.getLastPathSegment().trim();
                if (name.endsWith("."+CONFIG_EXTENSION))
                	name = name.substring(0, name.length()-CONFIG_EXTENSION_LENGTH);//Exclude the ".keyvpncfg"

                //Hide the title bar
                requestWindowFeature(Window.FEATURE_NO_TITLE);

                //Display the file loading view
                setContentView(R.layout.file_loading_view);

                // Passing a non-null name makes CfgPassDialog choose the layout that displays the
                // name.
                startCfgFileLoading(path, name);
            }
	    }
	    else
	    {
		    // Extras from the caller seed the values that a cancel hands back unchanged.
		    if (this.getIntent() != null)
		    {
		    	Bundle extras = this.getIntent().getExtras();
		    	if (extras != null)
		    	{
		    	    m_VpnName = extras.getString("VpnName");
		    	    m_OrigAuthMethod = extras.getInt("OrigAuthMethod");
		    	    origCaCertLoaded = extras.getBoolean("OrigCaCertLoaded");
		    	    origUserCertLoaded = extras.getBoolean("OrigUserCertLoaded");
		    	}
		    }

		    //Hide the title bar
		    requestWindowFeature(Window.FEATURE_NO_TITLE);

		    setContentView(R.layout.filelistbrowse_view);
		    // The empty view is shown when refreshList finds no entries, and the permission-denied
		    // message is written into it.
		    getListView().setEmptyView(findViewById(R.id.empty));

		    m_DirectoryButtons = (LinearLayout) findViewById(R.id.directory_buttons);
		    m_Filename = (TextView) findViewById(R.id.browse_filename);

		    //what we were made for
		    m_FileCertBytes = null;
		    m_FileKeyBytes = null;
		    m_FileCertType = -1;
		    m_FileKeyType = -1;
		    m_currDirName = "";
		    m_currFileName = "";

		    //buttons
		    m_ButtonLoad = (Button) findViewById(R.id.button_load);
		    // Load acts on whatever path the filename field shows, which both list clicks and
		    // browseTo write.
		    m_ButtonLoad.setOnClickListener(new Button.OnClickListener() {
		    	public void onClick(View arg0)
		    	{
		    		LOG.d(TAG, "onClick-- Load Selected File or Directory");
		    		pickFileOrDirectory();
		    	}
		    });

		    m_ButtonCancel = (Button) findViewById(R.id.button_load_cancel);
		    // Hides the keyboard first, then marks the exit as a cancel so finish() returns the
		    // caller's original settings.
		    m_ButtonCancel.setOnClickListener(new Button.OnClickListener() {
		    	public void onClick(View arg0)
		    	{
		    		LOG.d(TAG, "onClick-- Cancel selection process.");
		    		InputMethodManager inputManager = (InputMethodManager)
		    	            m_This.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		    	    if (inputManager != null)
		    	    	inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		    		m_BackKeyPressed = true;
		    		finish();
		    	}
		    });

		    pushThisActivity(this);

		    m_DirectoryInput = null;

		    // Starts in external storage when a path is known, otherwise at the file system root.
		    getSdCardPath();

		    File browseto;
		    if (!TextUtils.isEmpty(m_SdCardPath))
		        browseto = new File(m_SdCardPath);
		    else
		        browseto = new File("/");

		    // Only a default branch, so each action other than the direct load takes this path.
		    switch (m_Action)
		    {
				default:m_StepsBack = 0;
						// The list is built first so restoreBrowserLocation can move from a valid
						// starting directory.
						browseTo(browseto);
						if (savedInstanceState != null)
						{
					        // Restores the reload flags before any resume, so a later finish()
					        // still reports them.
					        m_reloadCACertReqd = savedInstanceState.getBoolean("NeedReloadCaCert");
					        m_reloadUserCertReqd = savedInstanceState.getBoolean("NeedReloadUsrCert");

		                    // Bundle.getInt returns 0 when the key is absent, which is WorkNone,
		                    // so a bundle saved in WorkNone resets cleanly.
		                    int mycurrState = savedInstanceState.getInt(KEY_SAVEDWORKSTATE);

		                    m_OrigAuthMethod = savedInstanceState.getInt("OrigAuthMethod");
		        	    	origCaCertLoaded = savedInstanceState.getBoolean("OrigCaCertLoaded");
		        	    	origUserCertLoaded = savedInstanceState.getBoolean("OrigUserCertLoaded");

		                    // Each loading state rebuilds its dialog from the saved bundle; an
		                    // unknown value falls back to a reset.
		                    switch (mycurrState)
		                    {
		                        case WorkNone:
		                            LOG.d(TAG, "onCreate: Saved State is WorkNone");
		                            resetWorkState();
		                            break;
		                        case WorkBrowsing:
		                            LOG.d(TAG, "onCreate: Saved State is WorkBrowsing");
		                            resetWorkState();
		                            restoreBrowserLocation(savedInstanceState);
		                            setWorkState(WorkBrowsing, null);
		                            break;
		                        case WorkCfgPassReading:
		                            LOG.d(TAG, "onCreate: Saved State is WorkCfgPassReading");
		                            restoreBrowserLocation(savedInstanceState);
		                            // Both config states go through resumeCfgFileLoading; the
		                            // dialog decides from the state whether to re-send the load.
		                            resumeCfgFileLoading(m_currFileName, m_CurrVpnName, savedInstanceState, mycurrState);
		                            break;
		                        case WorkCfgFileLoading:
		                            LOG.d(TAG, "onCreate: Saved State is WorkCfgFileLoading");
		                            restoreBrowserLocation(savedInstanceState);
		                            resumeCfgFileLoading(m_currFileName, m_CurrVpnName, savedInstanceState, mycurrState);
		                            break;
		                        case WorkFileLoading:
		                            LOG.d(TAG, "onCreate: Saved State is WorkFileLoading");
		                    	    restoreBrowserLocation(savedInstanceState);
		                            // Both PKCS#12 states go through resumeLoadP12Processing,
		                            // which re-sends the request only for WorkP12KeyStoreLoading.
		                            resumeLoadP12Processing(m_currFileName, savedInstanceState, mycurrState);
		                            break;
		                        case WorkP12KeyStoreLoading:
		                            LOG.d(TAG, "onCreate: Saved State is WorkFileLoading");
		                    	    restoreBrowserLocation(savedInstanceState);
		                            resumeLoadP12Processing(m_currFileName, savedInstanceState, mycurrState);
		                            break;
		                        default:
		                            LOG.w(TAG, "onCreate: Saved State is INVALID");
		                            resetWorkState();
		                            break;
		                    }
		                }
						else
						{
							LOG.d(TAG, "onCreate: No Saved State.");
				        	setWorkState(WorkBrowsing, null);
				    	}

		                // Runtime permissions exist from Android M on; older releases grant
		                // storage access at install.
		                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		                    requestStoragePermission();
		                }
		                break;
	    		}
	    	}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the storage request code is handled; other codes are ignored.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted: reload the storage listing.
                    if (!TextUtils.isEmpty(m_SdCardPath)) {
                        // browseTo on the directory already current opens the directory input
                        // instead of refreshing, so stepping to "/" first forces refreshList to
                        // run again with the new permission.
                        browseTo(new File("/"));
                        browseTo(new File(m_SdCardPath));
                    }
                } else {

                    // Permission denied, Disable the functionality that depends on this permission.
                    ((TextView) findViewById(R.id.empty)).setText("Unable to read external storage. Please enable storage permission in System Settings.");
                }
                return;
            }
        }
    }

    private void requestStoragePermission() {
        if (ActivityCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // No explanation is shown; the permission is requested either way.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        }
    }
	
	/**
	 * Moves the browser back to the saved directory and puts the saved file into the filename
	 * field; a missing name or one that is no longer a directory leaves the browser where it is.
	 */
	private void restoreBrowserLocation(Bundle savedInstanceState)
	{
		//Restore the Browser state.
        m_currDirName = savedInstanceState.getString(KEY_SAVEDDIRNAME);
    	if (m_currDirName == null)
        	m_currDirName = "";
        //up the number of directories to pop back to for Cancel.
        File curdir = new File(m_currDirName);
        if (m_currDirName.equals(""))
    	{
    		LOG.d(TAG, "restoreBrowserLocation -- No saved curr dir.");
    	}
    	else
    	{
    		LOG.d(TAG, "restoreBrowserLocation -- currDir= " +
    				             m_currDirName);
    		if (curdir.isDirectory())
    		{
    			// Counts the restored directory as one step into the tree, as a list click would.
    			m_StepsBack++;
    			browseTo(curdir);
    		}
    	}

        m_currFileName = savedInstanceState.getString(KEY_SAVEDFILENAME);
        if (m_currFileName == null)
        	m_currFileName = "";
        File clickedFile = FileManager.getFile("", m_currFileName);
        if (m_currFileName.equals(""))
    	{
    		LOG.d(TAG, "restoreBrowserLocation -- No saved curr file.");
    	}
    	else
    	{
    		LOG.d(TAG, "restoreBrowserLocation -- currFile= " +
    				             m_currFileName);
    		LOG.d(TAG, "restoreBrowserLocation -- clickedFile= " +
    				             clickedFile.toString());
    		// Putting the file back in the field means Load acts on it without another click.
    		m_Filename.setText(clickedFile.toString());
    	}

	}

    /**
     * WorkNone is never saved, and any live dialog is torn down so it cannot outlive the reset.
     */
    private void resetWorkState()
    {
    	LOG.d(TAG, "resetWorkState");
    	m_currState = WorkNone;
    	m_currFileName = "";
    	if (m_dialog != null)
    	{
    		m_dialog.onDestroy();
    		m_dialog = null;
    	}
    }

    /**
     * A null dialog only changes the state and keeps the current one; a new dialog replaces and
     * destroys the old one first, so at most one is live.
     */
    private void setWorkState(int workstate, StatefullDialog dd)
    {
    	LOG.d(TAG, "setWorkState: state= " +
    			       workstate +
    			       " currDir=" +
    			       m_currDirName +
    			       " currFile=" +
    			       m_currFileName);
    	m_currState = workstate;

    	if (dd != null)
    	{
	    	if (m_dialog != null)
	    	{
	    		m_dialog.onDestroy();
	    		m_dialog = null;
	    	}
	    	m_dialog = dd;
    	}
    }

    /**
     * Also records the file and VPN name that the state's dialog and request refer to.
     */
    private void setWorkState(int workstate, String fileName, String vpn, StatefullDialog dd)
    {
    	//VPNName is passed for saving state of workTYPE for WorkCfgFileLoading
    	setWorkState(workstate, dd);
    	m_currFileName = fileName;
    	m_CurrVpnName = vpn;
    }
    /*
     * WorkNone is used as initial value of m_currState
     * Since nothing else but cancel is currently possible in WorkNone,
     * so no need to save it.
     */
    public static final int WorkNone             = 0;
    public static final int WorkBrowsing         = 1;
    public static final int WorkFileLoading      = 2;
    public static final int WorkP12KeyStoreLoading = 3;
    public static final int WorkCfgPassReading   = 4;
    public static final int WorkCfgFileLoading   = 5;
    /**
     * The current work state, saved and restored across rotation and used to pick which dialog to
     * rebuild.
     */
    private int m_currState;
    private String m_currDirName;
    private String m_currFileName;
    private String m_CurrVpnName;
    private StatefullDialog m_dialog;

    /**
     * Raised when entering a subdirectory or restoring one, lowered by upOneLevel and zeroed by
     * jumpTo.
     */
    private int m_StepsBack;

    /**
     * Keys in the bundle for the work state and browser position.
     */
    private static final String KEY_SAVEDWORKSTATE = "SavedWorkState"; //keys in the bundle for the app control variables
    private static final String KEY_SAVEDDIRNAME = "SavedDirName";
    private static final String KEY_SAVEDFILENAME = "SavedFileName";

    /**
     * In WorkNone nothing is written, so onCreate reads 0 and resets; otherwise the browser fields
     * are saved and the live dialog adds its own nested bundle and is then destroyed.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	if (m_currState == WorkNone)
    	{
    		LOG.d(TAG, "onSaveInstanceState: state= WorkNone : Not saving state.");
    	}
    	else
    	{
    		LOG.d(TAG, "onSaveInstanceState: state= " +
    				       m_currState +
    				       " currDir=" +
    				       m_currDirName +
    				       " currFile=" +
    				       m_currFileName);
    		outState.putString("VpnName", m_VpnName);
    		outState.putInt(KEY_SAVEDWORKSTATE, m_currState);
    		outState.putString(KEY_SAVEDDIRNAME, m_currDirName);
    		outState.putString(KEY_SAVEDFILENAME, m_currFileName);

    		outState.putBoolean("NeedReloadCaCert", m_reloadCACertReqd);
    		outState.putBoolean("NeedReloadUsrCert", m_reloadUserCertReqd);
    		outState.putInt("OrigAuthMethod", m_OrigAuthMethod);
    		outState.putBoolean("OrigCaCertLoaded", origCaCertLoaded);
    		outState.putBoolean("OrigUserCertLoaded", origUserCertLoaded);

    		// The dialog saves its fields before being destroyed, so a load in flight is aborted
    		// here and re-sent after restore.
    		if (m_currState == WorkFileLoading ||
    			m_currState == WorkP12KeyStoreLoading)
    		{
    			pauseLoadP12Processing(outState, m_currState);
    		}
    		if (m_currState == WorkCfgPassReading ||
        			m_currState == WorkCfgFileLoading)
        		{
        			pauseCfgFileLoading(outState, m_currState);
        		}
    	}
    }

	/**
	 * Drops the picked bytes and any dialog so nothing outlives the activity, then removes it from
	 * the activity stack it was pushed onto in onCreate.
	 */
	@Override
	protected void onDestroy()
	{
	    LOG.d(TAG, "onDestroy(vv)");
	    super.onDestroy();

		m_FileCertBytes = null;
		m_FileKeyBytes = null;
		m_FileCertType = -1;
		m_FileKeyType  = -1;

		if (m_dialog != null)
		{
			m_dialog.onDestroy();
			m_dialog = null;
		}

		popThisActivity(this);
	}

	/**
	 * Can be reached from the buttons, the back key, both finishers and addSelectionToDB;
	 * m_OnFinishedDone makes every call after the first a no-op, so the result is set and
	 * POP_CONTROL sent only once.
	 */
	@Override
	public void finish() {
	    if( m_OnFinishedDone) {
	        LOG.d(TAG, "finish() already called. Skipping.");
        }
	    else {
        LOG.d(TAG, "finish()");

        m_OnFinishedDone = true;
		// Cancel returns only the caller's original settings, so no picked data leaks out.
		if (m_BackKeyPressed)
		{
			Intent intent = new Intent();

			intent.putExtra("OrigAuthMethod", new Integer(m_OrigAuthMethod));
			intent.putExtra("OrigCaCertLoaded", origCaCertLoaded);
			intent.putExtra("OrigUserCertLoaded", origUserCertLoaded);
			setResult(Activity.RESULT_CANCELED, intent);
		    MasterControl.getInstance().stateChange(MasterControl.POP_CONTROL, 0, null);
		}
		else
		{
			Intent intent = new Intent();

			// Only one reload flag goes out as true: the CA reload wins if both were set, and
			// NeedUncheckReloadCaCert is sent only when neither applies.
			if (m_reloadCACertReqd) {
		        intent.putExtra("NeedReloadCaCert", Boolean.TRUE);
		        intent.putExtra("NeedReloadUsrCert", Boolean.FALSE);
		        intent.putExtra("ReloadCACertPasswd", m_pkcs12CAPasswd);
	            intent.putExtra("CaCertType", CERT_TYPE_USER);
		        intent.putExtra("CaCertBytes", m_caCert);
		    }
			else if (m_reloadUserCertReqd){
				 intent.putExtra("NeedReloadUsrCert", Boolean.TRUE);
				 intent.putExtra("NeedReloadCaCert", Boolean.FALSE);
				 intent.putExtra("ReloadUserCertPasswd", m_pkcs12UserPasswd);
				 intent.putExtra("UserCertType", CERT_TYPE_USER);
				 intent.putExtra("UserCertBytes", m_userCert);
			}
            else {
		        intent.putExtra("NeedReloadCaCert", Boolean.FALSE);
				intent.putExtra("NeedReloadUsrCert", Boolean.FALSE);
		        intent.putExtra("NeedUncheckReloadCaCert", m_unreloadCACert);
		    }
		    intent.putExtra("ViewName", "FileBrowser");
		    intent.putExtra("Action", m_Action);
		    intent.putExtra("ReturnAction", ActivityField.EXIT_ACTION);

			// Type extras are always put, so a caller sees -1 when nothing of that kind was
			// picked; byte extras are put only when present.
			switch(m_Action)
			{
				case ActivityField.BROWSE_CA_CERT_ACTION:
				{
					if (m_FileCertBytes != null)
						intent.putExtra("CaCertBytes", m_FileCertBytes);
					intent.putExtra("CaCertType", m_FileCertType);
			    break;
				}
				case ActivityField.BROWSE_USER_CERT_ACTION:
				case ActivityField.BROWSE_PRIV_KEY_ACTION:
				{
					if (m_FileCertBytes != null)
						intent.putExtra("UserCertBytes", m_FileCertBytes);
					intent.putExtra("UserCertType", m_FileCertType);
					if (m_FileKeyBytes != null)
						intent.putExtra("UserKeyBytes", m_FileKeyBytes);
					intent.putExtra("UserKeyType", m_FileKeyType);

			    break;
				}
				case ActivityField.BROWSE_CONFIGFILE_ACTION:
				{
					intent.putExtra("ConfigFileBytes", m_FileRawBytes);
					break;
				}
				default:break;
			}

			// Both branches send POP_CONTROL before super.finish().
			setResult(Activity.RESULT_OK, intent);
			MasterControl.getInstance().stateChange(MasterControl.POP_CONTROL, 0, null);
		}
		super.finish();
	    }
	}

	/**
	 * The back key clears any picked data and exits as a cancel; other keys return false, so
	 * default handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    LOG.d(TAG, "onKeyDown");
		boolean res = false;

	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
			LOG.d(TAG, "Options KEYCODE_BACK");
			m_FileCertBytes = null;
			m_FileKeyBytes = null;
			m_FileCertType = -1;
			m_FileKeyType  = -1;
			m_BackKeyPressed = true;

	    	InputMethodManager inputManager = (InputMethodManager)
		            m_This.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		    if (inputManager != null)
		    	inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			finish();
			res = true;
		}
		return res;
	}

	/**
	 * Returning true for the back key's up event marks it as handled, since onKeyDown already
	 * dealt with it.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
	    LOG.d(TAG, "onKeyUp");

		boolean res = false;

	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
			res = true;
		}

		return res;
	}

	/** Initializes a the Directory Input */
	private void onCreateDirectoryInput() {
	    // Built lazily the first time the input is shown; until then m_DirectoryInput is null and
	    // the breadcrumb bar is used alone.
	    LOG.d(TAG, "onCreateDirectoryInput");
		m_DirectoryInput =  (LinearLayout) findViewById(R.id.directory_input);
		m_EditDirectory = (EditText) findViewById(R.id.directory_text);
		m_ButtonDirectoryPick = (ImageButton) findViewById(R.id.button_directory_pick);
		m_ButtonDirectoryPick.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0)
			{
				goToDirectoryInEditText();
			}
		});
	}

	/**
	 * Remembers a path already reported as nonexistent; pressing go again with the same path just
	 * closes the input.
	 */
	private File mHaveShownErrorMessageForFile = null;
	/** When the user clicks the 'go' button. */
	private void goToDirectoryInEditText() {
	    LOG.d(TAG, "goToDirectoryInEditText");
	    File browseto = new File(m_EditDirectory.getText().toString());

	    // Going to the current directory closes the input instead of reloading.
	    if (browseto.equals(currentDirectory)) {
			// don't reload the same directory.
			showDirectoryInput(false);
		} else if (mHaveShownErrorMessageForFile != null && mHaveShownErrorMessageForFile.equals(browseto)) {
			// we already told the user this file didn't exist. just close.
			mHaveShownErrorMessageForFile = null;
			showDirectoryInput(false);
		} else {
			// A nonexistent path only updates the filename field inside browseTo, so the input
			// stays open for correction.
			if (!browseto.exists()) {
				mHaveShownErrorMessageForFile = browseto;
			}
			browseTo(browseto);
		}
	}

	/**
	 * The path editor and the breadcrumb bar take turns; whichever is visible is refreshed.
	 */
	private void showDirectoryInput(boolean show) {
	    LOG.d(TAG, "showDirectoryInput");
		if (show && m_DirectoryInput == null)
			onCreateDirectoryInput();

		if (m_DirectoryInput != null) {
			m_DirectoryInput.setVisibility(show ? View.VISIBLE : View.GONE);
			m_DirectoryButtons.setVisibility(show ? View.GONE : View.VISIBLE);
		}
		refreshDirectoryPanel();
	}


	/**
	 * The editor gets the absolute path with the cursor at its end; otherwise the breadcrumbs are
	 * rebuilt.
	 */
	private void refreshDirectoryPanel() {
	    LOG.d(TAG, "refreshDirectoryPanel");
	    if (isDirectoryInputVisible()) {
			String path = currentDirectory.getAbsolutePath();
			m_EditDirectory.setText(path);
			m_EditDirectory.setSelection(path.length());
		} else {
			setDirectoryButtons();
		}
	}

	private boolean isDirectoryInputVisible() {
		return m_DirectoryInput != null && m_DirectoryInput.getVisibility() == View.VISIBLE;
	}


	/*
	 * Maps a file name to its load type: 0 = PEM, 1 = DER,
	 * 2 = PKCS#12, 3 = VPN configuration file, -1 = unknown.
	 */
	private int getFileType(String filename)

	{
		// The MIME check runs first, then the extension: "client.pfx" maps to PKCS#12 by
		// extension, and "ca.crt" matches neither test and gives -1.
		int ftype = -1;
		MimeTypeMap mt = MimeTypeMap.getSingleton();
			String ext = MimeTypeMap.getFileExtensionFromUrl(filename);
			String mime = mt.getMimeTypeFromExtension(ext);
			if (mime == null)
				mime = "unknown";
		    LOG.d(TAG, "getFileType(): Ext & MimeType from file: " + filename + " = " + ext + " = " + mime);

			/* Pick the file */
			if(mime.equals("application/x-pkcs12"))
			{
				ftype = VpnConfigInfo.FTYPE_P12;
			}
			else if (ext.equals("pem"))
			{
				ftype = VpnConfigInfo.FTYPE_PEM;
			}
			else if (ext.equals("cer") ||
					     ext.equals("der"))
			{
				ftype = VpnConfigInfo.FTYPE_DER;
			}
			else if (ext.equals("pfx")) {
				ftype = VpnConfigInfo.FTYPE_P12;
			}
			else if (ext.equals(CONFIG_EXTENSION))
			{
				ftype = VpnConfigInfo.FTYPE_CFG;
			}

			return ftype;
	}

	/**
	 * Return a string showing the bytes in a byte array similar to
	 * the output from od -h.
	 */
	private String hexDump(byte[] data) {

		// tunable
		final int BYTES_PER_LINE = 16;

		StringBuffer result = new StringBuffer();

		int pos = 0;
		final int max = data.length;

		// An empty array returns an empty string before the loop.
		if (data.length == 0)
		{
			return "";
		}

		while (pos < max)
		{
			// Each line holds at most 16 bytes; the last line holds the remainder, e.g. 20 bytes
			// give lines of 16 and 4.
			final int lineMax = Math.min(max - pos, BYTES_PER_LINE);
			StringBuffer line = new StringBuffer();

			// write the hex values
			for (int i = 0; i < lineMax; ++i)
			{
				// convert to unsigned
				int b = data[pos + i];
				// Makes the byte unsigned: -1 becomes 255, 127 stays 127.
				b = (b + 256) % 256;

				String code = Integer.toString(b, 16);

				// Single hex digits get a leading zero, so 0x0a prints as "0a" and every column is
				// two wide.
				if (b <= 0xf)
					line.append('0');

				line.append(code);

				// space between characters
				line.append(' ');
			}

			// pad out line for incomplete line at end of file
			while (line.length() < BYTES_PER_LINE * 3)
			{
				line.append(' ');
			}

			// write the characters
			for (int i = 0; i < lineMax; ++i)
			{
				char c = (char) data[pos + i];

				// Negative bytes cast to char become large values, so they and the control
				// characters print as '.'.
				if (c < 0x20 || c > 0x7f)
				{
					c = '.';
				}

				line.append(c);
			}

			line.append('\n');

			result.append(line);
			pos += BYTES_PER_LINE;
		}

		return result.toString();
	}
	/**
	 * A decoder from newDecoder reports malformed input by default, so any byte of 0x80 or above
	 * throws and the method returns true, marking the data as binary rather than PEM text.
	 */
	private boolean checkIfContainsNonAscii(byte[] input){
		CharsetDecoder decoder = Charset.forName("US-ASCII").newDecoder();
		try
		{
			decoder.decode(ByteBuffer.wrap(input));
			return false;
		}
		catch(CharacterCodingException ex)
		{
			LOG.d(TAG, "The information contains a non ASCII character(s).");
			return true;
		}
	}
	/**
	 * Returns the offset of the first line that begins with '-', so leading text lines before a
	 * PEM header are skipped: for "ab\r\n-----BEGIN" it returns 4. It returns 0 when the data
	 * already starts with '-' or no such line exists, and the caller treats 0 as nothing to skip.
	 */
	private int skipBagAttributes(byte[] input){
		int srcIndex = 0, currIndex = 0;
		while(srcIndex < input.length) {
			if(input[currIndex] == (byte)'-')
				return srcIndex;

			// Steps over the line's content, then over any run of CR and LF, so CRLF and LF
			// endings both work.
			while((srcIndex < input.length) && (((byte)'\r' != input[currIndex]) && ((byte)'\n' != input[currIndex])))
			{
				currIndex++;
				srcIndex++;
			}

			while((srcIndex < input.length) && (((byte)'\r' == input[currIndex]) || ((byte)'\n' == input[currIndex])))
			{
				currIndex++;
				srcIndex++;
			}
		}

		return 0;
	}

	/**
	 * Returns -1 when the bytes are not a parsable X.509 certificate, otherwise DER or PEM; text
	 * input is first stripped of lines before the PEM header so the parser sees the certificate
	 * itself.
	 */
	private int checkCertFormat(byte []cert){
		CertificateFactory cf = null;
		X509Certificate certificate = null;
		boolean isNotPEM = checkIfContainsNonAscii(cert);

		if(!isNotPEM){
			//Skip Bag Attributes
			int srcIndex = skipBagAttributes(cert);
			if(srcIndex > 0) {
				byte[] temp_arr = Arrays.copyOfRange(cert, srcIndex, cert.length);
				cert = temp_arr;
			}
		}

		try {
			cf = CertificateFactory.getInstance("X.509");
			certificate = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(cert));
		} catch (CertificateException e) {
			LOG.e(TAG, "checkCertFormat, Invalid Certificate File. Exception  = " + e.getMessage());
			return -1;
		}
		// Once parsing succeeded, bytes the base64 decoder rejects are taken as binary DER; bytes
		// it accepts are taken as PEM.
		try {
			Base64.decode(cert, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			LOG.d(TAG, "Valid Certificate Data in DER, e = " + e.getMessage());
			return VpnConfigInfo.FTYPE_DER;
		}
		LOG.d(TAG, "Valid Certificate in PEM Format");
		return VpnConfigInfo.FTYPE_PEM;
	}

	/**
	 * Reads a PEM or DER file into memory and stores it according to m_Action; returns true only
	 * when the action accepted the data, so the caller knows whether to finish.
	 */
	private boolean loadSimpleFile(String filename)
	{
	    InputStream in = null;
		boolean do_finish = false;
		File file = new File(filename);
	    int ftype = getFileType(filename);

	    m_currFileName = filename;

	    // Files of 64 KiB or more are cut to exactly 64 KiB with a toast: a 100000-byte file loads
	    // its first 65536 bytes.
	    int bytestoread = (int) file.length();
	    // restrict file size
	    if (bytestoread >= 64 * 1024)
	    {
	    	String error_message = getString(R.string.toast_truncating_file) + bytestoread; 
	    	LOG.w(TAG, error_message);
	    	Toast.makeText(this, error_message, Toast.LENGTH_SHORT).show();
	    	bytestoread = 64 * 1024;
		}

	    int totalbytesread = 0;
	    byte readbuffer[] = new byte[1024];
	    byte bigbuffer[] = new byte[bytestoread];
	    if (file.canRead() && file.isFile())
	    {
	        try
	        {
	            in = new BufferedInputStream(new FileInputStream(file));
	            int bytesread;
				do
		        {
	                if ((bytesread = in.read(readbuffer)) != -1)
	                {
	                	// be sure we don't overflow the return buffer
	                	if (totalbytesread + bytesread > bytestoread)
	                	{
	                		bytesread = bytestoread - totalbytesread;
						}

	    				System.arraycopy(readbuffer, 0, bigbuffer, totalbytesread, bytesread);
	    				totalbytesread += bytesread;
	                }
				} while ((bytesread != -1) && (totalbytesread < bytestoread));

				// Only the CA action checks the certificate's format; user certificates and keys
				// keep the extension-based type. Actions not listed leave do_finish false.
				switch(m_Action) {
					case ActivityField.BROWSE_CA_CERT_ACTION:
						ftype = checkCertFormat(bigbuffer);
						if (ftype != -1) {
							m_FileCertBytes = new ArrayList<byte[]>();
							m_FileCertBytes.add(bigbuffer);
							m_FileCertType = ftype;
							m_reloadCACertReqd = false;
							m_unreloadCACert = true;
							do_finish = true;
						}
						break;
					case ActivityField.BROWSE_USER_CERT_ACTION:
						m_FileCertBytes = new ArrayList<byte[]>();
						m_FileCertBytes.add(bigbuffer);
						m_FileCertType = ftype;
						do_finish = true;
						break;
					case ActivityField.BROWSE_PRIV_KEY_ACTION:
						m_FileKeyBytes = bigbuffer;
						m_FileKeyType = ftype;
						do_finish = true;
						break;
					case ActivityField.BROWSE_CONFIGFILE_ACTION:
						m_FileRawBytes = bigbuffer;
						do_finish = true;
				}
	        }
	        catch (Exception e)
	        {
	            // Any failure while reading or storing is logged and reported as false, keeping
	            // the activity open.
	            LOG.e(TAG, "Error in opening file: ", e);
	        }
	        finally
	        {
	            if (in != null)
	            {
	                try
	                {
	                    in.close();
	                }
	                catch (IOException e)
	                {
	                    e.printStackTrace();
	                }
	            }
	        }
	    }

	    return do_finish;
	}

	/**
	 * Clears earlier cert and key picks, then routes by the path in the filename field:
	 * directories stay, PKCS#12 and configuration files open a password dialog, and anything else
	 * is read directly.
	 */
	private void pickFileOrDirectory()
	{
		m_FileCertBytes = null;
		m_FileKeyBytes = null;

		String filename = m_Filename.getText().toString();
		File file = new File(filename);

		boolean do_finish = false;

		if (file.isDirectory())
		{
		    LOG.d(TAG, "pickFileOrDirectory(): Directory selected: staying in activity.");
		}
		else
		{
		    int ftype = getFileType(filename);

			if(ftype == VpnConfigInfo.FTYPE_P12)
			{
				m_currFileName = filename;
				startLoadP12Processing(filename, m_VpnName);
				do_finish = false;
			}
			else if (ftype == VpnConfigInfo.FTYPE_CFG)
			{
				// A configuration file is loaded only for the two configuration actions; under
				// other actions selecting one does nothing.
				if ((m_Action == ActivityField.LOAD_CONFIGFILE_ACTION)||(m_Action == ActivityField.BROWSE_CONFIGFILE_ACTION) )
				{
					m_currFileName = filename;
					startCfgFileLoading(filename,null);
					do_finish = false;
				}
			}
			else
			{
				/* try to read the file in */
				do_finish = loadSimpleFile(filename);
			}

			// Dialog paths leave do_finish false; their finisher runnables call finish() once the
			// reply arrives.
			if (do_finish)
			{
				finish();
			}
			else
			{
			    LOG.d(TAG, "pickFileOrDirectory(): Some TBD failure: Staying in Activity.");
			}
		}
	}

	/**
	 * At the root getParent() is null, so nothing changes except the step count.
	 */
	private void upOneLevel()
	{
		if (m_StepsBack > 0)
			m_StepsBack--;
		if (currentDirectory.getParent() != null)
			browseTo(currentDirectory.getParentFile());
	}

	/**
	 * A breadcrumb jump is absolute, so the step count starts over.
	 */
	private void jumpTo(File aDirectory)
	{
		m_StepsBack = 0;
		browseTo(aDirectory);
	}

	/**
	 * Always writes the path to the filename field; a path that is not a directory changes nothing
	 * else. Selecting the current directory again opens the path editor; a new directory refreshes
	 * the list, highlights the entry that was left so moving up lands on the child, and rebuilds
	 * the panel.
	 */
	private void browseTo(File aDirectory)
	{
	    LOG.d(TAG, "browseTo");
		m_Filename.setText(aDirectory.getAbsolutePath());
		if (aDirectory.isDirectory())
	    {
			//Keep track of current browser position
			m_currDirName = aDirectory.getAbsolutePath();
			m_currFileName = "";

		  	if (aDirectory.equals(currentDirectory))
		  		showDirectoryInput(true);
		  	else {

		  		File previousDirectory = currentDirectory;
				currentDirectory = aDirectory;
		        refreshList();
		        selectInList(previousDirectory);
		        refreshDirectoryPanel();
		  	}
	    }
	}

	/**
	 * listFiles returns null when the directory cannot be read, for example without storage
	 * permission; the list then empties and the empty view shows. Hidden entries are skipped.
	 */
	private void refreshList() {
  		File[] files = currentDirectory.listFiles();
  		directoryEntries.clear();
  		m_ListDir.clear();
  		m_ListFile.clear();
  		m_ListSdCard.clear();

  		if (files != null)
  		{
  			Drawable currentIcon = null;
  			for (File currentFile : files)
  			{
  				if (!currentFile.isHidden())
  				{
  					if (currentFile.isDirectory())
  					{
	  					// The external storage directory gets its own bucket, so it is listed
	  					// ahead of the other directories.
	  					if (currentFile.getAbsolutePath().equals(m_SdCardPath)){
	  						currentIcon = getResources().getDrawable(R.drawable.icon_sdcard);
	  						m_ListSdCard.add(new IconifiedText(currentFile.getName(), currentIcon));
	  					}else{
	  					    currentIcon = getResources().getDrawable(R.drawable.ic_launcher_folder);
	  						m_ListDir.add(new IconifiedText(currentFile.getName(), currentIcon));
	  					}
  					}
  					else
  					{
  						// Files always get the file icon
  						currentIcon = getResources().getDrawable(R.drawable.icon_file);
  					    m_ListFile.add(new IconifiedText(currentFile.getName(), currentIcon));
  					}
  				}
  			}
  		        // Directories and files are sorted separately with IconifiedText's natural order;
  		        // the SD card bucket is not sorted.
  		        Collections.sort(m_ListDir);
  		        Collections.sort(m_ListFile);

  		        addAllElements(directoryEntries, m_ListSdCard);
  		        addAllElements(directoryEntries, m_ListDir);
  		        addAllElements(directoryEntries, m_ListFile);
  		}
		// A new adapter is set on each refresh, so the list always mirrors directoryEntries.
		FileManagerAdapter fm = new FileManagerAdapter(this);
		fm.setListItems(directoryEntries);
		setListAdapter(fm);
	}
	/**
	 * Matches by name against the adapter's entries and selects the first hit; no match leaves the
	 * selection alone.
	 */
	private void selectInList(File selectFile) {
		  String filename = selectFile.getName();
		  // look for filename in the adapter
		  FileManagerAdapter fm = (FileManagerAdapter) getListAdapter();
		  int count = fm.getCount();
		  for (int i=0; i < count; i++) {
		        IconifiedText it = (IconifiedText) fm.getItem(i);
		        if (it.getText().equals(filename)) {
		   				getListView().setSelection(i);
		                break;
		        }
		   }
	}

    private void addAllElements(List<IconifiedText> addTo, List<IconifiedText> addFrom) {
        int size = addFrom.size();
        for (int i = 0; i < size; i++) {
            addTo.add(addFrom.get(i));
        }
    }

	/**
	 * Splitting an absolute path gives an empty first part, so the loop starts at 1;
	 * "/storage/emulated/0" yields home, "storage", "emulated" and "0", with the last shown as the
	 * SD icon when it equals m_SdCardPath. Each text button's tag holds the cumulative path it
	 * jumps to.
	 */
	private void setDirectoryButtons()
	{
		String[] parts = currentDirectory.getAbsolutePath().split("/");
		m_DirectoryButtons.removeAllViews();
		ImageButton ib = new ImageButton(this);
		ib.setImageResource(R.drawable.ic_launcher_home_small);

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// One LayoutParams object is shared by the home button and every crumb.
		lp.setMargins(2, 6, 2, 2);
		ib.setLayoutParams(lp);
		ib.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				jumpTo(new File("/"));
			}
		});
		m_DirectoryButtons.addView(ib);

		String dir = "";
		for (int i=1; i < parts.length; i++)
		{
			dir += ("/" + parts[i]);
			if (dir.equals(m_SdCardPath)) {
				ImageButton ib1 = new ImageButton(this);
				ib1.setImageResource(R.drawable.icon_sdcard_small);
				ib1.setLayoutParams(lp);
				ib1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						jumpTo(new File(m_SdCardPath));
					}
				});
				m_DirectoryButtons.addView(ib1);
			}else{
				Button b = new Button(this);
				b.setLayoutParams(lp);
				b.setText(parts[i]);
				b.setTag(dir);
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						String dir = (String) view.getTag();
						jumpTo(new File(dir));
					}
				});
				m_DirectoryButtons.addView(b);
			}
		}
		checkButtonLayout();
	}

	/**
	 * When the crumbs are wider than the display, an up-one-level button is put at index 0 and
	 * crumbs are removed from index 1, which begins with the home button and then the leftmost
	 * directories, until they fit or only the up button and one crumb remain.
	 */
	private void checkButtonLayout() {
		int spec = View.MeasureSpec.UNSPECIFIED;
		m_DirectoryButtons.measure(spec, spec);
		int requiredwidth = m_DirectoryButtons.getMeasuredWidth();
		int width = getWindowManager().getDefaultDisplay().getWidth();

		if (requiredwidth > width)
		{
			int WRAP_CONTENT = LayoutParams.WRAP_CONTENT;

			ImageButton ib = new ImageButton(this);
			ib.setLayoutParams(new LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

			ib.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					upOneLevel();
				}
			});

			m_DirectoryButtons.addView(ib, 0);
			ib.measure(spec, spec);
			requiredwidth += ib.getMeasuredWidth();

			// reduce..
			while (requiredwidth > width && m_DirectoryButtons.getChildCount() > 2)
			{
				View view = m_DirectoryButtons.getChildAt(1);
				// Subtracts widths measured before removal, so the total stays in step with the
				// children left.
				requiredwidth -= view.getMeasuredWidth();
				m_DirectoryButtons.removeViewAt(1);
			}
		}
	}

	/**
	 * The position indexes directoryEntries, which holds the adapter's items in the same order; a
	 * directory is entered, while a file is only noted and shown so the Load button can act on it.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		LOG.d(TAG, "onListItemClick");

		String curdir = currentDirectory.getAbsolutePath();
		String file = directoryEntries.get(position).getText();
	    File clickedFile = FileManager.getFile(curdir, file);

	    m_Filename.setText(clickedFile.toString());

		if ( clickedFile != null )
		{
			if ( clickedFile.isDirectory() ) {
				m_StepsBack++;
				browseTo(clickedFile);

			} else {
				//Keep track of current browser position
				m_currFileName = clickedFile.toString();

				// The MIME lookup here only feeds the log; the type used for loading comes from
				// getFileType.
				MimeTypeMap mt = MimeTypeMap.getSingleton();
				String ext = MimeTypeMap.getFileExtensionFromUrl(file);
				String mime = mt.getMimeTypeFromExtension(ext);
				LOG.d(TAG, "Ext & MimeType from file: " + file + " = " + ext + " = " + mime);
			}
		}
	}


	private void getSdCardPath(){
		// Read on each create, so refreshList and setDirectoryButtons compare against the current
		// external storage path.
		m_SdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * The dialog's onCreate lays out and shows it; the state then records the file and dialog so a
	 * rotation can rebuild it.
	 */
	private void startLoadP12Processing(String filename, String vpn)
	{
		StatefullDialog mydialog = new P12Dialog(this);
		mydialog.onCreate(this, filename, null);

		setWorkState(WorkFileLoading, filename, vpn, mydialog);
	}

    /**
     * Saves the dialog into the bundle, then destroys it; the restore path builds a fresh one from
     * that bundle.
     */
    private void pauseLoadP12Processing(Bundle savedInstanceState, int currState)
    {
    	if (m_dialog != null)
    	{
    		m_dialog.onSaveInstanceState(savedInstanceState, currState);
    		m_dialog.onDestroy();
    		m_dialog = null;
    	}
    }

    private void pauseCfgFileLoading(Bundle savedInstanceState, int currState)
    {
    	if (m_dialog != null)
    	{
    		m_dialog.onSaveInstanceState(savedInstanceState, currState);
    		m_dialog.onDestroy();
    		m_dialog = null;
    	}
    }

    /**
     * Only logs; the PKCS#12 request is not cancelled, and a restore in WorkP12KeyStoreLoading
     * sends it again.
     */
    private void abortLoadP12Processing()
    {
	    LOG.d(TAG, "abortLoadP12Processing.");
    }

    /**
     * Rebuilds a dialog for the saved file, refills its fields and, in WorkP12KeyStoreLoading,
     * re-sends the load request.
     */
    private void resumeLoadP12Processing(String filename, Bundle savedInstanceState, int currState)
	{
		StatefullDialog mydialog = new P12Dialog(this);
		mydialog.onCreate(this, filename, null);

		mydialog.onRestoreInstanceState(savedInstanceState, currState);

		setWorkState(currState, filename, null, mydialog);
	}
    /**
     * Checked and cleared by abortCfgFileLoading and set to null by LoadCfgFileExec.run after it
     * sends a reply.
     */
    private LoadCfgFileExec m_doLoadCfgFileWorker;
    private void resumeCfgFileLoading(String filename, String vpn_name, Bundle savedInstanceState, int currState)
	{
		StatefullDialog mydialog = null;

		mydialog = new CfgPassDialog(this);
		mydialog.onCreate(this, filename, vpn_name);

		mydialog.onRestoreInstanceState(savedInstanceState, currState);

		setWorkState(currState, filename, vpn_name, mydialog);
	}
	/**
	 * A null vpn_name, as from the Load button, makes the dialog show the file name and send an
	 * empty VPN name.
	 */
	private void startCfgFileLoading(String filename, String vpn_name)
	{
		StatefullDialog mydialog = null;

		mydialog = new CfgPassDialog(this);
		mydialog.onCreate(this, filename, vpn_name);

		setWorkState(WorkCfgPassReading, filename, vpn_name, mydialog);
	}

    /**
     * Contiguous from 600, so a code minus 600 indexes R.array.P12ErrorMessageList: 602 gives
     * entry 2.
     */
    public static final int P12_ERR_NO_ERROR            = 600;
    public static final int P12_ERR_FILE_UNREADABLE     = 601;
    public static final int P12_ERR_INVALID_PASSWORD    = 602;
    public static final int P12_ERR_INVALID_FORMAT      = 603;
    public static final int P12_ERR_INVALID_ALGORITHM   = 604;
    public static final int P12_ERR_NO_CERT_FOUND       = 605;
    public static final int P12_ERR_NO_KEY_FOUND        = 606;
    public static final int P12_ERR_BAD_CERT            = 607;
    public static final int P12_ERR_BAD_KEY             = 608;
    public static final int P12_ERR_UNKNOWN_EXCEPTION   = 609;
    public static final int P12_ERR_LAST_ERROR          = 610;
    
	private static final boolean DEBUG = true;
	
	/**
	 * May be called off the UI thread; the reply is handled in a runnable posted with
	 * runOnUiThread.
	 */
	public void processLoadP12Reply (Model data)
	{
	    LOG.d(TAG, "finishedLoadP12Processing: Running FinishP12CertFileExec on UI Thread.");
		FinishP12CertFileExec myfinisher = new FinishP12CertFileExec(this, data);
	    runOnUiThread(myfinisher);
	}
	
	/**
	 * Declared out of order but contiguous from 700 to 706, so code minus 700 indexes
	 * R.array.FileCfgErrorMessageList, with FILE_CFG_LAST_ERR as the exclusive bound.
	 */
	public static final int FILE_CFG_ERR_NO_ERROR       = 700;
	public static final int FILE_CFG_ERR_DECRYPT_ERROR = 701;
	public static final int FILE_CFG_ERR_UNKNOWN = 706;
	public static final int FILE_CFG_ERR_VALIDATION_FAIL = 702;
	public static final int FILE_CFG_ERR_FILE_UNREADABLE= 703;
	public static final int FILE_CFG_ERR_INVALID_FILE_FORM = 704;
	public static final int FILE_CFG_ERR_DUP_VPNNAME = 705;
	public static final int FILE_CFG_LAST_ERR =707;

	public synchronized void processLoadCfgReply (Model data)
	{
	    LOG.d(TAG, "finishedCfgFileProcessing: Running FinishCfgFileExec on UI Thread.");
		FinishCfgFileExec myfinisher = new FinishCfgFileExec(this, data);
	    runOnUiThread(myfinisher);
	}

    /**
     * Loads one configuration file for a request Model: checks the VPN name is free, reads and
     * decrypts the file, stores the result, then sends a reply Model unless aborted.
     */
    private class LoadCfgFileExec implements Runnable
    {
        private Model m_LoadModel;
        /**
         * Starts at no error; the first failing step sets it and later steps test it before going
         * on.
         */
        private int m_errorcode;
        private boolean m_aborted;


        public LoadCfgFileExec(Model mm)
        {
            m_LoadModel = mm;
            m_errorcode = FILE_CFG_ERR_NO_ERROR;
            m_aborted = false;
        }

        /**
         * Only raises a flag; run checks it at the end, so the work still happens but no reply is
         * sent.
         */
        public synchronized void abort()
        {
            m_aborted = true;
        }
        private ArrayList<String> m_VPNInfoList;
        private static final String HEX = "0123456789ABCDEF";

        /**
         * High nibble then low nibble; masking makes negative bytes work, e.g. (byte)0xF0 gives
         * "F0".
         */
        private void appendHex(StringBuffer sb, byte b)
    	{
    		sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    	}

    	private String toHex(byte[] buf)
    	{
    		if (buf == null)
    			return "";
    		StringBuffer result = new StringBuffer(2*buf.length);
    		for (int i = 0; i < buf.length; i++)
    		{
    			appendHex(result, buf[i]);
    		}
    		return result.toString();
    	}
    	/**
    	 * Decrypts with AES/CBC/PKCS5Padding through ByteArrayStreamCrypto, keyed from the
    	 * password, salt and iteration count. Any exception returns null, which the caller reports
    	 * as FILE_CFG_ERR_DECRYPT_ERROR.
    	 */
    	byte[] decryptVPNCfg(String passwd, int iteration, byte[] salt, byte[] ciphertext)
    	{
    		byte[] retval = null;
			try
			{
				final String CIPHER_AES = "AES";
				final String CIPHER_AES_CBC_PKCS5_PADDING = "AES/CBC/PKCS5Padding";

		    	ByteArrayStreamCrypto cipher = new ByteArrayStreamCrypto(CIPHER_AES_CBC_PKCS5_PADDING, CIPHER_AES);
				cipher.init(salt, iteration, passwd);
				byte plainbytes[] = cipher.decrypt(ciphertext);
				retval = plainbytes;
			}
			catch(Exception e)
			{
				LOG.d(TAG, "Exception in decrypt : " + e.getMessage());
			}
			return retval;
    	}
    	/**
    	 * Reads a file laid out as an 11-byte ASCII version "VpnInfo-1.0", a 4-byte big-endian
    	 * iteration count, a 1-byte salt length, the salt, then ciphertext to the end. Each format
    	 * failure sets m_errorcode, closes the stream and returns null.
    	 */
    	private VpnConfigInfo getVpnInfoFromFile(String passwd, String fileName) throws IOException
    	{
    		VpnConfigInfo retval = null;

    		File file = new File(fileName);
			FileInputStream is = new FileInputStream(file);
    		int retbytes;

    		/*
    		 * Open file and check its size.
    		 */
	    	final long datalength = file.length();
	    	// Fifteen bytes is the version plus the iteration count; anything shorter cannot hold
	    	// the header.
	    	if ((0L == datalength)
	    			|| (datalength < 15))
	    	{
	    		// VPN configuration file size seems bad - fail
	    		LOG.e(TAG, "Size of the configuration file seems incorrect");
	    		m_errorcode = FILE_CFG_ERR_VALIDATION_FAIL;
	    		is.close();
	    		return null;
	    	}

	    	/*
	    	 * Get the first 11 bytes (version string).
	    	 */
    		byte[] velovpn_version = new byte[11];
    		retbytes = is.read(velovpn_version, 0, 11);
    		if (retbytes != 11)
    		{
    			LOG.e(TAG, "Size of the configuration file seems incorrect.");
    			m_errorcode = FILE_CFG_ERR_VALIDATION_FAIL;
    			is.close();
    			return null; //Bad format
    		}

    		// Builds the version string with the platform default charset; the header must be
    		// exactly "VpnInfo-1.0".
    		String str_version = new String(velovpn_version);
			LOG.d(TAG, "Version String found in the configuration file : " + str_version);

    		if (!str_version.equals("VpnInfo-1.0"))
    		{
    			LOG.e(TAG, "Version found in the config file seems incorrect.");
    			m_errorcode = FILE_CFG_ERR_VALIDATION_FAIL;
    			is.close();
    			return null; //Bad format
    		}

			LOG.d(TAG, "VPN configuration file version verification passed.");

    		/*
    		 * Get the next 4 bytes (Iteration)
    		 */
    		int iteration = ((is.read() & 0xff) << 8);
			iteration =  (iteration + (is.read() & 0xff)) << 8;
			iteration =  (iteration + (is.read() & 0xff)) << 8;
			iteration =  (iteration + (is.read()& 0xff));


    		/*
    		 * Get the 'salt length' bytes (salt)
    		 */
			int saltLen;

    		// The salt length is one unsigned byte, 0 to 255; -1 means the file ended.
    		saltLen = is.read();
    		if (saltLen == -1)
    		{
    			m_errorcode = FILE_CFG_ERR_VALIDATION_FAIL;
    			is.close();
    			return null; //Bad format
    		}

    		byte[] salt = new byte [saltLen];
    		retbytes = is.read(salt, 0, saltLen);
    		if (retbytes != saltLen)
    		{
    			m_errorcode = FILE_CFG_ERR_VALIDATION_FAIL;
    			is.close();
    			return null; //Bad format
    		}
			LOG.d(TAG, "In getVpnInfoFromFile, salt found in the config file : " + toHex(salt));

			// Whatever follows the header and salt is ciphertext: a 100-byte file with an 8-byte
			// salt has 100 - (8 + 1 + 11 + 4) = 76 bytes.
			int cipherLen = (int) (datalength - (saltLen + 1 + 11 + 4));

			byte []ciphertext_cfg = new byte[cipherLen];
    		/*
    		 * Get the string bytes (config info)
    		 */

				retbytes = is.read(ciphertext_cfg, 0, cipherLen);
				// A single read that returns fewer bytes than asked counts as a bad size.
				if (retbytes != cipherLen)
				{
					LOG.e(TAG, "Size of the configuration file seems incorrect.");
					m_errorcode = FILE_CFG_ERR_VALIDATION_FAIL;
					is.close();
					return null;
				}

       			/* Decrypt and parse the configuration */
				byte []plaintext_cfg = decryptVPNCfg(passwd, iteration, salt, ciphertext_cfg);
				if (plaintext_cfg != null)
				{
					ByteArrayInputStream byteArryStream = new ByteArrayInputStream(plaintext_cfg);
					retval = VpnInfoHelper.unmarshall(byteArryStream);
					// Decryption succeeded but unmarshalling yielded nothing, so the error is one
					// of format, not of password.
					if (retval == null)
					{
						LOG.e(TAG, "Parsing of configuration file failed.");
						m_errorcode = FILE_CFG_ERR_INVALID_FILE_FORM;
					}
				}
				else
				{
					LOG.e(TAG, "Decryption of configuration file failed.");
					m_errorcode = FILE_CFG_ERR_DECRYPT_ERROR;
					retval = null;
				}
			is.close();

    		return retval;
    	}

        /**
         * An empty name skips validation and saving, leaving m_errorcode at no error. Otherwise a
         * negative validation level rejects the config, level 1 saves it with envinfo.currState
         * set to 1, and on save the activity finishes before the save event is sent and the work
         * state reset.
         */
        private void addSelectionToDB(VpnConfigInfo info, String VPNName)
        {
            boolean saveit = true;
    		int valid_level;

            // The id is the current time in milliseconds modulo Integer.MAX_VALUE, so it fits in
            // an int.
            VpnEnvInfo envinfo = new VpnEnvInfo((int)( System.currentTimeMillis() % Integer.MAX_VALUE ));

            LOG.d(TAG, "addSelectionToDB");

            String name = VPNName;
            if (name.length() != 0)
            {
                valid_level = info.ValidateAndCleanupConfig();
                if (valid_level < 0)
                {
                    saveit = false;
                    m_errorcode = FILE_CFG_ERR_VALIDATION_FAIL;
                }
                else if (valid_level == 1)
                {
                    // Significant warning: the config is kept but marked as partial
                    envinfo.currState = 1;
                }

                if (saveit)
                {
                    FileBrowserActivity.this.finish();
                	MasterControl.getInstance().requestViewUpdate(null, ActivityField.SAVE_LOADEDVPN_INFO_EVENT, envinfo, info);
                	FileBrowserActivity.this.resetWorkState();
                }
            }

        }

        /**
         * Takes every stored settings key, sorted; a null key list is kept as null and treated by
         * ValidateVPNName as no names.
         */
        private void createVpnInfoList() {
            LOG.d(TAG, "createVpnInfoList");
        	ArrayList<String> names = SettingsClient.getInstance().allKeys();
	    if (names != null)
	    {
				Collections.sort(names);
	    }
            m_VPNInfoList = names;
        }

        private synchronized Object getItem(int position) {
            return m_VPNInfoList.get(position);
        }

    /**
     * Returns false only on an exact, case-sensitive match with a stored key; with no stored keys
     * every name passes.
     */
    private boolean ValidateVPNName(String VPNName) {
        createVpnInfoList();
        if (m_VPNInfoList != null && m_VPNInfoList.size() != 0) {
            for (int i = 0; i < m_VPNInfoList.size(); i++) {
                String itemname = (String) getItem(i);
                if (VPNName.equals(itemname))
                    return false;
            }
        }
        return true;
    }

        /**
         * The reply starts as a copy of the request, so it still carries the file name, password
         * and VPN name.
         */
        public void run()
        {
            LOG.d(TAG, "LoadCfgFileExec start");

            Model myLoadReply = new Model();

            myLoadReply.assignAllFromModel(m_LoadModel);

            try
            {
                String filename = (String) m_LoadModel.getField(MDL_FILENAME);
                String filepasswd = (String)m_LoadModel.getField(MDL_FILEPASSWD);
                String vpnname = (String) m_LoadModel.getField(MDL_VPNNAME);

                // A taken name stops the load before the file is opened.
                if (!ValidateVPNName(vpnname))
				{
					LOG.e(TAG, "LoadCfgFile: VPN Name already exists: " );
					m_errorcode = FILE_CFG_ERR_DUP_VPNNAME;
				}
				else
				{
	            	VpnConfigInfo info = getVpnInfoFromFile(filepasswd, filename);
	            	if (info == null)
	            	{
		    			// A null result keeps the code getVpnInfoFromFile set; one that set none is
		    			// reported as FILE_CFG_ERR_FILE_UNREADABLE.
		    			if (m_errorcode == FILE_CFG_ERR_NO_ERROR)
		    				m_errorcode = FILE_CFG_ERR_FILE_UNREADABLE;
	            	}
	            	else
	            	{
		        		// The config takes the name from the request, and it is saved only while
		        		// no error has been recorded.
		        		if (m_errorcode == FILE_CFG_ERR_NO_ERROR)
		        		{
							info.VPNName = vpnname;
		        	            addSelectionToDB(info,vpnname);
		        		}
	            	}
				}
            	}
            catch (Exception ex)
            {
                LOG.e(TAG, "LoadCfgFile: Exception in task: " + ex);
                m_errorcode = FILE_CFG_ERR_UNKNOWN;
            }

            myLoadReply.setField(MDL_LOAD_STATUS, m_errorcode);

            // MDL_DO_FINISH is true exactly when the status is no error.
            if (m_errorcode == FILE_CFG_ERR_NO_ERROR)
            {
                LOG.d(TAG, "LoadCfgFile: Sending Good errorcode = " + m_errorcode + " doFinish = true");
                myLoadReply.setField(MDL_DO_FINISH, Boolean.TRUE);
            }
            else
            {
                LOG.d(TAG, "LoadCfgFile: Sending Bad errorcode = " + m_errorcode + " doFinish = false");
                myLoadReply.setField(MDL_DO_FINISH, Boolean.FALSE);
            }

            if (m_aborted)
            {
                LOG.d(TAG, "LoadCfgFile: Aborted.");
            }
            else
            {
                MasterControl.getInstance().announceCfgFileReply(myLoadReply);

                // Clearing the worker after the reply tells abortCfgFileLoading there is nothing
                // left to abort.
                m_doLoadCfgFileWorker = null;

                LOG.d(TAG, "LoadCfgFile: Reply sent. Done.");
            }
        }
    }

    /*
     * Handles the reply of a PKCS#12 file load.
     * It is run on the UI thread.
     */
    private class FinishP12CertFileExec implements Runnable
    {
		/**
		 * The activity the reply is applied to; its fields are written directly.
		 */
		private FileBrowserActivity m_thisActivity;
        private Model m_LoadReplyModel;

    	public FinishP12CertFileExec(FileBrowserActivity act, Model mm)
        {
    		m_thisActivity = act;
            m_LoadReplyModel = mm;
        }

        public void run()
        {
            LOG.d(TAG, "FinishP12: start");

        	try
        	{
        		// Reply fields are read up front; the reload flags are stored before the status is
        		// checked, so they reach finish() on success.
        		Integer ErrorI = (Integer) m_LoadReplyModel.getField(MDL_LOAD_STATUS);
        		Boolean doFB = (Boolean) m_LoadReplyModel.getField(MDL_DO_FINISH);
        		Boolean doFinish = false;
        		Boolean doReload = false;
        		int loadstatus;
        		boolean dofinish;
				Boolean doCAReloadReqd = (Boolean) m_LoadReplyModel.getField(MDL_CA_CERT_RELOAD_REQD);
				Boolean doUsrReloadReqd = (Boolean) m_LoadReplyModel.getField(MDL_USR_CERT_RELOAD_REQD);

				if (doCAReloadReqd)
				{
					String pkcs12Pass = (String) m_LoadReplyModel.getField(MDL_CA_PKCS12_PASSWD);

		            m_reloadCACertReqd = true;
		            m_unreloadCACert = false;
		            m_pkcs12CAPasswd = pkcs12Pass;
					// The reply's single MDL_CERT_BYTES field supplies whichever certificate is
					// flagged for reload.
					m_caCert = (byte[])m_LoadReplyModel.getField(MDL_CERT_BYTES);
		            m_FileCertType = CERT_TYPE_USER;
		        }

				if (doUsrReloadReqd)
				{
					String pkcs12Pass = (String) m_LoadReplyModel.getField(MDL_USR_PKCS12_PASSWD);
		            m_reloadUserCertReqd = true;
		            m_pkcs12UserPasswd = pkcs12Pass;
					m_userCert = (byte[])m_LoadReplyModel.getField(MDL_CERT_BYTES);
				}

        		// A reply without a status counts as P12_ERR_UNKNOWN_EXCEPTION.
        		if (ErrorI == null)
        			loadstatus = P12_ERR_UNKNOWN_EXCEPTION;
        		else
        			loadstatus = ErrorI.intValue();

        		dofinish = doFB.booleanValue();

    			// On success the work state is reset before finish(), which builds the result from
    			// the fields set above.
    			if (loadstatus == P12_ERR_NO_ERROR)
    			{
    	    		m_thisActivity.m_FileCertType = CERT_TYPE_USER;
    	            FileBrowserActivity.this.resetWorkState();
                    m_LoadReplyModel = null;
    	    		FileBrowserActivity.this.finish();
    			}
    			else
    			{
    				LOG.d(TAG, "FinishP12: Received LoadP12CertFileReply " +
    						   "errorcode = " + loadstatus + " doFinish = "
    						   + dofinish);
    			    // Any other status shows an error dialog and leaves the activity open.
    			    connectionErrorStartDialog(loadstatus);
    			}
        	}
        	catch (Exception ex)
        	{
                LOG.e(TAG, "FinishP12: Exception in task: " + ex);
        	}

	        LOG.d(TAG, "FinishP12: done.");
        }

    	/**
    	 * Codes from 600 to 609 read their text from the array at code minus 600; others, or a
    	 * null entry, get the unknown-error text followed by the number: 650 gives that text plus
    	 * "650".
    	 */
    	private String getP12ErrorMessage (int errno)
    	{
    		int errndx = errno - P12_ERR_NO_ERROR;
    		String msg = null;
    		if ((errno >= P12_ERR_NO_ERROR) &&
    		    (errno < P12_ERR_LAST_ERROR))
    		{
    			msg = m_thisActivity.getResources().getStringArray (R.array.P12ErrorMessageList)[errndx];
    		}
    		if (msg == null)
    		{
    			msg = m_thisActivity.getResources().getString(R.string.P12ErrorMessageUnknown) +
    			      errno;
    		}
    		return msg;
    	}
        /**
         * The only button is OK, which puts the state back to WorkFileLoading; passing null keeps
         * the current dialog.
         */
        void connectionErrorStartDialog(int errno)
        {
            LOG.d(TAG, "FinishP12: connectionErrorStartDialog()...");

           AlertDialog.Builder builder = new AlertDialog.Builder(m_thisActivity);

           builder.setTitle(R.string.dialog_load_p12_failure);
           builder.setMessage(getP12ErrorMessage(errno));
           builder.setPositiveButton(R.string.button_ok,
              new DialogInterface.OnClickListener()
           {
                 public void onClick(DialogInterface dialog, int id)
                 {
                	 m_thisActivity.setWorkState(WorkFileLoading, null);
                 }
              });

           AlertDialog alert = builder.create();
           // Touching outside cannot dismiss the alert, so the user must press OK.
           alert.setCanceledOnTouchOutside(false);
           alert.show();
        }
    }

    /*
     * Handles the reply of a configuration file load (processLoadCfgReply).
     * It is run on the UI thread.
     */
    private class FinishCfgFileExec implements Runnable
    {
		private FileBrowserActivity m_thisActivity;
        private Model m_LoadReplyModel;

    	public FinishCfgFileExec(FileBrowserActivity act, Model mm)
        {
    		m_thisActivity = act;
            m_LoadReplyModel = mm;
        }

    	/**
    	 * Codes 700 to 706 index the array at code minus 700, e.g. 705 gives entry 5; others fall
    	 * back to the unknown text plus the number.
    	 */
    	private String getCfgFileErrorMessage (int errno)
    	{
    		int errndx = errno - FILE_CFG_ERR_NO_ERROR;
    		String msg = null;
    		if ((errno >= FILE_CFG_ERR_NO_ERROR) &&
    		    (errno < FILE_CFG_LAST_ERR))
    		{
    			msg = m_thisActivity.getResources().getStringArray (R.array.FileCfgErrorMessageList)[errndx];
    		}
    		if (msg == null)
    		{
    			msg = m_thisActivity.getResources().getString(R.string.CfgFileErrorMessageUnknown) +
    			      errno;
    		}
    		return msg;
    	}

        /**
         * Only a duplicate-name status with dofinish set offers to replace the stored profile; any
         * other status shows the generic failure text with an OK button.
         */
        void connectionErrorStartDialog(int errno, boolean dofinish, final VpnConfigInfo info)
        {
            LOG.d(TAG, "FinishCfgFileExec: connectionErrorStartDialog()...");
			m_StoreInfo = info;

           AlertDialog.Builder builder = new AlertDialog.Builder(m_thisActivity);
           if ((errno == FILE_CFG_ERR_DUP_VPNNAME) && (dofinish == true))
           {
               // When m_dupCfg is already set, replacing is refused and the only choice is OK,
               // which clears both config flags.
               if(m_dupCfg == true)
               {
            	   m_dupCfg = true;
            	   builder.setMessage(m_thisActivity.getResources().getString(R.string.cfg_loading_dup_and_connected));
            	   builder.setPositiveButton(m_thisActivity.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                       public void onClick(DialogInterface dialog, int id) {
                           m_thisActivity.resetWorkState();
                           m_configReload = false;
                           m_dupCfg = false;
                       }
                   });
               }
               else{
					builder.setTitle(R.string.dialog_load_vpn_cfg_duplicate);
					builder.setMessage(R.string.dialog_replace_vpn);
					builder.setPositiveButton(R.string.button_replace, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

                                                        // The stored profile's status from SettingsClient
                                                        // decides: values below 2 or exactly 5 allow
                                                        // overwriting, anything else shows the refusal
                                                        // message.
                                                        String name = m_StoreInfo.VPNName;
                                                        int status = SettingsClient.getInstance().getStatus(name);

                            if(((status < 2)||(status == 5)) && !m_dupCfg){
                                // Certificate data in the new config marks the matching reload
                                // flag, so finish() tells the caller to reload it.
                                if ((m_StoreInfo.ServerCertData != null) && (!m_StoreInfo.ServerCertData.isEmpty()))
                                    m_reloadCACertReqd = true;
                                if ((m_StoreInfo.UserCertData != null) && (!m_StoreInfo.UserCertData.isEmpty()))
                                    m_reloadUserCertReqd = true;
                                SettingsClient.getInstance().store(m_StoreInfo.VPNName, m_StoreInfo);
                                m_thisActivity.resetWorkState();
                                m_LoadReplyModel = null;
                                m_configReload = true;
                                // finish() runs only after the store, so its result reflects the
                                // saved profile.
                                m_thisActivity.finish();

                            }
                            else{
                                m_dupCfg = true;
                                AlertDialog.Builder builder = new AlertDialog.Builder(m_thisActivity);
                                builder.setMessage(m_thisActivity.getResources().getString(R.string.cfg_loading_dup_and_connected));
                                builder.setPositiveButton(m_thisActivity.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {
                                        m_thisActivity.resetWorkState();
                                        m_configReload = false;
                                        m_dupCfg = false;
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.setCanceledOnTouchOutside(false);
                                alert.show();
                            }
						}
					});
					// Cancel drops the pending load flags and resets the work state without
					// storing anything.
					builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							m_configReload = false;
                            m_dupCfg = false;
							m_thisActivity.resetWorkState();
    					}
					});

               }
           }
           else
           {
        	   builder.setTitle(R.string.dialog_load_vpn_cfg_failure);
        	   builder.setMessage(getCfgFileErrorMessage(errno));
        	   builder.setPositiveButton(R.string.button_ok,
        			   new DialogInterface.OnClickListener()
        	   {
        		   public void onClick(DialogInterface dialog, int id)
        		   {
        			   // OK goes back to WorkCfgFileLoading and keeps the dialog, since null is
        			   // passed.
        			   m_thisActivity.setWorkState(WorkCfgFileLoading, null);
					   m_configReload = false;
        		   }
        	   });
           }

           AlertDialog alert = builder.create();
           alert.setCanceledOnTouchOutside(false);
           alert.show();
        }

        public void run()
        {
            LOG.d(TAG, "FinishCfgFileExec: start");

	        Integer ErrorI = (Integer) m_LoadReplyModel.getField(MDL_LOAD_STATUS);
	        Boolean doFB = (Boolean) m_LoadReplyModel.getField(MDL_DO_FINISH);
	        VpnConfigInfo vpn = (VpnConfigInfo) m_LoadReplyModel.getField(MDL_VPNCFG_INFO);
	        int loadstatus;
	        boolean dofinish;

	        if (ErrorI == null) {
                loadstatus = FILE_CFG_ERR_UNKNOWN;
            }
	        else {
                loadstatus = ErrorI.intValue();
            }

	        // doFB is unboxed directly, so every reply is expected to carry MDL_DO_FINISH.
	        dofinish = doFB.booleanValue();

	        // Success resets the state and finishes; any failure goes to the dialog with the
	        // parsed config, which the replace path needs.
	        if (loadstatus == FILE_CFG_ERR_NO_ERROR)
	        {
	            FileBrowserActivity.this.resetWorkState();
	            m_LoadReplyModel = null;
	            FileBrowserActivity.this.finish();
	        }
	        else
	        {
	            LOG.d(TAG, "FinishCfgFileExec: Received LoadCfgFileReply " +
                      "errorcode = " + loadstatus + " doFinish = "
                      + dofinish);
	            connectionErrorStartDialog(loadstatus, dofinish, vpn);
	        }
        }
    }


    /*
     * CfgPassDialog represents a config password entry dialog (with cancel and ok buttons).
     * It is run by responding to user interface requests.
     */
    private class CfgPassDialog extends Dialog implements StatefullDialog
    {
    	/**
    	 * Only the file's name is used, as the subtitle of the progress bar.
    	 */
    	private File m_File;
    	private EditText m_filepasswd;
    	private EditText m_vpnname;
    	private TextView m_name;
    	/**
    	 * Nested under KEY_BUNDLE, so keys that share text with P12Dialog's cannot collide in the
    	 * activity's bundle.
    	 */
    	private final String KEY_BUNDLE     = "CfgPassDialogBundle";
        private final String KEY_FILE_PWD         = "p12DialogFilePwd"; //keys in the bundle for dialog variables
        private final String KEY_KEY_VPN_NAME     = "p12DialogKeyPwd";
        private final String KEY_CFG_RELOAD = "CfgReload";
        private final String KEY_CFG_DUP  = "CfgDuplicate";


    	/**
    	 * Hands each click to an abstract method that also receives the dialog, so handlers can
    	 * destroy it and read its fields.
    	 */
    	private abstract class OnClickListener implements View.OnClickListener
    	{
        	private CfgPassDialog m_CfgPassD;
    		public OnClickListener (CfgPassDialog mCfgPassD)
    		{
    			m_CfgPassD = mCfgPassD;
    		}

    		public void onClick (View v)
    		{
    			onClick (v, m_CfgPassD);
    		}

    		public abstract void onClick (View v, CfgPassDialog mCfgPass);
    	}

		private FileBrowserActivity m_Activity;
        public CfgPassDialog(FileBrowserActivity ma)
        {
            super(ma);
			m_Activity = ma;
        }

        @Override
        public void onCreate(Context context, String filename, String vpn_name)
        {
        	LOG.d(TAG, "StatefullDialog: onCreate(^^)");

		    //Hide the title bar
		    requestWindowFeature(Window.FEATURE_NO_TITLE);
		    // Without a VPN name the layout shows the file name and an empty name is sent, so the
		    // profile keeps the name in the file; with a name it shows it. Both ask for the password.
		    if (vpn_name == null)
		    {
                setContentView(R.layout.cfg_name_and_password);
                m_vpnname = null;
                TextView fName = (TextView)findViewById(R.id.cfg_file_name);
                fName.setText(filename);
		    }
            else
            {
                setContentView(R.layout.cfg_file_password);
                m_name = (TextView)findViewById(R.id.cfg_file_vpn_name);
                m_name.setText(vpn_name);
            }

        	// Both layouts have this password field; it starts empty.
        	m_filepasswd = (EditText)findViewById(R.id.cfg_file_passwd);

            m_filepasswd.setText("");
        	m_File = new File(filename);
	    	setCancelable(true);
		//Cancel button
        	Button button = (Button)findViewById(R.id.cancel);
        	// Cancel returns to browsing, hides the keyboard, destroys the dialog and clears
        	// m_configReload; in direct-load mode there is no browser to return to, so the
        	// activity finishes.
        	button.setOnClickListener(new OnClickListener(this)
        	{
        		public void onClick(View v, CfgPassDialog mCfgPass)
        		{
        			LOG.d(TAG, "onClick:: cancel");
        		  	if (m_Activity != null)
        		       m_Activity.setWorkState(WorkBrowsing, null);

        			if (v != null)
        			{
          			     InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
          			     if (imm != null)
               			         imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        		        }

        		        mCfgPass.onDestroy();
				m_configReload = false;
					if (m_Action == ActivityField.LOAD_CONFIGFILE_ACTION)
					{
					    	    FileBrowserActivity.this.finish();
					}
				}
		});

        	Button button1 = (Button)findViewById(R.id.load);
			// Load moves to WorkCfgFileLoading, shows progress and sends the request; the file
			// comes from the activity's m_currFileName, which startCfgFileLoading set.
			button1.setOnClickListener(new OnClickListener(this)
			{
				public void onClick(View v, CfgPassDialog mCfgPass)
				{
					LOG.d(TAG, "onClick:: load");
				  	if (m_Activity != null)
				       m_Activity.setWorkState(WorkCfgFileLoading, null);

					if (v != null)
					{
					     InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					     if (imm != null)
					         imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}

					LOG.d(TAG, "onClick:: show Process");

					MasterControl.getInstance().requestProgressBar(m_Activity.getString(R.string.config_file_loading), m_File.getName());

					Model model = new Model();

					model.setField(MDL_FILENAME, m_Activity.m_currFileName);
					model.setField(MDL_FILEPASSWD, mCfgPass.m_filepasswd.getText().toString());
					// The VPN name comes from m_vpnname, else from the m_name label shown when a
					// name was passed, else empty.
					if(mCfgPass.m_vpnname != null)
						model.setField(MDL_VPNNAME, mCfgPass.m_vpnname.getText().toString());
					else if(mCfgPass.m_name != null)
                        model.setField(MDL_VPNNAME, mCfgPass.m_name.getText().toString());
					else
                        model.setField(MDL_VPNNAME, "");
					 // Set before the request goes out, so a rotation during loading saves it and
					 // the restore re-sends the load.
					 m_configReload = true;
					MasterControl.getInstance().requestCfgFileLoad(model);
				}
			});
	    	show();

	    }

		/**
		 * Drops the password field and the activity reference before and after dismissing; later
		 * clicks see a null m_Activity and skip the state change.
		 */
		@Override
	    public void onDestroy()
		{
	        LOG.d(TAG, "onDestroy(vv)");

	        m_filepasswd = null;

	        dismiss();

		m_Activity = null;
	    }

        /*
         * If the file loading task is underway, abort it.
         * This is in response to being destroyed.
         * This function never does any dialog stuff, since it is
         * called at low level as a result of screen rotation.
         */
        private void abortCfgFileLoading()
        {
            LOG.d(TAG, "abortCfgFileLoading.");

            // m_doLoadCfgFileWorker is null unless a worker is registered, so this may only log.
            if (m_doLoadCfgFileWorker != null)
            {
                LOG.d(TAG, "abortCfgFileLoading: Aborting a Load thread.");

                m_doLoadCfgFileWorker.abort();
                m_doLoadCfgFileWorker = null;
            }
            else
            {
                LOG.d(TAG, "abortLoadP12Processing: No thread running.");
            }
        }

    	/**
    	 * Handle device orientation changes.
    	 */

    	public void onRestoreInstanceState(Bundle savedInstanceState, int currState)
    	{
            LOG.d(TAG, "CfgPassDialog: onRestoreInstanceState()");
            if (currState == WorkCfgPassReading ||
    			currState == WorkCfgFileLoading)
            {
            	// The dialog's values sit in a nested bundle; without it, or outside the two
            	// config states, the fields stay empty.
            	Bundle myBState = savedInstanceState.getBundle(KEY_BUNDLE);
            	if (myBState != null)
            	{
        			LOG.d(TAG, "CfgPassDialog: restoreInstanceState: Restoring from Bundle.");
        			{
        				String ss = myBState.getString(KEY_FILE_PWD);
        				if (m_filepasswd != null && ss != null)
        					m_filepasswd.setText(ss);

        				ss = myBState.getString(KEY_KEY_VPN_NAME);
        				if (m_vpnname != null && ss != null)
        					m_vpnname.setText(ss);
        			}

            		LOG.d(TAG, "CfgPassDialog: restoreInstanceState");
                    // Only WorkCfgFileLoading with a saved m_configReload re-sends the load;
                    // WorkCfgPassReading just refills the fields.
                    if (currState == WorkCfgFileLoading)
            		{
            			m_configReload = myBState.getBoolean(KEY_CFG_RELOAD);
            			if (m_configReload)
                        {
            					LOG.d(TAG, "CfgPassDialog: restoreInstanceState: Restarting the Config File Loading...");
                                MasterControl.getInstance().requestProgressBar(m_Activity.getString(R.string.config_file_loading), m_File.getName());
            					Model model = getCfgReloadModel();
            					m_dupCfg = myBState.getBoolean(KEY_CFG_DUP);
            					MasterControl.getInstance().requestCfgFileLoad(model);
                        }

            		}
            	}
            }
    	}

		/**
		 * Rebuilds the request from the restored fields; a null password field leaves
		 * MDL_FILEPASSWD out and a missing name is sent as empty.
		 */
		private Model getCfgReloadModel()
		{
	        Editable editableName = null;
	        String filePasswd = null;

	        // Save data
	        if (m_vpnname != null)
	            editableName = m_vpnname.getText();
	        if (m_filepasswd != null)
	            filePasswd = m_filepasswd.getText().toString();

	        Model model = new Model();

	        model.setField(MDL_FILENAME, m_Activity.m_currFileName);

	        if (filePasswd != null)
		        model.setField(MDL_FILEPASSWD, filePasswd);

		 	if (editableName != null)
		        model.setField(MDL_VPNNAME, editableName.toString());
		 	else
		        model.setField(MDL_VPNNAME, "");

		 	return model;
		}

        /**
         * Writes a nested bundle only while the password field exists, then, if a load is in
         * flight, aborts it so the restore path can send it again.
         */
        public void onSaveInstanceState(Bundle outState, int currState)
        {
            LOG.d(TAG, "CfgPassDialog: onSaveInstanceState()");
        	if (currState == WorkCfgPassReading ||
                currState == WorkCfgFileLoading)
        	{
                if (m_filepasswd != null)
                {
                	LOG.d(TAG, "CfgPassDialog: onSaveInstanceState: Saving to Bundle.");
                    Bundle myBState = new Bundle();
                    myBState.putString(KEY_FILE_PWD, m_filepasswd.getText().toString());

                    if (m_vpnname != null)
                    	myBState.putString(KEY_KEY_VPN_NAME, m_vpnname.getText().toString());
                    else
                    	myBState.putString(KEY_KEY_VPN_NAME, "");

                    myBState.putBoolean(KEY_CFG_RELOAD, m_configReload);
                    myBState.putBoolean(KEY_CFG_DUP, m_dupCfg);

                    outState.putBundle(KEY_BUNDLE, myBState);

                    LOG.d(TAG, "CfgPassDialog: onSaveInstanceState");
                }
				if (currState == WorkCfgFileLoading)
				{
					LOG.d(TAG, "CfgPassDialog: onSaveInstanceState: Aborting the Cfg File Loading...");
					abortCfgFileLoading();
				}
        	}
        }
    }

    /*
     * The class P12Dialog represents a dialog
     * (with cancel and load buttons).
     * It is run by responding to user interface requests.
     */
    private class P12Dialog extends Dialog implements StatefullDialog
    {
    	/**
    	 * Used only for the file name in the progress bar.
    	 */
    	private File m_File;
    	private EditText m_filepasswd;
        private EditText m_keypasswd;
        private CheckBox m_certcheckbox;
        private CheckBox m_keycheckbox;
    	private final String KEY_BUNDLE     = "P12DialogBundle";
        private final String KEY_FILE_PWD         = "p12DialogFilePwd"; //keys in the bundle for dialog variables
        private final String KEY_KEY_PWD          = "p12DialogKeyPwd";
        private final String KEY_CERT_CHECK       = "p12DialogUNameCheck";
        private final String KEY_KEY_CHECK        = "p12DialogPwdCheck";
        /**
         * m_Action is saved because a restored request needs it to pick the certificate type.
         */
        private final String KEY_ACTION              = "p12ActionType";

    	private abstract class OnClickListener implements View.OnClickListener
    	{
        	private P12Dialog m_P12D;
    		public OnClickListener (P12Dialog mP12D)
    		{
    			m_P12D = mP12D;
    		}

    		public void onClick (View v)
    		{
    			onClick (v, m_P12D);
    		}

    		public abstract void onClick (View v, P12Dialog mP12D);
    	}

		private FileBrowserActivity m_Activity;
        public P12Dialog(FileBrowserActivity ma)
        {
            super(ma);
			m_Activity = ma;
        }

        /**
         * Callers must not use these after onDestroy, which nulls the checkboxes.
         */
        public boolean get_certcheckbox()
        {
        	return m_certcheckbox.isChecked();
        }
        public boolean get_keycheckbox()
        {
        	return m_keycheckbox.isChecked();
        }

        /**
         * Saves all four inputs and the action only when every view still exists; in
         * WorkP12KeyStoreLoading it also calls abortLoadP12Processing.
         */
        public void onSaveInstanceState(Bundle outState, int currState)
        {
            LOG.d(TAG, "P12Dialog: onSaveInstanceState()");
        	if (currState == WorkFileLoading ||
                currState == WorkP12KeyStoreLoading)
        	{
                if (m_filepasswd != null &&
                	m_keypasswd != null &&
                	m_certcheckbox != null &&
                	m_keycheckbox != null)
                {
                	LOG.d(TAG, "P12Dialog: onSaveInstanceState: Saving to Bundle.");
                    Bundle myBState = new Bundle();
                    myBState.putString(KEY_FILE_PWD, m_filepasswd.getText().toString());
                    myBState.putString(KEY_KEY_PWD, m_keypasswd.getText().toString());
                    myBState.putBoolean(KEY_CERT_CHECK, m_certcheckbox.isChecked());
                    myBState.putBoolean(KEY_KEY_CHECK, m_keycheckbox.isChecked());
                    myBState.putInt(KEY_ACTION, m_Action);
                    
                    outState.putBundle(KEY_BUNDLE, myBState);
                }
                if (currState == WorkP12KeyStoreLoading)
				{
					LOG.d(TAG, "P12Dialog: onSaveInstanceState: Aborting the KeyStore Loading...");
					abortLoadP12Processing();
				}
        	}
        }

    	/**
    	 * Handle device orientation changes.
    	 */

    	public void onRestoreInstanceState(Bundle savedInstanceState, int currState)
    	{
            LOG.d(TAG, "P12Dialog: onRestoreInstanceState()");
            if (currState == WorkFileLoading ||
    			currState == WorkP12KeyStoreLoading)
            {
            	Bundle myBState = savedInstanceState.getBundle(KEY_BUNDLE);
            	if (myBState != null)
            	{
        			boolean bb;

        			if (myBState != null &&
        					m_filepasswd != null &&
        					m_keypasswd != null &&
        					m_certcheckbox != null &&
        					m_keycheckbox != null)
        			{
            			LOG.d(TAG, "P12Dialog: restoreInstanceState: Restoring from Bundle.");

            			String ss = myBState.getString(KEY_FILE_PWD);
        				if (ss != null)
        		        {
        					m_filepasswd.setText(ss);
        		        }
        				ss = myBState.getString(KEY_KEY_PWD);
        				if (ss != null)
        		        {
        					m_keypasswd.setText(ss);
        		        }
                		bb = myBState.getBoolean(KEY_CERT_CHECK);
           				m_certcheckbox.setChecked(bb);
           				bb = myBState.getBoolean(KEY_KEY_CHECK);
           				m_keycheckbox.setChecked(bb);
            		}
            			
                	if (currState == WorkP12KeyStoreLoading)
            		{
        	    		LOG.d(TAG, "P12Dialog: restoreInstanceState: Restarting the KeyStore Loading...");
                        MasterControl.getInstance().requestProgressBar(m_Activity.getString(R.string.toast_p12_processing), m_File.getName());
            			m_Action = myBState.getInt(KEY_ACTION);
    					Model model = new Model();

    					model.setField(MDL_FILENAME, m_Activity.m_currFileName);
    					model.setField(MDL_FILEPASSWD, myBState.getString(KEY_FILE_PWD));
    					model.setField(MDL_KEYPASSWD, myBState.getString(KEY_KEY_PWD));
        				model.setField(MDL_GET_CERT, Boolean.valueOf(myBState.getBoolean(KEY_CERT_CHECK)));
        				model.setField(MDL_GET_KEY, Boolean.valueOf(myBState.getBoolean(KEY_KEY_CHECK)));

        				// Only the CA and user-certificate actions set MDL_CERT_TYPE; other
        				// actions send none.
        				switch(m_Action)
    					{
    						case ActivityField.BROWSE_CA_CERT_ACTION:
    						{
    							model.setField(MDL_CERT_TYPE, new Integer(CERT_TYPE_CA));
    						break;
    						}

    						case ActivityField.BROWSE_USER_CERT_ACTION:
    						{
    							model.setField(MDL_CERT_TYPE, new Integer(CERT_TYPE_USER));
    						break;
    						}
    						
    					default:break;
    					}
    					
    					MasterControl.getInstance().requestP12CertFileLoad(model);
                	}
            	}
            }
    	}

		/**
		 * Lays out and shows the password dialog; the checkboxes start from the action: CA checks
		 * the certificate only, user certificate checks both, private key checks the key only, and
		 * any other action checks neither.
		 */
		@Override
		public void onCreate(Context context, String filename, String vpn_name)
		{
            LOG.d(TAG, "StatefullDialog: onCreate(^^)");

            //Hide the title bar
		    requestWindowFeature(Window.FEATURE_NO_TITLE);
        	setContentView(R.layout.p12_load_with_1password);

        	m_filepasswd = (EditText)findViewById(R.id.p12_file_passwd);
			m_keypasswd = (EditText)findViewById(R.id.p12_file_passwd);

        	m_certcheckbox = (CheckBox)findViewById(R.id.user_cert_checkbox);
    		m_keycheckbox = (CheckBox)findViewById(R.id.priv_key_checkbox);

          	m_filepasswd.setText("");
			m_keypasswd.setText("");

			switch(m_Action)
			{
				case ActivityField.BROWSE_CA_CERT_ACTION:
				{
		        	m_certcheckbox.setChecked(true);
		        	m_keycheckbox.setChecked(false);
				break;
				}

				case ActivityField.BROWSE_USER_CERT_ACTION:
				{
			    	m_certcheckbox.setChecked(true);
					m_keycheckbox.setChecked(true);
				break;
				}

				case ActivityField.BROWSE_PRIV_KEY_ACTION:
				{
			    	m_certcheckbox.setChecked(false);
					m_keycheckbox.setChecked(true);
				break;
				}

				default:
					m_certcheckbox.setChecked(false);
					m_keycheckbox.setChecked(false);
			}

        	m_File = new File(filename);

	    	setCancelable(true);

        	Button button = (Button)findViewById(R.id.cancel);
        	// Cancel returns to browsing, hides the keyboard and destroys the dialog; the activity
        	// stays open.
        	button.setOnClickListener(new OnClickListener(this)
        	{
        		public void onClick(View v, P12Dialog mP12D)
        		{
        			LOG.d(TAG, "onClick:: cancel");
        		  	if (m_Activity != null)
        		       m_Activity.setWorkState(WorkBrowsing, null);

        			if (v !=null)
        			{
          			     InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
          			     if (imm != null)
               			         imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        		    }

        		    mP12D.onDestroy();
        		}
    		});

        	Button button1 = (Button)findViewById(R.id.load);
			// Load moves to WorkP12KeyStoreLoading, shows progress and sends the file, password
			// and VPN name, plus MDL_CERT_TYPE for the CA and user-certificate actions.
			button1.setOnClickListener(new OnClickListener(this)
			{
				public void onClick(View v, P12Dialog mP12D)
				{
					LOG.d(TAG, "onClick:: load");
				  	if (m_Activity != null)
				       m_Activity.setWorkState(WorkP12KeyStoreLoading, null);

					if (v != null)
					{
					     InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					     if (imm != null)
					         imm.hideSoftInputFromWindow(v.getWindowToken(), 0);		
					}

					LOG.d(TAG, "onClick:: show Process");
                    MasterControl.getInstance().requestProgressBar(m_Activity.getString(R.string.toast_p12_processing), m_File.getName());
					Model model = new Model();
					
					model.setField(MDL_FILENAME, m_Activity.m_currFileName);
					model.setField(MDL_FILEPASSWD, mP12D.m_filepasswd.getText().toString());
					model.setField(MDL_VPNNAME, m_VpnName);
					
					switch(m_Action)
					{
						case ActivityField.BROWSE_CA_CERT_ACTION:
						{
							model.setField(MDL_CERT_TYPE, new Integer(CERT_TYPE_CA));
						    break;
						}

						case ActivityField.BROWSE_USER_CERT_ACTION:
						{
							model.setField(MDL_CERT_TYPE, new Integer(CERT_TYPE_USER));
						    break;
						}
						
					    default:
					    	break;
					}
					
					MasterControl.getInstance().requestP12CertFileLoad(model);
				}
			});
		    	show();

		}

		/**
		 * Nulls every view reference so save and restore skip their field work, dismisses, then
		 * drops the activity reference.
		 */
		@Override
	    public void onDestroy()
	    {
	        LOG.d(TAG, "onDestroy(vv)");

	        m_filepasswd = null;
	        m_keypasswd = null;
	        m_certcheckbox = null;
	        m_keycheckbox = null;

	        dismiss();

			m_Activity = null;
	    }
    }

    /**
     * Contract for the rebuildable dialogs: onCreate builds and shows, onSaveInstanceState writes
     * state before onDestroy during a pause, and onRestoreInstanceState refills a freshly created
     * dialog and may re-send its load.
     */
    private interface StatefullDialog
    {
		public void onCreate(Context c, String filename, String vpn_name);
		public void onDestroy();
        public void onSaveInstanceState(Bundle outState, int currState);
    	public void onRestoreInstanceState(Bundle b, int currState);
	}

}
