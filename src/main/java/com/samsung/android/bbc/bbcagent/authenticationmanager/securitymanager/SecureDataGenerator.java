/*
 * Builds request signatures and protects network payloads. getSignatureData hashes the data and
 * derives a key from device identity, service name, optional package name and time. It encrypts
 * the hash with one of four block cipher suites, then packs the result with the format ID and a
 * masked timestamp. getKcFromPublicKey wraps a key seed with RSA and keeps the key for
 * getPublicKey. The getEncryptedNetworkData overloads and getDecryptedNetworkData use AES-GCM
 * keyed by the SHA-256 of a seed, and caught failures end as null returns.
 */
package com.samsung.android.bbc.bbcagent.authenticationmanager.securitymanager;

import android.util.Base64;

import com.samsung.android.bbc.bbcagent.BBCConstants;
import com.samsung.android.bbc.bbcagent.BBCContextManager;
import com.samsung.android.bbc.bbcagent.authenticationmanager.deviceinfo.DeviceInfoCollector;
import com.samsung.android.bbc.bbcagent.utils.BBCCertificateUtil;
import com.samsung.android.bbc.bbcagent.utils.Log;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * clientinfo 서명값을 만들고 캡슐화한다.
 * 암호화를 통한 nsk 값을 만들어낸다.
 */
public class SecureDataGenerator {

    private static final String TAG = "SecureDataGenerator";

    private PublicKey mPublicKey = null;

    /**
     * Maps a suite index 0..3 to a JCA transformation; the same numbering serves as data format
     * IDs in getDataFormatID and getDeviceID, and getEnc1Data accepts only these four strings.
     */
    private static final Map<Byte, String> cipherSuites;

    static {
        Map<Byte, String> map = new HashMap<Byte, String>();
        map.put((byte) 0, "AES/CBC/PKCS5Padding");
        map.put((byte) 1, "AES/ECB/PKCS5Padding");
        map.put((byte) 2, "DESede/CBC/PKCS5Padding");
        map.put((byte) 3, "DESede/ECB/PKCS5Padding");
        cipherSuites = Collections.unmodifiableMap(map);
    }


    /**
     *
     * urlstringify /dataformatID cipher suite 로암호화 시킨다.
     *
     * @param origData urlstringify
     * @param serviceName bbc인지 gslb인지 파악
     * @param packageName 코너 패키지명
     * @param optTimestamp timestamp
     * @return signature값(urlstring+ci+runts)
     */
    public String getSignatureData(String origData, String serviceName, String packageName, long optTimestamp) {

        if (origData == null || serviceName == null) {
            return null;
        }

        // The format ID depends on the exact service name and on whether an IMEI exists: BBC gives
        // 0 or 1, GSLB gives 2 or 3, and any other name gives -1, which stops here.
        byte dataFormatID = getDataFormatID(serviceName);
        if (dataFormatID == -1) {
            Log.d(TAG, "getSignatureData : dataFormatId is null");
            return null;
        }

        // BBC signs with the IMEI or MAC chosen by the format ID; GSLB signs with the deviceid
        // field of origData, which must then be a JSON object.
        String deviceId = null;
        if (serviceName.equalsIgnoreCase("BBC")) {//bbc : imei/meid , mac
            deviceId = getDeviceID(dataFormatID);
        } else if (serviceName.equalsIgnoreCase("GSLB")) {//gslb
            deviceId = getDeviceID(serviceName, origData);
        }

        if (deviceId == null) {
            Log.d(TAG, "getSignatureData : deviceId is null");
            return null;
        }

        // Zero means the current time; since key and IV are derived from the inputs, the same
        // inputs with the same timestamp give the same signature.
        long timestamp = ((optTimestamp == 0L) ? (System.currentTimeMillis()) : optTimestamp);

        // F2 is a 32-byte SHA-256 digest; the package name enters the hashed input only when one
        // is given.
        byte[] F2Value = null;
        if (packageName != null) {
            F2Value = getF2(dataFormatID, deviceId, serviceName, packageName, timestamp);
        } else {
            F2Value = getF2(dataFormatID, deviceId, serviceName, timestamp);
        }

        if (F2Value == null) {
            Log.d(TAG, "getSignatureData : F2Value is null");
            return null;
        }

        // The suite comes from the hashes of the service name and device ID, not from the format
        // ID, so a BBC request can still end up with a DESede suite.
        byte ciphersuite = getCiphersuite(serviceName, deviceId);

        if ((ciphersuite < 0) || (ciphersuite >= 4)) {
            Log.d(TAG, "getSignatureData : ciphersuite(" + ciphersuite + ") is invalid.");
            return null;
        }

        String strCiphersuite = cipherSuites.get(ciphersuite);

        // Only the 32-byte SHA-256 digest of origData is encrypted, not origData itself.
        byte[] MD5Data = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(origData.getBytes());
            MD5Data = md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        String enc1Data = getEnc1Data(MD5Data, strCiphersuite, F2Value);

        if (enc1Data == null) {
            Log.d(TAG, "getSignatureData : enc1Data is null");
            return null;
        }

        return compriseSignatureData(enc1Data, dataFormatID, timestamp);
    }

    /**
     * CBC formats (0, 2) use the IMEI and ECB formats (1, 3) the MAC; any other value returns
     * null.
     */
    private String getDeviceID(byte dataFormatID) {

        String deviceId = null;

        DeviceInfoCollector deviceInfoCollector = new DeviceInfoCollector(BBCContextManager.getBBCContext());
        switch (dataFormatID) {
            case 0://AES/CBC/PKCS5Padding
            case 2://DESede/CBC/PKCS5Padding
                deviceId = deviceInfoCollector.getIMEI();
                break;
            case 1://AES/ECB/PKCS5Padding
            case 3://DESede/ECB/PKCS5Padding
                deviceId = deviceInfoCollector.getMAC();
                break;
        }
        return deviceId;
    }

    /**
     * Returns null for a name other than GSLB, for baseData that is not a JSON object, or when
     * deviceid is missing.
     */
    private String getDeviceID(String serviceName, String baseData) {
        JSONObject redirectionJSON;
        if(serviceName==null || baseData==null){
            Log.d(TAG, "getDeviceID : serviceName or baseData is null");
            return null;
        }

        String deviceid = null;

        try {
            if (serviceName.equalsIgnoreCase("GSLB")) {
                redirectionJSON = new JSONObject(baseData);
                deviceid = redirectionJSON.getString("deviceid");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deviceid;
    }

    private byte getDataFormatID(String serviceName) {
        if (serviceName == null) {
            Log.d(TAG, "getDataFormatID : serviceName is null");
            return -1;
        }

        byte dataFormatID = -1;
        DeviceInfoCollector deviceInfoCollector = new DeviceInfoCollector(BBCContextManager.getBBCContext());

        // Only whether the IMEI is null matters here; names are compared case-sensitively, unlike
        // the equalsIgnoreCase checks in getSignatureData.
        String imei = deviceInfoCollector.getIMEI();
        if (serviceName.equals("BBC")) {
            if (imei != null) {
                dataFormatID = 0;//AES/CBC/PKCS5Padding
            } else {
                dataFormatID = 1;//AES/ECB/PKCS5Padding
            }
        } else if (serviceName.equals("GSLB")) {
            if (imei != null) {
                dataFormatID = 2;//DESede/CBC/PKCS5Padding
            } else {
                dataFormatID = 3;//DESede/ECB/PKCS5Padding
            }
        }

        return dataFormatID;
    }


    /**
     * Rejects a format ID above 3 or a negative timestamp before hashing; the four-argument
     * overload does the same without a package name.
     */
    private byte[] getF2(byte dataFormatId, String IMEIorMAC, String serviceName, String packageName, long timestamp) {

        if (serviceName == null || dataFormatId > 3 || IMEIorMAC == null || packageName == null || timestamp < 0)
            return null;

        return md5bytes(dataFormatId, IMEIorMAC.getBytes(), serviceName.getBytes(), packageName.getBytes(), timestamp);
    }

    private byte[] getF2(byte dataFormatId, String IMEIorMAC, String serviceName, long timestamp) {
        if (serviceName == null || dataFormatId > 3 || IMEIorMAC == null || timestamp < 0)
            return null;

        return md5bytes(dataFormatId, IMEIorMAC.getBytes(), serviceName.getBytes(), null, timestamp);
    }

    /**
     * Lays out the format ID (1 byte), device ID, service name, optional package name and the
     * timestamp (8 big-endian bytes), then returns their SHA-256 digest; a 15-byte IMEI with "BBC"
     * and no package gives 15 + 3 + 1 + 8 = 27 bytes.
     */
    private byte[] md5bytes(byte dataFormatId, byte[] imeiOrMac, byte[] serviceNameBytes, byte[] packageNameBytes, long timestamp) {

        if (imeiOrMac == null || serviceNameBytes == null) {
            return null;
        }

        byte[] result = null;

        ByteBuffer bf;
        int size = imeiOrMac.length + serviceNameBytes.length + 1 + 8;//+1 and +8 means dataformatid and timestamp
        if (packageNameBytes != null) {
            size = size + packageNameBytes.length;
        }

        bf = ByteBuffer.allocate(size);
        bf.put(dataFormatId);
        bf.put(imeiOrMac);
        bf.put(serviceNameBytes);
        if (packageNameBytes != null) {
            bf.put(packageNameBytes);
        }
        bf.putLong(timestamp);

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
            // The size above matches exactly what was put, so the whole backing array is the
            // hashed input.
            md.update(bf.array());
            result = md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    private byte getCiphersuite(String serviceName, String deviceId) {
        if (serviceName == null) {
            Log.d(TAG, "getCiphersuite : serviceName is null");
            return -1;
        }
        byte dataFormatId = getDataFormatID(serviceName);
        if (dataFormatId == -1) {
            Log.d(TAG, "getCiphersuite : dataFormatId is null");
            return -1;
        }
        if (deviceId == null) {
            Log.d(TAG, "getCiphersuite : deviceId is null");
            return -1;
        }
        // The hashCode sum may overflow, and Java's % keeps the dividend's sign, so the value lies
        // in -3..3 and is folded into 0..3; a sum of -7 gives -3, then 3.
        int result = ((serviceName.hashCode() + deviceId.hashCode()) % 4);
        if (result < 0) result *= -1;
        return (byte) result;
    }


    private String getEnc1Data(byte[] data, String cipher, byte[] F2Value) {
        if (!cipherSuites.containsValue(cipher))
            return null;
        if (data == null || F2Value == null) {
            Log.d(TAG, "getEnc1Data : data or F2Value is null");
            return null;
        }

        Key sKey = null;
        IvParameterSpec iv = null;

        if (cipher.startsWith("AES")) {
            // Key and IV are slices of F2: AES takes bytes 5 to 20 as a 128-bit key and 0 to 15 as
            // IV; DESede takes bytes 0 to 23 as key and 0 to 7 as IV, so F2 needs at least 24
            // bytes, which the 32-byte digest meets.
            sKey = new SecretKeySpec(ByteBuffer.allocate(16).put(F2Value, 5, 16).array(), "AES");
            iv = new IvParameterSpec(ByteBuffer.allocate(16).put(F2Value, 0, 16).array());
        } else {
            sKey = new SecretKeySpec(ByteBuffer.allocate(24).put(F2Value, 0, 24).array(), "DESede");
            iv = new IvParameterSpec(ByteBuffer.allocate(8).put(F2Value, 0, 8).array());
        }

        try {
            Cipher c = Cipher.getInstance(cipher);

            // ECB suites take no IV, so the IV built above is used only for the CBC suites.
            if (cipher.contains("CBC")) {
                c.init(Cipher.ENCRYPT_MODE, sKey, iv);
            } else {
                c.init(Cipher.ENCRYPT_MODE, sKey);
            }

            // With PKCS5 padding the 32-byte digest becomes 48 bytes under AES (64 Base64
            // characters) or 40 bytes under DESede (56 characters), well above the 24-character
            // minimum of compriseSignatureData.
            return new String(Base64.encode(c.doFinal(data), Base64.NO_WRAP));

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Layout: the first 5 characters of the Base64 text, the format ID as two digits, the masked
     * timestamp in hex, then the remaining characters; format 2, for example, inserts "02" after
     * the fifth character. Long.toHexString drops leading zeros, so the hex part varies in length
     * up to 16 characters.
     */
    private String compriseSignatureData(String hash, byte dataFormatId, long timestamp) {

        if (hash == null || hash.length() < 24) {
            return null;
        }

        return String.format("%s%02d%s%s", hash.substring(0, 5), dataFormatId, xor(timestamp), hash.substring(5));

    }

    /**
     * XOR with a fixed 64-bit mask; applying the same mask again restores the timestamp.
     */
    private String xor(Long orig) {

        long msk = 0xfbef10298f2d223aL;
        msk ^= (long) orig;
        return Long.toHexString(msk);

    }

    /**
     * keyMaterial seed 값을 rsa cipher 로 암호화 시킨다.
     *
     * @param K 매트리얼 시드 값
     * @param defined_puB_serial_number keysore keyID
     * @return  rsa 로 암호화된 K 값
     */
    public byte[] getKcFromPublicKey(byte[] K, BBCConstants.NetworkManager.PUBSerialNumber defined_puB_serial_number) {

        // mPublicKey is replaced on every call, even by null, so getPublicKey reflects the most
        // recent lookup.
        BBCCertificateUtil bbcCertificateUtil = BBCCertificateUtil.getBBCCertificateUtil(BBCContextManager.getBBCContext());
        PublicKey publicKey = bbcCertificateUtil.getBbcKeyDecryptPubllicKey(defined_puB_serial_number);
        mPublicKey = publicKey;

        Log.d(TAG, "publicKey :" + publicKey);

        if(publicKey == null){
            Log.d(TAG, "gerKcFromPublicKey : publicKey is null");
            return null;
        }

        try {
            // RSA with OAEP padding (SHA-1 and MGF1) from the BC provider; each checked exception
            // is printed and leads to the null return below.
            Cipher cipher = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding", "BC");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            return cipher.doFinal(K);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * key 값을 sha-256 으로 해싱한다.
     * 해싱된 key 값이 AES SecretKeySpec 으로 만들어지고 iv 와 함께 AES/GCM 으로 암호화한다.
     *
     * @param k crypto key
     * @param IV 초기화 백터
     * @param plainData 평문
     * @return 암호화 평문 값
     */
    public String getEncryptedNetworkData(byte[] k, byte[] IV, String plainData) {

        // The AES key is the 32-byte SHA-256 of k, so k of any length yields an AES-256 key; the
        // result is the Base64 of the GCM output, ciphertext with its tag appended, and GCM
        // requires that one k and IV pair never encrypt two messages.
        Log.d(TAG, "getEncryptedNetworkData");
        String mResult = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(k);
            byte[] nsk = md.digest();
            SecretKeySpec keySpec = new SecretKeySpec(nsk, "AES");
            String enc_content = Base64
                .encodeToString(encryptAESGCM(keySpec, IV, plainData.getBytes()),
                    Base64.NO_WRAP);

            mResult = enc_content;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mResult;
    }

    /**
     * key 값을 sha-256 으로 해싱한다.
     * 해싱된 key 값이 AES SecretKeySpec 으로 만들어지고 iv 와 함께 AES/GCM 으로 암호화한다.
     *
     * @param k crypto key
     * @param IV 초기화 백터
     * @param plainData 평문
     * @return 암호화 평문 값
     */
    public String getEncryptedNetworkData(byte[] k, byte[] IV, byte[] plainData) {

        // Same derivation and encryption as the String overload, but the bytes are used unchanged
        // instead of being taken from a String.
        Log.d(TAG, "getEncryptedNetworkData");
        String mResult = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(k);
            byte[] nsk = md.digest();
            SecretKeySpec keySpec = new SecretKeySpec(nsk, "AES");
            String enc_content = Base64
                .encodeToString(encryptAESGCM(keySpec, IV, plainData), Base64.NO_WRAP);

            mResult = enc_content;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mResult;
    }

    /**
     * 서버에서 내려오는 암호화값은 base64로 감싸져서 온다.
     * sk 키값은 seed 를 sha-256으로 해싱해서 만든다.
     * @param cryptoData 서버에서 받은 aes값
     * @param response_IV 서버에서 받은 iv값
     * @param k_seed_SecterKeySpec  seed 값을 sha-256으로 처리한다. SecretKeySpec 처리한다.
     * @return 복호화된 평문 값
     */
    public String getDecryptedNetworkData(String cryptoData, byte[] response_IV, byte[] k_seed_SecterKeySpec) {

        // Invalid Base64 throws into the catch; a failed tag check makes decryptAESGCM return
        // null, new String(null) then throws, and the catch turns either case into a null result.
        String mResult = null;
        try {
            byte[] receivedData = Base64.decode(cryptoData.getBytes(), Base64.NO_WRAP);
            byte[] msgArr = decryptAESGCM(getKeySpec(k_seed_SecterKeySpec), response_IV, receivedData);

            mResult = new String(msgArr);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mResult;
    }

    /**
     * The same SHA-256 derivation as getEncryptedNetworkData, so data encrypted there with seed k
     * decrypts here with the same seed and IV.
     */
    private SecretKeySpec getKeySpec(byte[] k_seed_SecterKeySpec) {
        SecretKeySpec keySpec =null;
        try{
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(k_seed_SecterKeySpec);
            byte[] nsk = md.digest();
            keySpec = new SecretKeySpec(nsk, "AES");
        }catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }
        return keySpec;
    }

    /**
     * Passing the IV as an IvParameterSpec leaves the GCM tag length to the provider default,
     * which both directions share.
     */
    private byte[] encryptAESGCM(SecretKeySpec ks, byte[] IV, byte[] plainData){
        byte[] ciphertext = null;
        try {
            IvParameterSpec IVSpec = new IvParameterSpec(IV);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, ks,  IVSpec);
            ciphertext = cipher.doFinal(plainData);
        } catch (NoSuchAlgorithmException e) {
          e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        return ciphertext;
    }
    /**
     * Needs the key and IV used for encryption; altered or mismatched input fails tag verification
     * in doFinal, which is a BadPaddingException caught here, giving null.
     */
    private byte[] decryptAESGCM(SecretKeySpec ks, byte[] IV, byte[] cipherData){
        byte[] plainData =null;
        try {
            IvParameterSpec  IVSpec = new IvParameterSpec(IV);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, ks,  IVSpec);
            plainData = cipher.doFinal(cipherData);
        } catch (NoSuchAlgorithmException e) {
           e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        return plainData;
    }

    /**
     * Returns the key fetched by the latest getKcFromPublicKey call, or null before any call or
     * after a lookup that found no key.
     */
    public PublicKey getPublicKey() {
        if (mPublicKey != null) {
            return mPublicKey;
        }
        Log.d(TAG, "getPublicKey : null");
        return null;
    }

}
