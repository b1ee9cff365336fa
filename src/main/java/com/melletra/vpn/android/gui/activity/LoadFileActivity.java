/*
 * Imports an encrypted VPN configuration file opened through an ACTION_VIEW intent. layout1 asks
 * for a password. The load button shows a progress dialog and starts a FileLoader thread, which
 * reads and checks the file. The file holds an 11-byte "VpnInfo-1.0" header, a 4-byte big-endian
 * iteration count, a salt length byte, the salt and then AES/CBC/PKCS5 ciphertext. The loader
 * decrypts it with the password and parses it with VpnInfoHelper. A new valid configuration is
 * stored and the start activity opens. A duplicate name or a failure shows layout3 or layout2
 * through ResultHandler on the UI thread. The loader thread writes m_Info, m_errorcode and
 * m_Duplicate, and the UI thread then reads them.
 */
package com.melletra.vpn.android.gui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melletra.vpn.android.gui.R;
import com.melletra.vpn.android.gui.backend.SettingsClient;
import com.melletra.vpn.android.gui.backend.VpnInfoHelper;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.model.VpnConfigInfo;
import com.melletra.vpn.android.gui.model.VpnEnvInfo;
import com.melletra.vpn.android.utils.crypto.ByteArrayStreamCrypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LoadFileActivity extends Activity  {
	private static final String TAG = LoadFileActivity.class.getSimpleName();
	private static final Logger LOG = Logger.getInstance();
	private SettingsClient m_Settings;
	/**
	 * Holds a FileBrowserActivity FILE_CFG_ERR_* code; it is shown only when m_Info ends up null.
	 */
	private int m_errorcode;
	/**
	 * True when the loaded VPN name is already stored; saveFileData clears it after removing the
	 * old entry.
	 */
	private boolean m_Duplicate;
	private Uri m_dataURI;
	private String m_dataType;
	String m_Pwd;
	ProgressDialog dialog;
	/**
	 * Null after a load means the load failed; otherwise it holds the parsed configuration, with
	 * cfgLoad set.
	 */
	VpnConfigInfo m_Info;
    private static final String CIPHER_AES_CBC_PKCS5_PADDING = "AES/CBC/PKCS5Padding";
    private static final String CIPHER_AES = "AES";

	/**
	 * Any intent other than ACTION_VIEW finishes the activity at once; otherwise only the password
	 * panel, layout1, is left visible.
	 */
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// Verify we're getting a VIEW intent
		if (getIntent() != null && 
		    getIntent().getAction() != null &&
		    getIntent().getAction().equals(Intent.ACTION_VIEW)) {
		    
			LOG.d(TAG, "INTENT: " + getIntent().getAction());
			
			m_dataURI = getIntent().getData();
			m_dataType = getIntent().getType();
			LOG.d(TAG, "URI:  " + m_dataURI.toString());
			LOG.d(TAG, "Type: " + m_dataType);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.file_loading_view);
			
			LinearLayout l1 = (LinearLayout)findViewById(R.id.layout1);
			LinearLayout l2 = (LinearLayout)findViewById(R.id.layout2);
			LinearLayout l3 = (LinearLayout)findViewById(R.id.layout3);
			
			if (l1 != null && l2 != null && l3 != null) {
				l1.setVisibility(View.VISIBLE);
				l2.setVisibility(View.GONE);
				l3.setVisibility(View.GONE);
			}
			// The context is handed to SettingsClient before the shared instance is fetched.
			SettingsClient.setContext(this.getBaseContext());
			m_Settings = SettingsClient.getInstance();
		}
		else {
			LOG.e(TAG, "Incorrect intent received!");
			finish();
		}
	}
	
	/**
	 * Dispatches on the clicked view's id: cancel closes the screen, load starts decryption and
	 * proceed saves the already loaded m_Info.
	 */
	public void buttonClicked(View b) {
		LOG.d(TAG, "click");
		if (b.getId() == R.id.cancel) {
			finish();
		}
		else if (b.getId() == R.id.load) {
			EditText et = (EditText)findViewById(R.id.cfg_file_passwd);
			if (et == null) {
				finish();
			}
			m_Pwd = et.getText().toString();
			// An empty password only shows a toast, and the prompt stays up for another try.
			if (m_Pwd.length() == 0) {
				LOG.w(TAG, "Empty password!");
				Toast.makeText(this, this.getString(R.string.toast_empty_password), Toast.LENGTH_SHORT).show();
			}
			else {
				// Indeterminate and not cancelable; ResultHandler or a successful save dismisses it.
				dialog = ProgressDialog.show(LoadFileActivity.this, 
				         			 this.getString(R.string.button_load), 
				         			 this.getString(R.string.config_file_loading), 
				         			 true, false, null);
				// Decryption and parsing run off the UI thread; FileLoader ends by calling
				// fileLoadCompleted.
				Runnable r = new FileLoader();
				Thread t = new Thread(r);
				t.start();
			}
			
		}
		else if (b.getId() == R.id.proceed) {
		    // Reached from the layout3 duplicate panel; with m_Duplicate still true, saveFileData
		    // first removes the stored entry of that name and then stores the new one.
		    if (saveFileData(m_Info, m_Info.VPNName)) {
		        Intent intent = new Intent(this, MelletraVPNStartActivity.class);
		        intent.setAction(Intent.ACTION_MAIN);
		        intent.addCategory(Intent.CATEGORY_DEFAULT);

		        startActivity(intent);

		        finish();		        
		    }
		    else {
		        LOG.e(TAG, "Failed to save...");
		        Toast toast = Toast.makeText(this, this.getString(R.string.toast_save_cfg_error), Toast.LENGTH_SHORT);
		        toast.show();		        
		    }
		}
	}
	
	/**
	 * Called on the loader thread. Duplicate or failed loads, and a new config that cannot be
	 * saved, post ResultHandler to the UI thread; a new, valid config is saved and started directly.
	 */
	private void fileLoadCompleted() {
		if (m_Info != null) {
			// The name is checked against stored configurations before anything is saved.
			m_Duplicate = m_Settings.isKnown(m_Info.VPNName);
		}
		
		// Duplicates and failures wait for the user on the result panels instead of being saved.
		if (m_Duplicate || m_Info == null) {
			Runnable r = new ResultHandler();
			this.runOnUiThread(r);
		}
		else {
			if (saveFileData(m_Info, m_Info.VPNName)) {
		        Intent intent = new Intent(this, MelletraVPNStartActivity.class);
		        intent.setAction(Intent.ACTION_MAIN);
		        intent.addCategory(Intent.CATEGORY_DEFAULT);

		        startActivity(intent);

		        dialog.dismiss();
		        finish();
			}
			else {
				// Not saved: shown as a failed load.
				m_errorcode = FileBrowserActivity.FILE_CFG_ERR_VALIDATION_FAIL;
				// Clearing m_Info sends ResultHandler down its failure branch, so the validation
				// error is shown.
				m_Info = null;
				this.runOnUiThread(new ResultHandler());
			}
		}
	}
	
	/**
	 * Runs on the UI thread to dismiss the progress dialog and show the outcome. A duplicate shows
	 * layout3 with the VPN name. Any other case shows layout2: a failure there puts the error text
	 * in vpn_name, hides vpn_action and disables both save buttons.
	 */
	protected class ResultHandler implements Runnable {
		public void run() {
			dialog.dismiss();
			
			LinearLayout l1 = (LinearLayout)findViewById(R.id.layout1);
			LinearLayout l2 = (LinearLayout)findViewById(R.id.layout2);
			LinearLayout l3 = (LinearLayout)findViewById(R.id.layout3);
			
			if (l1 == null || l2 == null || l3 == null) {
				return;
			}
			
			if (m_Duplicate) {
				l1.setVisibility(View.GONE);
				l2.setVisibility(View.GONE);
				l3.setVisibility(View.VISIBLE);
				
				TextView tv = (TextView)l3.findViewById(R.id.vpn_name);
				if (tv != null) {
					tv.setText(m_Info.VPNName);
				}
			}
			else {
				l1.setVisibility(View.GONE);
				l2.setVisibility(View.VISIBLE);
				l3.setVisibility(View.GONE);
			}
			
			// Checked after the panel choice; when the load failed, m_Duplicate is false, so
			// layout2 is the panel being filled.
			if (m_Info == null) {
				LOG.e(TAG, "Error: " + m_errorcode);
				TextView tv = (TextView)findViewById(R.id.vpn_message);
				if (tv != null) {
					tv.setText(R.string.dialog_load_vpn_failed);
				}

				tv = (TextView)findViewById(R.id.vpn_name);
				if (tv != null) {
					// Turns the stored FILE_CFG_ERR_* code into a message through
					// getCfgFileErrorMessage.
					tv.setText("Error: " + getCfgFileErrorMessage(m_errorcode));
				}
				
				tv = (TextView)findViewById(R.id.vpn_action);
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
				
				Button b = (Button)findViewById(R.id.save_only);
				if (b != null) {
					b.setEnabled(false);
				}
				
				b = (Button)findViewById(R.id.save_start);
				if (b != null) {
					b.setEnabled(false);
				}
			}
			else {
				LOG.i(TAG, "Found VPN " + m_Info.VPNName);
				TextView tv = (TextView)l2.findViewById(R.id.vpn_name);
				if (tv != null) {
					tv.setText(m_Info.VPNName);					
				}
			}
		}
	}

	/**
	 * Loader thread body. A PKCS12 type leaves m_Info null without setting an error code. An
	 * IOException marks the file unreadable. In every case, fileLoadCompleted runs at the end.
	 */
	protected class FileLoader implements Runnable {
		public void run() {
			boolean check = true;
			try {
				if (!check) {
					LOG.e(TAG, "Failed FIPS integrity check!");
					m_errorcode = FileBrowserActivity.FILE_CFG_ERR_DECRYPT_ERROR;
				} else if ("application/x-pkcs12".equals(m_dataType)) {
					LOG.w(TAG, "PKCS12 loading not yet implemented!");
				} else {
					m_Info = getVpnInfoFromFile(m_Pwd);
				}
			} catch (IOException e) {
				m_errorcode = FileBrowserActivity.FILE_CFG_ERR_FILE_UNREADABLE;

				e.printStackTrace();
			}
			fileLoadCompleted();
		}
	}

	/**
	 * Returns the parsed configuration, or null with m_errorcode set when any length, version,
	 * decryption or parse check fails; errors while opening or reading the URI are thrown as
	 * IOException.
	 */
	private VpnConfigInfo getVpnInfoFromFile(String passwd) throws IOException {
		VpnConfigInfo info = null;
		InputStream in = this.getContentResolver().openInputStream(m_dataURI);
		// The whole file is read and closed first: a provider's stream may say fewer bytes are
		// available, or give fewer per read, than the rest of the file.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[256];
			int got;
			// read returns -1 only at end of stream, so the whole file is copied whatever chunk
			// sizes the provider gives.
			while ((got = in.read(buffer)) >= 0) {
				os.write(buffer, 0, got);
			}
		} finally {
			in.close();
		}
		InputStream is = new ByteArrayInputStream(os.toByteArray());
		// Taken before any read, so it is the whole file size when sizing the ciphertext.
		int length = is.available();
		int retbytes;

		byte[] velovpn_version = new byte[11];
		// A file shorter than 11 bytes fails here with a validation error.
		retbytes = is.read(velovpn_version, 0, velovpn_version.length);
		if (retbytes != velovpn_version.length) {
			LOG.e(TAG, "Size of the configuration file seems incorrect.");
			m_errorcode = FileBrowserActivity.FILE_CFG_ERR_VALIDATION_FAIL;
		} else {
			String str_version = new String(velovpn_version);
			LOG.d(TAG,"Version String found in the configuration file : " + str_version);
			// The 11 header bytes must spell exactly "VpnInfo-1.0".
			if (!str_version.equals("VpnInfo-1.0")) {
				LOG.e(TAG, "Version found in the config file seems incorrect.");
				m_errorcode = FileBrowserActivity.FILE_CFG_ERR_VALIDATION_FAIL;
			} else {
				LOG.d(TAG, "VPN configuration file version verification passed.");
				// get iteration count
				// header - 11 bytes, iteration count - 4 bytes,
				// length of salt - 1 byte, salt - [len] bytes
				// size of fixed header = 16 bytes.
				int byt1 = is.read() & 0xff;
				int byt2 = is.read() & 0xff;
				int byt3 = is.read() & 0xff;
				int byt4 = is.read() & 0xff;
				// The four bytes form a big-endian count; for example, bytes 00 00 03 E8 give
				// ((0*256+0)*256+3)*256+232 = 1000. At end of stream a byte reads as -1 and masks
				// to 255, but the salt length read below then returns -1 and the file is rejected.
				int count = (((((byt1 << 8) + byt2) << 8) +	byt3) << 8) + byt4;
				// Read without masking, so the value is 0–255, or -1 at end of file.
				int saltLen = is.read();
				if (saltLen == -1) {
					m_errorcode = FileBrowserActivity.FILE_CFG_ERR_VALIDATION_FAIL;
				} else {
					byte[] salt = new byte[saltLen];
					retbytes = is.read(salt, 0, salt.length);
					if (retbytes != salt.length) {
						m_errorcode = FileBrowserActivity.FILE_CFG_ERR_VALIDATION_FAIL;
					} else {
						// size of the ciphertext provided by the caller -
						// fixed header size
						int ciphertextLen = length - (salt.length + 1 + velovpn_version.length + 4);
						// Math.max keeps the array size from going negative, so a file too short
						// for its declared salt reaches the check below instead of throwing. For
						// example, a 100-byte file with an 8-byte salt leaves 100 - (8+1+11+4) =
						// 76 bytes of ciphertext.
						byte[] ciphertext_cfg = new byte[Math.max(ciphertextLen, 0)];
						retbytes = is.read(ciphertext_cfg, 0, ciphertext_cfg.length);
						if (ciphertextLen < 0 || retbytes != ciphertext_cfg.length) {
							LOG.e(TAG, "Size of the configuration file seems incorrect.");
							m_errorcode = FileBrowserActivity.FILE_CFG_ERR_VALIDATION_FAIL;
						} else {

							// Null here covers a wrong password as well as corrupt data, because
							// decryptVPNCfg turns any exception into null.
							byte[] plaintext_cfg = decryptVPNCfg(passwd, count, salt, ciphertext_cfg);
							if (plaintext_cfg == null) {
								LOG.e(TAG, "Decryption of configuration file failed.");
								m_errorcode = FileBrowserActivity.FILE_CFG_ERR_DECRYPT_ERROR;
							} else {

								ByteArrayInputStream byteArryStream = new ByteArrayInputStream(plaintext_cfg);
								info = VpnInfoHelper.unmarshall(byteArryStream);
								if (info == null) {
									LOG.e(TAG, "Parsing of configuration file failed.");
									m_errorcode = FileBrowserActivity.FILE_CFG_ERR_INVALID_FILE_FORM;
								} else {
									// Marks the configuration as having come from a loaded file.
									info.cfgLoad = true;
								}
								
							}
						}
					}
				}
			}
		}
		return info;
	}
	
	/**
	 * Builds an AES/CBC/PKCS5Padding cipher, initialises it with the file's salt, iteration count
	 * and password, and decrypts. Any exception is logged, and null is returned.
	 */
	byte[] decryptVPNCfg(String passwd, int iteration, byte[] salt, byte[] ciphertext) {
	    byte[] plain = null;
	    
	    try {
	        ByteArrayStreamCrypto cipher = new ByteArrayStreamCrypto(CIPHER_AES_CBC_PKCS5_PADDING, CIPHER_AES);    
	        
	        cipher.init(salt, iteration, passwd);
	        plain = cipher.decrypt(ciphertext);
	    }
	    catch (Exception e) {
	        LOG.d(TAG, "Exception in decrypt : " + e.getMessage());    
	    }
	    
        return plain;
	}
	

	/**
	 * Returns false for an empty name, when ValidateAndCleanupConfig reports a negative level, or
	 * when the existing duplicate cannot be removed. Validation runs before the removal, so an
	 * invalid file never deletes the stored entry.
	 */
	public boolean saveFileData(VpnConfigInfo info, String VPNName) {
	    boolean saveit = true;
		String name = VPNName;
		if (name.length() == 0) {
			saveit = false;
		} else {

			int valid_level = info.ValidateAndCleanupConfig();
			if (valid_level < 0) {
				saveit = false;
			}

			if (saveit && m_Duplicate) {
				if (!m_Settings.remove(VPNName)) {
					saveit = false;
				} else {
					m_Duplicate = false;
				}
			}

			if (saveit) {
				VpnEnvInfo envinfo = new VpnEnvInfo((int) (System.currentTimeMillis() % Integer.MAX_VALUE));
				envinfo.currState = 1;
				// The configuration is stored under the name it carries.
				m_Settings.store(name, info);
			}
		}

		return saveit;
	}

	
	private String getCfgFileErrorMessage(int errno) {
		// The offset from FILE_CFG_ERR_NO_ERROR indexes FileCfgErrorMessageList; for example, an
		// errno three above NO_ERROR selects the fourth entry. A code outside [NO_ERROR, LAST_ERR)
		// gets the unknown-error text with the raw number appended.
		int errndx = errno - FileBrowserActivity.FILE_CFG_ERR_NO_ERROR;
		
		String msg = null;
		if (errno >= FileBrowserActivity.FILE_CFG_ERR_NO_ERROR && errno < FileBrowserActivity.FILE_CFG_LAST_ERR) {
			msg = getResources().getStringArray(R.array.FileCfgErrorMessageList)[errndx];
		}
		
		if (msg == null) {
			msg = getResources().getString(R.string.CfgFileErrorMessageUnknown) + errno;
		}
		
		return msg;
	}
}
