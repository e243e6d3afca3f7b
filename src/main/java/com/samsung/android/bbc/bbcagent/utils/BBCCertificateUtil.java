/*
 * Loads an X.509 certificate bundled in the app assets as certificates/<alias>.crt and returns its
 * public key. The shared instance is created lazily, but every getBBCCertificateUtil call replaces
 * the static Context. If no Context was ever set, the key lookup falls back to
 * BBCContextManager.getBBCContext. Any failure is logged and yields a null key.
 */
package com.samsung.android.bbc.bbcagent.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.samsung.android.bbc.bbcagent.BBCConstants;
import com.samsung.android.bbc.bbcagent.BBCContextManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public class BBCCertificateUtil {
    private static BBCCertificateUtil bbcCertificateFactory = null;
    private static Context certResContext = null;
    PublicKey bbcPubllicKey = null;

    private BBCCertificateUtil() {
    }

    public static BBCCertificateUtil getBBCCertificateUtil(Context context) {
        if (bbcCertificateFactory == null) {
            bbcCertificateFactory = new BBCCertificateUtil();
        }
        // Assigned on every call, not only the first, so asset lookups use the most recent
        // caller's Context.
        certResContext = context;
        return bbcCertificateFactory;
    }

    /**
     * The serial number's alias picks the asset: alias X reads certificates/X.crt. The factory
     * comes from the "BC" provider, and if that provider is missing, the exception is caught
     * below.
     */
    public PublicKey getBbcKeyDecryptPubllicKey(BBCConstants.NetworkManager.PUBSerialNumber mPUBSerialNumber) {
        InputStream fInStream = null;
        BufferedInputStream bin = null;
        PublicKey bbc_key_decrypt_public_key = null;
        if (certResContext == null) {
            certResContext = BBCContextManager.getBBCContext();
        }
        String certificatePath = null;
        try {
            AssetManager mAssetManager = certResContext.getAssets();
            certificatePath = "certificates/" +mPUBSerialNumber.getAlias()+ ".crt";
            fInStream = mAssetManager.open(certificatePath);
            bin = new BufferedInputStream(fInStream);

            CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
            Certificate cert = null;
            // Parses certificates while buffered bytes remain and keeps only the last one, so a
            // file with several concatenated certificates yields the final one's key. An empty
            // file leaves cert null, and the generic handler catches the resulting exception, so
            // null is returned.
            while (bin.available() > 0) {
                cert = cf.generateCertificate(bin);
            }
            bbc_key_decrypt_public_key = cert.getPublicKey();
        } catch (FileNotFoundException filnotfoundException) {
            Log.e("BBCCertificateUtil", "Certificate : FileNotFoundException" + filnotfoundException);
            filnotfoundException.printStackTrace();
        } catch (IOException ioException) {
            Log.e("BBCCertificateUtil", "Certificate : IOException" + ioException);
            ioException.printStackTrace();
        } catch (Exception exception) {
            Log.e("BBCCertificateUtil", "Certificate : Exception" + exception);
            exception.printStackTrace();
        } finally {
            // Both streams are closed separately; an IOException from either close is only logged,
            // so the key already read is still returned.
            if (fInStream != null) {
                try {
                    fInStream.close();
                    fInStream = null;
                } catch (IOException ioException) {
                    Log.e("BBCCertificateUtil", "Certificate : IOException" + ioException);
                }
            }
            if (bin != null) {
                try {
                    bin.close();
                    bin = null;
                } catch (IOException ioException) {
                    Log.e("BBCCertificateUtil", "Certificate : IOException" + ioException);
                }
            }
        }

        return bbc_key_decrypt_public_key;
    }
}
