/*
 * Parses the form-encoded session reply from the server into fixed fields for one signing step.
 * fromResponse fails first if the reply's "ok" is not "1", and then the constructor reads each key
 * with a default. Only the two URLs are required. The hash format and the order/total bounds are
 * checked after every field has been read, so one bad value rejects the whole session.
 */
package com.zenrelor.signagent;

import java.util.Map;

final class SessionData {
    final String institution;
    final String documentTitle;
    final String complaintCode;
    final String signerName;
    final String signerIdentification;
    final int signatureOrder;
    final int signatureTotal;
    final String expectedSha256;
    final long maxBytes;
    final String downloadUrl;
    final String uploadUrl;
    final String returnUrl;
    final int page;
    final float x;
    final float y;
    final float width;
    final float height;

    private SessionData(Map<String, String> values) {
        // get falls back only when a key is absent. A key that is present but empty, such as
        // "institution=", keeps the empty string.
        institution = get(values, "institution", "Sistema Integrado de Auditoría");
        documentTitle = get(values, "document_title", "Documento de Denuncias");
        complaintCode = get(values, "complaint_code", "");
        signerName = get(values, "signer_name", "");
        signerIdentification = get(values, "signer_identification", "");
        signatureOrder = intValue(values, "signature_order", 1);
        signatureTotal = intValue(values, "signature_total", 1);
        // The value is lowercased before the check, so an uppercase hex hash is accepted and then
        // stored in lowercase.
        expectedSha256 = get(values, "sha256", "").toLowerCase();
        // The default is 30 MiB, that is 31,457,280 bytes.
        maxBytes = longValue(values, "max_bytes", 30L * 1024L * 1024L);
        downloadUrl = required(values, "download_url");
        uploadUrl = required(values, "upload_url");
        returnUrl = get(values, "return_url", "");
        page = intValue(values, "page", -1);
        x = floatValue(values, "x", -1f);
        y = floatValue(values, "y", -1f);
        width = floatValue(values, "width", -1f);
        height = floatValue(values, "height", -1f);
        // The hash must be exactly 64 lowercase hex digits. Since the default is empty, a missing
        // "sha256" key always fails this check.
        if (!expectedSha256.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("La sesión no contiene una huella SHA-256 válida.");
        }
        // Both values must be between 1 and 50, and order must not exceed total. For example,
        // order 3 with total 2 is rejected.
        if (signatureOrder < 1 || signatureOrder > 50 || signatureTotal < 1
                || signatureTotal > 50 || signatureOrder > signatureTotal) {
            throw new IllegalArgumentException("El orden del circuito de firma no es válido.");
        }
    }

    static SessionData fromResponse(String response) {
        Map<String, String> values = FormCodec.decode(response);
        // When the server reports failure, its own "message" text becomes the exception text, with
        // a generic message used if it sends none.
        if (!"1".equals(values.get("ok"))) {
            throw new IllegalArgumentException(get(values, "message",
                    "El servidor rechazó la sesión de firma."));
        }
        return new SessionData(values);
    }

    private static String required(Map<String, String> values, String key) {
        String value = values.get(key);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Falta el dato requerido: " + key + ".");
        }
        return value;
    }

    private static String get(Map<String, String> values, String key, String fallback) {
        String value = values.get(key);
        return value == null ? fallback : value;
    }

    /**
     * An empty or malformed number falls back to the default without raising an error, so
     * "page=abc" gives -1.
     */
    private static int intValue(Map<String, String> values, String key, int fallback) {
        try { return Integer.parseInt(get(values, key, String.valueOf(fallback))); }
        catch (NumberFormatException ignored) { return fallback; }
    }

    private static long longValue(Map<String, String> values, String key, long fallback) {
        try { return Long.parseLong(get(values, key, String.valueOf(fallback))); }
        catch (NumberFormatException ignored) { return fallback; }
    }

    private static float floatValue(Map<String, String> values, String key, float fallback) {
        try { return Float.parseFloat(get(values, key, String.valueOf(fallback))); }
        catch (NumberFormatException ignored) { return fallback; }
    }
}
