/*
 * Reacts to user events raised by the status, configuration and file-browser screens. performWork
 * picks a path by the current state id, and basicHandling then switches on the event code.
 * Depending on the code, it pushes new states on MasterControl, stores, modifies or removes
 * profiles through the SettingsClient singleton, attaches CA and user certificates, or asks a
 * VPNStatusActivity on top to refresh its list. The VpnConfigInfo passed in as cfg is changed in
 * place, so the sender sees the flags cleared here. Events that finish a screen end with a
 * POP_CONTROL state change.
 */
package com.melletra.vpn.android.gui.control;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.melletra.vpn.android.gui.R;
import com.melletra.vpn.android.gui.activity.ActivityField;
import com.melletra.vpn.android.gui.activity.BaseActivity;
import com.melletra.vpn.android.gui.activity.TabbedConfigActivityv4;
import com.melletra.vpn.android.gui.activity.VPNStatusActivity;
import android.util.Base64;
import com.melletra.vpn.android.gui.backend.SettingsClient;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.model.Model;
import com.melletra.vpn.android.gui.model.ModelField;
import com.melletra.vpn.android.gui.model.VpnConfigInfo;

/**
 * Handles events coming from the views of the current state.
 */


public class ViewEventWork implements Work{

	private static final String TAG = ViewEventWork.class.getSimpleName();
	private static final Logger LOG = Logger.getInstance();
	private static final boolean USE_V4_FRAGMENT = true;
	
	private int m_StateId;
	private View m_Src;
	private int m_Code;
	/**
	 * Event payload whose type depends on the code: a VpnConfigInfo for add, save and edit events,
	 * and a profile name String for deletes.
	 */
	private Object m_Cfg;
	
	private SettingsClient m_SettingsClient;
	
	public ViewEventWork(int stateId, View src, int code, Object cfg){
		m_StateId = stateId;
		m_Src = src;
		m_Code = code;
		m_Cfg = cfg;
		
		m_SettingsClient = SettingsClient.getInstance();
	}
	
	@Override
	public void performWork() {
		LOG.d(TAG, "view event: " +m_StateId);
		
		// States other than these three ignore every event.
		switch(m_StateId){
			case MasterControl.CNTL_VPNSTATUS:
				basicHandling();
				break;
			case MasterControl.CNTL_CONFIGURATION:
				// V4 Fragment updaters ... 
				if(m_Code == ActivityField.UPDATE_VPN_INFO_VIEW_EVENT){				
					// In the configuration state, an update event only redraws the tabbed editor,
					// and only if that editor is on top; every other code goes through the shared
					// handler.
					BaseActivity ba = MasterControl.getInstance().getTopActivity();
					if(ba != null && ba instanceof TabbedConfigActivityv4){
						TabbedConfigActivityv4 t4 = (TabbedConfigActivityv4) ba;
						t4.updateView();
					}						
				}else{
					basicHandling();
				}
				break;
			case MasterControl.CNTL_FILE_BROWSER:
				basicHandling();
				break;
		}
	}

	private void basicHandling() {
		LOG.d(TAG,"Handle: "+m_Code);
		
		// Set by handlers that finish the current screen; the pop runs once, after the switch.
		boolean popMe = false;
		
		switch(m_Code){
			// Code 1002 does nothing but refresh the status list.
			case 1002:
				updateVpnInfo();
				break;
			case ActivityField.ADD_NEW_VPN_EVENT:
				{
					VpnConfigInfo config = (VpnConfigInfo) m_Cfg;
					// An unnamed profile pushes the configuration state with no input, and the
					// editor then falls back to the same "No Name" default.
					if(config.VPNName.equals("No Name")){
						MasterControl.getInstance().stateChange(MasterControl.PUSH_CONTROL, MasterControl.CNTL_CONFIGURATION, null);
						break;
					}
					Model input = new Model();
					input.setField(ModelField.USER_VPN_NAME, config.VPNName);
					MasterControl.getInstance().stateChange(MasterControl.PUSH_CONTROL, MasterControl.CNTL_CONFIGURATION, input);
					break;
				}
			case ActivityField.SKIP_VIEW_EVENT:
				popMe = true;
				break;
			case ActivityField.VPN_USER_PASSWD_CHANGE_EVENT:	
			case ActivityField.SAVE_VPN_INFO_EVENT:	
			case ActivityField.SAVE_LOADEDVPN_INFO_EVENT:	
				{
					// hasbeenModified decides between modify and a plain store; both paths attach
					// certificates afterwards.
					VpnConfigInfo config = (VpnConfigInfo) m_Cfg;
					
					//have we made modifications to the config?
					if(config.hasbeenModified)
						modifyVpnInfoToDB(config);
					else
						addVpnInfoToDB(config);
					
					// Reset after saving, so a later save of the same object is treated as new
					// unless the editor marks it modified again.
					config.hasbeenModified = false;
					
					// Certificates picked in the editor were applied by the save above; dropping
					// their bytes and password stops them from being applied again on a later
					// save.
					if(config.reloadCACertReqd){
						config.reloadCACertReqd = false;
						config.pkcs12CAPasswd = null;
						config.bytesCACert = null;
					}
					if(config.reloadUsrCertReqd){
						config.reloadUsrCertReqd = false;
						config.pkcs12UsrPasswd = null;
						config.bytesUsrCert = null;
					}
					
					updateVpnInfo();
					//navigate away?
					if(m_Code == ActivityField.SAVE_VPN_INFO_EVENT){
						// Only the plain save closes the editor; user or password changes and
						// saves of loaded profiles leave it open.
						popMe = true;
					}
					break;
				}			
			case ActivityField.EDIT_VPN_INFO_EVENT:
				{
					VpnConfigInfo bundle = (VpnConfigInfo) m_Cfg;
	        		Model input = new Model();
	        		input.setField(ModelField.USER_VPN_NAME, bundle.VPNName);
	        		
					MasterControl.getInstance().stateChange(MasterControl.PUSH_CONTROL, MasterControl.CNTL_CONFIGURATION, input);
					// Recorded after the push, so modifyVpnInfoToDB can later detect a rename by
					// comparing VPNOldName with VPNName.
					bundle.VPNOldName = bundle.VPNName;
					
					break;
				}
			case ActivityField.VPN_DELETE_EVENT:	
				{
					String vpnname = (String) m_Cfg;
					deleteVpnInfoFromDB(vpnname);
					updateVpnInfo();
				}
				break;
			case ActivityField.VPN_STATUS_EVENT:
				MasterControl.getInstance().stateChange(MasterControl.PUSH_CONTROL, MasterControl.CNTL_DETAILED_STATUS, null);
				break;
			case ActivityField.SETTINGS_VIEW_EVENT:
				MasterControl.getInstance().stateChange(MasterControl.PUSH_CONTROL, MasterControl.CNTL_SETTINGS, null);
				break;
		}
		
		// Runs after the switch, so a handler can save first and then leave the screen.
		if(popMe){
			//stop activity and get out of here
			MasterControl.getInstance().stateChange(MasterControl.POP_CONTROL, 0, null);
		}
		
	}
	
	
	/**
	 * Stores a new profile under its name, then attaches a CA and a user certificate only if that
	 * store succeeded. A failed store shows a toast and skips every later step.
	 */
	private void addVpnInfoToDB(final VpnConfigInfo config) {

		boolean res = m_SettingsClient.store(config.VPNName, config);
		if (!res) {
			Activity aa = (Activity)MasterControl.getInstance().getTopActivity();

			// Toasts must be shown on the UI thread; the runnable looks up the top activity again
			// at the moment it runs.
			if (aa != null) aa.runOnUiThread(new Runnable() {
				public void run() {
					Activity aa = (Activity)MasterControl.getInstance().getTopActivity();
					Toast.makeText(aa.getApplicationContext(),
							R.string.toast_preexist_error, Toast.LENGTH_SHORT)
							.show();
				}
			});

		}

		// poll SettingsClient to see if VPNs are properly stored
		while (res && (!m_SettingsClient.isKnown(config.VPNName))) {
			// Waits in 250 ms steps until SettingsClient reports the name, so certificates are
			// attached to a profile it already knows; an interrupt is printed and the wait goes
			// on.
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (res) {		//store CACert if provided
			// Certificate text is used only when present and when no certificate was picked in the
			// editor; a picked certificate goes through the reloadCACertReqd branch below instead.
			if (config.ServerCertData != null && config.ServerCertData.isEmpty() == false && !config.reloadCACertReqd) {
				// With cfgLoad set, the text is decoded as hex. Without it, PEM is passed as text
				// bytes, DER is Base64-decoded, and PKCS12 is passed as text bytes with its
				// password.
				if (config.cfgLoad) {
					// hex-encoded certificate data: two characters per byte
					byte[] data = new byte[config.ServerCertData.length() / 2];

					// Example: the characters "A1" give digits 10 and 1, so (10 << 4) + 1 = 161,
					// which is stored as byte -95.
					for (int i = 0; i < config.ServerCertData.length(); i += 2)
						data[i / 2] = (byte) ((Character.digit(
								config.ServerCertData.charAt(i), 16) << 4) + Character
								.digit(config.ServerCertData.charAt(i + 1), 16));

					// If the type is none of PEM, DER or PKCS12, or a PKCS12 file has no password,
					// no CA certificate is set.
					boolean isPem = config.ServerCertDataType.intValue() == VpnConfigInfo.FTYPE_PEM;

					if (isPem)
						SettingsClient.getInstance().setCACertificate(
								config.VPNName, data, null);
					else {
						// DER is loaded without password, PKCS12 only with a given password
						if (config.ServerCertDataType.intValue() == VpnConfigInfo.FTYPE_DER)
							SettingsClient.getInstance().setCACertificate(
									config.VPNName, data, null);
						else if ((config.ServerCertDataType.intValue() == VpnConfigInfo.FTYPE_P12)
								&& config.CertPassword != null
								&& config.CertPassword.isEmpty() == false)
							SettingsClient.getInstance().setCACertificate(
									config.VPNName, data, config.CertPassword);
					}
				} else {
					if (config.ServerCertDataType.intValue() == VpnConfigInfo.FTYPE_PEM) {

						SettingsClient.getInstance()
								.setCACertificate(config.VPNName,
										config.ServerCertData.getBytes(), null);
					} else if (config.ServerCertDataType.intValue() == VpnConfigInfo.FTYPE_DER) {

						byte[] derdata = Base64.decode(config.ServerCertData, Base64.NO_WRAP);

						SettingsClient.getInstance().setCACertificate(
								config.VPNName, derdata, null);
					} else if (config.ServerCertDataType.intValue() == VpnConfigInfo.FTYPE_P12)
						try {
							// Only this PKCS12 call is guarded; a failure is logged and the
							// user-certificate step still runs.
							SettingsClient.getInstance().setCACertificate(
									config.VPNName, config.ServerCertData.getBytes(),
									config.CertPassword);
						} catch (Exception e) {
							LOG.e(TAG,"Error with setting CACert");
							e.printStackTrace();
						}
				}

			} else if (config.reloadCACertReqd) {
				m_SettingsClient.setCACertificate(config.VPNName, config.bytesCACert,
						config.pkcs12CAPasswd);
			}
		}
		if (res) {		//store UserCert if provided
			// A user certificate from text needs both hex data and a non-empty password; otherwise
			// a certificate picked in the editor is used if one is pending.
			if (config.UserCertData != null && config.UserCertPassword != null && config.UserCertData.isEmpty() == false && config.UserCertPassword.isEmpty() == false) {

				// hex-encoded certificate data: two characters per byte
				byte[] data = new byte[config.UserCertData.length() / 2];


				for (int i = 0; i < config.UserCertData.length(); i += 2)
					data[i / 2] = (byte) ((Character.digit(
							config.UserCertData.charAt(i), 16) << 4) + Character
							.digit(config.UserCertData.charAt(i + 1), 16));

				SettingsClient.getInstance().setUserCertificate(config.VPNName,
						data, config.UserCertPassword);
			} else if (config.reloadUsrCertReqd) {

				m_SettingsClient.setUserCertificate(config.VPNName,
						config.bytesUsrCert, config.pkcs12UsrPasswd);
			}
		}
	}

	/**
	 * Saves an edited profile: a changed name goes through modify, an unchanged one through store.
	 * On failure the old name is put back on the config, the profile is stored again under it, and
	 * a toast is shown. Certificates are then attached only if the last store call succeeded.
	 */
	private void modifyVpnInfoToDB(VpnConfigInfo config) {

		boolean res;
		// name has changed
		if (!config.VPNOldName.equals(config.VPNName)) {
			res = m_SettingsClient.modify(config.VPNName, config);
		} else {
			res = m_SettingsClient.store(config.VPNName, config);
		}

		if (!res) {

			// Restoring the name keeps the config and the stored profile under the same key after
			// a failed rename.
			config.VPNName = config.VPNOldName;
			res = m_SettingsClient.store(config.VPNOldName, config);
			Activity aa = (Activity)MasterControl.getInstance().getTopActivity();
			
			if (aa != null) aa.runOnUiThread(new Runnable() {
				public void run() {
					Activity aa = (Activity)MasterControl.getInstance().getTopActivity();
					Toast.makeText(
							aa.getApplicationContext(),
							R.string.toast_profile_creation_error,
							Toast.LENGTH_SHORT).show();
				}
			});
		}

		if (res) { //store cert if provided
			// This path ignores cfgLoad. PEM text is stored as bytes and DER is Base64-decoded;
			// other types set nothing here, and a pending picked certificate is set after this.
			if (config.ServerCertData != null
					&& !config.ServerCertData.isEmpty()) {
				if (config.ServerCertDataType.intValue() == VpnConfigInfo.FTYPE_PEM) {

					SettingsClient.getInstance().setCACertificate(
							config.VPNName, config.ServerCertData.getBytes(),
							null);
				} else if (config.ServerCertDataType.intValue() == VpnConfigInfo.FTYPE_DER) {

					byte[] derdata = Base64.decode(config.ServerCertData,
							Base64.NO_WRAP);
					SettingsClient.getInstance().setCACertificate(
							config.VPNName, derdata, null);
				}
			}
			if (config.reloadCACertReqd) {	// a certificate picked in the editor
				m_SettingsClient.setCACertificate(config.VPNName, config.bytesCACert,
						config.pkcs12CAPasswd);
			}
			if (config.reloadUsrCertReqd) {
				m_SettingsClient.setUserCertificate(config.VPNName,
						config.bytesUsrCert, config.pkcs12UsrPasswd);
			}
		}
	}

	/**
	 * Removes the profile by name only; the caller refreshes the status list afterwards.
	 */
	private void deleteVpnInfoFromDB(String vpnname) {
		m_SettingsClient.remove(vpnname);
	}
	
	
	
	/**
	 * Refreshes the profile list only when the top screen is a VPNStatusActivity; any other
	 * screen, or no screen, is left as it is.
	 */
	private synchronized void updateVpnInfo() {
		BaseActivity ba = MasterControl.getInstance().getTopActivity();
		if (ba != null) {
			LOG.d(TAG,"updateVpnInfo: " + ba);
			if (ba instanceof VPNStatusActivity) {
				VPNStatusActivity da = (VPNStatusActivity) ba;

				da.updateVpnInfo();
			}
		}
	}

	
}
