/*
 * Supplies an SSL socket factory and X.509 trust manager built from a key store that the app sets
 * at runtime and saves under its private files directory, so a later instance reloads it. The
 * constructor starts from the platform default socket factory. When either saved file exists, it
 * reads the stored key store type, loads the key store, and puts a CompositeTrustManager over it
 * behind a fresh TLS context, keeping the default on any failure. setCustomKeyStore rebuilds both
 * values and rewrites the two files, and getSharedInstance keeps one process-wide instance.
 */
package com.valsafen.android.internal.network.http;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SslContextProvider {

    /**
     * Created lazily by getSharedInstance; the public constructor can still make separate
     * instances that do not share this state.
     */
    private static SslContextProvider singleton;

    private static String TAG = "SSLContext";
    /**
     * Starts as the platform default and is replaced only when a TLS context is fully built from a
     * key store.
     */
    private SSLSocketFactory socketFactory;
    /**
     * Stays null if both the saved-store load and the fallback construction fail, so
     * getX509TrustManager can return null.
     */
    private X509TrustManager x509TrustManager;
    private final File persistentKeyStoreFile;
    private final File persistentKeyStoreTypeFile;
    private final Context appContext;

    public SslContextProvider(Context context) {
        this.appContext = context;
        this.socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

        // mkdirs runs for each file so the shared directory exists before setCustomKeyStore writes
        // into it.
        File keyStoreFile = new File(context.getFilesDir() + "/theostorage/sslContextKeyStore.ks");
        keyStoreFile.getParentFile().mkdirs();
        persistentKeyStoreFile = keyStoreFile;

        File keyStoreTypeFile = new File(context.getFilesDir() + "/theostorage/sslContextKeyStoreType.ks");
        keyStoreTypeFile.getParentFile().mkdirs();
        persistentKeyStoreTypeFile = keyStoreTypeFile;

        // Either file triggers the load; if only one exists, opening the other throws
        // FileNotFoundException, an IOException, which is swallowed below and leaves the default
        // factory.
        if (persistentKeyStoreTypeFile.exists() || persistentKeyStoreFile.exists()) {
            FileInputStream fileInputStream = null;
            ObjectInputStream objectInputStream = null;
            try {
                // read stored keystore type (if present)
                objectInputStream = new ObjectInputStream(new FileInputStream(persistentKeyStoreTypeFile));
                // The type was written with writeUTF in setCustomKeyStore, so it is read back with
                // readUTF through an ObjectInputStream.
                String keyStoreType = objectInputStream.readUTF();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);

                fileInputStream = new FileInputStream(persistentKeyStoreFile);
                // A null password loads without an integrity check, matching the null password
                // used when storing.
                keyStore.load(fileInputStream, null);
                X509TrustManager customTrustManager = new CompositeTrustManager(keyStore);
                TrustManager[] trustManagers = new TrustManager[] {customTrustManager};
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagers, null);
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                this.socketFactory = sslSocketFactory;
                // Both fields are assigned only after every step succeeded, so a failure partway
                // through leaves the default factory in place.
                x509TrustManager = customTrustManager;
            } catch (IOException |
                     KeyManagementException |
                     KeyStoreException |
                     CertificateException |
                     NoSuchAlgorithmException ex) {
                // ignore, use default
            } finally {
                closeQuietly(objectInputStream);
                closeQuietly(fileInputStream);
            }
        }
        try {
            // Runs whether or not a saved store loaded; the socket factory is not rebuilt from
            // this trust manager and stays the default.
            if (x509TrustManager == null) {
                x509TrustManager = new CompositeTrustManager();
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            Log.d(TAG, "Failed to initialise SSLContext");
        }
    }

    /**
     * Swallowing the close failure keeps cleanup in finally blocks from replacing the outcome of
     * the try.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ex) {
        }
    }

    /**
     * With no instance yet and a null context it returns null instead of creating one; once an
     * instance exists, later contexts are ignored.
     */
    public static synchronized SslContextProvider getSharedInstance(Context context) {
        if (singleton == null) {
            if (context == null) {
                return null;
            }
            singleton = new SslContextProvider(context);
        }
        return singleton;
    }

    public SSLSocketFactory getSocketFactory() {
        return socketFactory;
    }

    public X509TrustManager getX509TrustManager() {
        return x509TrustManager;
    }

    /**
     * The in-memory factory and trust manager switch before anything is written, so a failed write
     * only prints the stack trace and leaves the new store active now but not reloaded next time.
     */
    public void setCustomKeyStore(KeyStore customKeyStore) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        x509TrustManager = new CompositeTrustManager(customKeyStore);
        TrustManager[] trustManagers = new TrustManager[] {x509TrustManager};
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers, null);
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        this.socketFactory = sslSocketFactory;

        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            // try to persist keystore
            fileOutputStream = new FileOutputStream(persistentKeyStoreFile);
            customKeyStore.store(fileOutputStream, null);

            // also store keystore type for next time
            objectOutputStream = new ObjectOutputStream(new FileOutputStream(persistentKeyStoreTypeFile));
            objectOutputStream.writeUTF(customKeyStore.getType());
            // Closing here flushes the buffered type string so the file is complete before the
            // finally block runs.
            objectOutputStream.close();
        } catch (KeyStoreException | NoSuchAlgorithmException | IOException | CertificateException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fileOutputStream);
            closeQuietly(objectOutputStream);
        }
    }
}
