/*
 * Collects a server URL, user name and password, asks MasterControl to show progress and fetch a
 * configuration file with them, and returns the resulting bytes to the calling activity as its
 * result. The activity registers itself with pushThisActivity in onCreate and unregisters with
 * popThisActivity in onDestroy. Cancel, Back and setConfigurationByteStream all end in finish(),
 * which packs m_ConfigurationBytes (null after Cancel or Back) into a RESULT_OK intent and sends
 * MasterControl a POP_CONTROL state change. The three text fields are saved to the instance-state
 * bundle and put back when the activity is recreated.
 */
package com.melletra.vpn.android.gui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.melletra.vpn.android.gui.R;
import com.melletra.vpn.android.gui.control.MasterControl;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.logger.LoggerField;

public class VPNConfigWebActivity extends ModelActivity implements
        BaseActivity {
  private static final boolean DEBUG = true;
  private static final String TAG = VPNConfigWebActivity.class.getSimpleName();
  private static final Logger LOG = Logger.getInstance();

  private static final String KEY_SAVEDWORKSTATE = "SavedWorkState";
  /**
   * Bundle keys shared by onSaveInstanceState and onCreate; a key changed in only one place makes
   * that field come back empty after recreation.
   */
  private static final String KEY_URL = "Url";
  private static final String KEY_USERNAME = "Username";
  private static final String KEY_PASSWORD = "Password";
  public static final int WorkNone = 0;
  public static final int WorkBrowsing = 1;
  public static final int WorkFileLoading = 2;

  private EditText m_Url;
  private EditText m_UserName;
  private EditText m_Password;
  private Button m_ButtonRetrieve;
  private Button m_ButtonCancel;

  private VPNConfigWebActivity m_This; // For use in internal classes.
  private StatefullDialog m_dialog;

  private int m_currState;
  private int m_StepsBack;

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

  @Override
  public int getType() {
    return 0;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    LOG.d(TAG, "onCreate(^^)");
    super.onCreate(savedInstanceState);
    LOG.setLogLevel(TAG, LoggerField.LOG_LEVEL_DEBUG);
    m_This = this;
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.vpnconfigserver_authenticate);
    setupChildrenViews();

    // Paired with popThisActivity in onDestroy, so each created instance is registered for exactly
    // its lifetime.
    pushThisActivity(this);

    m_StepsBack = 0;
    // The bundle is non-null only on recreation; setupChildrenViews must already have run so the
    // EditText fields exist to receive the saved text.
    if (savedInstanceState != null) {
      m_Url.setText(savedInstanceState.getString(KEY_URL));
      m_UserName.setText(savedInstanceState.getString(KEY_USERNAME));
      m_Password.setText(savedInstanceState.getString(KEY_PASSWORD));
    }
  }

  private void setupChildrenViews() {
    m_Url = (EditText) findViewById(R.id.url);
    m_UserName = (EditText) findViewById(R.id.username);
    m_Password = (EditText) findViewById(R.id.password);
    m_ButtonRetrieve = (Button) findViewById(R.id.button_retrieve);
    m_ButtonRetrieve.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        LOG.d(TAG, "onClick-- Retrieve selection process.");
        // Hides the soft keyboard from the clicked view's window so it does not cover the progress
        // display requested next.
        if (v != null)
        {
          InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
          if (imm != null)
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        // The fetch result is not returned here; this activity exposes setConfigurationByteStream
        // and showGetConfigurationFailedDialog for reporting the outcome.
        MasterControl.getInstance().requestProgressBar(m_This.getString(R.string.toast_retrieving_server_configuration), m_This.getString(R.string.toast_connecting_to_server));
        MasterControl.getInstance().requestCfgFileFromServer(m_UserName.getText().toString(),
            m_Password.getText().toString(), m_Url.getText().toString());
      }
    });
    m_ButtonCancel = (Button) findViewById(R.id.button_cancel);
    m_ButtonCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        LOG.d(TAG, "onClick-- Cancel selection process.");
        // Clearing the bytes makes finish() put null under ConfigFileBytes, which is how a
        // cancelled request reaches the caller.
        m_ConfigurationBytes = null;
        finish();
      }
    });
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(KEY_URL, m_Url.getText().toString());
    outState.putString(KEY_USERNAME, m_UserName.getText().toString());
    outState.putString(KEY_PASSWORD, m_Password.getText().toString());
  }

  @Override
  protected void onDestroy() {
    LOG.d(TAG, "onDestroy(vv)");
    super.onDestroy();
    // The dialog is released before the activity unregisters itself.
    if (m_dialog != null) {
      m_dialog.onDestroy();
      m_dialog = null;
    }
    popThisActivity(this);
  }

  @Override
  public void onViewActivate(Activity parent, View view) {
  }

  public void finish() {
    // Several paths reach finish(); once the flag is set, later calls return before a second
    // result or POP_CONTROL is sent.
    if (m_OnFinishedDone) {
      LOG.d(TAG, "finish() already called. Skipping.");
      return;
    }
    LOG.d(TAG, "finish()");
    m_OnFinishedDone = true;
    Intent intent = new Intent();
    // The caller receives the view name, the exit action and the bytes, which may be null.
    intent.putExtra("ViewName", "FileBrowser");
    intent.putExtra("ReturnAction", ActivityField.EXIT_ACTION);
    intent.putExtra("ConfigFileBytes", m_ConfigurationBytes);
    setResult(Activity.RESULT_OK, intent);
    MasterControl.getInstance().stateChange(MasterControl.POP_CONTROL, 0, null);
    super.finish();
  }

  private byte[] m_ConfigurationBytes;

  public byte[] getConfigurationByteStream() {
    return m_ConfigurationBytes;
  }

  /**
   * Storing and then finishing hands the received configuration straight back as the activity
   * result.
   */
  public void setConfigurationByteStream(byte[] configuration) {
    m_ConfigurationBytes = configuration;
    finish();
  }

  public void showGetConfigurationFailedDialog() {
    // Posted to the UI thread because Android dialogs must be built and shown on that thread.
    runOnUiThread(retrieveConfigurationFromServerErrorDialog);
  }

  private Runnable retrieveConfigurationFromServerErrorDialog = new Runnable() {
    public void run() {
      AlertDialog.Builder builder = new AlertDialog.Builder(m_This);
      builder.setMessage(R.string.dialog_vpnconfigserver_failure);
      builder.setPositiveButton(R.string.button_retry,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
          });
      AlertDialog alert = builder.create();
      alert.show();
    }
  };

  /**
   * Lifecycle contract for a dialog that saves and restores its state with the activity; onDestroy
   * forwards its own teardown to it.
   */
  private interface StatefullDialog {
    public void onCreate(Context context, String functionName);

    public void onSaveInstanceState(Bundle outState, int currentState);

    public void onRestoreInstanceState(Bundle savedInstanceState,
        int currentState);

    public void onDestroy();
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    LOG.d(TAG, "onKeyDown");

    boolean res = false;

    // Back is handled exactly like Cancel; any other key returns false, reporting the event as
    // unhandled.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      LOG.d(TAG, "Options KEYCODE_BACK");
      m_ConfigurationBytes = null;
      finish();
      res = true;
    }
    return res;
  }
}
