package com.lorvibex.bdtc.storage;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.lorvibex.bdtc.BDTC;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens save files, preferring the external storage
 * and falling back to encrypted files on the internal storage.
 */
public abstract class SaveFiles {
	
	public static File getFile(String filename, boolean isWrite) {
        File folder;
        File file;
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                folder = Environment.getExternalStorageDirectory();
                file = new File(folder, BDTC.packageName);
            } else {
                throw new Exception("external storage not mounted");
            }

            if (!file.isDirectory() || !file.exists()) {
                if (!file.mkdirs()) {
                    Log.e("BDTC", "error creating directory: " + file.getAbsolutePath());
                }
            }

            file = new File(file, filename);
            if (!isWrite && !file.exists()) {
                file = new File(folder, "/bdtc");
                file = new File(file, filename);
            }
        } catch (Throwable t) {
            throw SaveFiles.<RuntimeException>rethrow(t);
        }

        return file;
    }
    
    public static ObjectInputStream openInput(Context context, String fileName) 
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        ObjectInputStream in;
        File file = null;

        // try to get a new file on the external storage first
        try {
            file = SaveFiles.getFile(fileName, false);
            if (!file.exists()) {
                file = null;
            }
        } catch (Exception e) {
            Log.e("BDTC", "error", e);
            file = null;
        }

        if (file == null) {
            // open old file on the internal storage and decrypt the data
            in = openObjectInput(new BufferedInputStream(new CipherInputStream(context
                    .openFileInput(fileName), createCipher(Cipher.DECRYPT_MODE))));
        } else {
            // open new file on the external storage
            in = openObjectInput(new BufferedInputStream(new FileInputStream(file)));
        }

        return in;
    }

    /**
     * Reads a save file's objects, resolving only the game's and the billing code's own classes
     * and the java.lang and java.util types they hold, so a file that another app put on the
     * shared storage can't make other classes. The stream is closed when its header can't be read.
     */
    public static ObjectInputStream openObjectInput(final InputStream stream) throws IOException {
        try {
            return new ObjectInputStream(stream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // array classes are checked by their element class; primitives pass
                    final String name = desc.getName().replaceFirst("^\\[+L?", "");
                    final String pkg = name.substring(0, name.lastIndexOf('.') + 1);
                    if (name.length() > 1 && !pkg.startsWith("com.lorvibex.bdtc.") && !"com.android.vending.billing.".equals(pkg)
                            && !"java.lang.".equals(pkg) && !"java.util.".equals(pkg)) {
                        throw new InvalidClassException(desc.getName(), "not a save file class");
                    }
                    return super.resolveClass(desc);
                }
            };
        } catch (IOException e) {
            stream.close();
            throw e;
        }
    }

    private static Cipher createCipher(int mode) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException {
        // the key follows from the device key alone, so a file written can be read back
        byte[] raw = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(BDTC.deviceKey), 16);
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(mode, skeySpec);
        return cipher;
    }

    public static ObjectOutputStream openOutput(Context context, String fileName) 
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        File file = null;
        ObjectOutputStream out;
        // do NOT save purchases to sdcard
        if (!"purchases2".equals(fileName)) {
            try {
                // try to get a new file on the external storage
                file = SaveFiles.getFile(fileName, true);
            } catch (Exception e) {
                Log.e("BDTC", "error", e);
                file = null;
            }
        }

        if (file == null) {
            // use the internal storage as a fall back
            out = new ObjectOutputStream(new BufferedOutputStream(new CipherOutputStream(context
                    .openFileOutput(fileName, Context.MODE_PRIVATE), createCipher(Cipher.ENCRYPT_MODE))));
        } else {
            out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        }
        
        return out;
    }

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
