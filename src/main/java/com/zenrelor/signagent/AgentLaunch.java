/*
 * Turns a launch link into the server base, session id and token the agent needs, throwing
 * IllegalArgumentException with a Spanish message at the first check that fails. parse checks the
 * scheme, then the command, then decodes the query and validates the three required values in
 * turn. Only after every check passes does it call the constructor, which strips trailing slashes
 * from the server base so that appending "/path" later gives a single slash.
 */
package com.zenrelor.signagent;

import java.net.URI;
import java.util.Map;

/** Parameters received from a quantumsoftsign://sign link. */
final class AgentLaunch {
    final String serverBase;
    final String sessionId;
    final String token;
    private AgentLaunch(String serverBase, String sessionId, String token) {
        this.serverBase = trimSlash(serverBase);
        this.sessionId = sessionId;
        this.token = token;
    }
    static AgentLaunch parse(String link) {
        if (link == null || link.isBlank()) throw new IllegalArgumentException("No se recibió la sesión de firma.");
        URI uri = URI.create(link.trim());
        if (!"quantumsoftsign".equalsIgnoreCase(uri.getScheme())) {
            throw new IllegalArgumentException("El enlace no pertenece al firmador Zenrelor.");
        }
        String command = uri.getHost();
        if (command == null || command.isBlank()) command = uri.getPath();
        if (command != null) command = command.replace("/", "");
        if (!"sign".equalsIgnoreCase(command)) {
            throw new IllegalArgumentException("La acción solicitada no es válida.");
        }
        // The raw, still-encoded query is passed, so FormCodec does the percent-decoding.
        Map<String, String> p = FormCodec.decode(uri.getRawQuery());
        String server = required(p, "server");
        String session = required(p, "session");
        String token = required(p, "token");

        URI serverUri = URI.create(server);
        String scheme = serverUri.getScheme() == null ? "" : serverUri.getScheme().toLowerCase();
        String host = serverUri.getHost() == null ? "" : serverUri.getHost().toLowerCase();
        boolean local = host.equals("localhost") || host.equals("127.0.0.1") || host.equals("[::1]");
        // Accepts https from any host, or plain http only for the three loopback names above; a
        // missing scheme becomes "" and is rejected.
        if (!scheme.equals("https") && !(scheme.equals("http") && local)) {
            throw new IllegalArgumentException("Por seguridad, el sistema debe usar HTTPS. HTTP solo se permite en localhost.");
        }
        // The session must be 32 to 64 hex characters, so it needs no escaping when appended to
        // the session URL or used in a lock filename.
        if (!session.matches("[a-fA-F0-9]{32,64}")) {
            throw new IllegalArgumentException("Identificador de sesión inválido.");
        }
        // The token must be 40 to 120 characters from letters, digits, '_' and '-'.
        if (!token.matches("[A-Za-z0-9_-]{40,120}")) {
            throw new IllegalArgumentException("Token de sesión inválido.");
        }
        return new AgentLaunch(server, session, token);
    }
    /**
     * Returns the trimmed value; a missing or whitespace-only key fails with that key named in the
     * message.
     */
    private static String required(Map<String,String> p, String key) {
        String value = p.get(key);
        if (value == null || value.isBlank()) throw new IllegalArgumentException("Falta el parámetro " + key + ".");
        return value.trim();
    }
    private static String trimSlash(String value) {
        String out = value.trim();
        while (out.endsWith("/")) out = out.substring(0, out.length()-1);
        return out;
    }
}
