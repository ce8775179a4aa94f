/*
 * STAND-IN for the audit server ("Sistema de Auditoría"), which cannot be had here. It is not part
 * of the agent: a small HTTP server on the JDK alone, bound to the loopback address, that does the
 * server's side of one signing session for a PDF it is given. It makes a random session id and
 * token, prints the launch link, answers session.php with the session fields and the PDF's
 * SHA-256, serves the PDF, takes the multipart upload (checking session and hash, saving the
 * signed PDF) and prints what error.php receives. Every request needs the bearer token.
 *
 * java stubs/AuditServerStandIn.java documento.pdf [--port N] [--out firmado.pdf]
 *     [--institution T] [--title T] [--complaint-code T] [--signer-name T] [--signer-id T]
 *     [--order N] [--total N] [--max-bytes N] [--return-url U]
 *     [--page N] [--x F] [--y F] [--width F] [--height F]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AuditServerStandIn {
    private final Path pdf;
    private final Path out;
    private final Map<String, String> options;
    private final String sessionId;
    private final String token;
    private String base;
    private int completed;

    private AuditServerStandIn(Path pdf, Map<String, String> options) {
        this.pdf = pdf;
        this.options = options;
        String name = pdf.getFileName().toString().replaceFirst("(?i)\\.pdf$", "");
        this.out = options.containsKey("out") ? Path.of(options.get("out")) : pdf.toAbsolutePath().resolveSibling(name + "_firmado.pdf");
        SecureRandom random = new SecureRandom();
        byte[] id = new byte[16];
        random.nextBytes(id);
        this.sessionId = HexFormat.of().formatHex(id);
        byte[] secret = new byte[48];
        random.nextBytes(secret);
        this.token = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length % 2 == 0) {
            System.err.println("Uso: java stubs/AuditServerStandIn.java documento.pdf [--opcion valor]...");
            System.exit(2);
        }
        Map<String, String> options = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i += 2) options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        AuditServerStandIn server = new AuditServerStandIn(Path.of(args[0]), options);
        server.start(Integer.parseInt(options.getOrDefault("port", "0")));
    }

    private void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/firma_local/", this::handle);
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        System.out.println("Servidor de auditoría de prueba en " + base);
        System.out.println("quantumsoftsign://sign?server=" + enc(base) + "&session=" + enc(sessionId) + "&token=" + enc(token));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = decode(ex.getRequestURI().getRawQuery());
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                answer(ex, 401, form("ok", "0", "message", "Token de sesión inválido."));
            } else if (path.equals("/firma_local/session.php") && ex.getRequestMethod().equals("GET")) {
                if (!sessionId.equals(query.get("session"))) answer(ex, 404, form("ok", "0", "message", "Sesión de firma desconocida."));
                else answer(ex, 200, session());
            } else if (path.equals("/firma_local/download.php") && ex.getRequestMethod().equals("GET")) {
                if (!sessionId.equals(query.get("session"))) answer(ex, 404, form("ok", "0", "message", "Sesión de firma desconocida."));
                else send(ex, 200, "application/pdf", Files.readAllBytes(pdf));
            } else if (path.equals("/firma_local/upload.php") && ex.getRequestMethod().equals("POST")) {
                upload(ex);
            } else if (path.equals("/firma_local/error.php") && ex.getRequestMethod().equals("POST")) {
                Map<String, String> p = decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                System.out.println("error.php: sesión=" + p.get("session") + " mensaje=" + p.get("message"));
                answer(ex, 200, form("ok", "1"));
            } else {
                answer(ex, 404, form("ok", "0", "message", "Ruta desconocida."));
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer(ex, 500, form("ok", "0", "message", String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    private String session() throws Exception {
        Map<String, String> v = new LinkedHashMap<>();
        v.put("ok", "1");
        v.put("institution", options.getOrDefault("institution", "Sistema Integrado de Auditoría"));
        v.put("document_title", options.getOrDefault("title", pdf.getFileName().toString()));
        v.put("complaint_code", options.getOrDefault("complaint-code", ""));
        v.put("signer_name", options.getOrDefault("signer-name", "Firmante de prueba"));
        v.put("signer_identification", options.getOrDefault("signer-id", ""));
        v.put("signature_order", options.getOrDefault("order", "1"));
        v.put("signature_total", options.getOrDefault("total", "1"));
        v.put("sha256", sha256(Files.readAllBytes(pdf)));
        v.put("max_bytes", options.getOrDefault("max-bytes", String.valueOf(30L * 1024 * 1024)));
        v.put("download_url", base + "/firma_local/download.php?session=" + sessionId);
        v.put("upload_url", base + "/firma_local/upload.php");
        v.put("return_url", options.getOrDefault("return-url", ""));
        v.put("page", options.getOrDefault("page", "1"));
        v.put("x", options.getOrDefault("x", "340"));
        v.put("y", options.getOrDefault("y", "60"));
        v.put("width", options.getOrDefault("width", "220"));
        v.put("height", options.getOrDefault("height", "70"));
        return encode(v);
    }

    private void upload(HttpExchange ex) throws Exception {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) {
            answer(ex, 400, form("ok", "0", "message", "Se esperaba multipart/form-data."));
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        byte[] signed = null;
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] delimiter = ("\r\n--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        // The body is read as if it began with CRLF, so every part lies between two delimiters.
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        int from = indexOf(all, delimiter, 0);
        while (from >= 0) {
            int partStart = from + delimiter.length;
            if (partStart + 2 > all.length || (all[partStart] == '-' && all[partStart + 1] == '-')) break;
            int next = indexOf(all, delimiter, partStart);
            if (next < 0) break;
            String part = new String(all, partStart, next - partStart, StandardCharsets.ISO_8859_1);
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, Math.max(0, headersEnd)));
            if (headersEnd >= 0 && name.find()) {
                byte[] content = Arrays.copyOfRange(all, partStart + headersEnd + 4, next);
                if (name.group(1).equals("signed_pdf")) signed = content;
                else fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            from = next;
        }
        if (!sessionId.equals(fields.get("session"))) {
            answer(ex, 400, form("ok", "0", "message", "La sesión del PDF firmado no corresponde."));
        } else if (signed == null || !sha256(signed).equalsIgnoreCase(fields.getOrDefault("signed_sha256", ""))) {
            answer(ex, 400, form("ok", "0", "message", "La huella del PDF firmado no coincide."));
        } else {
            Files.write(out, signed);
            completed++;
            System.out.println("PDF firmado guardado en " + out + " (" + signed.length + " bytes)");
            fields.forEach((k, value) -> { if (k.startsWith("certificate_") || k.equals("signature_count")) System.out.println("  " + k + " = " + value); });
            String total = options.getOrDefault("total", "1");
            answer(ex, 200, form("ok", "1", "message", "Firma incorporada al expediente.", "completed", String.valueOf(completed), "total", total));
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static String form(String... pairs) {
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        return encode(values);
    }

    private static String encode(Map<String, String> values) {
        StringJoiner body = new StringJoiner("&");
        values.forEach((k, value) -> body.add(enc(k) + "=" + enc(value)));
        return body.toString();
    }

    private static Map<String, String> decode(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return values;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/x-www-form-urlencoded; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
