/*
 * Rewrites an unsigned, unencrypted PDF through PDFBox into documento_normalizado.pdf beside the
 * source, and checks that the rewrite still loads with at least one page before moving it into
 * place. Encrypted or already signed documents are returned as they are, since a full rewrite
 * would change bytes that existing signatures cover. Exceptions that are not IOExceptions are
 * wrapped in one.
 */
package com.zenrelor.signagent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.pdfbox.pdmodel.PDDocument;

final class PdfNormalizer {

    private PdfNormalizer() {
    }

    /**
     * Returns the path the caller should sign, which is either the source itself or the normalized
     * copy.
     */
    static Path normalizeIfUnsigned(Path source) throws IOException {
        PDDocument document = null;
        try {
            document = PDDocument.load(source.toFile());
            if (document.isEncrypted() || !document.getSignatureDictionaries().isEmpty()) {
                return source;
            }
            // Both files sit in the source's directory, and stale copies from an earlier run are
            // deleted first.
            Path output = source.getParent().resolve("documento_normalizado.pdf");
            Path temporary = source.getParent().resolve("documento_normalizado.tmp.pdf");
            Files.deleteIfExists(temporary);
            Files.deleteIfExists(output);
            // The file is saved under a temporary name and moved only after validation, so output
            // never holds a half-written or empty file.
            document.save(temporary.toFile());
            // Setting document to null keeps the finally block from closing it a second time.
            document.close();
            document = null;
            PDDocument check = null;
            try {
                check = PDDocument.load(temporary.toFile());
                if (check.getNumberOfPages() <= 0) {
                    throw new IOException("El PDF normalizado no contiene páginas.");
                }
            } finally {
                if (check != null) {
                    try {
                        check.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            Files.move(temporary, output, StandardCopyOption.REPLACE_EXISTING);
            AgentLog.info("PDF sin firmas normalizado antes de la primera firma digital: " + output.getFileName());
            return output;
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception exception) {
            throw new IOException("No fue posible normalizar el PDF antes de firmar.", exception);
        } finally {
            if (document != null) {
                try {
                    document.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
