/*
 * Edits one VPN profile across a Basic and an Advanced tab that share a single VpnConfigInfo.
 * loadInfo builds that object lazily from the intent's VpnName the first time anything needs it.
 * onAttachFragment, updateView and onActivityResult then push it into the config fragments. Save
 * checks the name and ValidateAndCleanupConfig before handing the object to MasterControl, while
 * back either pops the Keys overlay or leaves without saving. The inherited m_OnFinishedDone flag
 * makes finish, and with it the result intent and the MasterControl event, happen at most once.
 */
package com.melletra.vpn.android.gui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.melletra.vpn.android.gui.R;
import com.melletra.vpn.android.gui.backend.SettingsClient;
import com.melletra.vpn.android.gui.control.MasterControl;
import com.melletra.vpn.android.gui.fragment.AdvancedFragmentv4;
import com.melletra.vpn.android.gui.fragment.BasicFragmentv4;
import com.melletra.vpn.android.gui.fragment.ConfigFragment;
import com.melletra.vpn.android.gui.fragment.KeyCertFragmentv4;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.logger.LoggerField;
import com.melletra.vpn.android.gui.model.VpnConfigInfo;

import java.util.List;

/**
 * The VPN profile editor (MasterControl state CNTL_CONFIGURATION): a Basic and an Advanced tab
 * that all edit the one VpnConfigInfo held here. Started with CONFIGURATION_REQUEST, EDIT_ACTION
 * and the VpnName extra ("No Name" for a new profile).
 */
public class TabbedConfigActivityv4 extends BaseFragmentActivityv4 {
	private static final String TAG = TabbedConfigActivityv4.class.getSimpleName();
	private static final Logger LOG = Logger.getInstance();

	private static final String TAB_BASIC = "basic";
	private static final String TAB_ADVANCED = "advanced";
	/**
	 * updateView walks these tags, so they must match the tab specs added in onCreate, or a tab's
	 * fragment is not found and not refreshed.
	 */
	private static final String[] TAB_TAGS = { TAB_BASIC, TAB_ADVANCED };

	/**
	 * The profile being edited; every tab fragment and the Keys fragment get this same object.
	 */
	private VpnConfigInfo m_Info;
	private FragmentTabHost m_TabHost;

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public void onViewActivate(Activity parent, View navigator) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOG.d(TAG, "onCreate(^^)");
		// Fragments restored by the FragmentManager attach inside super.onCreate; onAttachFragment
		// loads the info for them.
		super.onCreate(savedInstanceState);
		LOG.setLogLevel(TAG, LoggerField.LOG_LEVEL_DEBUG);

		setContentView(R.layout.tabbed_config);

		// The info is loaded before the tabs are added, so a tab fragment created later finds
		// m_Info ready. If a restored fragment already triggered the load during super.onCreate,
		// this call returns at once.
		loadInfo();

		myImageView = (ImageView) findViewById(R.id.AppLogo);

		m_TabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must come before addTab; realtabcontent is the container the tab fragments are
		// placed in.
		m_TabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		m_TabHost.addTab(m_TabHost.newTabSpec(TAB_BASIC).setIndicator(getString(R.string.config_tab_basic)),
				BasicFragmentv4.class, null);
		m_TabHost.addTab(m_TabHost.newTabSpec(TAB_ADVANCED).setIndicator(getString(R.string.config_tab_advanced)),
				AdvancedFragmentv4.class, null);

		Button save = (Button) findViewById(R.id.SaveSettings);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LOG.d(TAG, "onClick-- Save");
				// The keyboard is hidden before saving so it does not stay over the screen that
				// follows; a null manager just skips this step.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				saveSettings();
			}
		});

		// Paired with popThisActivity and clearTabbedActivity in onDestroy.
		pushThisActivity(this);
		MasterControl.getInstance().setTabbedActivity(this);
	}

	@Override
	protected void onDestroy() {
		LOG.d(TAG, "onDestroy(vv)");
		super.onDestroy();

		// A recreated instance may already have registered itself.
		if (MasterControl.getInstance().getTabbedActivity() == this) {
			MasterControl.getInstance().clearTabbedActivity();
		}
		popThisActivity(this);
	}

	/**
	 * Hands the one VpnConfigInfo to each config fragment before its first onResume, also to
	 * fragments the FragmentManager restores.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof ConfigFragment) {
			LOG.d(TAG, "onAttachFragment: " + fragment.getTag());
			// The load is needed here because restored fragments attach during super.onCreate,
			// before onCreate's own loadInfo runs. This first hand-over passes true, and the later
			// refreshes pass false.
			loadInfo();
			((ConfigFragment) fragment).updateInfo(m_Info, true, null);
		}
	}

	/**
	 * A known name is retrieved from the SettingsClient and marked as modified under its old name;
	 * "No Name", or a name that is not found, starts a new profile. Runs once.
	 */
	private void loadInfo() {
		// Returning early keeps every caller on the same object, so edits made in one tab are seen
		// by the other tab and by saveSettings.
		if (m_Info != null) {
			return;
		}

		String vpnName = null;
		Bundle extras = (getIntent() != null) ? getIntent().getExtras() : null;
		if (extras != null) {
			vpnName = extras.getString("VpnName");
		}
		if (vpnName == null) {
			LOG.w(TAG, "loadInfo: no VpnName");
			vpnName = MasterControl.VPN_NO_NAME;
		}

		VpnConfigInfo info = null;
		// For example, VpnName "Office" with a stored profile gives that profile flagged as
		// modified, with VPNOldName "Office". An unknown "Office" falls through to a new
		// VpnConfigInfo under that name.
		if (!vpnName.equals(MasterControl.VPN_NO_NAME)) {
			info = SettingsClient.getInstance().retrieve(vpnName);
			if (info != null) {
				info.hasbeenModified = true;
				info.VPNOldName = vpnName;
			}
		}
		if (info == null) {
			info = new VpnConfigInfo(vpnName);
		}
		m_Info = info;
	}

	/**
	 * UPDATE_VPN_INFO_VIEW_EVENT (the Keys overlay closed), called on the MasterControl thread:
	 * refreshes the tab fragments on the UI thread.
	 */
	public void updateView() {
		LOG.d(TAG, "updateView");
		// The Runnable may run after the activity has started finishing, hence the checks inside
		// it. Only fragments currently added are refreshed, so a tab never opened is skipped and
		// gets the info in onAttachFragment instead.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_Info == null || isFinishing()) {
					return;
				}
				FragmentManager fm = getSupportFragmentManager();
				for (String tag : TAB_TAGS) {
					Fragment f = fm.findFragmentByTag(tag);
					if (f != null && f.isAdded() && f instanceof ConfigFragment) {
						((ConfigFragment) f).updateInfo(m_Info, false, null);
					}
				}
			}
		});
	}

	private void saveSettings() {
		LOG.d(TAG, "saveSettings");
		// Once finish has run, further taps do nothing, so a double tap cannot send
		// SAVE_VPN_INFO_EVENT twice.
		if (m_OnFinishedDone) {
			return;
		}

		String name = m_Info.VPNName;
		// The placeholder name of a new profile counts as no name, so a profile must be named
		// before it can be saved.
		if (name == null || name.length() == 0 || name.equals(MasterControl.VPN_NO_NAME)) {
			Toast.makeText(this, R.string.toast_invalid_name, Toast.LENGTH_SHORT).show();
			return;
		}

		int valid_level = m_Info.ValidateAndCleanupConfig();
		// A negative level rejects the save and keeps the editor open; zero and positive levels go
		// on to save. Only the bad address and bad subnet codes get their own message, and any
		// other negative value gets the general one.
		if (valid_level < 0) {
			int msg;
			switch (valid_level) {
			case VpnConfigInfo.VALIDATION_BAD_IPADDRESS:
				msg = R.string.toast_invalid_ipaddress;
				break;
			case VpnConfigInfo.VALIDATION_BAD_SUBNET:
				msg = R.string.toast_invalid_subnet;
				break;
			default:
				msg = R.string.toast_invalid_config;
				break;
			}
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			return;
		}

		// finish runs first, so m_OnFinishedDone is already set when the event is sent.
		finish();
		// SAVE_VPN_INFO_EVENT stores (or renames) the profile, refreshes the list and pops this state.
		MasterControl.getInstance().requestViewUpdate(null, ActivityField.SAVE_VPN_INFO_EVENT, null, m_Info);
	}

	@Override
	public void onBackPressed() {
		LOG.d(TAG, "onBackPressed");
		FragmentManager fm = getSupportFragmentManager();
		Fragment key = fm.findFragmentByTag(KeyCertFragmentv4.FRAGMENT_TAG);
		// The fragment may still be found by tag without a back stack entry. Only a non-empty back
		// stack makes super.onBackPressed pop the overlay rather than finish the activity.
		if (key != null && key.isAdded() && fm.getBackStackEntryCount() > 0) {
			// The Keys overlay is on the back stack: pop it and stay in the editor.
			super.onBackPressed();
			return;
		}

		// A second back press after leaving sends nothing further.
		if (m_OnFinishedDone) {
			return;
		}
		finish();
		// SKIP_VIEW_EVENT pops this state.
		MasterControl.getInstance().requestViewUpdate(null, ActivityField.SKIP_VIEW_EVENT, null, null);
	}

	/**
	 * Runs once, so the result is set a single time.
	 */
	@Override
	public void finish() {
		// saveSettings and onBackPressed both call this before posting their event; the flag they
		// check is set here.
		if (m_OnFinishedDone) {
			LOG.d(TAG, "finish() already called. Skipping.");
			return;
		}
		LOG.d(TAG, "finish()");
		m_OnFinishedDone = true;

		Intent new_intent = new Intent();
		// m_Request and m_Action come from the base class and are returned unchanged. RESULT_OK is
		// set whether the profile was saved or the user backed out.
		new_intent.putExtra("ReturnRequest", m_Request);
		new_intent.putExtra("ReturnAction", m_Action);
		setResult(RESULT_OK, new_intent);

		super.finish();
	}

	/**
	 * The file browser's answer (BROWSE_REQUEST) to a certificate pick from the Keys fragment.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		LOG.d(TAG, "onActivityResult: requestCode = " + requestCode + " resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, intent);

		// Only a successful BROWSE_REQUEST that carries data is handled; a cancelled pick leaves
		// the profile untouched.
		if (requestCode != ActivityField.BROWSE_REQUEST || resultCode != RESULT_OK || intent == null) {
			return;
		}
		// The activity may have been recreated while the browser was in front, so the info is
		// loaded again if needed.
		loadInfo();

		// The branches are exclusive and checked in this order: a CA reload flag wins over a user
		// reload flag, and both win over the Action extra.
		if (intent.getBooleanExtra("NeedReloadCaCert", false)) {
			LOG.d(TAG, "onActivityResult: CA cert reload");
			m_Info.reloadCACertReqd = true;
			// firstBytes accepts the bytes either as a byte[] or as a list; anything else stores
			// null.
			m_Info.bytesCACert = firstBytes(intent.getSerializableExtra("CaCertBytes"));
			m_Info.pkcs12CAPasswd = intent.getStringExtra("ReloadCACertPasswd");
			m_Info.ServerCertDataType = VpnConfigInfo.FTYPE_P12;

		} else if (intent.getBooleanExtra("NeedReloadUsrCert", false)) {
			LOG.d(TAG, "onActivityResult: User cert reload");
			m_Info.reloadUsrCertReqd = true;
			m_Info.bytesUsrCert = firstBytes(intent.getSerializableExtra("UserCertBytes"));
			m_Info.pkcs12UsrPasswd = intent.getStringExtra("ReloadUserCertPasswd");
			m_Info.ClientCertDataType = VpnConfigInfo.FTYPE_P12;

		} else if (intent.getIntExtra("Action", 0) == ActivityField.BROWSE_CA_CERT_ACTION) {
			// Here "CaCertBytes" is a list; only its first entry is kept.
			byte[] cacert = firstBytes(intent.getSerializableExtra("CaCertBytes"));
			if (cacert == null) {
				LOG.d(TAG, "onActivityResult: CA Cert is null");
			} else {
				LOG.d(TAG, "onActivityResult: CA Cert has value");
				// A missing CaCertType reads as 0, the PEM type named below.
				m_Info.ServerCertDataType = intent.getIntExtra("CaCertType", 0);
				// ViewEventWork hands a PEM (type 0) on as its text and Base64-decodes the other types.
				m_Info.ServerCertData = m_Info.ServerCertDataType == VpnConfigInfo.FTYPE_PEM ? new String(cacert)
						: Base64.encodeToString(cacert, Base64.NO_WRAP);
			}
		}

		// Only the Keys fragment is refreshed; the instanceof test also passes over a null lookup
		// when that fragment is not present.
		Fragment f = getSupportFragmentManager().findFragmentByTag(KeyCertFragmentv4.FRAGMENT_TAG);
		if (f instanceof ConfigFragment) {
			((ConfigFragment) f).updateInfo(m_Info, false, null);
		}
	}

	/**
	 * A byte[] as is, or the first entry of a list of byte[]; null otherwise.
	 */
	private static byte[] firstBytes(Object o) {
		// For example, a List holding two arrays yields the first one, while an empty list, a list
		// whose first entry is a String, or null all yield null.
		if (o instanceof byte[]) {
			return (byte[]) o;
		}
		if (o instanceof List && !((List<?>) o).isEmpty()) {
			Object first = ((List<?>) o).get(0);
			if (first instanceof byte[]) {
				return (byte[]) first;
			}
		}
		return null;
	}
}
