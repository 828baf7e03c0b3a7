/*
 * Provides the cryptographic helpers for ESC/PR: AES-128-CBC encryption and decryption of Base64
 * data, HMAC-SHA256, random IVs and identifiers, and P-256 ECDH key exchange. Data moves in and
 * out as Base64 strings, and Utils converts it and sizes keys and IVs to 16 bytes. For key
 * exchange, createECDHKeyPair yields a PKCS#8 private key and a 65-byte uncompressed public point.
 * That private key is later passed to createSharedKey with the peer's point in the same format,
 * which decodeECPublicKey turns back into a key. Failures are logged and reported through null or
 * a one-byte {0} array rather than thrown.
 */
package com.epson.mobilephone.common.escpr;

import com.epson.mobilephone.common.EpLog;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class that performs encryption, decryption, and signature generation processing required for ESC/PR
 */
class EncryptionProcessing {
    
    private static final String ENCRYPT_ALGORITHM = "AES";
    /**
     * 16 bytes serves as the AES-128 key length and also as the AES block and IV length.
     */
    private static final int ENCRYPT_KEY_BYTES = 16;
    private static final String ENCRYPT_METHOD_BASE = "AES/CBC/NoPadding";
    private static final String ENCRYPT_METHOD_O = "AES_128/CBC/NoPadding";
    
    /**
     * Because the cipher uses NoPadding, the decoded input must already be a multiple of 16 bytes,
     * otherwise doFinal throws and the method returns null; the output is the same length as the
     * input, e.g. 48 bytes in gives 48 bytes out.
     */
    static String encode_AES128(String str, String keyBase64, String ivBase64) {
        try {
            // convenience
            byte[] inData = Utils.getByteFromBase64String(str);
            // makeKeyBytes forces the key to 16 bytes: a 10-byte key gets 6 trailing zeros, while
            // a 32-byte key keeps only its first 16 bytes.
            byte[] encryptData = Utils.makeKeyBytes(ENCRYPT_KEY_BYTES, Utils.getByteFromBase64String(keyBase64));
            byte[] ivData = Utils.makeKeyBytes(ENCRYPT_KEY_BYTES, Utils.getByteFromBase64String(ivBase64));

            // setting
            SecretKeySpec sks = new SecretKeySpec(encryptData, ENCRYPT_ALGORITHM);
            IvParameterSpec iv = new IvParameterSpec(ivData);
            Cipher c = Cipher.getInstance(ENCRYPT_METHOD_O);
            c.init(Cipher.ENCRYPT_MODE, sks, iv);

            // encrypt
            byte[] byteResult = (c.doFinal(inData));
            EpLog.i("inData Length = " + inData.length);
            EpLog.i("byteResult Length = " + byteResult.length);

            // convert to Base64 String
            return Utils.getBase64String(byteResult);
        } catch (Exception e) {
            EpLog.e(e.getMessage());
        }
        return null;
    }

    /**
     * Returns the decrypted bytes Base64-encoded, not as text, and follows the same 16-byte
     * multiple rule as encode_AES128; key and IV are sized the same way, so calls with equal key
     * and IV round-trip.
     */
    static String decode_AES128(String strBase64, String key, String iv) {
        try {
            // convenience
            byte[] inData = Utils.getByteFromBase64String(strBase64);
            byte[] encryptData = Utils.makeKeyBytes(ENCRYPT_KEY_BYTES, Utils.getByteFromBase64String(key));
            byte[] ivData = Utils.makeKeyBytes(ENCRYPT_KEY_BYTES, Utils.getByteFromBase64String(iv));

            // setup
            SecretKeySpec sks = new SecretKeySpec(encryptData, ENCRYPT_ALGORITHM);
            IvParameterSpec ivKey = new IvParameterSpec(ivData);
            Cipher c = Cipher.getInstance(ENCRYPT_METHOD_O);
            c.init(Cipher.DECRYPT_MODE, sks, ivKey);

            // decode
            byte[] byteResult = (c.doFinal(inData));
            EpLog.i("inData Length = " + inData.length);
            EpLog.i("byteResult Length = " + byteResult.length);

            // Base64 encoded string
            return Utils.getBase64String(byteResult);
        } catch (Exception e) {
            EpLog.e(e.getMessage());
        }
        return null;
    }

    /**
     * Returns the 32-byte MAC, or a single zero byte if the MAC cannot be set up, for example when
     * keybyte is empty, which SecretKeySpec rejects inside the try.
     */
    static byte[] getHMacSha256(byte[] byteText, byte[] keybyte) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret = new SecretKeySpec(keybyte, "HmacSHA256");
            mac.init(secret);
            return mac.doFinal(byteText);
        } catch (Exception e) {
            e.printStackTrace();
            byte[] bb = {0};
            return bb;
        }
    }
    
    /**
     * 16 random bytes, one AES block, the size the AES methods above expect for an IV.
     */
    static byte[] getInitialVector() {
        SecureRandom rnd = new SecureRandom();
        byte iv[] = new byte[ENCRYPT_KEY_BYTES];
        rnd.nextBytes(iv);
        return iv;
    }
    
    /**
     * 10 random bytes from SecureRandom; this length is independent of the AES constants.
     */
    static byte[] generateInternalEngineId() {
        SecureRandom rnd = new SecureRandom();
        byte id[] = new byte[10];
        rnd.nextBytes(id);

        return id;
    }
    
    /**
     * Index 0 holds the PKCS#8 private key that createSharedKey expects, and index 1 holds the
     * 65-byte uncompressed public point to send to the peer; null is returned if generation fails.
     */
    public static ArrayList<byte[]> createECDHKeyPair() {
        try {
            final ECGenParameterSpec ecParaments = new ECGenParameterSpec("secp256r1");
            final KeyPairGenerator ecKpg = KeyPairGenerator.getInstance("EC");
            ecKpg.initialize(ecParaments);

            KeyPair keyPair = ecKpg.generateKeyPair();
            if (keyPair != null) {
                byte[] myPrivateKey = keyPair.getPrivate().getEncoded();
                byte[] myPublicKey = toUncompressedPoint((ECPublicKey) keyPair.getPublic());

                ArrayList<byte[]> myKeys = new ArrayList<byte[]>();
                myKeys.add(myPrivateKey);
                myKeys.add(myPublicKey);

                return myKeys;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    static byte[] toUncompressedPoint(ECPublicKey publicKey) {
        // x and y coordinate are stored in 'W()'
        // Q = big endian representation of x, followed by big endian representation of y
        int coordinateLength = (publicKey.getParams().getOrder().bitLength() + Byte.SIZE - 1) / Byte.SIZE;
        // For secp256r1 the order has 256 bits, so coordinateLength is (256 + 7) / 8 = 32 and out
        // is 65 bytes: the 0x04 prefix, then x, then y.
        byte[] out = new byte[2 * coordinateLength + 1];

        out[0] = 0x04; // 04 means uncompressed mode

        int i = 1; // set up initial offset (0x04 uses 1st byte)

        byte[] tmp = publicKey.getW().getAffineX().toByteArray();
        // toByteArray is signed and minimal, so a coordinate with leading zero bytes comes back
        // shorter than 32 and is right-aligned here, leaving the high bytes zero.
        if (tmp.length <= coordinateLength) {
            System.arraycopy(tmp, 0, out, i + coordinateLength - tmp.length, tmp.length);
        } else if (tmp.length == coordinateLength + 1 && tmp[0] == 0) {
            // tmp may have one leading '0' to make sure length is positive
            // skip the leading '0' to avoid an array overflow
            System.arraycopy(tmp, 1, out, i, coordinateLength);
        } else {
            throw new IllegalStateException("x value is too large");
        }
        // Advances the offset to 33, where y starts.
        i += coordinateLength;

        tmp = publicKey.getW().getAffineY().toByteArray();
        if (tmp.length <= coordinateLength) {
            System.arraycopy(tmp, 0, out, i + coordinateLength - tmp.length, tmp.length);
        } else if ((tmp.length == coordinateLength + 1) && (tmp[0] == 0)) {
            // tmp may have one leading '0' to make sure length is positive
            // skip the leading '0' to avoid an array overflow
            System.arraycopy(tmp, 1, out, i, coordinateLength);
        } else {
            throw new IllegalStateException("y value is too large");
        }
        return out;
    }

    /**
     * Returns the 32-byte ECDH secret; an undecodable peer point, any exception, or a secret of
     * another length yields a single zero byte, so callers can detect failure by length 1.
     */
    public static byte[] createSharedKey(final byte[] myPrivateKey, final byte[] otherPublicKey) {
        try {
            // import my private key
            final PKCS8EncodedKeySpec pemPriv = new PKCS8EncodedKeySpec(myPrivateKey);
            final KeyFactory kf = KeyFactory.getInstance("EC");
            ECPrivateKey priv = (ECPrivateKey) kf.generatePrivate(pemPriv);

            final KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(priv);

            // import other public key
            final ECPublicKey pubKey = decodeECPublicKey(priv.getParams(), otherPublicKey);
            if (pubKey != null) {
                ka.doPhase(pubKey, true);
            } else {
                EpLog.d("printer public key is invalid...");
                byte [] bb= {0};
                return bb;
            }

            // get shared key
            byte[] sharedKey = ka.generateSecret();
            // 32 bytes is the coordinate size of a P-256 shared point.
            if(sharedKey.length == 32) {
                return sharedKey;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte [] bb= {0};
        return bb;
    }

    private static ECPublicKey decodeECPublicKey(ECParameterSpec ecParams, byte[] encoded) {
        // 256 / 8 gives 32 bytes per coordinate; byte 0, the format prefix, is skipped, so x comes
        // from bytes 1 to 32 and y from 33 to 64.
        int keyLength = ecParams.getOrder().bitLength() / Byte.SIZE;
        int i = 1;

        BigInteger x = new BigInteger(1, Arrays.copyOfRange(encoded, i, i + keyLength));
        i += keyLength;
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(encoded, i, i + keyLength));

        ECPoint point = new ECPoint(x, y);
        ECPublicKeySpec param = new ECPublicKeySpec(point, ecParams);

        try {
            KeyFactory kf = KeyFactory.getInstance("EC");
            // If the provider rejects the spec, the exception is logged and null is returned,
            // which createSharedKey reports as a one-byte result.
            ECPublicKey key = (ECPublicKey) kf.generatePublic(param);
            return key;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
