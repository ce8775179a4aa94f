/*
 * Lists the signing certificates that have private keys in the current Windows user's personal
 * store, as seen through the SunMSCAPI provider. Entries are kept only if they are key entries
 * with an X.509 certificate that is valid now, have a usable key-usage setting, a private key that
 * can be read and a chain that is all X.509. The survivors are then narrowed to those matching the
 * expected identification.
 */
package com.zenrelor.signagent;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

final class WindowsCertificateStore {
    List<CertificateChoice> listSigningCertificates(String expectedIdentification) throws Exception {
        // The Windows-MY store exists only with the SunMSCAPI provider on Windows, so other
        // systems are stopped here with a clear message.
        if (!System.getProperty("os.name", "").toLowerCase().contains("windows")) {
            throw new IllegalStateException("El firmador con tarjeta solo está disponible en Windows.");
        }
        KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
        // This store takes no stream or password, so both arguments are null.
        ks.load(null, null);
        List<CertificateChoice> choices = new ArrayList<>();
        Enumeration<String> aliases = ks.aliases();
        Date now = new Date();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (!ks.isKeyEntry(alias)) continue;
            Certificate certificate = ks.getCertificate(alias);
            if (!(certificate instanceof X509Certificate)) continue;
            X509Certificate x509 = (X509Certificate) certificate;
            try { x509.checkValidity(now); } catch (Exception ignored) { continue; }
            // The certificate is kept when key usage is missing or too short to read, or when bit
            // 0 (digitalSignature) or bit 1 (nonRepudiation) is set.
            boolean digitalSignature = x509.getKeyUsage() == null ||
                    x509.getKeyUsage().length <= 1 || x509.getKeyUsage()[0] || x509.getKeyUsage()[1];
            if (!digitalSignature) continue;
            Key key;
            // The key is read with a null password. Any failure skips only this entry rather than
            // ending the whole listing.
            try { key = ks.getKey(alias, null); } catch (Exception ignored) { continue; }
            if (!(key instanceof PrivateKey)) continue;
            Certificate[] raw = ks.getCertificateChain(alias);
            X509Certificate[] chain;
            // A missing chain is replaced by the certificate alone. A chain with any element that
            // is not X.509 drops the whole entry.
            if (raw == null || raw.length == 0) {
                chain = new X509Certificate[]{x509};
            } else {
                chain = new X509Certificate[raw.length];
                boolean ok = true;
                for (int i = 0; i < raw.length; i++) {
                    if (!(raw[i] instanceof X509Certificate)) { ok = false; break; }
                    chain[i] = (X509Certificate) raw[i];
                }
                if (!ok) continue;
            }
            // The keystore's provider name is stored with the key so that signing later runs in
            // the provider that owns the key.
            choices.add(new CertificateChoice(alias, (PrivateKey) key, chain, ks.getProvider().getName()));
        }
        if (choices.isEmpty()) return Collections.emptyList();
        List<CertificateChoice> matched = new ArrayList<>();
        for (CertificateChoice choice : choices) {
            if (choice.matchesIdentification(expectedIdentification)) matched.add(choice);
        }
        // If no certificate matches the identification, every usable certificate is returned
        // instead of an empty list.
        return matched.isEmpty() ? choices : matched;
    }
}
