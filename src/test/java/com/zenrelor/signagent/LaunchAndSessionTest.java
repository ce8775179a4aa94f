/*
 * The launch link, the session answer and the form codec they both read through, with the rules
 * that reject a bad link or session; also the version flag, the log mask, the session lock and
 * the file hash.
 */
package com.zenrelor.signagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Its constants and link builder are shared with HttpApiClientTest and SigningTest.
 */
class LaunchAndSessionTest {
    /**
     * 32 lowercase hex characters, the session form the link rules accept.
     */
    static final String SESSION = "0123456789abcdef0123456789abcdef";
    /**
     * "tok_" plus five copies of a nine-character group gives 49 characters of letters, digits,
     * '_' and '-'.
     */
    static final String TOKEN = "tok_" + "A1b2C3d4-".repeat(5);
    /**
     * 64 lowercase hex characters, a well-formed SHA-256 text.
     */
    static final String SHA = "ab".repeat(32);

    static String link(String server, String session, String token) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("server", server); p.put("session", session); p.put("token", token);
        // FormCodec.encode percent-encodes the server URL, so its "://" and slashes cannot break
        // the query.
        return "quantumsoftsign://sign?" + FormCodec.encode(p);
    }

    @Test void versionFlagPrintsTheVersion() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        // System.out is restored in finally, so later tests print normally even if main throws.
        // trim drops the line end println adds.
        try { Main.main(new String[]{"--version"}); } finally { System.setOut(old); }
        assertEquals("Zenrelor Sign Agent 1.0.8", out.toString().trim());
    }

    @Test void parsesGoodLink() {
        // The trailing "//" is expected to be dropped, giving ".../sistema" as the base.
        AgentLaunch launch = AgentLaunch.parse(link("https://auditoria.example/sistema//", SESSION, TOKEN));
        assertEquals("https://auditoria.example/sistema", launch.serverBase);
        assertEquals(SESSION, launch.sessionId);
        assertEquals(TOKEN, launch.token);
    }

    @Test void rejectsBadLinks() {
        String[] bad = {
            "otro://sign?" + link("https://a.example", SESSION, TOKEN).split("\\?")[1],
            link("https://a.example", SESSION, TOKEN).replace("//sign", "//borrar"),
            link("http://auditoria.example", SESSION, TOKEN),
            link("auditoria.example", SESSION, TOKEN),
            link("https://a.example", "abc123", TOKEN),
            link("https://a.example", SESSION + "zz", TOKEN),
            link("https://a.example", SESSION, "corto"),
            link("https://a.example", SESSION, TOKEN + "!"),
            "quantumsoftsign://sign?server=https%3A%2F%2Fa.example&session=" + SESSION,
            "",
        };
        for (String value : bad) assertThrows(IllegalArgumentException.class, () -> AgentLaunch.parse(value), value);
        // Plain http is allowed for the three loopback forms, and the port is kept in serverBase.
        for (String local : new String[]{"http://localhost:8080", "http://127.0.0.1:8080", "http://[::1]:8080"})
            assertEquals(local, AgentLaunch.parse(link(local, SESSION, TOKEN)).serverBase);
    }

    @Test void formCodecRoundTripsReservedAndAccentedText() {
        Map<String, String> values = new LinkedHashMap<>();
        // The values hold '&', '=', space, '%', '+' and accented letters, all of which must
        // survive encoding and decoding.
        values.put("message", "a&b=c d ñandú Núñez");
        values.put("clave con espacio", "100% + más");
        String encoded = FormCodec.encode(values);
        // URLEncoder writes a space as '+', so none may remain in the encoded text.
        assertFalse(encoded.contains(" "));
        assertEquals(values, FormCodec.decode(encoded));
        // The later "message=x" replaces the earlier "x y".
        assertEquals("x", FormCodec.decode("ok=1&message=x+y&message=x").get("message"));
        assertTrue(FormCodec.decode(null).isEmpty());
    }

    @Test void readsFullSessionAnswer() {
        // The accented letters arrive as UTF-8 percent escapes such as %C3%AD. The hash arrives in
        // upper case, and download_url carries its own encoded query, which must be decoded
        // exactly once.
        SessionData s = SessionData.fromResponse("ok=1&institution=Contralor%C3%ADa&document_title=Denuncia+7&complaint_code=EXP-7"
                + "&signer_name=Ana+N%C3%BA%C3%B1ez&signer_identification=0912345678&signature_order=2&signature_total=3&sha256=" + SHA.toUpperCase()
                + "&max_bytes=1000&download_url=http%3A%2F%2Flocalhost%2Fd%3Fs%3D1&upload_url=http%3A%2F%2Flocalhost%2Fu&return_url=&page=2&x=10.5&y=20&width=200&height=60");
        assertEquals("Contraloría", s.institution);
        assertEquals("Ana Núñez", s.signerName);
        assertEquals(2, s.signatureOrder);
        assertEquals(3, s.signatureTotal);
        // SHA is lower case, so the stored hash has been folded to lower case.
        assertEquals(SHA, s.expectedSha256);
        assertEquals(1000, s.maxBytes);
        assertEquals("http://localhost/d?s=1", s.downloadUrl);
        assertEquals(2, s.page);
        assertEquals(10.5f, s.x);
        assertEquals(60f, s.height);
    }

    @Test void rejectsBadSessions() {
        String good = "ok=1&sha256=" + SHA + "&download_url=d&upload_url=u";
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> SessionData.fromResponse("ok=0&message=Caducada"));
        assertEquals("Caducada", refused.getMessage());
        String[] bad = {
            good.replace("&download_url=d", ""), good.replace("upload_url=u", "upload_url=+"),
            good.replace(SHA, SHA.substring(1)), good.replace(SHA, "g" + SHA.substring(1)), good.replace("sha256=" + SHA + "&", ""),
            good + "&signature_order=3&signature_total=2", good + "&signature_order=0", good + "&signature_total=51",
        };
        for (String value : bad) assertThrows(IllegalArgumentException.class, () -> SessionData.fromResponse(value), value);
        // With no max_bytes the limit defaults to 30 MiB, 31457280 bytes.
        assertEquals(30L * 1024 * 1024, SessionData.fromResponse(good).maxBytes);
    }

    @Test void hashesKnownBytes(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("abc.txt"), "abc");
        // This is the well-known SHA-256 of the three bytes "abc", written in lower-case hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Hashing.sha256(file));
    }

    @Test void logMasksTheTokenAndLockIsPerSession(@TempDir Path home) throws Exception {
        String old = System.getProperty("user.home");
        // The log and lock files live under user.home, so it is pointed at the temp dir and
        // restored in finally.
        System.setProperty("user.home", home.toString());
        try {
            // The token appears twice, after "token=" and after "Bearer=". Neither copy may reach
            // the file, and the first must become [OCULTO].
            AgentLog.info("enlace token=" + TOKEN + "&session=1 Authorization: Bearer=" + TOKEN);
            String log = Files.readString(home.resolve("Zenrelor/SignAgent/logs/agent.log"), StandardCharsets.UTF_8);
            assertFalse(log.contains(TOKEN), log);
            assertTrue(log.contains("token=[OCULTO]&session=1"), log);

            AgentSessionLock first = AgentSessionLock.acquire(SESSION);
            // A second lock on the same session must fail while the first is held.
            assertThrows(Exception.class, () -> AgentSessionLock.acquire(SESSION));
            // Replacing '0' with 'f' gives a different session id, whose lock must not conflict
            // with the held one.
            AgentSessionLock.acquire(SESSION.replace('0', 'f')).close();
            first.close();
            // Once closed, the same session can be locked again.
            AgentSessionLock.acquire(SESSION).close();
        } finally {
            System.setProperty("user.home", old);
        }
    }
}
