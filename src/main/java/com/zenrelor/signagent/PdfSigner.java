/*
 * Adds a new digital signature to a PDF as an incremental revision, together with a drawn visible
 * stamp. sign loads the source, draws the stamp on the chosen page, adds a signature dictionary
 * whose signer returns no bytes, and saves to the target. rewriteSignatureContents then reads the
 * saved bytes, signs the two ByteRange spans as a detached CMS with the chosen private key, and
 * writes the hex into the reserved /Contents gap. The target is reloaded and its newest signature
 * is checked. The stamp helpers turn text into filled glyph outlines, so the stamp stream uses
 * only path operators and needs no font resources.
 */
package com.zenrelor.signagent;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

/** Firma el PDF y escribe la nueva revisión del PDF. */
final class PdfSigner {
    static {
        // Registers Bouncy Castle once per JVM when it is absent, because the digest provider in
        // createCmsSignature asks for it by the name "BC".
        if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Holds what sign reports back: the number of signatures in the reloaded output file, and the
     * common name of the chosen certificate.
     */
    static final class Result {
        final int signatureCount;
        final String signerCommonName;
        Result(int signatureCount, String signerCommonName) {
            this.signatureCount = signatureCount; this.signerCommonName = signerCommonName;
        }
    }

    /**
     * The source must stay unchanged until the end, because both the byte copy and saveIncremental
     * read it again. The target is overwritten. Encrypted input is rejected before anything is
     * written.
     */
    Result sign(Path source, Path target, SessionData session, SignaturePlacement placement,
            CertificateChoice choice) throws Exception {
        PDDocument doc = null;
        try {
            doc = PDDocument.load(source.toFile());
            if (doc.isEncrypted()) throw new IllegalArgumentException("El PDF está cifrado y no puede firmarse desde el agente.");
            // Counted before the new signature is added, so that the check after reloading can
            // confirm the output really gained one.
            int before = doc.getSignatureDictionaries().size();
            // The stamp is drawn before addSignature so that the page change is part of the
            // revision that the new signature covers.
            addVisibleStamp(doc, session, placement, choice);

            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            // The subfilter marks the signature as a detached CAdES container, which matches the
            // detached CMS built later by createCmsSignature.
            signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
            signature.setName(choice.commonName());
            signature.setLocation(session.institution);
            signature.setReason("Firma digital del documento " + session.documentTitle);
            signature.setContactInfo(session.signerName);
            signature.setSignDate(Calendar.getInstance());

            SignatureOptions options = new SignatureOptions();
            // Sets how much room the signature gets in the saved file. rewriteSignatureContents
            // later refuses any signature whose hex form does not fit between the < and > of that
            // gap.
            options.setPreferedSignatureSize(256 * 1024);
            try {
                // The signer returns an empty array, so the file is saved with a zero-filled
                // placeholder. The real CMS is written afterwards by rewriteSignatureContents,
                // working directly on the saved bytes.
                doc.addSignature(signature, new SignatureInterface() {
                    @Override public byte[] sign(InputStream ignored) { return new byte[0]; }
                }, options);
                try (FileOutputStream output = new FileOutputStream(target.toFile());
                     InputStream original = new FileInputStream(source.toFile())) {
                    // Mantener las firmas previas intactas: copia bytewise y reserva incremental.
                    Files.copy(source, output);
                    output.flush();
                    doc.saveIncremental(original, output);
                    output.flush();
                } catch (COSVisitorException ex) {
                    throw new IOException("No fue posible guardar el PDF firmado.", ex);
                }
            } finally { try { options.close(); } catch (Exception ignored) {} }
            // The document is closed and set to null before the file is patched. The outer finally
            // then skips a second close, and the patch does not run while PDFBox still holds the
            // document.
            doc.close(); doc = null;
            // This must run after the save, because the ByteRange offsets exist only in the
            // written file.
            rewriteSignatureContents(target, choice);
            try (PDDocument signed = PDDocument.load(target.toFile())) {
                List<PDSignature> signatures = signed.getSignatureDictionaries();
                // If fewer than before + 1 signatures are found, the revision was not recorded.
                // For example, a file with 2 signatures must reload with at least 3.
                if (signatures.size() < before + 1)
                    throw new IllegalStateException("El PDF resultante no contiene la nueva firma.");
                // The last dictionary in the list is taken to be the new signature, and it is
                // checked against the patched bytes on disk.
                verifyLastSignature(target, signatures.get(signatures.size() - 1));
                return new Result(signatures.size(), choice.commonName());
            }
        } finally { if (doc != null) try { doc.close(); } catch (Exception ignored) {} }
    }

    /**
     * Succeeds if at least one signer in the CMS verifies against a certificate embedded in that
     * same CMS whose identifier matches. Otherwise it throws SecurityException. It checks the
     * signature bytes only, not whether the certificate chain is trusted.
     */
    private static void verifyLastSignature(Path pdf, PDSignature signature) throws Exception {
        byte[] file = Files.readAllBytes(pdf);
        // The /Contents hex is read through a stream: PDFBox 1.8's byte-array form of getContents
        // returns misplaced bytes.
        byte[] cms = signature.getContents(new ByteArrayInputStream(file));
        byte[] signed = signature.getSignedContent(file);
        // Because the CMS is detached, the signed bytes taken from the ByteRange must be supplied
        // here, or there would be nothing to check the digest against. The zero padding after the
        // CMS in /Contents is left unread by parsing it as a stream.
        CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(signed), new ByteArrayInputStream(cms));
        SignerInformationStore signers = signedData.getSignerInfos();
        Store<X509CertificateHolder> certificates = signedData.getCertificates();
        boolean verified = false;
        for (SignerInformation info : signers.getSigners()) {
            for (X509CertificateHolder holder : (java.util.Collection<X509CertificateHolder>) certificates.getMatches(info.getSID())) {
                if (info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder))) { verified = true; break; }
            }
            if (verified) break;
        }
        if (!verified) throw new SecurityException("La nueva firma no superó la verificación criptográfica local.");
    }

    /**
     * The key algorithm picks the signature scheme. "EC" or "ECDSA" gives SHA256withECDSA, "DSA"
     * gives SHA256withDSA, and anything else, such as "RSA", gives SHA256withRSA. Signing runs in
     * the provider that owns the key, while digests are computed with Bouncy Castle.
     */
    private static byte[] createCmsSignature(InputStream content, CertificateChoice choice) throws Exception {
        String algorithm = choice.privateKey().getAlgorithm();
        String signatureAlgorithm = "EC".equalsIgnoreCase(algorithm) || "ECDSA".equalsIgnoreCase(algorithm)
                ? "SHA256withECDSA"
                : ("DSA".equalsIgnoreCase(algorithm) ? "SHA256withDSA" : "SHA256withRSA");
        ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm)
                .setProvider(choice.providerName()).build(choice.privateKey());
        DigestCalculatorProvider digestProvider = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(digestProvider).build(signer, choice.certificate()));
        List<X509Certificate> chain = new ArrayList<>();
        for (X509Certificate certificate : choice.chain()) chain.add(certificate);
        // The whole chain from the choice is embedded, so verifyLastSignature can find the
        // signer's certificate inside the CMS.
        generator.addCertificates(new JcaCertStore(chain));
        byte[] bytes = content.readAllBytes();
        // Passing false leaves the content out of the CMS (detached), matching the subfilter set
        // in sign.
        CMSSignedData data = generator.generate(new CMSProcessableByteArray(bytes), false);
        return data.getEncoded();
    }

    /**
     * Takes the last /ByteRange in the file, which belongs to the newest revision. It signs the
     * bytes it covers and overwrites the hex placeholder in place, so no file offsets change.
     * Reading the file as ISO-8859-1 maps each byte to exactly one char, so string indexes equal
     * byte offsets.
     */
    private static void rewriteSignatureContents(Path pdf, CertificateChoice choice) throws Exception {
        byte[] file = Files.readAllBytes(pdf);
        String text = new String(file, StandardCharsets.ISO_8859_1);
        int rangeIndex = text.lastIndexOf("/ByteRange");
        if (rangeIndex < 0) throw new IOException("El PDF preparado no contiene ByteRange.");
        Matcher range = Pattern.compile("/ByteRange\\s*\\[\\s*(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s*\\]")
                .matcher(text.substring(rangeIndex));
        if (!range.find()) throw new IOException("No fue posible interpretar ByteRange.");
        int start1 = Integer.parseInt(range.group(1));
        int length1 = Integer.parseInt(range.group(2));
        int start2 = Integer.parseInt(range.group(3));
        int length2 = Integer.parseInt(range.group(4));
        // The range must start at 0, the second span must begin past the first, and the end must
        // stay inside the file. For example, [0 1000 5002 300] needs a file of at least 5302
        // bytes.
        if (start1 != 0 || length1 < 0 || start2 <= length1 || length2 < 0 || start2 + length2 > file.length)
            throw new IOException("ByteRange contiene posiciones inválidas.");

        // For [0 1000 5002 300], the signed content is bytes 0–999 followed by bytes 5002–5301,
        // which is 1300 bytes in total. The gap between them holds the /Contents hex string.
        ByteArrayOutputStream signedContent = new ByteArrayOutputStream(length1 + length2);
        signedContent.write(file, start1, length1);
        signedContent.write(file, start2, length2);
        byte[] cms = createCmsSignature(new ByteArrayInputStream(signedContent.toByteArray()), choice);
        String hex = toHexUpper(cms);

        // Searches backward from the ByteRange for the nearest /Contents, and requires it to sit
        // before the second span, that is, inside the excluded gap.
        int contentsIndex = text.lastIndexOf("/Contents", rangeIndex);
        if (contentsIndex < 0 || contentsIndex > start2)
            throw new IOException("No se encontró el contenedor de la firma.");
        int lt = text.indexOf('<', contentsIndex);
        int gt = text.indexOf('>', lt + 1);
        // Both delimiters must lie before start2. With the example range, '<' at offset 1000 and
        // '>' at offset 5001 leave 4000 hex digits, enough for a CMS of up to 2000 bytes.
        if (lt < 0 || gt < 0 || lt >= start2 || gt > start2)
            throw new IOException("El contenedor de la firma no es válido.");
        if (hex.length() > gt - lt - 1)
            throw new IOException("La firma excede el espacio reservado en el PDF.");
        byte[] hexBytes = hex.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(hexBytes, 0, file, lt + 1, hexBytes.length);
        // The rest of the gap is padded with ASCII '0', so the string keeps its reserved length
        // and every byte offset in the file stays the same.
        Arrays.fill(file, lt + 1 + hexBytes.length, gt, (byte) '0');
        Files.write(pdf, file);
    }

    private static String toHexUpper(byte[] bytes) {
        final char[] alphabet = "0123456789ABCDEF".toCharArray();
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff makes the byte unsigned. For 0xA5, value is 165, 165 >>> 4 = 10
            // gives 'A' and 165 & 15 = 5 gives '5', so the result is "A5".
            int value = bytes[i] & 0xff;
            chars[i * 2] = alphabet[value >>> 4];
            chars[i * 2 + 1] = alphabet[value & 0x0f];
        }
        return new String(chars);
    }

    private static void addVisibleStamp(PDDocument doc, SessionData session, SignaturePlacement placement,
            CertificateChoice choice) throws IOException {
        @SuppressWarnings("unchecked")
        List<PDPage> pages = doc.getDocumentCatalog().getAllPages();
        if (pages.isEmpty()) throw new IOException("El PDF no contiene páginas.");
        // The page number is 1-based. Zero, a negative number or a number past the end selects the
        // last page. For example, page 5 in a 3-page file gives index 4, which is then replaced by
        // 2.
        int pageIndex = placement.page > 0 ? placement.page - 1 : pages.size() - 1;
        if (pageIndex < 0 || pageIndex >= pages.size()) pageIndex = pages.size() - 1;
        PDPage page = pages.get(pageIndex);
        float pageWidth = page.findCropBox().getWidth();
        float x = placement.x, y = placement.y, w = placement.width, h = placement.height;
        // x is kept at least 20 from the left, and w is cut to end at pageWidth − 20. The width
        // floor of 100 is applied last, so on a 612-wide page x = 500, w = 200 first becomes w =
        // 92 and then w = 100. y and h get floors of 35 and 45.
        float maxRight = Math.max(20, pageWidth - 20);
        if (x < 20) x = 20;
        if (x + w > maxRight) w = maxRight - x;
        if (w < 100) w = 100;
        if (y < 35) y = 35;
        if (h < 45) h = 45;

        String title = ascii(choice.commonName());
        String date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ROOT).format(new Date());
        String serial = ascii(choice.serialHex());
        if (serial.length() > 18) serial = serial.substring(0, 18) + "...";
        // Narrow boxes, under 180 wide, use the smaller size so that fit keeps more characters on
        // each line.
        float fontSize = w < 180 ? 6.5f : 7.5f;
        // The first baseline sits 11 units below the top edge, and each following line is 9 units
        // lower.
        float textX = x + 5, lineStep = 9; float textY = y + h - 11;

        StringBuilder content = new StringBuilder(512);
        content.append("q\n0.31 0.31 0.31 RG\n0.6 w\n");
        content.append(num(x)).append(' ').append(num(y)).append(' ').append(num(w)).append(' ')
                .append(num(h)).append(" re S\n");
        content.append("0.12 0.12 0.12 rg\n");
        appendVectorText(content, fit("Firmado digitalmente por:", w, fontSize), fontSize, textX, textY, true);
        appendVectorText(content, fit(title, w, fontSize), fontSize, textX, textY - lineStep, false);
        appendVectorText(content, fit(date, w, fontSize), fontSize, textX, textY - lineStep * 2, false);
        // The serial line goes 26 units below the first baseline, so it is drawn only when the box
        // is at least 55 high.
        if (h >= 55) appendVectorText(content, fit("Serie: " + serial, w, Math.max(5.5f, fontSize - 1)),
                Math.max(5.5f, fontSize - 1), textX, textY - 26, false);
        content.append("Q\n");

        // The operators q/Q save and restore the graphics state, so the colours and line width set
        // here do not leak into later page content.
        PDStream stream = new PDStream(doc, new ByteArrayInputStream(content.toString().getBytes(StandardCharsets.ISO_8859_1)), false);
        stream.addCompression();
        COSBase previous = page.getCOSDictionary().getDictionaryObject(COSName.CONTENTS);
        COSArray contents = new COSArray();
        // /Contents may be a single stream or an array of streams. Both are copied into a new
        // array in order, and the stamp is added last, so it paints on top of the existing page.
        if (previous instanceof COSArray) {
            COSArray old = (COSArray) previous;
            for (int i = 0; i < old.size(); i++) contents.add(old.get(i));
        } else if (previous != null) contents.add(previous);
        contents.add(stream.getCOSObject());
        page.getCOSDictionary().setItem(COSName.CONTENTS, contents);
        // saveIncremental writes only objects marked for update, so the page and its parents are marked.
        for (COSDictionary node = page.getCOSDictionary(); node != null; node = (COSDictionary) node.getDictionaryObject(COSName.PARENT))
            node.setNeedToBeUpdate(true);
    }

    /**
     * Draws the text as filled path outlines with its baseline starting at (x, y). Text that ascii
     * reduces to an empty string draws nothing.
     */
    private static void appendVectorText(StringBuilder out, String value, float fontSize, float x, float y, boolean bold) {
        String safe = ascii(value);
        if (safe.isEmpty()) return;
        // The font is created at size 1 and then resized, so that deriveFont sets the exact
        // fractional point size.
        Font font = new Font("Serif", bold ? Font.BOLD : Font.PLAIN, 1).deriveFont(fontSize);
        GlyphVector glyphs = font.createGlyphVector(new FontRenderContext(new AffineTransform(), true, true), safe);
        Shape shape = glyphs.getOutline();
        AffineTransform affine = new AffineTransform();
        affine.translate(x, y);
        // Java2D's y axis points down and PDF's points up, so the outline is flipped about the
        // baseline after moving it to (x, y).
        affine.scale(1.0, -1.0);
        // With a flatness of 0.25, curves come back as line segments that stay within 0.25 units
        // of the true outline.
        PathIterator iterator = shape.getPathIterator(affine, 0.25);
        double[] coords = new double[6];
        boolean open = false;
        while (!iterator.isDone()) {
            int segment = iterator.currentSegment(coords);
            if (segment == PathIterator.SEG_MOVETO) {
                out.append(num((float) coords[0])).append(' ').append(num((float) coords[1])).append(" m\n"); open = true;
            } else if (segment == PathIterator.SEG_LINETO) {
                out.append(num((float) coords[0])).append(' ').append(num((float) coords[1])).append(" l\n");
            } else if (segment == PathIterator.SEG_CUBICTO) {
                out.append(num((float) coords[0])).append(' ').append(num((float) coords[1])).append(' ')
                        .append(num((float) coords[2])).append(' ').append(num((float) coords[3])).append(' ')
                        .append(num((float) coords[4])).append(' ').append(num((float) coords[5])).append(" c\n");
            } else if (segment == PathIterator.SEG_CLOSE) out.append("h\n");
            iterator.next();
        }
        // All glyphs are filled at once with the nonzero winding rule, so the inner holes of
        // letters like "o" stay empty.
        if (open) out.append("f\n");
    }

    /**
     * Prints three decimals in the root locale, always with a dot, then drops trailing zeros and a
     * bare dot. 12.500 becomes "12.5" and 20.000 becomes "20".
     */
    private static String num(float value) {
        return String.format(Locale.ROOT, "%.3f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * The NFD form splits accented letters into a base letter plus marks, and the marks are then
     * removed, so "Núñez" becomes "Nunez". Any char still outside the printable range 32–126
     * becomes '?'.
     */
    private static String ascii(String value) {
        String normalized = Normalizer.normalize(safe(value), Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        StringBuilder builder = new StringBuilder(normalized.length());
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            builder.append(c >= 32 && c <= 126 ? c : '?');
        }
        return builder.toString();
    }

    private static String pdfLiteral(String value) {
        return ascii(value).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    private static float[] resolveRectangle(SessionData session, float pageWidth) {
        if (session.x >= 0 && session.y >= 0 && session.width > 0 && session.height > 0)
            return new float[]{session.x, session.y, session.width, session.height};
        float margin = 42f, gap = 12f;
        int total = Math.max(1, Math.min(3, session.signatureTotal));
        float width = (pageWidth - margin * 2f - gap * (total - 1)) / total;
        float x = margin + (session.signatureOrder - 1) * (width + gap);
        return new float[]{x, 78f, width, 58f};
    }

    /**
     * The character limit is an estimate of width over average glyph width, with a floor of 12.
     * For w = 200 and size 7.5 it is 190 / 3.9, which rounds down to 48, so longer text is cut to
     * 45 characters plus "...", since the stamp draws ASCII alone.
     */
    private static String fit(String value, float width, float size) {
        String text = safe(value);
        int max = Math.max(12, (int) ((width - 10f) / Math.max(3.5f, size * 0.52f)));
        return text.length() <= max ? text : text.substring(0, Math.max(1, max - 3)) + "...";
    }

    /**
     * Null becomes an empty string, and CR, LF and tab become spaces before trimming, so each
     * value stays on one line.
     */
    private static String safe(String value) {
        if (value == null) return "";
        return value.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').trim();
    }
}
