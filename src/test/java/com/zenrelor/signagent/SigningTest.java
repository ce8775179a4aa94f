/*
 * Normalizing and signing a PDF made in the test, with a key made in the test in the JDK's own
 * provider, and the certificate rules of the Windows store path.
 */
package com.zenrelor.signagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SigningTest {
    @TempDir Path dir;

    /**
     * Makes a self-signed RSA 2048 certificate, with issuer equal to subject and serial 0x5678. It
     * is valid from a minute ago until a day ahead and has critical digitalSignature key usage. It
     * returns {KeyPair, X509Certificate}, which callers must cast.
     */
    static Object[] keyAndCertificate(String subject) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name(subject);
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(0x5678),
                new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 86_400_000L), name, pair.getPublic());
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        return new Object[]{pair, cert};
    }

    static CertificateChoice choice(Object[] keyAndCert) {
        // The chain holds only the one certificate, and SunRsaSign is the JDK's own RSA provider.
        return new CertificateChoice("firmante", ((KeyPair) keyAndCert[0]).getPrivate(), new X509Certificate[]{(X509Certificate) keyAndCert[1]}, "SunRsaSign");
    }

    private Path pdf(String name, int pages, boolean encrypted) throws Exception {
        Path file = dir.resolve(name);
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) doc.addPage(new PDPage());
            // The owner password is set and the user password is empty, so the file opens without
            // a password but is still encrypted.
            if (encrypted) doc.protect(new StandardProtectionPolicy("propietario", "", new AccessPermission()));
            doc.save(file.toFile());
        }
        return file;
    }

    private static int signatures(Path file) throws Exception {
        try (PDDocument doc = PDDocument.load(file.toFile())) { return doc.getSignatureDictionaries().size(); }
    }

    private static SessionData session() {
        // Only the fields SessionData requires, plus a signer name for the stamp.
        return SessionData.fromResponse("ok=1&sha256=" + LaunchAndSessionTest.SHA + "&download_url=d&upload_url=u&signer_name=Ana");
    }

    @Test void normalizesUnsignedPdfOnly() throws Exception {
        Path source = pdf("documento_entrada.pdf", 2, false);
        Path normalized = PdfNormalizer.normalizeIfUnsigned(source);
        // The normalized copy is expected beside the source under the name
        // documento_normalizado.pdf.
        assertEquals(dir.resolve("documento_normalizado.pdf"), normalized);
        try (PDDocument doc = PDDocument.load(normalized.toFile())) { assertEquals(2, doc.getNumberOfPages()); }
        Path encrypted = pdf("cifrado.pdf", 1, true);
        // An encrypted file comes back as the same path, not rewritten.
        assertEquals(encrypted, PdfNormalizer.normalizeIfUnsigned(encrypted));
    }

    @Test void signsTwiceAndEachSignatureVerifies() throws Exception {
        CertificateChoice choice = choice(keyAndCertificate("CN=Ana Núñez, SERIALNUMBER=0912345678"));
        Path source = PdfNormalizer.normalizeIfUnsigned(pdf("entrada.pdf", 3, false));
        Path once = dir.resolve("una.pdf");
        // Placement page 2 is one-based, so below it is read as index 1 of the page list.
        PdfSigner.Result first = new PdfSigner().sign(source, once, session(), new SignaturePlacement(2, 300, 60, 220, 70), choice);
        assertEquals(1, first.signatureCount);
        assertEquals(1, signatures(once));
        try (PDDocument doc = PDDocument.load(once.toFile())) {
            // The stamp on a page other than the first must be saved with the signature.
            COSArray contents = (COSArray) ((PDPage) doc.getDocumentCatalog().getAllPages().get(1)).getCOSDictionary().getDictionaryObject(COSName.CONTENTS);
            // The stamp is expected as the last stream of the page's content array. "300 60 220 70
            // re S" strokes a rectangle at the placement's x, y, width and height.
            COSStream stamp = (COSStream) contents.getObject(contents.size() - 1);
            assertTrue(new String(IOUtils.toByteArray(stamp.getUnfilteredStream()), StandardCharsets.ISO_8859_1).contains("300 60 220 70 re S"));
        }
        // An already signed file is not rewritten, so the second signature keeps the first valid.
        assertEquals(once, PdfNormalizer.normalizeIfUnsigned(once));
        Path twice = dir.resolve("dos.pdf");
        // The document has 3 pages, yet a placement naming page 9 is still expected to sign,
        // giving a count of 2.
        assertEquals(2, new PdfSigner().sign(once, twice, session(), new SignaturePlacement(9, 0, 0, 10, 10), choice).signatureCount);
        byte[] a = Files.readAllBytes(once), b = Files.readAllBytes(twice);
        assertTrue(b.length > a.length);
        // Every byte of the once-signed file must appear unchanged at the start of the
        // twice-signed one, so the second signature only appends.
        for (int i = 0; i < a.length; i++) if (a[i] != b[i]) throw new AssertionError("la primera revisión cambió en " + i);
    }

    @Test void refusesEncryptedPdf() throws Exception {
        CertificateChoice choice = choice(keyAndCertificate("CN=Ana"));
        Path target = dir.resolve("salida.pdf");
        // Signing an encrypted input must throw before any output file is created.
        assertThrows(IllegalArgumentException.class, () -> new PdfSigner().sign(pdf("cifrado.pdf", 1, true), target, session(), new SignaturePlacement(1, 50, 50, 200, 60), choice));
        assertFalse(Files.exists(target));
    }

    @Test void windowsStoreRefusesOtherSystemsAndCertificatesMatchByDigits() throws Exception {
        String old = System.getProperty("os.name");
        // os.name is faked as Linux so the store must refuse, then restored in finally.
        System.setProperty("os.name", "Linux");
        try {
            assertThrows(IllegalStateException.class, () -> new WindowsCertificateStore().listSigningCertificates("0912345678"));
        } finally {
            System.setProperty("os.name", old);
        }
        CertificateChoice cert = choice(keyAndCertificate("CN=Ana Núñez 0912345678"));
        // The test expects these results: the CN digits with a dash match, "1799995678" matches,
        // "1799990000" does not, and text with no digits is accepted.
        assertTrue(cert.matchesIdentification("0912-345678"));
        assertTrue(cert.matchesIdentification("1799995678"));
        assertFalse(cert.matchesIdentification("1799990000"));
        assertTrue(cert.matchesIdentification("sin digitos"));
    }
}
