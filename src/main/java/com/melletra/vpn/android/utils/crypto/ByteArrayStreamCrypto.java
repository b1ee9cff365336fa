package com.melletra.vpn.android.utils.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypt/decrypt using the given byte array.
 *
 */
public class ByteArrayStreamCrypto {

    private static final int        DECRYPT_BUFFER_SIZE = 512;

    private Key                     m_Key;
    private Cipher                  m_Cipher;
    private AlgorithmParameters     m_AlgoParams;
    private boolean                 m_Init;

    // If the cipher is MELLETRA/ then we use a MelletraCrypto object
    private MelletraCrypto            m_Melletra;

    /**
     * Names with the prefix checked here go to MelletraCrypto, with mode_name as its cipher string.
     * Otherwise mode_name names the AlgorithmParameters algorithm. If either lookup fails, both
     * stay null and every init returns false.
     */
    public ByteArrayStreamCrypto(final String cipher_name, final String mode_name) {
        if (cipher_name.startsWith("MELLETRA/")) {
            m_Melletra = new MelletraCrypto(mode_name);
        } else {
            try {
                m_Cipher = Cipher.getInstance(cipher_name);
                m_AlgoParams = AlgorithmParameters.getInstance(mode_name);
            } catch (Exception e) {
                m_Cipher = null;
                m_AlgoParams = null;
            }
        }
        m_Init = false;
    }

    /**
     * Initialize the Ctx object with a known key (we will use it for decrypting later).
     * @param salt the salt (IV)
     * @param key the key
     * @return initialization succeeded
     */
    synchronized public boolean init(final byte salt[], final Key key) {
        // Key-based setup. It always returns false on the MelletraCrypto path. The salt becomes the
        // IV, and the key is kept as given. m_Init is cleared first, so a failed re-init disables
        // encrypt and decrypt.
        boolean rv = false;
        m_Init = false;
        if (m_Melletra != null) {
            // not supported with MelletraCrypto
            rv = false;
        } else {
            try {
                if (m_Cipher != null && m_AlgoParams != null) {
                    // Parameters take one init only: a new object for each init.
                    m_AlgoParams = AlgorithmParameters.getInstance(m_AlgoParams.getAlgorithm());
                    m_AlgoParams.init(new IvParameterSpec(salt));
                    m_Key = key;
                    rv = true;
                    m_Init = true;
                }
            } catch (InvalidParameterSpecException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return rv;
    }

    /**
     * Initialize the Ctx object with an IV
     * @param salt the salt (IV)
     * @param iter the count
     * @param pwd the password
     * @return whether initialization succeeded or not
     */
    synchronized public boolean init(final byte salt[], final int iter, final String pwd) {
        // Password-based setup. The same salt serves as both the IV and the PBKDF2 salt.
        boolean rv = true;
        m_Init = false;
        if (m_Melletra != null) {
            m_Melletra.init(salt, iter, pwd);
            m_Init = true;
        } else {
            try {
                if (m_Cipher == null || m_AlgoParams == null) {
                    return false;
                }
                m_AlgoParams = AlgorithmParameters.getInstance(m_AlgoParams.getAlgorithm());
                m_AlgoParams.init(new IvParameterSpec(salt));

                // We just need to do PBKDF2 in Java
                SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                // The length is in bits, so 256 gives a 32-byte key derived with iter iterations.
                // A null pwd throws NullPointerException here.
                KeySpec ks = new PBEKeySpec(pwd.toCharArray(), salt, iter, 256);
                SecretKey tmp    = f.generateSecret(ks);
                // The derived bytes are tagged as an AES key. The transformation given to the
                // constructor must accept one, or encrypt and decrypt catch InvalidKeyException
                // and return null.
                m_Key = new SecretKeySpec(tmp.getEncoded(), "AES");
                m_Init = true;
            } catch (InvalidParameterSpecException e) {
                e.printStackTrace();
                rv = false;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                rv = false;
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
                rv = false;
            }
        }
        return rv;
    }

    /**
     * After this, encrypt and decrypt return null until init succeeds again.
     */
    synchronized public void release() {
        if (m_Melletra != null) {
            m_Melletra.release();
        }
        m_Init = false;
    }

    /**
     * encrypt the passed data.
     *
     * @param clear_data the clear data to encrypt
     * @return the encrypted data, or null on failure
     */
    synchronized public byte[] encrypt(final byte clear_data[]) {
        byte enc_data[] = null;
        if (m_Init) {
            if (m_Melletra != null) {
                enc_data = m_Melletra.encrypt(clear_data);
            } else {
                try {
                    ByteArrayOutputStream  encdata = new ByteArrayOutputStream();
                    // The cipher is re-initialised on every call, so each call starts from the
                    // stored key and IV.
                    m_Cipher.init(Cipher.ENCRYPT_MODE, m_Key, m_AlgoParams);
                    CipherOutputStream toCrypt = new CipherOutputStream(encdata, m_Cipher);
                    toCrypt.write(clear_data);
                    toCrypt.flush();
                    // close() runs the final cipher step and writes the last (padded) block.
                    // Reading encdata before this would lose it.
                    toCrypt.close();
                    enc_data = encdata.toByteArray();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return enc_data;
    }

    /**
     * decrypt the passed encrypted data.
     *
     * @param encdata the encrypted data
     * @return the decrypted data, or null on failure
     */
    synchronized public byte[] decrypt(final byte[] encdata) {
        byte[] clearbytes = null;
        if (m_Init) {
            if (m_Melletra != null) {
                clearbytes = m_Melletra.decrypt(encdata);
            } else {
                try {
                    ByteArrayInputStream   enc = new ByteArrayInputStream(encdata);
                    // Reads until end of stream. The final block is only produced once the input
                    // is exhausted.
                    m_Cipher.init(Cipher.DECRYPT_MODE, m_Key, m_AlgoParams);
                    CipherInputStream toClear = new CipherInputStream(enc, m_Cipher);
                    ByteArrayOutputStream  os = new ByteArrayOutputStream();
                    // Chunk size only; it puts no limit on the input length.
                    byte        buf[] = new byte[DECRYPT_BUFFER_SIZE];
                    int         numbytes = 0;
                    while ((numbytes = toClear.read(buf, 0, DECRYPT_BUFFER_SIZE)) != -1) {
                        os.write(buf, 0, numbytes);
                    }
                    toClear.close();
                    clearbytes = os.toByteArray();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return clearbytes;
    }
}
