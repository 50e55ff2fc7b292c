// Stands in for the device's AndroidKeyStore: a JCA provider named "AndroidKeyStore" keeping
// generated RSA pairs and AES keys in memory (as ChatDevice uses them), with real JDK keys.
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class KeyStoreStandIn extends Provider {
    /** alias → entry; one table per class loader (each Robolectric sandbox has its own). */
    static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    static final class Entry { final Key key; final Certificate cert; final Date created = new Date(); Entry(Key k, Certificate c) { key = k; cert = c; } }

    public KeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android key store");
        service("KeyStore", "AndroidKeyStore", Store::new);
        service("KeyPairGenerator", "RSA", Pairs::new);
        service("KeyGenerator", "AES", Secrets::new);
    }

    private void service(String type, String algorithm, Supplier<Object> make) {
        putService(new Service(this, type, algorithm, KeyStoreStandIn.class.getName() + "$" + algorithm, null, null) {
            @Override public Object newInstance(Object parameter) { return make.get(); }
        });
    }

    /** Replaces any earlier "AndroidKeyStore" provider (of another class loader) with this one, last in the list. */
    public static synchronized void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new KeyStoreStandIn());
    }

    /** Reads a getter of android.security.keystore.KeyGenParameterSpec (of whichever class loader). */
    static Object read(AlgorithmParameterSpec spec, String getter) throws InvalidAlgorithmParameterException {
        try { return spec.getClass().getMethod(getter).invoke(spec); }
        catch (Exception e) { throw new InvalidAlgorithmParameterException("Not a KeyGenParameterSpec: " + spec); }
    }

    /** A certificate that only carries the pair's public key. */
    static final class Cert extends Certificate {
        final PublicKey key;
        Cert(PublicKey key) { super("X.509"); this.key = key; }
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey k) throws SignatureException { throw new SignatureException("stand-in"); }
        @Override public void verify(PublicKey k, String p) throws SignatureException { verify(k); }
        @Override public String toString() { return "Stand-in certificate"; }
        @Override public PublicKey getPublicKey() { return key; }
    }

    static final class Store extends KeyStoreSpi {
        static Entry get(String a) { Entry e = ENTRIES.get(a); return e == null ? new Entry(null, null) : e; }
        @Override public Key engineGetKey(String a, char[] pw) { return get(a).key; }
        @Override public Certificate[] engineGetCertificateChain(String a) { Certificate c = get(a).cert; return c == null ? null : new Certificate[] {c}; }
        @Override public Certificate engineGetCertificate(String a) { return get(a).cert; }
        @Override public Date engineGetCreationDate(String a) { return ENTRIES.containsKey(a) ? get(a).created : null; }
        @Override public void engineSetKeyEntry(String a, Key k, char[] pw, Certificate[] chain) { ENTRIES.put(a, new Entry(k, chain == null || chain.length == 0 ? null : chain[0])); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] chain) throws KeyStoreException { throw new KeyStoreException("unsupported"); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) throws KeyStoreException { throw new KeyStoreException("unsupported"); }
        @Override public void engineDeleteEntry(String a) { ENTRIES.remove(a); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(ENTRIES.keySet())); }
        @Override public boolean engineContainsAlias(String a) { return ENTRIES.containsKey(a); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String a) { return ENTRIES.containsKey(a); }
        @Override public boolean engineIsCertificateEntry(String a) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return ENTRIES.keySet().stream().filter(a -> c.equals(get(a).cert)).findFirst().orElse(null); }
        @Override public void engineStore(OutputStream out, char[] pw) { }
        @Override public void engineLoad(InputStream in, char[] pw) { }
    }

    static final class Pairs extends KeyPairGeneratorSpi {
        String alias; int size = 2048;
        @Override public void initialize(int keysize, SecureRandom random) { size = keysize; }
        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            alias = (String) read(spec, "getKeystoreAlias");
            int wanted = (Integer) read(spec, "getKeySize");
            if (wanted > 0) size = wanted;
        }
        @Override public KeyPair generateKeyPair() {
            if (alias == null) throw new IllegalStateException("initialize with a KeyGenParameterSpec first");
            try {
                KeyPairGenerator jdk = KeyPairGenerator.getInstance("RSA");
                jdk.initialize(size);
                KeyPair pair = jdk.generateKeyPair();
                ENTRIES.put(alias, new Entry(pair.getPrivate(), new Cert(pair.getPublic())));
                return pair;
            } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
        }
    }

    static final class Secrets extends KeyGeneratorSpi {
        String alias; int size = 256;
        @Override protected void engineInit(SecureRandom random) { }
        @Override protected void engineInit(int keysize, SecureRandom random) { size = keysize; }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            alias = (String) read(spec, "getKeystoreAlias");
            int wanted = (Integer) read(spec, "getKeySize");
            size = wanted > 0 ? wanted : 256;
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[size / 8];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            if (alias != null) ENTRIES.put(alias, new Entry(key, null));
            return key;
        }
    }
}
