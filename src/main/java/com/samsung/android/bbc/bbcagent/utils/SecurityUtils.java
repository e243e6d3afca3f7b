/*
 * Supplies signing material from device key stores. getCertificateChain reads the chain stored
 * under a fixed alias in the SECPkcs11 PKCS11 key store, and getPrivateKey asks the
 * ClientCertificateManager policy for its default alias and loads that key through KnoxHelper.
 * Both return null when nothing is found, and getCertificateChain also turns any Exception into a
 * logged null.
 */
package com.samsung.android.bbc.bbcagent.utils;

import android.util.Log;

import com.samsung.android.bbccommon.KnoxHelper;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.ccm.ClientCertificateManager;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class SecurityUtils {

  public static X509Certificate[] getCertificateChain() {
    X509Certificate[] cert = null;
    String aliasName = "Samsung default";

    try {
      // TimaKeyStore is loaded with no stream or password before the PKCS11 store is opened; its
      // contents are not read here.
      KeyStore timaKeystore = KeyStore.getInstance("TimaKeyStore");
      if (timaKeystore != null) {
        timaKeystore.load(null, null);
        KeyStore pkcs11 = KeyStore.getInstance("PKCS11", "SECPkcs11");
        if (pkcs11 != null) {
          pkcs11.load(null, null);
          // A null chain for the alias leaves cert null.
          Certificate[] ccmAppCert = (Certificate[]) pkcs11.getCertificateChain(aliasName);
          if (ccmAppCert != null) {
            cert = new X509Certificate[ccmAppCert.length];
            for (int index=0; index < ccmAppCert.length; index++) {
              // Each entry is cast to X509Certificate; a ClassCastException falls to the final
              // catch and the method returns null.
              cert[index] = (X509Certificate) ccmAppCert[index];
            }
          } else {
            cert = null;
          }
        } else {
          cert = null;
        }
      } else {
        cert = null;
      }
    } catch (KeyStoreException e) {
      Log.d("SecurityUtils", String.valueOf(e.getMessage()));
      Log.d("SecurityUtils", Log.getStackTraceString(e));
      cert = null;
    } catch (NoSuchAlgorithmException e) {
      Log.d("SecurityUtils", String.valueOf(e.getMessage()));
      Log.d("SecurityUtils", Log.getStackTraceString(e));
      cert = null;
    } catch (CertificateException e) {
      Log.d("SecurityUtils", String.valueOf(e.getMessage()));
      Log.d("SecurityUtils", Log.getStackTraceString(e));
      cert = null;
    } catch (IOException e) {
      Log.d("SecurityUtils", String.valueOf(e.getMessage()));
      Log.d("SecurityUtils", Log.getStackTraceString(e));
      cert = null;
    } catch (IllegalArgumentException e) {
      Log.d("SecurityUtils", String.valueOf(e.getMessage()));
      Log.d("SecurityUtils", Log.getStackTraceString(e));
      cert = null;
    } catch (Exception e) {
      Log.d("SecurityUtils", String.valueOf(e.getMessage()));
      Log.d("SecurityUtils", Log.getStackTraceString(e));
      cert = null;
    }

    return cert;
  }

  public static PrivateKey getPrivateKey() {
    PrivateKey privateKey  = null;
    String alias = null;
    EnterpriseKnoxManager ekm =  EnterpriseKnoxManager.getInstance();
    ClientCertificateManager ccm =  ekm.getClientCertificateManagerPolicy(null);
    // Unlike getCertificateChain, nothing here catches exceptions, so a failure from the manager
    // or the key lookup reaches the caller.
    alias = ccm.getDefaultCertificateAlias();
    if (!(alias == null)) {
      // get private key
      privateKey = KnoxHelper.getPrivateKeyFromEngine(alias);
    } else {
      // A missing default alias is only logged, and the method returns null.
      Log.d("SecurityUtils", "No Alias found ");
    }

    return privateKey;
  }


}
