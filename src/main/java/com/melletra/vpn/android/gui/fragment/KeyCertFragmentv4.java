/*
 * Shows one list row per authentication method (pre-shared key, certificate, hybrid RSA, EAP MD5,
 * EAP MSCHAPv2), each with a summary of its settings, and edits them through
 * DialogConfigFragmentv4 dialogs. Tapping a row stores its position in m_DialogType and opens the
 * matching dialog; onViewCreated fills that dialog's view, and the OK or Cancel result comes back
 * to positiveResult or negativeResult, which commit or roll back. updateInfo must supply the
 * VpnConfigInfo in m_Info before the dialogs or summaries are used. certInfo keeps the committed
 * ("orig") and in-edit ("curr") method and cert state, and is saved across recreation. An icon in
 * a cert list opens a nested delete confirmation, and the auth dialog that opened it is restored
 * afterwards.
 */
package com.melletra.vpn.android.gui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melletra.vpn.android.gui.R;
import com.melletra.vpn.android.gui.activity.ActivityField;
import com.melletra.vpn.android.gui.adapter.CertConfigAdapter;
import com.melletra.vpn.android.gui.adapter.ConfigAdapter;
import com.melletra.vpn.android.gui.control.MasterControl;
import com.melletra.vpn.android.gui.listener.DialogResultListener;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.logger.LoggerField;
import com.melletra.vpn.android.gui.model.CertInfo;
import com.melletra.vpn.android.gui.model.Model;
import com.melletra.vpn.android.gui.model.ModelField;
import com.melletra.vpn.android.gui.model.VpnConfigInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This fragment displays all the configuration parameters for the keys and certificates tab.
 */
public class KeyCertFragmentv4 extends ListFragment implements
                       ConfigFragment,
                       DialogResultListener,
                       AdapterView.OnItemClickListener,
                       CompoundButton.OnCheckedChangeListener {
	
	public static final String FRAGMENT_TAG = "key";

	private static final String TAG = KeyCertFragmentv4.class.getSimpleName();
	private static final Logger LOG = Logger.getInstance();
	/**
	 * Keys for onSaveInstanceState and onCreate; each certInfo field and the dialog state has its
	 * own key, so an open dialog and pending cert edits survive recreation.
	 */
	private static final String BUNDLE_DIALOG_TYPE = "SavedDialogType";
	private static final String BUNDLE_CERT_ORIG_AUTH = "OrigAuth";
	private static final String BUNDLE_CERT_ORIG_CACERT_LOADED = "OrigCaCertLoaded";
	private static final String BUNDLE_CERT_ORIG_USRCERT_LOADED = "OrigUsrCertLoaded";
	private static final String BUNDLE_CERT_ORIG_CACERT_TYPE = "OrigCaCertType";
	private static final String BUNDLE_CERT_ORIG_USRCERT_TYPE = "OrigUsrCertType";
	private static final String BUNDLE_CERT_CURR_AUTH = "CurrAuth";
	private static final String BUNDLE_CERT_CURR_CACERT_LOADED = "CurrCaCertLoaded";
	private static final String BUNDLE_CERT_CURR_USRCERT_LOADED = "CurrUsrCertLoaded";
	private static final String BUNDLE_CERT_CURR_CACERT_DATA = "CurrCaCertData";
	private static final String BUNDLE_CERT_CURR_USRCERT_DATA = "CurrUsrCertData";
	private static final String BUNDLE_XAUTH_SHOW_PASS = "ShowPassword";
	

	/**
	 * Keys of each row map; views holds only two ids, so only title and value pair with a view in
	 * the arrays passed to ConfigAdapter.
	 */
	private static final String[] cols = { "title", "value", "type" };
	private static final int[] views = { R.id.text1, R.id.text2 };

	/**
	 * One map per row, in the order built by setupConfigList; a row's position is used directly as
	 * the dialog type, so this order must match the cases in showDialog, onViewCreated and
	 * positiveResult.
	 */
	private ArrayList<Map<String, ?>> m_Categories;
	private ListAdapter m_KeyCert;
	/**
	 * Dialog currently shown; while a delete confirmation is open, m_DialogParent and
	 * m_DialogParentType hold the auth dialog that opened it, and the results restore them.
	 */
	private DialogConfigFragmentv4 m_Dialog;
	private DialogConfigFragmentv4 m_DialogParent;
	private int m_DialogParentType;
	/**
	 * -1 means no dialog, 0-5 an auth method dialog, and 10-12 a delete confirmation (list item id
	 * + 10).
	 */
	private int m_DialogType;

	/**
	 * Set by updateInfo; most methods dereference it without a null check.
	 */
	private VpnConfigInfo m_Info = null;
	private CertConfigAdapter certConfigAdapter;
	/**
	 * orig fields describe the committed method and certs, and curr fields the state while a
	 * dialog is open; currCertData and currUsrCertData snapshot the cert data so Cancel can put it
	 * back.
	 */
	CertInfo certInfo;

	/**
	 * Set once the show-key box is checked on an empty field; after that, checking the box again
	 * shows the key even though text has since been typed.
	 */
	private boolean m_hasEmptiedPSKField;
	/**
	 * State of the show-key box; it survives recreation and is reset by both dialog results.
	 */
	private boolean m_pskCheck = false;

	public static KeyCertFragmentv4 newInstance() {
		return new KeyCertFragmentv4();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOG.setLogLevel(TAG, LoggerField.LOG_LEVEL_DEBUG);
		LOG.d(TAG, "onCreate()");

		// No dialog is open until a row is tapped or a saved state says otherwise.
		m_DialogType = -1;
		// Set up the category list
		m_Categories = new ArrayList<Map<String, ?>>();
		setupConfigList(m_Categories);

		// updateInfo may run before onCreate; in that case it has already set certInfo, so the
		// summaries can be filled now.
		if (m_Info != null) {
			setMapValues();
		}

		// Create the adapter
		m_KeyCert = new ConfigAdapter(getActivity(), m_Categories, cols, views);
		// Bind the adapter to the list
		setListAdapter(m_KeyCert);

		// With no CertInfo from updateInfo, derive one from m_Info; any method other than PSK
		// counts as having a CA cert, and AUTH_CERT also counts as having a user cert, even when
		// the stored data type is empty.
		if (certInfo == null) {
			certInfo = new CertInfo();
			if (m_Info != null) {
				certInfo.origAuthMethod = m_Info.AuthMethod;
				certInfo.currAuthMethod = m_Info.AuthMethod;
				certInfo.origCaCertLoaded = (m_Info.ServerCertDataType != VpnConfigInfo.FTYPE_EMPTY);
				certInfo.origUsrCertLoaded = (m_Info.ClientCertDataType != VpnConfigInfo.FTYPE_EMPTY);

				if (certInfo.origAuthMethod != VpnConfigInfo.AUTH_PSK) {
					certInfo.origCaCertLoaded = true;
				}
				if (certInfo.origAuthMethod == VpnConfigInfo.AUTH_CERT) {
					certInfo.origUsrCertLoaded = true;
				}
			}
		}

		// Saved values override everything derived above; a missing key reads as 0, false or null.
		if (savedInstanceState != null) {
			m_DialogType = savedInstanceState.getInt(BUNDLE_DIALOG_TYPE);
			m_pskCheck = savedInstanceState.getBoolean(BUNDLE_XAUTH_SHOW_PASS);
			certInfo.origAuthMethod = savedInstanceState
					.getInt(BUNDLE_CERT_ORIG_AUTH);
			certInfo.origCaCertLoaded = savedInstanceState
					.getBoolean(BUNDLE_CERT_ORIG_CACERT_LOADED);
			certInfo.origUsrCertLoaded = savedInstanceState
					.getBoolean(BUNDLE_CERT_ORIG_USRCERT_LOADED);
			certInfo.currAuthMethod = savedInstanceState
					.getInt(BUNDLE_CERT_CURR_AUTH);
			certInfo.currCaCertLoaded = savedInstanceState
					.getBoolean(BUNDLE_CERT_CURR_CACERT_LOADED);
			certInfo.currUsrCertLoaded = savedInstanceState
					.getBoolean(BUNDLE_CERT_CURR_USRCERT_LOADED);
			certInfo.origCaCertType = savedInstanceState
					.getInt(BUNDLE_CERT_ORIG_CACERT_TYPE);
			certInfo.origUsrCertType = savedInstanceState
					.getInt(BUNDLE_CERT_ORIG_USRCERT_TYPE);
			certInfo.currCertData = savedInstanceState
					.getString(BUNDLE_CERT_CURR_CACERT_DATA);
			certInfo.currUsrCertData = savedInstanceState
					.getStringArrayList(BUNDLE_CERT_CURR_USRCERT_DATA);

		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(BUNDLE_DIALOG_TYPE, m_DialogType);
		outState.putBoolean(BUNDLE_XAUTH_SHOW_PASS, m_pskCheck);

		if (certInfo != null) {
			// Refresh the curr flags from m_Info first, so the saved state matches what the dialog
			// currently shows.
			certInfo.currCaCertLoaded = (m_Info.ServerCertDataType != VpnConfigInfo.FTYPE_EMPTY);
			certInfo.currUsrCertLoaded = (m_Info.ClientCertDataType != VpnConfigInfo.FTYPE_EMPTY);
			certInfo.currAuthMethod = m_Info.AuthMethod;

			outState.putInt(BUNDLE_CERT_ORIG_AUTH, certInfo.origAuthMethod);
			outState.putBoolean(BUNDLE_CERT_ORIG_CACERT_LOADED,
					certInfo.origCaCertLoaded);
			outState.putBoolean(BUNDLE_CERT_ORIG_USRCERT_LOADED,
					certInfo.origUsrCertLoaded);
			outState.putInt(BUNDLE_CERT_CURR_AUTH, certInfo.currAuthMethod);
			outState.putBoolean(BUNDLE_CERT_CURR_CACERT_LOADED,
					certInfo.currCaCertLoaded);
			outState.putBoolean(BUNDLE_CERT_CURR_USRCERT_LOADED,
					certInfo.currUsrCertLoaded);
			outState.putInt(BUNDLE_CERT_ORIG_CACERT_TYPE, certInfo.origCaCertType);
			outState.putInt(BUNDLE_CERT_ORIG_USRCERT_TYPE,
					certInfo.origUsrCertType);
			outState.putString(BUNDLE_CERT_CURR_CACERT_DATA,
					certInfo.currCertData);
			outState.putStringArrayList(BUNDLE_CERT_CURR_USRCERT_DATA,
					certInfo.currUsrCertData);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		LOG.d(TAG, "onResume");

		checkSettingsConsistency();

		// These flags are only ever switched on here, never off, and only when a cert adapter has
		// been created by an earlier dialog.
		if (certConfigAdapter != null) {
			if (m_Info.ServerCertDataType != VpnConfigInfo.FTYPE_EMPTY) {
				certConfigAdapter.m_ca_cert_set = true;
			}
		}

		if (certConfigAdapter != null) {
			if (m_Info.ClientCertDataType != VpnConfigInfo.FTYPE_EMPTY) {
				certConfigAdapter.m_user_cert_set = true;
			}
		}

		if (m_Info != null) {
			setMapValues();
		}

		// Reattach to a dialog that survived recreation so its results still reach this fragment;
		// if none exists, no dialog is open and the type is reset.
		FragmentManager fm = this.getFragmentManager();
		Fragment f = fm.findFragmentByTag(DialogConfigFragmentv4.TAG_DIALOG);
		if (f != null) {
			m_Dialog = (DialogConfigFragmentv4) f;
			m_Dialog.setResultListener(this);
		} else {
			m_DialogType = -1;
		}

		// force dialog list to refresh
		if (m_DialogType != -1 && m_Dialog != null) {
			Dialog d = m_Dialog.getDialog();
			if (d != null) {
				ListView lv = (ListView) d.findViewById(R.id.list1);
				if (lv != null) {
					lv.invalidateViews();
				}
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		LOG.d(TAG, "onDetach");
		// Asks MasterControl to refresh the VPN info view once this tab is detached.
		MasterControl.getInstance().requestViewUpdate(null, ActivityField.UPDATE_VPN_INFO_VIEW_EVENT, null, null);
	}

	@Override
	public void onDestroy() {
		if (isVisible()) {
			LOG.d(TAG, "VISIBLE");
		}
		super.onDestroy();
		LOG.d(TAG, "onDestroy");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOG.d(TAG, "onCreateView");
		return inflater.inflate(R.layout.tabbed_config_allcerts_2, null);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		LOG.d(TAG, "onListItemClick:" + position);
		// The row position becomes the dialog type: row 0 opens the pre-shared key dialog and row
		// 4 the EAP MSCHAPv2 dialog.
		m_DialogType = position;
		showDialog();
	}

	public int getDialogtype() {
		return m_DialogType;
	}

	@Override
	public void onViewCreated(View root, boolean keepValues) {
		LOG.d(TAG, "onViewCreated - " + m_DialogType);

		// Reset first so that the fall-through in cases 2-5 picks only the first assignment.
		// Position 2 gives 3, 3 gives 4, 4 gives 5 and 5 gives 6. A delete confirmation (10-12)
		// keeps the method of the auth dialog that opened it.
		if (m_DialogType < 10)
			m_Info.AuthMethod = -1;

		// Snapshot the cert data once per edit; both results clear the snapshot, so the next
		// dialog takes a fresh one.
		if (certInfo.currCertData == null) {
			certInfo.currCertData = m_Info.ServerCertData;
		}
		if (certInfo.currUsrCertData == null) {
			certInfo.currUsrCertData = m_Info.ClientCertData;
		}

		switch (m_DialogType) {
		case 0:
			m_Info.AuthMethod = VpnConfigInfo.AUTH_PSK;
			EditText psk = (EditText) root.findViewById(R.id.text1);
			if (psk != null) {
				if (!keepValues) {
					psk.setText(m_Info.PreSharedKey);
				}
				CheckBox c1 = (CheckBox) root.findViewById(R.id.check1);
				if (c1 != null) {
					c1.setOnCheckedChangeListener(this);
					c1.setChecked(m_pskCheck);
					// Reset on each fill, so the empty-field rule in onCheckedChanged applies
					// anew.
					m_hasEmptiedPSKField = false;
					if (m_pskCheck) {
						psk.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					} else {
						psk.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
				}
			}
			break;

		case 1:
			m_Info.AuthMethod = VpnConfigInfo.AUTH_CERT;
			ListView lv = (ListView) root.findViewById(R.id.list1);
			if (lv != null && m_Info != null && getActivity() != null) {
				if (certInfo != null) {
					// With a committed method of -1 the data types are left alone; otherwise a
					// return to the committed method marks present certs as loaded, and a switch
					// from both committed and current methods empties both data types (the data
					// itself stays in the snapshot for Cancel).
					if (certInfo.origAuthMethod != -1) {
						if (certInfo.origAuthMethod == m_Info.AuthMethod) {
							if (m_Info.ServerCertDataType != VpnConfigInfo.FTYPE_EMPTY)
								certInfo.currCaCertLoaded = true;
							if (m_Info.ClientCertDataType != VpnConfigInfo.FTYPE_EMPTY)
								certInfo.currUsrCertLoaded = true;
						} else if (certInfo.currAuthMethod == m_Info.AuthMethod) {
							// do nothing, as the current cert remains present
						} else {
							// we need to remove entirely the cert as the
							// authentication method just changed
							m_Info.ServerCertDataType = VpnConfigInfo.FTYPE_EMPTY;
							m_Info.ClientCertDataType = VpnConfigInfo.FTYPE_EMPTY;
						}
					}
				}

				// Clicks on the cert rows go to onItemClick, and icon clicks go to onIconClick.
				certConfigAdapter = new CertConfigAdapter(this, CertConfigAdapter.TYPE_ALLCERTS, m_Info, certInfo);
				lv.setAdapter(certConfigAdapter);
				lv.setOnItemClickListener(this);
			}
			break;

		case 2:
			if (m_Info.AuthMethod < 0)
				m_Info.AuthMethod = VpnConfigInfo.AUTH_HYBRIDRSA;

		case 3:
			if (m_Info.AuthMethod < 0)
				m_Info.AuthMethod = VpnConfigInfo.AUTH_EAP_MD5;

		case 4:
			if (m_Info.AuthMethod < 0)
				m_Info.AuthMethod = VpnConfigInfo.AUTH_EAP_MSCHAP;

		case 5:
			if (m_Info.AuthMethod < 0)
				m_Info.AuthMethod = VpnConfigInfo.AUTH_CAC_BASED;

			// Same rule as the certificate dialog, but only the CA flag is set and there is no -1
			// check; the adapter lists only the CA cert.
			lv = (ListView) root.findViewById(R.id.list1);
			if (lv != null && m_Info != null) {
				if (certInfo.origAuthMethod == m_Info.AuthMethod) {
					certInfo.currCaCertLoaded = true;
				} else if (certInfo.currAuthMethod == m_Info.AuthMethod) {
					// do nothing, as the current cert remains present
				} else {
					// we need to remove entirely the cert as the authentication
					// method just changed
					m_Info.ServerCertDataType = VpnConfigInfo.FTYPE_EMPTY;
					m_Info.ClientCertDataType = VpnConfigInfo.FTYPE_EMPTY;
				}

				if (getActivity() != null) {
					certConfigAdapter = new CertConfigAdapter(this, CertConfigAdapter.TYPE_ONLYCACERT, m_Info, certInfo);
					lv.setAdapter(certConfigAdapter);
					lv.setOnItemClickListener(this);
				}
			}
			break;

		// Confirmations only set their message; the deletion happens in positiveResult.
		case 10:
		case 11:
			TextView t = (TextView) root.findViewById(R.id.text1);
			if (t != null) {
				t.setText(R.string.config_ask_delete_cert);
			}
			break;
		case 12:
			t = (TextView) root.findViewById(R.id.text1);
			if (t != null) {
				t.setText(R.string.config_ask_delete_key);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton b, boolean isChecked) {
		LOG.d(TAG, "onCheckedChanged - " + m_DialogType);
		switch (m_DialogType) {
		case 0:
			Dialog d = m_Dialog.getDialog();
			if (d != null) {

				EditText ed = (EditText) d.findViewById(R.id.text1);

				if (ed != null) {
					if (isChecked) {
						String e = ed.getText().toString();
						if (e.length() == 0 || m_hasEmptiedPSKField) {
							ed.setTransformationMethod(null);
							ed.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
							m_hasEmptiedPSKField = true;
							m_pskCheck = isChecked;
						} else {
							FragmentActivity act = getActivity();
							if (act != null) {
								Toast.makeText(
										getActivity(),
										R.string.toast_display_key_not,
										Toast.LENGTH_SHORT).show();
								b.setChecked(false);
							}
						}
					} else {
						m_pskCheck = isChecked;
						ed.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
					}
				}
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		LOG.d(TAG, "onItemClick");
		Model model;
		// Dispatches on the row id, not the position. Each case builds a Model with the VPN name
		// and a browse action and passes it to MasterControl.requestBrowseFile; the two cert
		// requests also carry the committed auth state.
		switch ((int) id) {
		case CertConfigAdapter.CA_CERT_IDX:
			model = new Model();
			model.setField(ModelField.USER_VPN_NAME, m_Info.VPNName);
			model.setField(ActivityField.BROWSE_REQUEST, ActivityField.BROWSE_CA_CERT_ACTION);
			model.setField(ModelField.ORIG_AUTH_METHOD, certInfo.origAuthMethod);
			model.setField(ModelField.ORIG_CACERT_LOADED,
					new Boolean(certInfo.origCaCertLoaded));
			model.setField(ModelField.ORIG_USRCERT_LOADED,
					new Boolean(certInfo.origCaCertLoaded));
			MasterControl.getInstance().requestBrowseFile(model);
			break;

		case CertConfigAdapter.USER_CERT_IDX:
			model = new Model();
			model.setField(ModelField.USER_VPN_NAME, m_Info.VPNName);
			model.setField(ActivityField.BROWSE_REQUEST, ActivityField.BROWSE_USER_CERT_ACTION);
			model.setField(ModelField.ORIG_AUTH_METHOD, certInfo.origAuthMethod);
			model.setField(ModelField.ORIG_CACERT_LOADED,
					new Boolean(certInfo.origCaCertLoaded));
			model.setField(ModelField.ORIG_USRCERT_LOADED,
					new Boolean(certInfo.origCaCertLoaded));
			MasterControl.getInstance().requestBrowseFile(model);
			break;

		case CertConfigAdapter.PKI_CERT_IDX:
			model = new Model();
			model.setField(ModelField.USER_VPN_NAME, m_Info.VPNName);
			model.setField(ActivityField.BROWSE_REQUEST, ActivityField.BROWSE_PRIV_KEY_ACTION);
			MasterControl.getInstance().requestBrowseFile(model);
			break;
		}
	}

	/**
	 * Called with a view from the open dialog's list. The adapter item at that position is cast to
	 * a Boolean loaded flag, and only a loaded item opens a confirmation; its type is the item id
	 * + 10, so id 2 gives type 12, the private key. The current dialog is remembered first so the
	 * results can return to it.
	 */
	public void onIconClick(View v) {
		LOG.d(TAG, "dialog-" + m_DialogType);
		int position;
		if (m_DialogType != -1 && m_Dialog != null) {
			m_DialogParentType = m_DialogType;
			m_DialogParent = m_Dialog;
			Dialog d = m_Dialog.getDialog();
			if (d != null) {
				LOG.d(TAG, "tp1");
				ListView lv = (ListView) d.findViewById(R.id.list1);
				if (lv != null) {
					position = lv.getPositionForView(v);
					LOG.d(TAG, "icon position: " + position);
					Boolean loaded = (Boolean) lv.getAdapter().getItem(position);
					if (loaded) {
						m_DialogType = (int) lv.getAdapter().getItemId(position) + 10;
						showDialog();
					}
				}
			}
		}
	}

	// Callback from DialogFragment, when something is ready to be shown
	@Override
	public void onDialogShow() {
	}

	// Callback from DialogFragment, when positive result pressed (OK)
	@Override
	public void positiveResult() {
		LOG.d(TAG, "++ RESULT!");
		View root;
		m_pskCheck = false;
		// The dialog that produced the result must still be in m_Dialog.
		Dialog d = m_Dialog.getDialog();
		if (d == null)
			return;
		// These early returns leave m_DialogType and the data as they are.
		root = d.findViewById(R.id.subtree);
		if (root == null)
			return;

		// when settings are accepted, we store the selected authentication
		// parameters

		if (certInfo == null) {
			certInfo = new CertInfo();
		}

		// Records the dialog's method and the present cert types as the committed state before the
		// per-type handling below.
		if (m_Info != null) {
			certInfo.origAuthMethod = m_Info.AuthMethod;
			certInfo.currAuthMethod = m_Info.AuthMethod;
			certInfo.origCaCertLoaded = (m_Info.ServerCertDataType != VpnConfigInfo.FTYPE_EMPTY);
			certInfo.origCaCertType = m_Info.ServerCertDataType;
			certInfo.origUsrCertLoaded = (m_Info.ClientCertDataType != VpnConfigInfo.FTYPE_EMPTY);
			certInfo.origUsrCertType = m_Info.ClientCertDataType;
		}

		// Cleared so that the next onViewCreated snapshots the committed data afresh.
		certInfo.currCertData = null;
		certInfo.currUsrCertData = null;

		switch (m_DialogType) {
		case 0:

			certInfo.currAuthMethod = m_Info.AuthMethod;

			// Of the dialogs, only the pre-shared key dialog copies a value out of its view.
			readPSKSettings(root);
			break;

		case 1:

			if (m_Info.AuthMethod != certInfo.currAuthMethod) {
				certInfo.currAuthMethod = m_Info.AuthMethod;
				certInfo.currCaCertLoaded = false;
				certInfo.currUsrCertLoaded = false;
				if (m_Info.ServerCertDataType != VpnConfigInfo.FTYPE_EMPTY) {
					certInfo.currCaCertLoaded = true;
				}
				if (m_Info.ClientCertDataType != VpnConfigInfo.FTYPE_EMPTY) {
					certInfo.currUsrCertLoaded = true;
				}
			} else {
				if (m_Info.AuthMethod == certInfo.origAuthMethod) {
					certInfo.currCaCertLoaded = true;
					certInfo.currUsrCertLoaded = true;
				}
			}

			readCERTSettings(root);
			break;

		case 2:

			if (m_Info.AuthMethod != certInfo.currAuthMethod) {
				certInfo.currAuthMethod = m_Info.AuthMethod;
				certInfo.currCaCertLoaded = false;
				if (m_Info.ServerCertDataType != VpnConfigInfo.FTYPE_EMPTY) {
					certInfo.currCaCertLoaded = true;
				}
			} else {
				if (m_Info.AuthMethod == certInfo.origAuthMethod) {
					certInfo.currCaCertLoaded = true;
				}
			}

			readHRSASettings(root);
			break;

		case 3:

			if (m_Info.AuthMethod != certInfo.currAuthMethod) {
				certInfo.currAuthMethod = m_Info.AuthMethod;
				certInfo.currCaCertLoaded = false;
				if (m_Info.ServerCertDataType != VpnConfigInfo.FTYPE_EMPTY) {
					certInfo.currCaCertLoaded = true;
				}
			} else {
				if (m_Info.AuthMethod == certInfo.origAuthMethod) {
					certInfo.currCaCertLoaded = true;
				}
			}

			readEAP_MD5Settings(root);
			break;

		case 4:

			if (m_Info.AuthMethod != certInfo.currAuthMethod) {
				certInfo.currAuthMethod = m_Info.AuthMethod;
				certInfo.currCaCertLoaded = false;
				if (m_Info.ServerCertDataType != VpnConfigInfo.FTYPE_EMPTY) {
					certInfo.currCaCertLoaded = true;
				}
			} else {
				if (m_Info.AuthMethod == certInfo.origAuthMethod) {
					if (certInfo.origCaCertLoaded) {
						certInfo.currCaCertLoaded = true;
					}
				}
			}

			readEAP_MSCHAPSettings(root);
			break;

		case 5:

			if (m_Info.AuthMethod != certInfo.currAuthMethod) {
				certInfo.currAuthMethod = m_Info.AuthMethod;
				certInfo.currCaCertLoaded = false;
				if (m_Info.ServerCertDataType != VpnConfigInfo.FTYPE_EMPTY) {
					certInfo.currCaCertLoaded = true;
				}
			} else {
				if (m_Info.AuthMethod == certInfo.origAuthMethod) {
					certInfo.currCaCertLoaded = true;
				}
			}

			readCACSettings(root);
			break;

		// Confirmations empty the matching item in m_Info.
		case 10:

			clearCACERT();
			break;

		case 11:

			clearUserCERT();
			break;

		case 12:

			clearPrivateKey();
			break;
		}

		// Commit the method again after the switch, then redraw the summaries.
		certInfo.origAuthMethod = m_Info.AuthMethod;
		// setMapValues reads string resources, which throws IllegalStateException once the
		// fragment is detached; the return then leaves m_DialogType unchanged.
		try {
			setMapValues();
		} catch (IllegalStateException e) {
			LOG.e(TAG, "exception = " + e.getMessage());
			return;
		}
		ListView lv = this.getListView();
		lv.invalidateViews();

		// An auth dialog closes completely, while a confirmation hands control back to the auth
		// dialog that opened it, so its icon clicks and results keep working.
		if (m_DialogType < 10) {
			m_DialogType = -1;
		} else {
			m_DialogType = m_DialogParentType;
			m_Dialog = m_DialogParent;
		}

	}

	// Callback from DialogFragment, when negative result pressed (Cancel)
	@Override
	public void negativeResult() {
		LOG.d(TAG, "-- RESULT!");
		m_pskCheck = false;
		// Cancel in an auth dialog undoes the method that onViewCreated set. If none of the three
		// methods is positive, PSK becomes both the current and the committed method; otherwise
		// the committed method wins, then the current one. Example: opening the certificate dialog
		// with a positive committed method restores that committed method.
		if (m_DialogType < 10) {
			m_DialogType = -1; // cancel

			if (!(m_Info.AuthMethod > 0 || certInfo.origAuthMethod > 0 || certInfo.currAuthMethod > 0)) {
				m_Info.AuthMethod = VpnConfigInfo.AUTH_PSK;
				certInfo.origAuthMethod = VpnConfigInfo.AUTH_PSK;
			} else {
				if (certInfo.origAuthMethod > 0) {
					m_Info.AuthMethod = certInfo.origAuthMethod;
				} else {
					if (certInfo.currAuthMethod > 0) {
						m_Info.AuthMethod = certInfo.currAuthMethod;
					}
				}
			}

			// Put the snapshotted data back and clear the snapshot; the data types follow the
			// committed flags, so a cert browsed during the dialog is marked empty if none was
			// committed.
			m_Info.ServerCertData = certInfo.currCertData;
			certInfo.currCertData = null;
			m_Info.ClientCertData = certInfo.currUsrCertData;
			certInfo.currUsrCertData = null;

			certInfo.currAuthMethod = -1;

			m_Info.ServerCertDataType = (certInfo.origCaCertLoaded? certInfo.origCaCertType : VpnConfigInfo.FTYPE_EMPTY);
			m_Info.ClientCertDataType = (certInfo.origUsrCertLoaded? certInfo.origUsrCertType : VpnConfigInfo.FTYPE_EMPTY);

		} else {
			m_DialogType = m_DialogParentType;
			m_Dialog = m_DialogParent;
		}
	}

	@Override
	public void updateInfo(VpnConfigInfo data, boolean setOnly, CertInfo certInfo) {
		LOG.d(TAG, "updateInfo");
		m_Info = data;

		if (this.certInfo == null) {
			// for initial config only
			if (certInfo != null) {
				this.certInfo = certInfo;
			} else {
				this.certInfo = new CertInfo();
				this.certInfo.currAuthMethod = m_Info.AuthMethod;
				if (m_Info.ServerCertDataType != VpnConfigInfo.FTYPE_EMPTY) {
					this.certInfo.currCaCertLoaded = true;
					if (this.certInfo.origAuthMethod == m_Info.AuthMethod) {
						this.certInfo.origCaCertLoaded = true;
						this.certInfo.origCaCertType = m_Info.ServerCertDataType;
					}
				}
				if (m_Info.ClientCertDataType != VpnConfigInfo.FTYPE_EMPTY) {
					this.certInfo.currUsrCertLoaded = true;
					if (this.certInfo.origAuthMethod == m_Info.AuthMethod) {
						this.certInfo.origUsrCertLoaded = true;
						this.certInfo.origUsrCertType = m_Info.ClientCertDataType;
					}
				}
			}
		} else {
			if (!this.certInfo.currCaCertLoaded || !this.certInfo.currUsrCertLoaded) {
				if (m_Info.ServerCertDataType != VpnConfigInfo.FTYPE_EMPTY) {
					this.certInfo.currCaCertLoaded = true;
				}
				if (m_Info.ClientCertDataType != VpnConfigInfo.FTYPE_EMPTY) {
					this.certInfo.currUsrCertLoaded = true;
				}
			}
		}

		// setOnly true, or rows not yet built by onCreate, skips the summary refresh.
		if (!setOnly && m_Categories != null) {
			setMapValues();
		}
	}

	private void showDialog() {
		// Removing an existing dialog and adding the new one share one transaction. show commits
		// it, so an unknown type shows nothing and leaves m_Dialog null.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(DialogConfigFragmentv4.TAG_DIALOG);
		if (prev != null && prev.isAdded()) {
			try {
				ft.remove(prev);
			} catch (IllegalStateException e) {
				LOG.e(TAG, "exception while removing the KeyCert fragment");
				return;
			}
		}

		ft.addToBackStack(null);
		m_Dialog = null;
		switch (m_DialogType) {
		case 0:
			m_Dialog = DialogConfigFragmentv4.newInstance(R.string.config_preshared_key, R.layout.tabbed_config_psk);
			break;
		case 1:
			m_Dialog = DialogConfigFragmentv4.newInstance(R.string.config_certificate, R.layout.tabbed_config_allcerts);
			break;
		case 2:
			m_Dialog = DialogConfigFragmentv4.newInstance(R.string.config_hybridrsa, R.layout.tabbed_config_allcerts);
			break;
		case 3:
			m_Dialog = DialogConfigFragmentv4.newInstance(R.string.config_eap_md5, R.layout.tabbed_config_allcerts);
			break;
		case 4:
			m_Dialog = DialogConfigFragmentv4.newInstance(R.string.config_eap_mschap2, R.layout.tabbed_config_allcerts);
			break;
		case 5:
			m_Dialog = DialogConfigFragmentv4.newInstance(R.string.config_cac_based, R.layout.tabbed_config_allcerts);
			break;
		case 10:
			m_Dialog = DialogConfigFragmentv4.newInstance(R.string.config_server_cert, R.layout.tabbed_config_message);
			break;
		case 11:
			m_Dialog = DialogConfigFragmentv4.newInstance(R.string.config_client_cert, R.layout.tabbed_config_message);
			break;
		case 12:
			m_Dialog = DialogConfigFragmentv4.newInstance(R.string.config_private_key, R.layout.tabbed_config_message);
			break;
		}

		if (m_Dialog != null) {
			m_Dialog.setResultListener(this);
			m_Dialog.show(ft, DialogConfigFragmentv4.TAG_DIALOG);
		}
	}

	private void checkSettingsConsistency() {
		
	}

	/**
	 * Rewrites the value column of every row; only the row of the committed method
	 * (certInfo.origAuthMethod) gets a summary, and each other row gets the disabled text. The
	 * casts rely on setupConfigList creating HashMaps.
	 */
	private void setMapValues() {
		HashMap<String, String> map;

		if (m_Categories != null) {
			// PreShared Key
			map = (HashMap<String, String>) m_Categories.get(0);
			if (certInfo.origAuthMethod == VpnConfigInfo.AUTH_PSK) {
				
				if (m_Info.PreSharedKey != null) {
					map.put(cols[1], obfuscate(m_Info.PreSharedKey));
				} else {
					map.put(cols[1], "");
				}
				
			} else {
				map.put(cols[1], getString(R.string.config_key_disabled));
			}

			// Certificates
			map = (HashMap<String, String>) m_Categories.get(1);
			if (certInfo.origAuthMethod == VpnConfigInfo.AUTH_CERT) {
				// The value reads as CA label, ": ", the CA type, a space, the user label, ": ",
				// the user type; the rows below use ":" with no space and show only the CA type.
				String serverCertT = mapServerCert();
				String userCertT = mapUserCert();
				String val = getString(R.string.config_cert_ca) + ": "
						+ serverCertT + " " + getString(R.string.config_cert_user) + ": "
						+ userCertT;
				map.put(cols[1], val);
			} else {
				map.put(cols[1], getString(R.string.config_key_disabled));
			}

			// Hybrid RSA
			map = (HashMap<String, String>) m_Categories.get(2);
			if (certInfo.origAuthMethod == VpnConfigInfo.AUTH_HYBRIDRSA) {
				String serverCertT = mapServerCert();
				String val = getString(R.string.config_cert_ca) + ":"
						+ serverCertT;
				map.put(cols[1], val);
			} else {
				map.put(cols[1], getString(R.string.config_key_disabled));
			}

			// EAP MD-5
			map = (HashMap<String, String>) m_Categories.get(3);
			if (certInfo.origAuthMethod == VpnConfigInfo.AUTH_EAP_MD5) {
				String serverCertT = mapServerCert();
				String val = getString(R.string.config_cert_ca) + ":"
						+ serverCertT;
				map.put(cols[1], val);
			} else {
				map.put(cols[1], getString(R.string.config_key_disabled));
			}

			// EAP MsCHAPv2
			map = (HashMap<String, String>) m_Categories.get(4);
			if (certInfo.origAuthMethod == VpnConfigInfo.AUTH_EAP_MSCHAP) {
				String serverCertT = mapServerCert();
				String val = getString(R.string.config_cert_ca) + ":"
						+ serverCertT;
				map.put(cols[1], val);
			} else {
				map.put(cols[1], getString(R.string.config_key_disabled));
			}
		}
	}

	/**
	 * Returns one '*' per character, so "abc" becomes "***" and an empty key stays empty; the
	 * caller handles null.
	 */
	private String obfuscate(String t) {
		int len = t.length();
		StringBuffer sb = new StringBuffer();

		for (int index = 0; index < len; index++) {
			sb.append('*');
		}
		return sb.toString();
	}

	/**
	 * Four known file types map to labels, and any other value maps to an empty string.
	 */
	private String mapCertType(int type) {
		String certTypeName;
		switch (type) {
		case VpnConfigInfo.FTYPE_PEM:
			certTypeName = getString(R.string.config_certtype_PEM);
			break;
		case VpnConfigInfo.FTYPE_DER:
			certTypeName = getString(R.string.config_certtype_DER);
			break;
		case VpnConfigInfo.FTYPE_P12:
			certTypeName = getString(R.string.config_certtype_P12);
			break;
		case VpnConfigInfo.FTYPE_CFG:
			certTypeName = getString(R.string.config_certtype_CFG);
			break;
		default:
			certTypeName = "";
		}
		return certTypeName;
	}

	/**
	 * Empty when no CA cert is committed; it uses the committed type, not the type currently in
	 * m_Info.
	 */
	private String mapServerCert() {
		return (certInfo.origCaCertLoaded? mapCertType(certInfo.origCaCertType) : "");
	}

	private String mapUserCert() {
		return (certInfo.origUsrCertLoaded? mapCertType(certInfo.origUsrCertType) : "");
	}

	/**
	 * Unlike the two methods above, it reads the key type straight from m_Info.
	 */
	@SuppressWarnings("unused")
	private String mapUserKey() {
		return (m_Info.ClientKeyDataType != VpnConfigInfo.FTYPE_EMPTY? mapCertType(m_Info.ClientKeyDataType) : "");
	}

	/**
	 * Empties the CA cert and drops the current CA flag; the committed flags are not touched.
	 */
	private void clearCACERT() {
		m_Info.ServerCertData = "";
		m_Info.ServerCertDataType = VpnConfigInfo.FTYPE_EMPTY;
		certInfo.currCaCertLoaded = false;
	}

	private void clearUserCERT() {
		// The user cert data becomes an empty list rather than null.
		m_Info.ClientCertData = new ArrayList<String>();
		m_Info.ClientCertDataType = VpnConfigInfo.FTYPE_EMPTY;
		certInfo.currUsrCertLoaded = false;
	}

	/**
	 * The key has no flag in certInfo, so only m_Info changes.
	 */
	private void clearPrivateKey() {
		m_Info.ClientKeyData = "";
		m_Info.ClientKeyDataType = VpnConfigInfo.FTYPE_EMPTY;
	}

	/**
	 * Rows are added in the order PSK, certificate, hybrid RSA, EAP MD5, EAP MSCHAPv2; each value
	 * stays empty until setMapValues runs.
	 */
	private void setupConfigList(ArrayList<Map<String, ?>> lst) {
		String s = "";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(cols[0], getString(R.string.config_preshared_key));
		map.put(cols[1], s);
		map.put(cols[2], "text");
		lst.add(map);

		map = new HashMap<String, String>();
		map.put(cols[0], getString(R.string.config_certificate));
		map.put(cols[1], s);
		map.put(cols[2], "text");
		lst.add(map);

		map = new HashMap<String, String>();
		map.put(cols[0], getString(R.string.config_hybridrsa));
		map.put(cols[1], s);
		map.put(cols[2], "text");
		lst.add(map);

		map = new HashMap<String, String>();
		map.put(cols[0], getString(R.string.config_eap_md5));
		map.put(cols[1], s);
		map.put(cols[2], "text");
		lst.add(map);

		map = new HashMap<String, String>();
		map.put(cols[0], getString(R.string.config_eap_mschap2));
		map.put(cols[1], s);
		map.put(cols[2], "text");
		lst.add(map);
	}

	/**
	 * Copies the field text as typed, so an empty field stores an empty key.
	 */
	private void readPSKSettings(View root) {
		EditText psk = (EditText) root.findViewById(R.id.text1);
		if (psk != null) {
			Editable e = psk.getText();
			m_Info.PreSharedKey = e.toString();
		}
	}

	private void readCERTSettings(View root) {
	}

	private void readHRSASettings(View root) {
	}

	private void readEAP_MD5Settings(View root) {
	}

	private void readEAP_MSCHAPSettings(View root) {
	}

	private void readCACSettings(View root) {
	}
	
}
