/*
 * Serves as Android's key store provider in host tests, with an in-memory map of AES keys by
 * alias. The provider offers two services whose newInstance builds the Generator and the Store
 * directly. The Generator takes its alias from the KeyGenParameterSpec passed to init and puts
 * each new key in the shared map, while the Store only reads and deletes. A key therefore exists
 * only once it was generated under an alias, and lasts as long as the static map.
 */
package com.zenrivo.app;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Host setup: the device's "AndroidKeyStore", which Robolectric lacks. It keeps AES keys in
 * memory under the alias that KeyGenParameterSpec names.
 */
final class HostKeyStore extends Provider {
    /**
     * Static and concurrent so that every Store and Generator the provider hands out sees the same
     * keys, from any thread.
     */
    private static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    HostKeyStore() {
        super("AndroidKeyStore", "1.0", "host stand-in for Android's key store");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
    }

    static final class Generator extends KeyGeneratorSpi {
        private String alias;

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            // Only a KeyGenParameterSpec is accepted; any other spec type fails with
            // ClassCastException. The two inits below leave alias as it was. A key generated with
            // a null alias fails in put, since ConcurrentHashMap rejects null keys.
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }

        @Override
        protected void engineInit(SecureRandom random) {}

        @Override
        protected void engineInit(int keySize, SecureRandom random) {}

        @Override
        protected SecretKey engineGenerateKey() {
            // Always 32 random bytes, a 256-bit AES key, whatever size the spec asks for.
            // Generating again under the same alias replaces the earlier key.
            byte[] raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            SecretKey key = new SecretKeySpec(raw, "AES");
            keys.put(alias, key);
            return key;
        }
    }

    static final class Store extends KeyStoreSpi {
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            SecretKey key = keys.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }

        /**
         * Passwords and protection parameters are ignored, and the setters below store nothing, so
         * engineGenerateKey is the only way a key enters the map.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {}
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {}
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {}
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        /**
         * Loading reads nothing and never fails, so the usual load(null) before use simply
         * succeeds.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }
}
