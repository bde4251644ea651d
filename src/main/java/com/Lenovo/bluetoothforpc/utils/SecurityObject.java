/*
 * The current keys live in two static fields shared by every instance. The constructor sets them
 * from the is_no_sequence preference, and the set methods switch them as the exchange proceeds.
 * encryptRSA and decryptRSA read the fields at each call, parsing a stable key whenever a field is
 * null. Constructing another instance resets the keys for everyone. The parse helpers turn Base64
 * or PEM text into keys and throw IllegalArgumentException on bad input, which the two crypto
 * methods turn into a null result.
 */
package com.Lenovo.bluetoothforpc.utils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA-2048 with PKCS#1 v1.5 padding for the link to the PC: every message is one 256-byte block.
 * Before the key exchange both ends use the built-in stable key pair. After WKY1 the phone
 * decrypts with the private key paired with the public key it sent in AKY0 and AKY1, and encrypts
 * with the PC's key saved in windowsPubKey.pem, in the app's own files.
 */
public class SecurityObject {

    private static final String TAG = "SecurityObject";
    /**
     * With RSA, ECB means a single block. PKCS#1 padding takes at least 11 bytes, so a 2048-bit
     * key encrypts at most 245 bytes per call and always yields 256.
     */
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /** The private key that decrypts; null falls back to the stable one. */
    public static volatile PrivateKey mPrivKey;
    /** The PC's public key that encrypts; null falls back to the stable one. */
    public static volatile PublicKey mRemotePublicKey;

    /** The stable key pair, built into the phone and the PC program alike (X.509, PKCS#8). */
    public static final String STABLE_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA5PBgxvpiK/SHEsdBCS/OLA9ICVca2KuE"
            + "qvdqd1ittNGfZ4GnxY3ESFzTtQ20fTMA4bsQ+OGjQzcazLdsQk17FetOK0mMU1amtSSb54jG+5Ip"
            + "r3k1vUW4c8+9HSPg2GXqSEuue7c/KTxlnXBjB/S3oCGcGsBgJGY1dW8zUKHDwK8zSCo1FIr3FDeN"
            + "eIS59UG+zNR6rs4R94YhbMR+2uLt5EouKsricG/pfQ7uWdre+vaDNeNVJMAi4caAznQUjU8S80Ad"
            + "CfrjTNoNldQ9edP0keANyJn5vktX5NHz9cg0ltQ5EGS5zzlNN2DxeCFYLXclsoE5bo54qXzuQLLP"
            + "MmZslQIDAQAB";
    /**
     * Parsed again on every decryptRSA call that finds mPrivKey null, and by
     * setLocalPrivateKey2PrivateStable.
     */
    public static final String STABLE_PRIVATE_KEY = "MIIEdcGAMSPJPngbqgbQ5t3JLPHLSBLIXCrkkxYgDsUQPjXOJAIn2KNQ+qNp1RiQe7CNM84rM5dX"
            + "VxrHp4Nu91i9HK624R1vgvbKhqASAWR4JnA1NqWdulN58sDQQrkOe1hRBEbW019yGUiOAez0XSrs"
            + "iMb7urjinFQ3Bryvs39xV+GAHvyGV468lb4cOETgtSQU7HzeETxldYAeBsJ5ptNKyiDPlzCUPsLM"
            + "ivcLC740mTz8Fo4S5ObaogF9kiOdpN3i8v6cNe7ywjJmd+m5Gx8M0g623vB427KojDYqbxUFbTEN"
            + "TxLtIU0M+gIU3j6U4P636/MQ2K2Qyjg+P1ij0pX8uZVS5YwMOIwTBG46BAI5FIvlxtQmoTbafqrb"
            + "fO5Hdj7qTtnAOjJHJTCGmzIZCD1ieF35m0Khccml2G2w7K576iIo608jNJveozpEBhix2AsXB1pl"
            + "LKtx4fcHj9aAXhvFeLCt0XG0a8RXr1e0WgBX+2PdYpGIysuCXXlM4GUeWRGfLCYc65fhRo/zngY6"
            + "fqJBRQ9MhEjyLikHYssp6wenCdo2NAef8QPpgibXWLA2GPsKCHj3lNdV6bZsTjEt4qQ5HE7vGKIe"
            + "HlynPx0surboxsQRkp6OqS0PApshZHeqCl9Whk4OcL9RJx9azalw+4aGAWK9PaMf0Z3XkFa4Rc0+"
            + "RR+/76jsSZF7RzeVj/Sj95TdnmrvfZpeq9rc6xgARMniEmiC9VpyAhJro/c0ebTYgNG7aI4ahnAC"
            + "4ad0YuJWkEBagUpNIdfgiJNYFYR2Y65sNbc9G/fhKO7N8lW1oKn/cPbCenDhahpYV0sZJpR5iOkV"
            + "AvuVQraPTLO6ILHWqEpbnMnbCcx52RbnumdRKHvaNRCqokUNykcSFRW7iRkHO4gmzLSHb0wshgf7"
            + "OjKkAJCCioUWcJTv+VIzgSMTxy5LTzYl2zLK6KNNoHtCBjqKUFoZacC+9ogo+k4Y1YSayOza9Mt1"
            + "OMOZplu48tZiDw7l9AXtOzHJZLP3Kva59+JSIkcybs7KdJSjLH2afhc4Mi3ClX2efEfAsQ2zl1QR"
            + "zFB1r3IjB1oyJsv6ympQnU6qW2fbdImfAvRSxFCgTMqH5WbKe7h7el+nvPvKIYZNddaIFUqumYs2"
            + "fTx8DQ/188ZB7XJcNwMWni2+MIH6cMKUvyqnNr/FYgcZEx7IEBTohMPfskLDDdNxVrx/kXz6K0Sq"
            + "Pr54BeXMhMEsTv6hNiDUNcRfgGtjaUsS2YkK0sfWWPpDC4OMYeYroy3tBVJJkESQgQXdUGxUp1Mx"
            + "uLeCt+DoZpE0qGPdHiUvKx0+10eIWp38ucm0vJmeQnlvzphQKa1dgvmWxBG8/47cTrxKgRurYVQt"
            + "sRCT6KWDjgQnpLb15P/HkQ8ET/T1WtjjWVEjLc2nI8iYu7Y/c2RmyiKBQz+0/1Td1tHynUdJOlYy"
            + "dN4xbkCCdZv4MiS4oH8CIxqpaS7XcB1IbD4raGthqE0iZV7K1lcbMI2ZBPk9F5DaFKaB9eThpIOc"
            + "QoubzcOd2SAKdsMLeIKEs9R+gGXFw1nS4h7rWsxCSijnWld0ZH1yXvJqxc2F9U1ThCkarUfZ9530"
            + "zsPPZx9kBfdebH7LW0GU/g93BN+h";

    /** Pairs with the public key that BluetoothUtils sends in AKY0 and AKY1 (PKCS#8). */
    private static final String LOCAL_PRIVATE_KEY = "MIIEuwIBADANBgkqhkiG9w0BAQEFAASCBKUwggShAgEAAoIBAQCl47hJA5JbVxh1iekg/rvpBE2O"
            + "8iuRBpm8byfNSbnd2ic6vgv4pmbKiYxgP5V1ur3/whz0ouVmxRQZq+qmxdueY9ehAR397leOpixk"
            + "aFN6p/y7WLtJIcvWJYNfwnU973pfLs5V2FEcJI105I6mV6pq5iiEq1vSqkqzMpeTsG1ip6a4WNhh"
            + "ANaVNIbEyj2k1OMuo9JQuFgqJ1KgXOv4riaG8W7eGFtkboQoMbTeCDkabt4TQAqgzxeUF5l+RYqf"
            + "QZ/inplNC0nAxsLjztQP9RXJ2gPq/e/fyOeEP+rGHBrsIF+M0pTvW4jAkqSAyBRgynn9tC/V1e1a"
            + "aZ/QmCKcHl5NIcFJJGYKpn497cqMjxpWCPKQUZ98braoAUrRJnlG0KagOczK7LFy0Fbn8znbm8d6"
            + "6O7P164ElUqhxkgWOrnJDJ1aC39HAn8XaRpG9vzQbHL/53PcvwbceqpBWTGn8w84Er6BvfQ0dY3b"
            + "kZ6GLiB2opd7lN5koRZk1PalSij/4e69g989DtNV/JeKgtMtVEf+GyQF3dSemQ8K3ubhlOeovfnX"
            + "+IuDe8J+OX6yTkma9+5JCHPblDVw+gPPUXYm3cdlZOKJ+wqb6DYrtJvIEk5kaMJzE9Akhn+KtmKf"
            + "mYIrNOaM1SJwp42ORvOZz2eGGe1PkbvKqkRMTeklL4ETyP9qlpapzTxsOnQOiVPHpkf1T3cVohP5"
            + "j1Vbzm4Fd9+PXKiGdNMlW5BvaUhxZyjZAt4pPtiqw6XYW2dJBpLLoddOc4NwKeoxfY9n08BvV9jZ"
            + "Dvy4mZjXGYBXEzT1xIGuFcf4/hSupcyJd0qX4dQOS/HEzkMz4p7qm8I8hDXe54X69+Sef0JLl+4/"
            + "u+B3QnAYnOBBmM5zHeIOoJEZxtaC9M6uHu0r4oSK6x/vhqQcWNy0Nys1QRVvJI5cTPREj8btWM1i"
            + "FkJPBD3qAiAMjqMy6nR0sZdf75+EUUOyaOpiaYgykU5Y/DajGnUXF888QmgHT0/HRsj1ta1oJPbx"
            + "z95xmmsE734FFmj/YpP6iQ6NscQoy+BPvKPRJXneHNiq7lxFxMzJDIsVW5GpmHMkac0+8wi1FDBp"
            + "+wo2APsl4A3KwRup/pnXJFOw03lv/rYpNASXeNNNEomADYT5XyA/nYaclPgNg8hsn3cVd2g++T/M"
            + "uqkRi2iemEleIBrStUOUH6jMXhPn6FvrE/aI2LG5MrDffmiS8u82JYHRnDCQSDMQHYNpzskB6mQL"
            + "7vD9tDkbOsuHuo8tzYjd8NU3RLEXPVJqP5tUteFuxU2+QzttS3U6wwk6QkNuAnym2Li0rYXyXxFN"
            + "/aoJDVXEGthEcAi/1NspMW7uNyi2Fao6wO0MCCPis75KEIwtre0D9qCYMoi/Gs/9Bl4MttMmSt9k"
            + "IQKKcK8sY8IlBzNFx4QGva9gMIQN8iJ0/tJucXLU9RYVvgpUrRCW6cR6fycHZ8RAqMeelpwUPUAD"
            + "lLtLjC7/CJwirhIQU0QRIooiiLZj6zVQE7GPhN4WSAHJOcqnlZEdhXCsfE35EgTPr5tkNkNskmDH"
            + "aLLknemv0UFMs43H7Wr8KCsn";

    /** Where BluetoothUtils saves the PC's key. */
    private final File mKeyFile;

    /**
     * Before the exchange the stable pair serves both ways; after an app restart with the exchange
     * already done, the keys are loaded again.
     */
    public SecurityObject(Context context) {
        // A btlock subfolder of the private files folder, separate from the external btlock folder
        // that DbContext uses.
        mKeyFile = new File(context.getFilesDir(), "btlock/windowsPubKey.pem");
        // A missing flag defaults to true, so a fresh install starts on the stable pair. Only a
        // saved false loads the exchanged keys.
        if (SPUtils.getBoolean(context, "is_no_sequence", true)) {
            mRemotePublicKey = null;
            // The parsed stable key and a null field decrypt the same way.
            setLocalPrivateKey2PrivateStable();
        } else {
            // If the PEM file is missing, decryption uses the local key while encryption falls
            // back to the stable public key.
            setLocalPrivate2Key();
            setPublickeyFromPc();
        }
    }

    /**
     * Encrypts data[0, len) with the PC's key, or with the stable public key while none is loaded.
     * More than 245 bytes, a bad key or any other failure gives null, which callers have to check.
     */
    public byte[] encryptRSA(byte[] data, int len) {
        try {
            PublicKey key = mRemotePublicKey != null ? mRemotePublicKey
                    : publicKey(STABLE_PUBLIC_KEY);
            // A new Cipher is made per call, so threads never share cipher state.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data, 0, len);
        } catch (Exception e) {
            Log.e(TAG, "encryptRSA failed " + e);
            return null;
        }
    }

    /**
     * Decrypts one block from data[0, len). A block made for another key, or with broken padding,
     * fails and gives null, so a key mismatch between the two ends shows up here.
     */
    public byte[] decryptRSA(byte[] data, int len) {
        try {
            PrivateKey key = mPrivKey != null ? mPrivKey : privateKey(STABLE_PRIVATE_KEY);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data, 0, len);
        } catch (Exception e) {
            Log.e(TAG, "decryptRSA failed " + e);
            return null;
        }
    }

    public void setLocalPrivateKey2PrivateStable() {
        mPrivKey = privateKey(STABLE_PRIVATE_KEY);
    }

    public void setLocalPrivate2Key() {
        mPrivKey = privateKey(LOCAL_PRIVATE_KEY);
    }

    /**
     * Loads the PC's key from windowsPubKey.pem; an unreadable file leaves the stable key in use.
     */
    public void setPublickeyFromPc() {
        byte[] pem;
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(mKeyFile));
            try {
                // Sized from the file's length: a 451-byte file gives a 451-byte array that
                // readFully must fill. A missing or shrunk file raises an IOException, which is
                // treated as a missing file.
                pem = new byte[(int) mKeyFile.length()];
                in.readFully(pem);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            pem = null;
        }
        // An empty file also counts as missing and leaves mRemotePublicKey null.
        if (pem == null || pem.length == 0) {
            Log.e(TAG, "windowsPubKey.pem is missing");
            mRemotePublicKey = null;
            return;
        }
        try {
            // Decodes with the platform charset, which reads the ASCII PEM text unchanged.
            mRemotePublicKey = publicKeyFromPem(new String(pem));
        } catch (Exception e) {
            Log.e(TAG, "windowsPubKey.pem is not a public key " + e);
            mRemotePublicKey = null;
        }
    }

    /**
     * Base64.DEFAULT skips line breaks, so wrapped text parses. The decoded body must be an X.509
     * SubjectPublicKeyInfo.
     */
    public static PublicKey publicKey(String base64) {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT)));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A public key in PEM form, as the two ends send it in AKY0/AKY1 and WKY0/WKY1. */
    public static PublicKey publicKeyFromPem(String pem) {
        // Removes the BEGIN/END lines and all whitespace. Example: a header line, two Base64 lines
        // and a footer line come out as the two Base64 lines joined. A PKCS#1 body under RSA
        // PUBLIC KEY headers is stripped as well, but then fails to parse.
        return publicKey(pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
    }

    /**
     * Expects a PKCS#8 body. Bad text becomes an IllegalArgumentException, which decryptRSA
     * catches but the constructor's setters do not.
     */
    public static PrivateKey privateKey(String base64) {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT)));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
