/*
 * Reads a PKCS#12 certificate file on the background thread. For an existing profile it stores the
 * certificate; for an unknown profile it only verifies it. performWork reads the whole file into
 * memory, picks the CA or user path from MDL_CERT_TYPE, maps the SettingsClient result to an error
 * code and sends a reply Model to MasterControl. For an unknown profile, the reply also carries
 * the file bytes and password, with the matching reload flag set.
 */
package com.melletra.vpn.android.gui.control;

import com.melletra.vpn.android.gui.activity.FileBrowserActivity;
import com.melletra.vpn.android.gui.backend.SettingsClient;
import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.model.Model;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class: LoadP12FileWork
 * 
 * This class is created to load the P12 file from the file system and store or
 * verify the certificate it contains.
 */
public class LoadP12FileWork implements Work {

    private static final boolean USE_MELLETRA_PKCS12 = true;

    private static final String TAG = LoadP12FileWork.class.getSimpleName();
    private static final Logger LOG = Logger.getInstance();

    /**
     * Request whose file name, password, profile name and certificate type fields drive the load;
     * the reply starts as a copy of it.
     */
    private Model m_LoadModel;

    // returns
    private int m_errorcode;

    private boolean m_aborted;

    /**
     * Constructor.
     */
    public LoadP12FileWork(Model data) {
        m_LoadModel = data;
    }

    @Override
    public void performWork() {

        LOG.d(TAG, "LoadP12CertFileExec start");

        // Set only when the profile is unknown and the certificate was just verified; they decide
        // which reload fields go into the reply.
        boolean ca_cert_reload_needed = false;
        boolean user_cert_reload_needed = false;
        byte[] cert_byte_buffer = null;

        Model myLoadReply = new Model();
        myLoadReply.assignAllFromModel(m_LoadModel);

        String filename = (String) m_LoadModel
                .getField(FileBrowserActivity.MDL_FILENAME);
        String filepasswd = (String) m_LoadModel
                .getField(FileBrowserActivity.MDL_FILEPASSWD);
        String profile = (String) m_LoadModel
                .getField(FileBrowserActivity.MDL_VPNNAME);
        Integer type = (Integer) m_LoadModel
                .getField(FileBrowserActivity.MDL_CERT_TYPE);

        LOG.d(TAG, "LoadP12: Opening file.");

        File certfile = new File(filename);
        // A missing or unreadable file skips all parsing and reports P12_ERR_FILE_UNREADABLE.
        if (!certfile.canRead()) {
            m_errorcode = FileBrowserActivity.P12_ERR_FILE_UNREADABLE;

        } else {
            // use melletra vpn module to read PKCS12 file

            // read file into byte array
            try {

                InputStream is = new BufferedInputStream(new FileInputStream(
                        certfile));
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] buffer = new byte[256];

                int got;
                try {
                    // Reads 256 bytes at a time until read returns -1; a zero-length file gives an
                    // empty array.
                    while ((got = is.read(buffer)) >= 0) {
                        os.write(buffer, 0, got);
                    }
                } finally {
                    // The finally block closes the file even when a read throws.
                    is.close();
                }
                buffer = os.toByteArray();

                os.close();

                // With no MDL_CERT_TYPE, the method returns here after reading the file, without
                // building or sending any reply.
                if (null == type)
                    return;

                boolean res = false;
                switch (type) {
                case FileBrowserActivity.CERT_TYPE_CA:
                    // For a known profile the certificate is stored directly; otherwise it is only
                    // checked and kept in cert_byte_buffer for the reply.
                    if (SettingsClient.getInstance().isKnown(profile)) {
                        res = SettingsClient.getInstance().setCACertificate(
                                profile, buffer, filepasswd);

                    } else {
                        res = SettingsClient.getInstance().verifyCACert(buffer,
                                filepasswd);
                        ca_cert_reload_needed = true;
                        cert_byte_buffer = buffer;
                    }
                    break;

                case FileBrowserActivity.CERT_TYPE_USER:
                    if (SettingsClient.getInstance().isKnown(profile)) {
                        res = SettingsClient.getInstance().setUserCertificate(
                                profile, buffer, filepasswd);
                    } else {
                        res = SettingsClient.getInstance().verifyUserCert(
                                buffer, filepasswd);
                        user_cert_reload_needed = true;
                        cert_byte_buffer = buffer;
                    }
                    break;

                // Any other type leaves res false, so it is reported as P12_ERR_BAD_CERT.
                default:
                    break;
                }

                if (res) {
                    LOG.i(TAG, "LoadP12: Successfully read P12 file.");
                    m_errorcode = FileBrowserActivity.P12_ERR_NO_ERROR;
                } else {
                    LOG.i(TAG, "LoadP12: Failed storing Cert.");
                    m_errorcode = FileBrowserActivity.P12_ERR_BAD_CERT;
                }

            } catch (IOException e) {
                LOG.e(TAG,
                        "LoadP12: KeyStore reading/loading failed: IOException",
                        e);
                // Read failures reuse the unreadable-file code, so the reply does not separate a
                // file that could not be opened from one that failed mid-read.
                m_errorcode = FileBrowserActivity.P12_ERR_FILE_UNREADABLE;
            }
        }

        myLoadReply.setField(FileBrowserActivity.MDL_LOAD_STATUS, m_errorcode);
        // Only P12_ERR_NO_ERROR asks the caller to finish; every error keeps MDL_DO_FINISH false.
        if (m_errorcode == FileBrowserActivity.P12_ERR_NO_ERROR) {
            LOG.d(TAG, "LoadP12: Sending LoadP12CertFileReply Good errorcode = "
                    + m_errorcode + " doFinish = true");
            myLoadReply.setField(FileBrowserActivity.MDL_DO_FINISH, Boolean.TRUE);

        } else {
            LOG.d(TAG, "LoadP12: Sending LoadP12CertFileReply Bad errorcode = "
                    + m_errorcode + " doFinish = false");
            myLoadReply.setField(FileBrowserActivity.MDL_DO_FINISH, Boolean.FALSE);
        }
        // tell the caller which certificate was only verified, not yet stored
        if (ca_cert_reload_needed) {
            // setup passwod since will need later
            myLoadReply.setField(FileBrowserActivity.MDL_CA_CERT_RELOAD_REQD, Boolean.TRUE);
            // Each branch writes both reload flags, so the receiver finds an explicit value for
            // each.
            myLoadReply.setField(FileBrowserActivity.MDL_USR_CERT_RELOAD_REQD, Boolean.FALSE);
            myLoadReply
                    .setField(FileBrowserActivity.MDL_CA_PKCS12_PASSWD, filepasswd);

            // The bytes are added even when verification failed, because this branch depends only
            // on the profile being unknown.
            myLoadReply.setField(FileBrowserActivity.MDL_CERT_BYTES, cert_byte_buffer);

        } else if (user_cert_reload_needed) {
            // setup passwod since will need later
            myLoadReply.setField(FileBrowserActivity.MDL_USR_CERT_RELOAD_REQD, Boolean.TRUE);
            myLoadReply.setField(FileBrowserActivity.MDL_CA_CERT_RELOAD_REQD, Boolean.FALSE);
            myLoadReply.setField(FileBrowserActivity.MDL_USR_PKCS12_PASSWD,
                    filepasswd);

            myLoadReply.setField(FileBrowserActivity.MDL_CERT_BYTES, cert_byte_buffer);

        } else {
            // A known profile, a read error or an unknown type leaves both flags FALSE and adds no
            // bytes or password.
            myLoadReply.setField(FileBrowserActivity.MDL_CA_CERT_RELOAD_REQD, Boolean.FALSE);
            myLoadReply.setField(FileBrowserActivity.MDL_USR_CERT_RELOAD_REQD, Boolean.FALSE);
        }

        // When aborted, the reply is built but not sent.
        if (m_aborted)
            LOG.d(TAG, "LoadP12: Aborted.");
        else {
            MasterControl.getInstance().announceP12CertFileReply(myLoadReply);

            LOG.d(TAG, "LoadP12: Reply sent. Done.");
        }
    }
}
