/*
 * The server exchanges of HttpApiClient against a JDK HttpServer on localhost: what each request
 * carries, and the answers that must make it fail.
 */
package com.zenrelor.signagent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets a fresh server on a free loopback port, so the maps below start empty and hold
 * only that test's requests.
 */
class HttpApiClientTest {
    private HttpServer server;
    /**
     * For each request path this keeps the last Authorization header, raw query and body, under
     * keys such as "/u body". A later request to the same path overwrites them. A missing header
     * or query is stored as the text "null" through String.valueOf.
     */
    private final Map<String, String> seen = new ConcurrentHashMap<>();
    /**
     * Status code and body to send back for each path. A path with no entry gets 404 with
     * message=No+existe.
     */
    private final Map<String, String[]> answers = new ConcurrentHashMap<>();
    private HttpApiClient api;
    private String base;
    @TempDir Path dir;

    @BeforeEach void start() throws IOException {
        // Port 0 lets the system choose a free port, which is read back from getAddress after
        // start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            seen.put(path + " auth", String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
            seen.put(path + " query", String.valueOf(ex.getRequestURI().getQuery()));
            // ISO-8859-1 maps each byte to exactly one char, so the raw multipart bytes of an
            // upload can be searched as text without any UTF-8 decoding changing them.
            seen.put(path + " body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            String[] a = answers.getOrDefault(path, new String[]{"404", "message=No+existe"});
            byte[] body = a[1].getBytes(StandardCharsets.ISO_8859_1);
            // The length is taken from the bytes actually written. For the empty answer it is 0,
            // which makes the JDK server use chunked encoding, but it still delivers no bytes.
            ex.sendResponseHeaders(Integer.parseInt(a[0]), body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // Uses plain http on "localhost", which AgentLaunch.parse accepts only for local hosts
        // (see rejectsBadLinks).
        base = "http://localhost:" + server.getAddress().getPort();
        // The client is built through a real launch link, so its server base, session and token
        // come from parsing, just as at run time.
        api = new HttpApiClient(AgentLaunch.parse(LaunchAndSessionTest.link(base, LaunchAndSessionTest.SESSION, LaunchAndSessionTest.TOKEN)));
    }

    @AfterEach void stop() { server.stop(0); }

    /**
     * Points download_url and upload_url at /d and /u on this server, and caps downloads at
     * maxBytes.
     */
    private SessionData session(long maxBytes) {
        return SessionData.fromResponse("ok=1&sha256=" + LaunchAndSessionTest.SHA + "&max_bytes=" + maxBytes
                + "&download_url=" + base + "/d&upload_url=" + base + "/u&total=2");
    }

    @Test void fetchesSessionWithBearerToken() throws Exception {
        answers.put("/firma_local/session.php", new String[]{"200", "ok=1&signer_name=Ana&sha256=" + LaunchAndSessionTest.SHA + "&download_url=d&upload_url=u"});
        assertEquals("Ana", api.fetchSession().signerName);
        assertEquals("Bearer " + LaunchAndSessionTest.TOKEN, seen.get("/firma_local/session.php auth"));
        assertEquals("session=" + LaunchAndSessionTest.SESSION, seen.get("/firma_local/session.php query"));
        answers.put("/firma_local/session.php", new String[]{"403", "message=Caducada"});
        // On a non-2xx answer, the server's message and the status are joined as "message [HTTP
        // status]".
        assertEquals("Caducada [HTTP 403]", assertThrows(IOException.class, api::fetchSession).getMessage());
    }

    @Test void downloadsWithinSizeLimitOnly() throws Exception {
        // The body is 18 bytes, so it fits under a limit of 1000 but must be refused under
        // session(5).
        answers.put("/d", new String[]{"200", "%PDF-1.4 contenido"});
        Path target = dir.resolve("in.pdf");
        api.download(session(1000), target);
        assertEquals("%PDF-1.4 contenido", Files.readString(target));
        assertThrows(IOException.class, () -> api.download(session(5), dir.resolve("big.pdf")));
        answers.put("/d", new String[]{"200", ""});
        assertThrows(IOException.class, () -> api.download(session(1000), dir.resolve("empty.pdf")));
        answers.put("/d", new String[]{"500", "fallo"});
        assertTrue(assertThrows(IOException.class, () -> api.download(session(1000), dir.resolve("e.pdf"))).getMessage().contains("HTTP 500"));
    }

    @Test void uploadsSignedPdfAndRequiresOk() throws Exception {
        // The content holds "\r\n--x", which looks like a multipart delimiter. The last expected
        // part checks that the file still arrives whole, followed by its closing CRLF.
        Path signed = Files.write(dir.resolve("firmado.pdf"), "%PDF firmado \r\n--x".getBytes(StandardCharsets.ISO_8859_1));
        CertificateChoice cert = SigningTest.choice(SigningTest.keyAndCertificate("CN=Ana Prueba, SERIALNUMBER=0912345678"));
        answers.put("/u", new String[]{"200", "ok=1&message=Recibido&completed=1&total=2"});
        Map<String, String> out = api.upload(session(1000), signed, cert, 3);
        assertEquals("Recibido", out.get("message"));
        String body = seen.get("/u body");
        // Each expected piece is a part header's tail, the blank line, then the field value, so
        // each field must be its own form-data part.
        for (String part : List.of("name=\"session\"\r\n\r\n" + LaunchAndSessionTest.SESSION, "name=\"signed_sha256\"\r\n\r\n" + Hashing.sha256(signed),
                "name=\"certificate_serial\"\r\n\r\n" + cert.serialHex(), "name=\"signature_count\"\r\n\r\n3",
                "name=\"signed_pdf\"; filename=\"firmado.pdf\"\r\nContent-Type: application/pdf\r\n\r\n%PDF firmado \r\n--x\r\n"))
            assertTrue(body.contains(part), part);
        answers.put("/u", new String[]{"200", "ok=0&message=Hash+distinto"});
        // An answer with ok=0 must fail even with status 200, and the exception carries the
        // server's decoded message.
        assertEquals("Hash distinto", assertThrows(IOException.class, () -> api.upload(session(1000), signed, cert, 1)).getMessage());
        answers.put("/u", new String[]{"200", "message=Sin+ok"});
        // An answer with no ok field at all is also refused.
        assertThrows(IOException.class, () -> api.upload(session(1000), signed, cert, 1));
    }

    @Test void reportsErrorsAsForm() {
        answers.put("/firma_local/error.php", new String[]{"200", "ok=1"});
        // The '&' in the message must be percent-encoded, or decoding the body would cut the
        // message at it.
        api.reportError("No fue posible firmar & reintentar");
        Map<String, String> sent = FormCodec.decode(seen.get("/firma_local/error.php body"));
        assertEquals(LaunchAndSessionTest.SESSION, sent.get("session"));
        assertEquals("No fue posible firmar & reintentar", sent.get("message"));
        // With the server stopped, reportError must return without throwing, since any exception
        // would fail the test.
        server.stop(0);
        api.reportError("sin servidor");
    }
}
