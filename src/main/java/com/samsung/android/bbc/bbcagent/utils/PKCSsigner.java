/*
 * Wraps a string in a DER-encoded PKCS#7 ContentInfo of type signedData. The public method
 * prepares the device through BBCContainerManager, then signs the string's bytes with
 * SHA256withRSA using the key and chain from SecurityUtils. It passes the first two chain
 * certificates, the message and the raw signature to the private builder. The builder computes
 * each variable DER length with getDERLength before writing anything. It then writes tags, lengths
 * and values into a ByteBuffer sized to the exact total, so every length sum must list the same
 * pieces that the later put calls write.
 */
package com.samsung.android.bbc.bbcagent.utils;

import android.content.Context;

import com.samsung.android.bbc.bbcagent.bbccontainermanager.BBCContainerManager;

import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

/**
 * Signs a particular data passed using Private key & Certificate chain.
 * ContentInfo --> SignedData --> SignerInfo
 */
public class PKCSsigner {
    /**
     * Any Exception on the way is printed and yields null, as do the logged failure branches, so
     * callers must check for null. That includes a chain shorter than two certificates failing at
     * certs[1].
     */
    public static byte[] makePKCSSignedData(Context context, String dataToBeSigned) throws Exception {

        byte[] sign = null;
        try {
            BBCContainerManager mBBCContainerManager = BBCContainerManager.getInstance(context);
            if (mBBCContainerManager != null) {
                mBBCContainerManager.checkAdminActive();
                // The key and certificates are fetched only after setCCMProfileForNetwork reports
                // success and the package is added to the exempt list; a false return logs and
                // leaves sign null.
                if (!mBBCContainerManager.setCCMProfileForNetwork()) {
                    Log.d("PKCSsigner", "setCCMProfileForNetwork() FAIL");
                } else {
                    mBBCContainerManager.addPackageToExemptList();
                    X509Certificate[] certs = SecurityUtils.getCertificateChain();
                    PrivateKey privateKey = SecurityUtils.getPrivateKey();

                    if (privateKey != null && certs != null) {
                        Signature signature = Signature.getInstance("SHA256withRSA");
                        signature.initSign(privateKey);
                        // getBytes() uses the platform default charset. These same bytes are both
                        // signed and embedded as the encapsulated content, so a verifier
                        // recomputes the digest over exactly what it finds in the container.
                        byte[] message = dataToBeSigned.getBytes();
                        signature.update(message);
                        byte[] sigBytes = signature.sign();
                        // certs[0] is the signer, whose issuer and serial number identify it in
                        // SignerInfo; certs[1] is only added to the certificates field.
                        sign = makePKCSSignedData(certs[0], certs[1], message, sigBytes);
                    } else {
                        Log.d("PKCSsigner", "Alias or certs is null");
                    }
                }
            } else {
                Log.d("PKCSsigner", "mBBCContainerManager is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sign;
    }
    private static byte[] makePKCSSignedData(X509Certificate signingCert, X509Certificate deviceRootCert, byte[] msg, byte[] signatureBytes) throws Exception {

        /* --------------- signedData ---------------*/

        // Version = 1
        byte[] version = { 0x02, 0x01, 0x01 };

        // digestAlgorithms --> hash algorithm identifier
        byte[] digestAlgorithms_hash = { 0x31, 0x0d, // SET
                                         0x30, 0x0b, // SEQUENCE
                                         0x06, 0x09, // OID size & tag
                                         0x60, (byte) 0x86, (byte) 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01 //  OID for SHA256
        };

        // Encapsulated Content Information
        byte[] contentOID = { 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x07, 0x01, (byte) 0xa0 }; // OID for PKCS7 data

        byte[] contentTag = { 0x04 }; // Tag for OCTET STRING
        // Header length for the message's OCTET STRING, e.g. a 20-byte message gives {0x14}.
        byte[] contentLen = getDERLength(msg.length);
        // contentOID already ends with the 0xa0 explicit tag, so this is that tag's length: one
        // OCTET STRING tag byte plus its header plus the message, e.g. 1 + 1 + 20 = 22 gives
        // {0x16}.
        byte[] signedDataContentLen = getDERLength(1 + contentLen.length + msg.length);
        byte[] signedDataContent = msg;

        // ContentInfo
        byte[] contentSequense = { 0x30 };
        // Length of the encapsulated ContentInfo SEQUENCE: the OID with its trailing 0xa0, the [0]
        // length, and the whole OCTET STRING; with a 20-byte message that is 12 + 1 + 1 + 1 + 20 =
        // 35.
        byte[] contentSequenceLen = getDERLength(contentOID.length + signedDataContentLen.length + contentTag.length + contentLen.length + signedDataContent.length);

        // Certificates
        byte[] certificates = { (byte) 0xA0 };

        // getEncoded returns each certificate's complete DER form, tag and length included, so the
        // two are written back-to-back without further wrapping.
        byte[] signingCert_enc = signingCert.getEncoded();
        byte[] deviceCert_enc = deviceRootCert.getEncoded();

        // Only this array's length is read; it is the combined size of both encodings and becomes
        // the [0] certificates length.
        byte[] CertMaterial = new byte[signingCert_enc.length + deviceCert_enc.length];

        int certificates_len = CertMaterial.length;

        byte[] certificates_len_val = getDERLength(certificates_len);

        // SignerInfos
        byte[] signInfo_version = { 0x02, 0x01, 0x01 };

        // Get Issuer-Name
        byte[] signInfo_issuerName = signingCert.getIssuerX500Principal().getEncoded();

        // Get Serial Number value
        byte[] signingCert_serialNo = signingCert.getSerialNumber().toByteArray();
        byte[] signInfo_serial_num_Tag = { 0x02 };
        // BigInteger.toByteArray gives the minimal two's-complement big-endian form, with a
        // leading zero byte when the top bit is set, which is the content DER expects for a
        // positive INTEGER.
        byte[] signInfo_serial_num_Len = getDERLength(signingCert_serialNo.length);

        byte[] tag2 = { 0x30 };
        // len2 covers issuerAndSerialNumber: the issuer Name's DER encoding, already a full
        // SEQUENCE, followed by the serial INTEGER tag, length and bytes.
        byte[] len2 = getDERLength(signInfo_issuerName.length + signingCert_serialNo.length + signInfo_serial_num_Tag.length + signInfo_serial_num_Len.length);

        // Digest Algorithm
        byte[] digestEncryptionAlgorithm = { 0x30, 0x0b, // SEQUENCE
                                             0x06, 0x09,
                                             0x60, (byte) 0x86, (byte) 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01 }; // SHA256

        //Signature Algorithm - > specify cipher algo info & signature
        byte[] signatureAlgo = { 0x30, 0x0d, // SEQUENCE
                                 0x06, 0x09,
                                 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, // PKCS #1 with OID length 9 bytes
                                 0x05, 0x00, // TAG + SIZE
                                 0x04, (byte) 0x82, 0x01, 0x00 }; // TAG + SIZE
        byte[] signature = signatureBytes;

        // SEQUENCE ( SignerInfo )
        byte[] tag3 = { 0x30 };
        // len3 sums the SignerInfo body: version, the issuerAndSerialNumber header and contents,
        // both algorithm blocks including the trailing signature header, and the signature bytes.
        byte[] len3 = getDERLength(signInfo_version.length + tag2.length + len2.length + signInfo_serial_num_Len.length + signInfo_serial_num_Tag.length + signInfo_issuerName.length + signingCert_serialNo.length + digestEncryptionAlgorithm.length + signatureAlgo.length + signature.length);

        byte[] SignerInfoIdentifier = { 0x31 };
        // The SignerInfos SET holds one SignerInfo, so its length is len3's sum plus that
        // SEQUENCE's own tag and length bytes.
        byte[] SignerInfoIdentifierLen = getDERLength(tag3.length + len3.length + signInfo_version.length + tag2.length + len2.length + signInfo_serial_num_Len.length + signInfo_serial_num_Tag.length + signInfo_issuerName.length + signingCert_serialNo.length + digestEncryptionAlgorithm.length + signatureAlgo.length + signature.length);

        // SignedData Version
        byte[] SignedData_version = { 0x02, 0x01, 0x01 };

        byte[] SignedDataCertObj = { 0x30 };
        // Each enclosing level repeats the inner sum and adds the header bytes of the level just
        // inside it. A piece added to the output must also be added here and in the three sums
        // below, or the declared lengths stop matching the bytes written.
        byte[] SignedDataCertObjLen = getDERLength(SignedData_version.length + digestAlgorithms_hash.length + contentSequense.length + contentSequenceLen.length + signedDataContentLen.length + contentTag.length + contentLen.length + contentOID.length + signedDataContent.length + certificates.length + certificates_len_val.length + certificates_len
                                                   + SignerInfoIdentifier.length + SignerInfoIdentifierLen.length + tag3.length + len3.length + signInfo_version.length + tag2.length + len2.length + signInfo_issuerName.length + signInfo_serial_num_Tag.length + signInfo_serial_num_Len.length + signingCert_serialNo.length + digestEncryptionAlgorithm.length + signatureAlgo.length + signature.length);

        // Content Info
        byte[] ContentInfoType = { (byte) 0xa0 }; // Explicit tag --> a0
        byte[] ContentInfoTypeLen = getDERLength(SignedDataCertObj.length + SignedDataCertObjLen.length + SignedData_version.length + digestAlgorithms_hash.length + contentSequense.length + contentSequenceLen.length + signedDataContentLen.length + contentTag.length + contentLen.length + contentOID.length + signedDataContent.length + certificates.length + certificates_len_val.length + certificates_len
                                                 + SignerInfoIdentifier.length + SignerInfoIdentifierLen.length + tag3.length + len3.length + signInfo_version.length + len2.length + tag2.length + signInfo_issuerName.length + signInfo_serial_num_Tag.length + signInfo_serial_num_Len.length + signingCert_serialNo.length + digestEncryptionAlgorithm.length + signatureAlgo.length + signature.length);

        byte[] ContentInfoTypeOID = { 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x07, 0x02, }; // PKCS7 signedDat Type OID

        byte[] ContentInfoSequence = { 0x30 }; // Sequence TAG
        byte[] ContentInfoSequenceLen = getDERLength(ContentInfoTypeOID.length + ContentInfoType.length + ContentInfoTypeLen.length + SignedDataCertObj.length + SignedDataCertObjLen.length + SignedData_version.length + digestAlgorithms_hash.length + contentSequense.length + contentSequenceLen.length + signedDataContentLen.length + contentTag.length + contentLen.length + contentOID.length + signedDataContent.length + certificates.length + certificates_len_val.length
                                                     + certificates_len + SignerInfoIdentifier.length + SignerInfoIdentifierLen.length + tag3.length + len3.length + signInfo_version.length + len2.length + tag2.length + signInfo_issuerName.length + signInfo_serial_num_Tag.length + signInfo_serial_num_Len.length + signingCert_serialNo.length + digestEncryptionAlgorithm.length + signatureAlgo.length + signature.length);

        //ContentInfo sequence length
        int ContentInfo_len = ContentInfoSequenceLen.length + ContentInfoTypeOID.length + ContentInfoType.length + ContentInfoTypeLen.length + SignedDataCertObj.length + SignedDataCertObjLen.length + SignedData_version.length + digestAlgorithms_hash.length + contentSequense.length + contentSequenceLen.length + signedDataContentLen.length + contentTag.length + contentLen.length + contentOID.length + signedDataContent.length + certificates.length + certificates_len_val.length + certificates_len
                                   + SignerInfoIdentifier.length + SignerInfoIdentifierLen.length + tag3.length + len3.length + signInfo_version.length + len2.length + tag2.length + signInfo_issuerName.length + signInfo_serial_num_Tag.length + signInfo_serial_num_Len.length + signingCert_serialNo.length + digestEncryptionAlgorithm.length + signatureAlgo.length + signature.length;

        // ContentInfo_len already includes the outer length bytes, so adding the single tag byte
        // gives the exact output size. Writing more than this throws BufferOverflowException;
        // writing less leaves zero bytes at the end.
        ByteBuffer buffer = ByteBuffer.allocate(ContentInfo_len + ContentInfoSequence.length);
        buffer.put(ContentInfoSequence);
        buffer.put(ContentInfoSequenceLen);
        buffer.put(ContentInfoTypeOID);

        buffer.put(ContentInfoType);
        buffer.put(ContentInfoTypeLen);

        buffer.put(SignedDataCertObj);
        buffer.put(SignedDataCertObjLen);
        // version has the same three bytes as SignedData_version, the array counted in the length
        // sums.
        buffer.put(version);

        //SignedData Content

        buffer.put(digestAlgorithms_hash);

        buffer.put(contentSequense);
        buffer.put(contentSequenceLen);
        buffer.put(contentOID);

        buffer.put(signedDataContentLen);
        buffer.put(contentTag);
        buffer.put(contentLen);
        buffer.put(signedDataContent);

        //Certificates
        buffer.put(certificates);
        buffer.put(certificates_len_val);
        // Signer certificate first, then the second chain certificate, both counted in
        // certificates_len.
        buffer.put(signingCert_enc);
        buffer.put(deviceCert_enc);

        // SignerInfos
        buffer.put(SignerInfoIdentifier);
        buffer.put(SignerInfoIdentifierLen);

        buffer.put(tag3);
        buffer.put(len3);

        buffer.put(signInfo_version);

        buffer.put(tag2);
        buffer.put(len2);

        // DNQ
        buffer.put(signInfo_issuerName);
        buffer.put(signInfo_serial_num_Tag);
        buffer.put(signInfo_serial_num_Len);
        buffer.put(signingCert_serialNo);

        buffer.put(digestEncryptionAlgorithm);
        buffer.put(signatureAlgo);
        buffer.put(signature);

        // array() returns the whole backing array, which has exactly the allocated size.
        byte[] sign = buffer.array();

        return sign;
    }

    /* getDERLength method encodes the length of a datavalue according to the ASN.1 DER rules */

    private static byte[] getDERLength(int len) {

        byte[] ret = null;

        // Lengths from 0 to 127 use the one-byte short form, e.g. 127 gives {0x7F}; larger values
        // use the long form, e.g. 128 gives {0x81,0x80}.
        if (len > 127) {

            int cnt = 1;
            int tmp = len;

            // Counts the bytes len needs by shifting right eight bits at a time, e.g. 300 >>> 8 =
            // 1, then 0, so cnt = 2.
            while ((tmp = tmp >>> 8) != 0) {
                ++cnt;
            }

            ret = new byte[cnt + 1];
            ret[0] = (byte) (cnt | 0x80);

            // Fills from the last byte back so the length is big-endian after a count byte with
            // the high bit set: 300 gives {0x82,0x01,0x2C}.
            for (int i = cnt - 1, shift_cnt = 0; i >= 0; --i) {

                ret[i + 1] = (byte) (len >> shift_cnt);
                shift_cnt = shift_cnt + 8;

            }

        } else {
            ret = new byte[] {
                (byte) len
            };
        }

        return ret;
    }


}
