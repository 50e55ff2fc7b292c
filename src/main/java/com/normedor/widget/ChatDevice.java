package com.normedor.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Kunci perangkat di AndroidKeyStore, penyimpanan data perangkat terenkripsi,
 * dan permintaan ke API perangkat chat.
 */
final class ChatDevice {
    static final String ROOT = "https://service.example";
    static final String RSA = "apochat_identity_v1";
    static final String AES = "apochat_storage_v1";
    static final String STORE = "apochat_device_v1";

    static KeyStore keys() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }

    static synchronized PrivateKey signingKey() throws Exception {
        if (!keys().containsAlias(RSA)) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA,
                    "AndroidKeyStore"
            );
            gen.initialize(new KeyGenParameterSpec.Builder(
                    RSA,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
            )
                    .setKeySize(2048)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                    .build());
            gen.generateKeyPair();
        }
        return (PrivateKey) keys().getKey(RSA, null);
    }

    static String publicKey() throws Exception {
        signingKey();
        return OfflineWire.b64(
                keys().getCertificate(RSA).getPublicKey().getEncoded()
        );
    }

    static SecretKey storageKey() throws Exception {
        if (!keys().containsAlias(AES)) {
            KeyGenerator gen = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore"
            );
            gen.init(new KeyGenParameterSpec.Builder(
                    AES,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            gen.generateKey();
        }
        return (SecretKey) keys().getKey(AES, null);
    }

    static synchronized void save(Context context, JSONObject value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, storageKey());
        cipher.updateAAD(context.getPackageName().getBytes(StandardCharsets.UTF_8));
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
                .edit()
                .putString("iv", OfflineWire.b64(cipher.getIV()))
                .putString("data", OfflineWire.b64(
                        cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8))
                ))
                .commit();
    }

    static synchronized JSONObject load(Context context) {
        try {
            SharedPreferences store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
            if (!store.contains("data")) return new JSONObject();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    storageKey(),
                    new GCMParameterSpec(128, OfflineWire.un64(store.getString("iv", "")))
            );
            cipher.updateAAD(context.getPackageName().getBytes(StandardCharsets.UTF_8));
            return new JSONObject(new String(
                    cipher.doFinal(OfflineWire.un64(store.getString("data", ""))),
                    StandardCharsets.UTF_8
            ));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    static synchronized void forget(Context context) {
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().clear().commit();
    }

    static JSONObject request(Context context, String route, JSONObject body, boolean withToken) throws Exception {
        if (PlayMode.restricted(context)) {
            throw new IOException("Layanan komunikasi tidak tersedia dalam mode anak.");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(ROOT + "/api/chat-device/" + route).openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(15000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        if (withToken) {
            String token = load(context).optString("token");
            if (token.isEmpty()) throw new IOException("Hubungkan akun dahulu.");
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            InputStream source = code == 200 ? connection.getInputStream() : connection.getErrorStream();
            if (source == null) throw new IOException("Server belum dapat dijangkau.");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = source) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (output.size() + count > 131072) throw new IOException("Respons terlalu besar");
                    output.write(buffer, 0, count);
                }
            }
            JSONObject result;
            // Isi galat yang bukan JSON (misalnya halaman gateway) dibaca kosong; kode status
            // tetap menentukan.
            try { result = new JSONObject(output.toString("UTF-8")); }
            catch (org.json.JSONException e) { if (code != 200) result = new JSONObject(); else throw e; }
            if (code == 401 || code == 403) {
                throw new AccessExpired("Sambungan akun berakhir atau dicabut. Hubungkan akun kembali.");
            }
            if (code != 200) {
                throw new IOException(result.optString("error", "Sambungan gagal (" + code + ")"));
            }
            return result;
        } finally {
            connection.disconnect();
        }
    }

    static final class AccessExpired extends IOException {
        AccessExpired(String message) { super(message); }
    }

    static JSONObject identity(Context context) throws Exception {
        JSONObject card = load(context).getJSONObject("identity");
        verifyIdentity(card, card.getString("authority"));
        return card;
    }

    static JSONObject verifyIdentity(JSONObject identity, String authority) throws Exception {
        String claims = identity.getString("claims");
        if (claims.length() > 12000
                || !OfflineWire.verify(authority, claims, identity.getString("signature"))) {
            throw new IOException("Identitas tidak sah.");
        }
        JSONObject parsed = new JSONObject(new String(OfflineWire.un64(claims), StandardCharsets.UTF_8));
        if (!"apochat-offline".equals(parsed.optString("purpose"))
                || parsed.optInt("v") != 1
                || parsed.optLong("expires") <= System.currentTimeMillis()) {
            throw new IOException("Identitas offline kedaluwarsa. Sambungkan internet untuk memperbarui.");
        }
        if (parsed.getString("alias").length() > 50 || parsed.getString("publicKey").length() > 1000) {
            throw new IOException("Identitas tidak valid");
        }
        OfflineWire.key(parsed.getString("publicKey"));
        return parsed;
    }
}
