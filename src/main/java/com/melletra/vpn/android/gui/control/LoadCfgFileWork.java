/*
 * Imports a password-protected VPN configuration file on the background thread and reports the
 * outcome to MasterControl. performWork first checks a caller-supplied VPN name against the stored
 * keys. Then getVpnInfoFromFile parses the file header, decryptVPNCfg decrypts the body, and
 * VpnInfoHelper turns the result into a VpnConfigInfo. addSelectionToDB validates that config and
 * asks MasterControl to save it. Each step can set m_errorcode, later steps read it, and the reply
 * Model carries that status plus a finish flag.
 */
package com.melletra.vpn.android.gui.control;

import com.melletra.vpn.android.gui.activity.ActivityField;
import com.melletra.vpn.android.gui.activity.FileBrowserActivity;
import com.melletra.vpn.android.gui.backend.SettingsClient;
import com.melletra.vpn.android.gui.backend.VpnInfoHelper;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.model.Model;
import com.melletra.vpn.android.gui.model.VpnConfigInfo;
import com.melletra.vpn.android.gui.model.VpnEnvInfo;
import com.melletra.vpn.android.utils.crypto.ByteArrayStreamCrypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Loads an encrypted VPN configuration file, checks the VPN name and hands the
 * configuration to MasterControl, then sends the reply.
 */
public class LoadCfgFileWork implements Work {
    public static final String TAG = LoadCfgFileWork.class.getSimpleName();

    public static final Logger LOG = Logger.getInstance();

    /* The default values uses for encrypting VPNCfg Objects */
    private static final String CIPHER_AES = "AES";
    private static final String CIPHER_AES_CBC_PKCS5_PADDING = "AES/CBC/PKCS5Padding";

    /**
     * Request from the caller: its file name, password and VPN name fields are read, and the reply
     * starts as a copy of it.
     */
    private Model m_LoadModel;

    // returns
    private int m_errorcode;

    /**
     * Sorted snapshot of the SettingsClient keys, refilled on each ValidateVPNName call and read
     * through getItem.
     */
    private ArrayList<String> m_VPNInfoList;

    /**
     * When true, performWork logs and returns without announcing the reply.
     */
    private boolean m_aborted;

    /**
     * Constructor.
     */
    public LoadCfgFileWork(Model data) {
        super();
        m_LoadModel = data;
        m_errorcode = FileBrowserActivity.FILE_CFG_ERR_NO_ERROR;
        m_aborted = false;
    }

    @Override
    public void performWork() {

        LOG.d(TAG, "LoadCfgFile start");

        // Copying the request means the reply keeps every field the caller sent, with the status
        // and finish flag added on top.
        Model myLoadReply = new Model();
        myLoadReply.assignAllFromModel(m_LoadModel);

        boolean askForFinish = false;

        try {
            String filename = (String) m_LoadModel
                    .getField(FileBrowserActivity.MDL_FILENAME);
            String filepasswd = (String) m_LoadModel
                    .getField(FileBrowserActivity.MDL_FILEPASSWD);

            String vpnname = (String) m_LoadModel
                    .getField(FileBrowserActivity.MDL_VPNNAME);
            // A supplied name that already exists fails before the file is opened, giving
            // FILE_CFG_ERR_DUP_VPNNAME with MDL_DO_FINISH false. A null name throws here and ends
            // as FILE_CFG_ERR_UNKNOWN.
            if ((!vpnname.isEmpty()) && (!ValidateVPNName(vpnname))) {
                LOG.e(TAG, "LoadCfgFile: VPN Name already exists: ");
                m_errorcode = FileBrowserActivity.FILE_CFG_ERR_DUP_VPNNAME;

            } else {

                VpnConfigInfo info = getVpnInfoFromFile(filepasswd, filename);
                if (info != null) {
                    info.cfgLoad = true;
                }

                // getVpnInfoFromFile returns null only after setting an error code, so info is
                // non-null whenever this check passes.
                if (m_errorcode == FileBrowserActivity.FILE_CFG_ERR_NO_ERROR) {
                    // With no name supplied, the name stored in the file is used and checked for
                    // duplicates instead.
                    if (vpnname.isEmpty()) {
                        vpnname = info.VPNName;
                        if (!ValidateVPNName(vpnname)) {
                            LOG.e(TAG, "LoadCfgFile: VPN Name already exists: "
                                    + vpnname);
                            // On a duplicate name taken from the file, the parsed config goes back
                            // in the reply and askForFinish is set, so the reply asks to finish
                            // even though the status is an error.
                            myLoadReply.setField(FileBrowserActivity.MDL_VPNCFG_INFO,
                                    info);
                            m_errorcode = FileBrowserActivity.FILE_CFG_ERR_DUP_VPNNAME;
                            askForFinish = true;
                        } else {
                            addSelectionToDB(info, vpnname);
                        }
                    } else // since VPNName already set, just set Name
                    {
                        // A supplied name overrides the one read from the file.
                        info.VPNName = vpnname;
                        addSelectionToDB(info, vpnname);
                    }
                }
            }

        } catch (Exception ex) {
            LOG.e(TAG, "LoadCfgFile: Exception in task: " + ex);
            // Also covers a file that cannot be opened or read, because getVpnInfoFromFile lets
            // IOException through.
            m_errorcode = FileBrowserActivity.FILE_CFG_ERR_UNKNOWN;
        }

        myLoadReply.setField(FileBrowserActivity.MDL_LOAD_STATUS, m_errorcode);
        // MDL_DO_FINISH is TRUE on success or on a duplicate name taken from the file, and FALSE
        // for every other error.
        if (m_errorcode == FileBrowserActivity.FILE_CFG_ERR_NO_ERROR) {
            LOG.d(TAG, "LoadCfgFile: Sending LoadCfgFileReply Good errorcode = "
                    + m_errorcode + " doFinish = true");
            myLoadReply.setField(FileBrowserActivity.MDL_DO_FINISH, Boolean.TRUE);

        } else if (askForFinish) {
            LOG.d(TAG, "LoadCfgFile: Sending LoadCfgFileReply Bad errorcode = "
                    + m_errorcode + " doFinish = true");
            myLoadReply.setField(FileBrowserActivity.MDL_DO_FINISH, Boolean.TRUE);
        } else {
            LOG.d(TAG,
                    "LoadCfgFile: Sending LoadCfgFileReply Bad errorcode = "
                            + m_errorcode + " doFinish = false");
            myLoadReply.setField(FileBrowserActivity.MDL_DO_FINISH, Boolean.FALSE);
        }

        // When aborted, nothing is announced and the caller gets no reply.
        if (m_aborted)
            LOG.d(TAG, "LoadCfgFile: Aborted.");
        else {
            MasterControl.getInstance().announceCfgFileReply(myLoadReply);

            LOG.d(TAG, "LoadCfgFile: Reply sent. Done.");
        }
    }

    /**
     * Returns true when the name is not among the stored keys, or when there are no keys at all;
     * the comparison is exact and case-sensitive.
     */
    private boolean ValidateVPNName(String VPNName) {
        // get List
        createVpnInfoList();

        // is list empty?
        if (m_VPNInfoList == null || m_VPNInfoList.size() == 0) {
            return true;
        }

        // loop thru to make sure none exists

        for (int i = 0; i < m_VPNInfoList.size(); i++) {
            String itemname = (String) getItem(i);

            if (VPNName.equals(itemname)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Load the sorted list of known VPN names.
     */
    private void createVpnInfoList() {
        ArrayList<String> names = SettingsClient.getInstance().allKeys();

        if (names != null) {
            Collections.sort(names);
        }
        m_VPNInfoList = names;
    }

    /**
     * Reads m_VPNInfoList, so createVpnInfoList must have run first, and position must be below
     * the list size.
     */
    private synchronized Object getItem(int position) {
        return m_VPNInfoList.get(position);
    }

    /**
     * Read the entire file into a byte array It is assumed that the whole
     * config file will comfortably fit into memory
     * 
     * @param passwd
     *            - password of the configuration file
     * @param fileName
     *            - path of the configuration file
     * @return the parsed config, or null on failure (m_errorcode is set)
     */
    private VpnConfigInfo getVpnInfoFromFile(String passwd, String fileName)
            throws IOException {

        // Each early return below hands back this null with m_errorcode already set.
        VpnConfigInfo info = null; // prime with null!
        File file = new File(fileName);
        FileInputStream is = new FileInputStream(file);
        long length = file.length();
        // The first 15 bytes are header: 11 for the version string and 4 for the iteration count.
        // After them come one salt-length byte, the salt, and then ciphertext to the end of the
        // file.
        if ((0 == length) || (length < 15)) {
            LOG.e(TAG, "Size of the configuration file seems incorrect");
            m_errorcode = FileBrowserActivity.FILE_CFG_ERR_VALIDATION_FAIL;
            return info;
        }
        int retbytes;
        byte[] velovpn_version = new byte[11];

        retbytes = is.read(velovpn_version, 0, 11);
        if (retbytes != 11) {
            LOG.e(TAG, "Size of the configuration file seems incorrect.");
            m_errorcode = FileBrowserActivity.FILE_CFG_ERR_VALIDATION_FAIL;
            return info;
        }

        String str_version = new String(velovpn_version);
        LOG.d(TAG, "Version String found in the configuration file : "
                + str_version);
        // The 11 bytes, decoded with the platform default charset, must match the expected version
        // string exactly.
        if (!str_version.equals("VpnInfo-1.0")) {
            LOG.e(TAG, "Version found in the config file seems incorrect.");
            m_errorcode = FileBrowserActivity.FILE_CFG_ERR_VALIDATION_FAIL;
            return info;
        }
        LOG.d(TAG, "VPN configuration file version verification passed.");

        /* Next 4 bytes are number of iterations */
        int iteration = 0;
        // Builds a big-endian 32-bit count from four bytes. Because + binds tighter than <<, each
        // partial sum is shifted left by 8 before the next byte is added. Example: bytes 00 00 03
        // E8 give 1000.
        iteration = (((((is.read() & 0xff) << 8) + (is.read() & 0xff)) << 8)
                + (is.read() & 0xff) << 8) + (is.read() & 0xff);
        /* 1 byte of salt length and salt after that */
        retbytes = is.read();
        // One unsigned byte, so the salt is 0 to 255 bytes long; -1 means the file ended early.
        int saltLen = retbytes;
        if (retbytes == -1) {
            m_errorcode = FileBrowserActivity.FILE_CFG_ERR_VALIDATION_FAIL;
            return info;
        }

        byte[] salt = new byte[saltLen];
        retbytes = is.read(salt, 0, saltLen);
        if (retbytes != saltLen) {
            m_errorcode = FileBrowserActivity.FILE_CFG_ERR_VALIDATION_FAIL;
            return info;
        }
        // Everything after the header and salt is ciphertext. Example: a 1000-byte file with a
        // 16-byte salt gives 1000 - (16 + 1 + 11 + 4) = 968 bytes.
        int cipherLen = (int) (length - (saltLen + 1 + 11 + 4));
        byte[] ciphertext_cfg = new byte[cipherLen];

        retbytes = is.read(ciphertext_cfg, 0, cipherLen);
        if (retbytes != cipherLen) {
            LOG.e(TAG, "Size of the configuration file seems incorrect.");
            m_errorcode = FileBrowserActivity.FILE_CFG_ERR_VALIDATION_FAIL;
            return info;
        }

        // Decryption errors do not throw out of here, because decryptVPNCfg turns them into null.
        byte[] plaintext_cfg = decryptVPNCfg(passwd, iteration, salt,
                ciphertext_cfg);
        if (plaintext_cfg == null) {
            LOG.e(TAG, "Decryption of configuration file failed.");
            m_errorcode = FileBrowserActivity.FILE_CFG_ERR_DECRYPT_ERROR;
            return info;
        }
        ByteArrayInputStream byteArryStream = new ByteArrayInputStream(
                plaintext_cfg);
        // Parsing works on the decrypted bytes in memory, not on the file.
        info = VpnInfoHelper.unmarshall(byteArryStream);

        if (info == null) {
            LOG.e(TAG, "Parsing of configuration file failed.");
            m_errorcode = FileBrowserActivity.FILE_CFG_ERR_INVALID_FILE_FORM;
        }
        if (is != null) {
            is.close();
        }
        return info;
    }

    /**
     * Method to decrypt the VPNCfgfile, which is encrypted using the
     * AES/CBC/PKCS5Padding algorithm
     * 
     * @param passwd
     * @param iteration
     * @param salt
     * @param ciphertext
     * @return the plaintext, or null if decryption failed
     */
    private byte[] decryptVPNCfg(String passwd, int iteration, byte[] salt,
            byte[] ciphertext) {
        byte[] plaintext_cfg = null;
        try {

            // The first argument names the transformation and the second the key algorithm; init
            // then receives the salt, iteration count and password taken from the file.
            ByteArrayStreamCrypto cipher = new ByteArrayStreamCrypto(
                    CIPHER_AES_CBC_PKCS5_PADDING, CIPHER_AES);
            cipher.init(salt, iteration, passwd);

            plaintext_cfg = cipher.decrypt(ciphertext);

        } catch (Exception e) {

            // Any exception ends as a null result, which the caller maps to
            // FILE_CFG_ERR_DECRYPT_ERROR.
            LOG.d(TAG, "Exception in decrypt : " + e.getMessage());
            plaintext_cfg = null;
        }
        return plaintext_cfg;
    }

    /**
     * Add this config to our list of VPNs.
     * 
     * @param info
     *            - the config that was sent (hopefully valid)
     * @param VPNName
     *            - the name to use; nothing is added when it is empty.
     */
    private void addSelectionToDB(VpnConfigInfo info, String VPNName) {
        boolean saveit = true;
        // The current time modulo Integer.MAX_VALUE fits in an int and is never negative.
        VpnEnvInfo envinfo = new VpnEnvInfo(
                (int) (System.currentTimeMillis() % Integer.MAX_VALUE));

        String name = VPNName;
        // An empty name skips validation and saving and leaves m_errorcode unchanged, so the
        // caller still reports success.
        if (name.length() != 0) {
            // A negative level rejects the config with FILE_CFG_ERR_VALIDATION_FAIL. Level 1 saves
            // it with currState set to 1, and any other level saves it unchanged.
            int valid_level = info.ValidateAndCleanupConfig();
            if (valid_level < 0) {
                saveit = false;
                m_errorcode = FileBrowserActivity.FILE_CFG_ERR_VALIDATION_FAIL;
            } else if (valid_level == 1) {
                envinfo.currState = 1;
            }

            if (saveit) {
                // Saving is handed to MasterControl as a SAVE_LOADEDVPN_INFO_EVENT that carries
                // both objects; this class does not write to SettingsClient itself.
                MasterControl.getInstance().requestViewUpdate(null,
                        ActivityField.SAVE_LOADEDVPN_INFO_EVENT, envinfo, info);
            } else
                LOG.e(TAG, "Failed quality check!");
        }
    }

}
