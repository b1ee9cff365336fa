/*
 * Hosts one of three screens, chosen by the inherited request code: editing a single VPN
 * configuration, a settings screen, or an empty status screen. Button and image-button clicks come
 * in through public handlers. A configuration save collects the form into a config object,
 * validates it, finishes the activity and passes the result to the master controller as a save
 * event. Certificate and key picks made in a file browser come back through the activity result
 * and are pushed into the configuration form. A small work-state pair (state code plus VPN name)
 * is kept so that an edit in progress can be written into saved instance state.
 */
package com.melletra.vpn.android.gui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.melletra.vpn.android.gui.R;
import com.melletra.vpn.android.gui.backend.SettingsClient;
import com.melletra.vpn.android.gui.control.MasterControl;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.logger.LoggerField;
import com.melletra.vpn.android.gui.model.VpnConfigInfo;
import com.melletra.vpn.android.gui.model.VpnEnvInfo;
import com.melletra.vpn.android.gui.view.ConfigurationViewHolder;
import com.melletra.vpn.android.gui.view.SettingsViewHolder;

import java.util.ArrayList;

public class SettingsAndConfigActivity
    extends ModelActivity
    implements BaseActivity, AdapterView.OnItemClickListener
{
    @Override
    public int getType() {
        return ActivityField.SIMPLE_ACTIVITY;
    }

    /**
     * Returns to the idle state with no VPN name, which makes onSaveInstanceState write nothing;
     * called after a successful save.
     */
    protected void resetWorkState() {
        m_currState = WorkIdle;
        m_currVpnName = null;

        return;
    }

    /**
     * Records what the screen is doing; only WorkVpnEdit causes the state and name to be written
     * on save-instance.
     */
    protected void setWorkState(int workstate, String vpnname) {
        m_currState = workstate;
        m_currVpnName = vpnname;

        return;
    }

    @Override
    protected void onPause() {
        LOG.d(TAG, "onPause(vv)");

        super.onPause();

        return;
    }

    @Override
    protected void onResume() {
        LOG.d(TAG, "onResume(^^)");

        super.onResume();

        LOG.d(TAG, "request is " + m_Request + " action is " + m_Action);

        return;
    }
    
    @Override
    protected void onStart() {
        LOG.d(TAG, "onStart(^^)");
        super.onStart();
        
        return;
    }
    
    @Override
    protected void onStop() {
        LOG.d(TAG, "onStop(vv)");
        super.onStop();
        
        return;
    }

    @Override
    public void onViewActivate(Activity activity, View view) {
        return;
    }

    /**
     * onCreate is invoked when the activity is created.  It's like a constructor.
     */
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.d(TAG, "onCreate(^^)");

        // allow the superclass to to its thing
        //
        super.onCreate(savedInstanceState);

        // Raises this class's tag to debug level on every creation, so the lifecycle logging below
        // is emitted.
        LOG.setLogLevel(TAG, LoggerField.LOG_LEVEL_DEBUG);

        // Cleared before the branch so that settings and status requests leave no config object
        // behind; only the configuration branch fills it.
        m_IncomingInfo = null;
        // A request code other than these three sets no content view, but the activity is still
        // pushed below.
        if (m_Request == ActivityField.CONFIGURATION_REQUEST) {

            // set up the configuration view
            //
            setupConfigurationView(savedInstanceState);

        } else if (m_Request == ActivityField.DETAILED_STATUS_REQUEST) {
            
            // set up the status view
            //
            setupStatusView();
            
        } else if (m_Request == ActivityField.SETTINGS_REQUEST) {

            // set up the settings view
            //
            setupSettingsView();

        }

        // Paired with popThisActivity in onDestroy, so each created instance is registered exactly
        // once and removed on destruction.
        pushThisActivity(this);

        return;
    }
    
    /**
     * Called when the activity is shut down. 
     */
    @Override
    protected void onDestroy() {
        LOG.d(TAG, "onDestroy(vv)");
        super.onDestroy();

        // only the configuration view creates this holder
        //
        if (m_ConfigurationView != null) {
            m_ConfigurationView.onDestroy();
        }
        // Dropping the reference after onDestroy means a later check sees null rather than a
        // destroyed holder.
        m_ConfigurationView = null;

        popThisActivity(this);

        return;
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {

        super.onSaveInstanceState(outState);

        // do not handle anything if we are idling...
        //
        if ((m_currState == WorkNone) || (m_currState == WorkIdle)) {
            ;

        } else if (m_currState == WorkVpnEdit) {

            // first the main work state
            //
            outState.putInt(KEY_SAVEDWORKSTATE, m_currState);
            outState.putString(KEY_SAVEDVPNNAME, m_currVpnName);

            // followed by the actual view
            //
            m_ConfigurationView.onSaveInstanceState(outState);
        }

        return;
    }

    /**
     * Buttons are identified by their current label compared against localized strings, so a
     * toggle button's text is its state: Manual flips to Automatic and back, and logging enabled
     * flips to disabled and back.
     */
    public void buttonClicked(View button) {
        LOG.d(TAG, "buttonClicked::view name is " + m_ViewName);

        // For any button that gets commanded down, just toggle it
        // for now until we get commands...
        //
        Button cirbutton = (Button)button;
        LOG.d(TAG, "button name is " + cirbutton.getText());
        LOG.d(TAG, "R.string.button_logging_enabled is " + getString(R.string.button_logging_enabled));

        // Save hides the soft keyboard before validating so that any toast shown is not covered;
        // this branch needs the configuration holder created in setupConfigurationView.
        if (cirbutton.getText().equals(getString(R.string.button_save))) {
            LOG.d(TAG, "Save is depressed...");

            // remove keyboard if necessary
            //
            InputMethodManager imm =
                (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

            // Remove the virtual keyboard
            m_ConfigurationView.hideSoftInputFromWindow(imm);

            // Determine what to do with the save button...
            //
            addSelectionToDB();

        } else if (cirbutton.getText().equals(getString(R.string.button_delete))) {
            // Delete is recognised but only logged; nothing is removed.
            LOG.d(TAG, "Delete is depressed...");

        } else if (cirbutton.getText().equals(getString(R.string.button_manual))) {
            cirbutton.setText(getString(R.string.button_automatic));

        } else if (cirbutton.getText().equals(getString(R.string.button_automatic))) {
            cirbutton.setText(getString(R.string.button_manual));

        } else if (cirbutton.getText().equals(getString(R.string.button_logging_enabled))) {
            cirbutton.setText(getString(R.string.button_logging_disabled));

        } else if (cirbutton.getText().equals(getString(R.string.button_logging_disabled))) {
            cirbutton.setText(getString(R.string.button_logging_enabled));

        } else {
            LOG.d(TAG, "button does not exist...");
        }


        return;
    }

    public void imageButtonClicked(View imageview) {
        LOG.d(TAG, "imageButtonClicked::view name is " + m_ViewName);

        // The configuration holder decides which image was tapped and reports true if it handled
        // it.
        if (m_ConfigurationView.imageButtonClicked(imageview) == true) {
            LOG.d(TAG, "image button handled.");
        } else {
            LOG.d(TAG, "image button does not exist...");
        }

        return;
    }

    /**
     * Reads the VPN name from the intent extras. The reserved no-name value means a new entry; any
     * other name is looked up in the settings client. Then the form holder is built around the
     * resulting config object and any saved state.
     */
    private void setupConfigurationView(Bundle savedInstanceState) {
        LOG.d(TAG, "setupConfigurationView");

        setContentView(R.layout.configuration_view);

        //get the extras from the intent
        //
        Bundle extras = getIntent().getExtras();
        String VpnName = null;

        if (extras == null) {
          LOG.w(TAG, "extras is null");
        } else {
          VpnName = extras.getString("VpnName");
        }

        // establish what we are up to
        //
        setWorkState(WorkVpnEdit, VpnName);

        // if this is the New option then we will create a new config
        // else we will retrieve
        //
        if (VpnName.equals(MasterControl.VPN_NO_NAME) != true) {

            // retrieve the VpnConfigInfo object from the SettingsClient
            //
            m_IncomingInfo = SettingsClient.getInstance().retrieve(VpnName);
            // Set whenever an existing name was requested, even if the lookup returns null, so a
            // later save reports the original name as the old name.
            m_HasBeenModified = true;

        } else {
            m_IncomingInfo = null;
            m_HasBeenModified = false;
        }

        // if we have not found it then create a empty one
        //
        if (m_IncomingInfo == null) {
            // A missing lookup result or a new entry both start from an empty config carrying the
            // requested name.
            m_IncomingInfo = new VpnConfigInfo(VpnName);
        }

        m_ConfigurationView = new ConfigurationViewHolder();
        m_ConfigurationView.onCreate(this, VpnName, m_IncomingInfo, savedInstanceState);

        return;
    }

    private void setupStatusView() {
        LOG.d(TAG, "setupstatusView");

        return;
    }

    private void setupSettingsView() {
        LOG.d(TAG, "setupSettingsView");

        setContentView(R.layout.settings_view);

        // The reserved no-name value marks that the settings screen edits no particular VPN.
        setWorkState(WorkSettings, MasterControl.VPN_NO_NAME);

        m_SettingsView = new SettingsViewHolder();
        m_SettingsView.onCreate(this, "");

        // The listener installed here only logs the selected logging method; the choice is not
        // stored by this class.
        m_SettingsView.setOnItemSelectedListenerForLoggingMethod(new
                OnItemSelectedListenerloggingMethod());

        return;
    }

    /**
     * Validation order: an empty name stops with a toast; otherwise the form is copied into a new
     * config, tagged with its old name, and validated. A negative level shows a toast and keeps
     * the screen open; any other level finishes, sends the save event and resets to idle.
     */
    private void addSelectionToDB() {
        LOG.d(TAG, "addSelectionToDB");
        boolean saveit = true;

        // first lets grab the name and save it for future work
        //
        String name = m_ConfigurationView.getVpnNameText();
        if (name.length() == 0) {

            // tell user we have issues
            //
            Toast.makeText(this, R.string.toast_invalid_name, Toast.LENGTH_SHORT).show();

        } else {
            // set up for transition onto ...
            //
            VpnEnvInfo envinfo = new VpnEnvInfo((int)(System.currentTimeMillis() % Integer.MAX_VALUE));


            // now create the VpnConfigInfo object
            //
            VpnConfigInfo info = new VpnConfigInfo(m_ConfigurationView.getVpnNameText());

            m_ConfigurationView.getVpnInfoFromView(info);

            // fill in the realname info if it was modified
            //
            if (m_HasBeenModified == true) {
                // Uses the name the entry was loaded under, so a rename in the form can be matched
                // to the stored entry.
                info.VPNOldName = m_IncomingInfo.VPNName;
                info.hasbeenModified = true;
            } else {
                info.VPNOldName = MasterControl.VPN_NO_NAME;
                info.hasbeenModified = false;
            }

            // verify the info
            //
            int valid_level = info.ValidateAndCleanupConfig();
            if (valid_level < 0) {
                Toast.makeText(this, R.string.toast_invalid_config, Toast.LENGTH_SHORT).show();
                saveit = false;
            } else if (valid_level == 1) {
                envinfo.currState = 1;
            }

            if (saveit == true) {

                // kill it for now if the save button is pressed
                //
                SettingsAndConfigActivity.this.finish();

                // pass envinfo and configinfo object to MasterControl
                //
                MasterControl.getInstance().requestViewUpdate(null, ActivityField.SAVE_VPN_INFO_EVENT, envinfo, info);

                resetWorkState();
            }
        }

        return;
    }

    /**
     * Listener for the logging method selection; only logs the selection.
     */
    public class OnItemSelectedListenerloggingMethod
        implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
        {
            LOG.d(TAG, "OnItemSelectedListenerloggingMethod()");

            switch(pos) {
                default:
                    break;
            }

            return;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
            return;
        }
    }

    /**
     * Guarded by the inherited finished flag so that repeated calls, such as a save followed by a
     * back key, return the result only once. The caller gets RESULT_OK with the original request
     * and action codes as extras.
     */
    @Override
    public void finish() {

        // verify whether we have been called
        //
        if (m_OnFinishedDone == true){
            LOG.d(TAG, "finish() already called. Skipping.");
            return;
        }

        LOG.d(TAG, "finish()");
        m_OnFinishedDone = true;

        Intent new_intent = new Intent();
        new_intent.putExtra("ReturnRequest", m_Request);
        new_intent.putExtra("ReturnAction", m_Action);
        setResult(RESULT_OK, new_intent);

        super.finish();

        return;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LOG.d(TAG, "onKeyDown");
        boolean res = false;

        // Back finishes this activity and then asks the controller to pop its control; returning
        // true keeps the framework from also running its own back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LOG.d(TAG, "Options KEYCODE_BACK");

            // Add a finish stateChange type which will destroy
            // this activity
            //
            finish();
            MasterControl.getInstance().stateChange(MasterControl.POP_CONTROL, 0, null);

            res = true;
        }

        return res;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LOG.d(TAG, "onKeyUp");
        boolean res = false;


        // Consuming the back key-up as well keeps the framework's key-up back handling from firing
        // after onKeyDown has already finished the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // if we used this then comment out in onKeyDown
            //
            res = true;
        }

        return res;

    }

    /**
     * Only results whose extras name the file browser as the returning view are handled. The
     * holder's current certificate selection decides which extras are read, and missing integer
     * type extras default to 0.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent intent)
    {
        LOG.d(TAG, "onActivityResult");
        Bundle extras = null;
        if (intent != null) {
            extras = intent.getExtras();
        }

        String returning_view =
            extras == null ? null :
                extras.getString("ViewName");
        // Comparing from the constant side tolerates a null intent, null extras or a missing view
        // name.
        if ("FileBrowser".equals(returning_view)) {

            // get cert selection and handle...
            //
            ConfigurationViewHolder.CERT_SELECTION cert_selecter = m_ConfigurationView.getCertSelection();
            if (cert_selecter == ConfigurationViewHolder.CERT_SELECTION.SERVER_CERT) {

                ArrayList<byte[]> cacertbytes =
                    (ArrayList)(intent.getSerializableExtra("CaCertBytes"));
                int cacerttype = intent.getIntExtra("CaCertType", 0);
                if (cacertbytes == null) {
                    LOG.d(TAG, "onActivityResult: CA Cert is null");
                } else {
                    LOG.d(TAG, "onActivityResult: CA Cert has value");
                    
                    String certkey_str = getString(R.string.config_cert_stored);
                    m_ConfigurationView.setServerCertText(certkey_str);
                    // Only the first entry of the returned CA certificate list is passed to the
                    // form, together with its type.
                    m_ConfigurationView.setServerCertData(cacertbytes.get(0), cacerttype);
                }

            } else if ((cert_selecter == ConfigurationViewHolder.CERT_SELECTION.CLIENT_CERT) ||
                       (cert_selecter == ConfigurationViewHolder.CERT_SELECTION.PRIVATE_KEY)) {

                ArrayList<byte[]> usercertbytes =
                    (ArrayList)(intent.getSerializableExtra("UserCertBytes"));
                int usercerttype = intent.getIntExtra("UserCertType", 0);

                byte[] userkeybytes = intent.getByteArrayExtra("UserKeyBytes");
                int userkeytype =
                    intent.getIntExtra("UserKeyType", 0);

                if (usercertbytes == null) {
                    LOG.d(TAG, "onActivityResult: User Cert is null");
                } else {
                    LOG.d(TAG, "onActivityResult: User Cert has value - " + usercertbytes.size());
                    
                    String certkey_str = getString(R.string.config_cert_stored);
                    m_ConfigurationView.setClientCertText(certkey_str);
                    // Unlike the server case, the whole user certificate list is handed to the
                    // form.
                    m_ConfigurationView.setClientCertData(usercertbytes, usercerttype);
                }

                if (userkeybytes == null) {
                    LOG.d(TAG, "onActivityResult: Private Key is null");
                } else {
                    LOG.d(TAG, "onActivityResult: Private Key has value");

                    String certkey_str = getString(R.string.config_key_stored);
                    m_ConfigurationView.setClientPrivateKeyText(certkey_str);
                    m_ConfigurationView.setClientPrivateKeyData(userkeybytes, userkeytype);
                }
            } else {
                LOG.w(TAG, "onActivityResult: No certificate or private key selected...");
            }

        } else {
            LOG.w(TAG, "onActivityResult: Unexpected returning view");
        }

        super.onActivityResult(requestCode, resultCode, intent);

        return;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position,
                            long id)
    {
        LOG.d(TAG, "onItemClick");

        return;
    }

    /**
     * Log tag for every message from this class, including the inner listener.
     */
    private static final String TAG =
        SettingsAndConfigActivity.class.getSimpleName();
    private static final Logger LOG = Logger.getInstance();

    private static final boolean DEBUG = true;

    /**
     * Work-state codes held in m_currState; a new instance starts at WorkNone (0) until one of the
     * setup methods or resetWorkState changes it.
     */
    private static final int WorkNone = 0;
    private static final int WorkIdle = 1;
    private static final int WorkVpnEdit = 2;
    private static final int WorkSettings = 3;

    /**
     * Bundle keys under which an in-progress VPN edit stores its state and name.
     */
    private static final String KEY_SAVEDWORKSTATE = "SavedWorkState";
    private static final String KEY_SAVEDVPNNAME = "SavedVPNName";

    /**
     * Created only for a configuration request; the save, image-button and activity-result paths
     * dereference it.
     */
    private ConfigurationViewHolder m_ConfigurationView;
    /**
     * Created only for a settings request.
     */
    private SettingsViewHolder m_SettingsView;
    private int m_currState;
    private String m_currVpnName;

    // handle the incoming information
    //
    private VpnConfigInfo m_IncomingInfo;
    private boolean       m_HasBeenModified;
}
