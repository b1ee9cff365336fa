package com.melletra.vpn.android.utils.crypto;

import android.content.Context;

import com.melletra.vpn.android.gui.logger.Logger;
import com.melletra.vpn.android.gui.logger.LoggerField;

/**
 * Encrypt/decrypt using the given Melletra context
 */
public class MelletraCrypto {

    private static final String TAG = MelletraCrypto.class.getSimpleName();
    private static final Logger LOG = Logger.getInstance();

    private final String m_Cipher;

    // This is our native context, which is a pointer to usable crypto.
    private long m_CryptoCtx;

    static {
        // Loaded in this order when the class initialises, before any native method can run. A
        // missing library throws UnsatisfiedLinkError.
        System.loadLibrary ("mss");
        System.loadLibrary("acrypto");
    }

    public MelletraCrypto(final String cipher) {
        LOG.setLogLevel(TAG, LoggerField.LOG_LEVEL_DEBUG);
        m_Cipher = cipher;
        m_CryptoCtx = 0;
    }

    /**
     * Return the cipher name given to the constructor.
     * @return the cipher name
     */
    public String getCipher() {
        return m_Cipher;
    }

    /**
     * Native operations here.
     */
    private native long allocate(final String cipher_string);

    private native boolean initCtx(long ctx, final int count);
    private native boolean initCtxEx(long ctx, final byte[] salt, final int count, final String pwd);
    private native byte[] encryptCtx(long ctx, final byte[] data);
    private native byte[] decryptCtx(long ctx, final byte[] crypto);
    private native void free(long ctx);

    // Native operations for a PKCS#12 file here.
    public static native boolean testFIPSContext(Context ctx);
    public static native long loadPKCS12Array(String password, byte[] p12);
    public static native long loadPKCS12String(String password, String p12);
    public static native byte[] getKeyPKCS12(long p12_handle);
    public static native int getCertificateNumberPKCS12(long p12_handle);
    public static native byte[] getCertificateAtPKCS12(long p12_handle, int index);
    public static native void releasePKCS12(long p12_handle);

    /**
     * Initialize the Ctx object with an IV
     * @param salt the salt (IV)
     * @param iter the count
     * @param pwd the password
     * @return whether initialization succeeded or not
     */
    public boolean init(final byte[] salt, final int iter, final String pwd) {
        // Allocates only when no context is held. A second call returns false without
        // reinitialising, even if the first native init failed, until release is called. A null
        // salt or pwd falls back to initCtx with the count alone.
        boolean rv = false;
        if (m_CryptoCtx == 0) {
            m_CryptoCtx = allocate(m_Cipher);
            if (m_CryptoCtx != 0) {
                if (salt != null && pwd != null) {
                    rv = initCtxEx(m_CryptoCtx, salt, iter, pwd);
                }
                else {
                    rv = initCtx(m_CryptoCtx, iter);
                }
            } else {
                rv = false;
            }
        }
        return rv;
    }

    public void release() {
        // Zeroing after free makes repeat calls harmless and makes encrypt and decrypt return
        // null.
        if (m_CryptoCtx != 0) {
            free(m_CryptoCtx);
            m_CryptoCtx = 0;
        }
    }

    /**
     * encrypt the passed data.
     *
     * @param clear_data the clear data to encrypt
     * @return the encrypted data, or null if no context is allocated
     */
    public byte[] encrypt(final byte[] clear_data) {
        byte enc_data[] = null;
        // Returns null when no context has been allocated.
        if (m_CryptoCtx != 0) {
            enc_data = encryptCtx(m_CryptoCtx, clear_data);
        }
        return enc_data;
    }

    /**
     * decrypt the passed encrypted data.
     *
     * @param encdata the encrypted data
     * @return the decrypted data, or null if no context is allocated
     */
    public byte[] decrypt(final byte[] encdata) {
        byte[] clearbytes = null;
        if (m_CryptoCtx != 0) {
            clearbytes = decryptCtx(m_CryptoCtx, encdata);
        }
        return clearbytes;
    }

}
