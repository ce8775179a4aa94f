/*
 * STAND-IN for the Windows certificate store, which cannot be had on these machines. It is not
 * part of the agent: a security provider named SunMSCAPI, registered through the security
 * properties file windows-my.security beside it, whose KeyStore "Windows-MY" holds the entries of
 * a PKCS12 file instead of the user's personal store. The file and its password come from the
 * system properties windows.my.keystore and windows.my.password; load ignores its own arguments,
 * as the real store does, and keys are handed out for a null password. Its Signature services
 * sign and verify by handing on to the JDK's own providers.
 */

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * Registers three services under class names, which the Provider machinery instantiates through
 * their public no-argument constructors. WindowsMy wraps a PKCS12 KeyStore that exists only after
 * engineLoad, so load must come before any query. Each query is forwarded to that store, a
 * KeyStoreException from it becomes an IllegalStateException, and every write throws
 * UnsupportedOperationException. Each HandedOn subclass fetches a fresh Signature for its fixed
 * algorithm from SunRsaSign or SunEC on every initSign or initVerify, so init must come before
 * update, sign or verify. Failure to obtain that instance is reported as InvalidKeyException, and
 * the parameter methods always throw.
 */
public final class SunMSCAPIStandIn extends Provider {
    public SunMSCAPIStandIn() {
        super("SunMSCAPI", "17", "Stand-in for the Windows-MY store, read from a PKCS12 file");
        putService(new Service(this, "KeyStore", "Windows-MY", WindowsMy.class.getName(), null, null));
        putService(new Service(this, "Signature", "SHA256withRSA", Sha256WithRsa.class.getName(), null, null));
        putService(new Service(this, "Signature", "SHA256withECDSA", Sha256WithEcdsa.class.getName(), null, null));
    }

    /** The PKCS12 file's entries, read-only, as the Windows-MY store of the current user. */
    public static final class WindowsMy extends KeyStoreSpi {
        private KeyStore store;
        private char[] password;

        @Override public void engineLoad(InputStream ignored, char[] alsoIgnored) throws java.io.IOException {
            String file = System.getProperty("windows.my.keystore");
            if (file == null) throw new java.io.IOException("Falta -Dwindows.my.keystore con el archivo PKCS12.");
            password = System.getProperty("windows.my.password", "").toCharArray();
            try (InputStream in = new FileInputStream(file)) {
                store = KeyStore.getInstance("PKCS12");
                store.load(in, password);
            } catch (java.security.GeneralSecurityException e) {
                throw new java.io.IOException(e);
            }
        }

        @Override public Key engineGetKey(String alias, char[] ignored) throws java.security.UnrecoverableKeyException {
            try {
                return store.getKey(alias, password);
            } catch (java.security.GeneralSecurityException e) {
                throw new java.security.UnrecoverableKeyException(e.getMessage());
            }
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) { return call(() -> store.getCertificateChain(alias)); }
        @Override public Certificate engineGetCertificate(String alias) { return call(() -> store.getCertificate(alias)); }
        @Override public Date engineGetCreationDate(String alias) { return call(() -> store.getCreationDate(alias)); }
        @Override public Enumeration<String> engineAliases() { return call(store::aliases); }
        @Override public boolean engineContainsAlias(String alias) { return call(() -> store.containsAlias(alias)); }
        @Override public int engineSize() { return call(store::size); }
        @Override public boolean engineIsKeyEntry(String alias) { return call(() -> store.isKeyEntry(alias)); }
        @Override public boolean engineIsCertificateEntry(String alias) { return call(() -> store.isCertificateEntry(alias)); }
        @Override public String engineGetCertificateAlias(Certificate cert) { return call(() -> store.getCertificateAlias(cert)); }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw readOnly(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw readOnly(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw readOnly(); }
        @Override public void engineDeleteEntry(String a) { throw readOnly(); }
        @Override public void engineStore(OutputStream o, char[] p) { throw readOnly(); }

        private static UnsupportedOperationException readOnly() {
            return new UnsupportedOperationException("El almacén de prueba es de solo lectura.");
        }

        private interface Read<T> { T get() throws java.security.KeyStoreException; }

        private static <T> T call(Read<T> read) {
            try {
                return read.get();
            } catch (java.security.KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Hands every call on to the same algorithm in one of the JDK's own providers. */
    abstract static class HandedOn extends SignatureSpi {
        private final String algorithm;
        private final String provider;
        private Signature target;

        HandedOn(String algorithm, String provider) {
            this.algorithm = algorithm;
            this.provider = provider;
        }

        private Signature target() throws InvalidKeyException {
            try {
                return Signature.getInstance(algorithm, provider);
            } catch (java.security.GeneralSecurityException e) {
                throw new InvalidKeyException(e);
            }
        }

        @Override protected void engineInitSign(PrivateKey key) throws InvalidKeyException { target = target(); target.initSign(key); }
        @Override protected void engineInitVerify(PublicKey key) throws InvalidKeyException { target = target(); target.initVerify(key); }
        @Override protected void engineUpdate(byte b) throws SignatureException { target.update(b); }
        @Override protected void engineUpdate(byte[] b, int off, int len) throws SignatureException { target.update(b, off, len); }
        @Override protected byte[] engineSign() throws SignatureException { return target.sign(); }
        @Override protected boolean engineVerify(byte[] sig) throws SignatureException { return target.verify(sig); }
        @Override @Deprecated protected void engineSetParameter(String p, Object v) { throw new UnsupportedOperationException(); }
        @Override @Deprecated protected Object engineGetParameter(String p) { throw new UnsupportedOperationException(); }
    }

    public static final class Sha256WithRsa extends HandedOn {
        public Sha256WithRsa() { super("SHA256withRSA", "SunRsaSign"); }
    }

    public static final class Sha256WithEcdsa extends HandedOn {
        public Sha256WithEcdsa() { super("SHA256withECDSA", "SunEC"); }
    }
}
