/*
 * Turns a Session into Gson JSON, encrypts it with AES under a key derived from a fixed string,
 * and Base64-encodes the result; loading reverses these steps.
 */
package com.torraria.cedar.session.internal;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class SessionSerializer {

    private SecretKeySpec secretKey;
    private String algorithm = "AES";
    private String transformation = "AES/ECB/PKCS5Padding";

    public SessionSerializer() {
        String secret = "SESSION_KEY_PLACEHOLDER";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA");
            digest.update(secret.getBytes());
            // The SHA digest yields 20 bytes, and only the first 16 form the AES-128 key.
            secretKey = new SecretKeySpec(digest.digest(), 0, 16, algorithm);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    public Session deserialize(String string) {
        Session session = new Session();

        // No stored data gives a fresh CLOSED session.
        if (string == null) {
            return session;
        }

        String json = decrypt(string);
        Gson gson = new Gson();

        try {
            // A failed decrypt passes null here, and Gson returns null for null input, so this
            // method can return null; a JSON syntax error instead keeps the fresh CLOSED session.
            session = gson.fromJson(json, Session.class);
        } catch (JsonSyntaxException jse) {
        }

        return session;
    }

    public String serialize(Session session) {
        Gson gson = new Gson();
        return encrypt(gson.toJson(session));
    }

    private String encrypt(String input) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // Any cipher failure, including a missing key, is printed and yields null.
            return Base64.encodeToString(cipher.doFinal(input.getBytes()), Base64.DEFAULT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private String decrypt(String input) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return new String(cipher.doFinal(Base64.decode(input, Base64.DEFAULT)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


}
