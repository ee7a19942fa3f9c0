/*
 * Persists settings, caches and credentials in one private SharedPreferences file. Plain values
 * are stored as they are. Secrets go through putSecret and getSecret, which keep them under an
 * 's_' prefix as AES-GCM ciphertext made with an AndroidKeyStore key that is created on first use.
 * Writes use apply, so later reads see the new value at once while the disk write finishes in the
 * background. clearAccount relies on the 's_' prefix to wipe every secret in one edit.
 */
package com.zenrivo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * ذخیره‌ساز SharedPreferences + رمزنگاری AES-GCM با کلید
 * AndroidKeyStore برای مقادیر حساس.
 */
public final class Store {

    public static final String MODE_ACCOUNT = "account";
    public static final String MODE_IMPORTED = "imported";
    /**
     * The empty string is also what mode() returns when nothing has been saved.
     */
    public static final String MODE_NONE = "";

    private static final String FILE = "zenrivo";

    private final SharedPreferences p;

    public Store(Context ctx) {
        p = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    // شناسه پایدار نصب؛ بار اول ساخته و ذخیره می‌شود
    public synchronized String installId() {
        String id = p.getString("install_id", null);
        if (id == null) {
            id = java.util.UUID.randomUUID().toString();
            p.edit().putString("install_id", id).apply();
        }
        return id;
    }

    public String mode() { return p.getString("mode", MODE_NONE); }
    public void setMode(String m) { p.edit().putString("mode", m).apply(); }

    public String selectedServer() { return p.getString("server", null); }
    public void setSelectedServer(String code) { p.edit().putString("server", code).apply(); }

    /**
     * Defaults to true until something stores false.
     */
    public boolean fec() { return p.getBoolean("fec", true); }
    public void setFec(boolean on) { p.edit().putBoolean("fec", on).apply(); }

    public String importedRouting() { return p.getString("imported_routing", null); }
    public void setImportedRouting(String r) { p.edit().putString("imported_routing", r).apply(); }

    /** آدرس سفارشی API (خالی = تنظیم نشده). */
    public String apiOverride() { return p.getString("api_override", ""); }
    public void setApiOverride(String url) {
        // Null is stored as the empty string and other values are trimmed, which matches
        // apiOverride's 'not set' default.
        p.edit().putString("api_override", url == null ? "" : url.trim()).apply();
    }

    /** کش JSON فهرست سرورها. */
    public String cachedServers() { return p.getString("servers_json", null); }
    public void setCachedServers(String json) { p.edit().putString("servers_json", json).apply(); }

    public String cachedAccount() { return p.getString("account_json", null); }
    public void setCachedAccount(String json) { p.edit().putString("account_json", json).apply(); }

    /** کش JSON فهرست پلن‌ها. */
    public String cachedPlans() { return p.getString("plans_json", null); }
    public void setCachedPlans(String json) { p.edit().putString("plans_json", json).apply(); }

    /** کش JSON آموزش‌ها. */
    public String cachedTutorials() { return p.getString("tutorials_json", null); }
    public void setCachedTutorials(String json) { p.edit().putString("tutorials_json", json).apply(); }

    public String token() { return getSecret("token"); }
    public void setToken(String t) { putSecret("token", t); }

    public String privateKey() { return getSecret("priv"); }
    /**
     * Only the private key is encrypted; the public half is kept in plain text under 'pub'.
     */
    public String publicKey() { return p.getString("pub", null); }
    public void setKeyPair(String privB64, String pubB64) {
        putSecret("priv", privB64);
        p.edit().putString("pub", pubB64).apply();
    }

    public String importedConf() { return getSecret("imported_conf"); }
    public void setImportedConf(String conf) { putSecret("imported_conf", conf); }

    /**
     * One encrypted entry per server code, e.g. code 'de1' is kept under 's_cfg_de1'.
     */
    public String cachedConfig(String code) { return getSecret("cfg_" + code); }
    public void setCachedConfig(String code, String conf) { putSecret("cfg_" + code, conf); }

    /** خروج: همهٔ مقادیر رمزشده، کلید عمومی، کش سرورها و حساب، سرور انتخابی و مسیریابی پاک می‌شوند. */
    public void clearAccount() {
        SharedPreferences.Editor e = p.edit();
        // Removes every 's_' entry, which covers the token, private key, imported config and
        // per-server configs; install_id, fec, api_override and the plan and tutorial caches are
        // kept.
        for (String k : p.getAll().keySet()) {
            if (k.startsWith("s_") || k.equals("pub") || k.equals("servers_json")
                    || k.equals("account_json") || k.equals("server") || k.equals("imported_routing")) {
                e.remove(k);
            }
        }
        // The mode reset shares the editor with the removals, so a single apply commits them
        // together.
        e.putString("mode", MODE_NONE).apply();
    }

    // ---------- رمزنگاری سخت‌افزاری ----------

    private String getSecret(String name) {
        String blob = p.getString("s_" + name, null);
        if (blob == null) return null;
        try {
            return decrypt(blob);
        } catch (Exception e) {
            // رمزگشایی نشد → مقدار خراب حذف می‌شود
            Log.w("حافظه‌ی امن خوانده نشد؛ دوباره وارد شو");
            // Any failure, such as a bad format or a key that no longer opens the data, drops the
            // entry so later reads return null instead of failing again.
            p.edit().remove("s_" + name).apply();
            return null;
        }
    }

    private void putSecret(String name, String v) {
        // Null removes the secret instead of encrypting anything.
        if (v == null) {
            p.edit().remove("s_" + name).apply();
            return;
        }
        try {
            // If encryption throws, nothing is written and the caller gets an
            // IllegalStateException that names only the exception type.
            p.edit().putString("s_" + name, encrypt(v)).apply();
        } catch (Exception e) {
            // هرگز به‌صورت متن‌ساده ذخیره نمی‌شود
            throw new IllegalStateException("ذخیره‌ی امن ممکن نشد: " + e.getClass().getSimpleName());
        }
    }

    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore has to be loaded with a null parameter before its entries can be read.
        ks.load(null);
        final String alias = "zenrivo-store-v1";
        KeyStore.Entry entry = ks.getEntry(alias, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        // Runs only when the alias is missing. It creates a 256-bit AES key limited to GCM without
        // padding, and randomized encryption makes the cipher pick its own IV, so encrypt never
        // supplies one.
        KeyGenerator kg = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build());
        return kg.generateKey();
    }

    private static String encrypt(String plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key());
        byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // The stored form is '1:' + Base64 IV + ':' + Base64 ciphertext with its GCM tag, and
        // Base64 output contains no ':', so splitting on ':' recovers the three parts.
        return "1:" + Base64.encodeToString(c.getIV(), Base64.NO_WRAP)
                + ":" + Base64.encodeToString(ct, Base64.NO_WRAP);
    }

    private static String decrypt(String blob) throws Exception {
        String[] parts = blob.split(":");
        // Rejects anything not in the three-part version-1 form, and getSecret turns that into
        // removal of the entry.
        if (parts.length != 3 || !parts[0].equals("1")) throw new IllegalStateException("format");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // Expects a 128-bit authentication tag; doFinal throws if the ciphertext or tag does not
        // verify.
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[1], Base64.NO_WRAP)));
        byte[] pt = c.doFinal(Base64.decode(parts[2], Base64.NO_WRAP));
        return new String(pt, StandardCharsets.UTF_8);
    }
}
