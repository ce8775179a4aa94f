/*
 * Reads and writes application/x-www-form-urlencoded text in UTF-8, the form in which the launch
 * link's query and every server exchange carry their fields. decode keeps the order of the pairs,
 * a later duplicate key replaces the earlier value, and a pair without '=' gets an empty value;
 * null or empty text gives an empty map. encode writes the pairs in the map's own order.
 */
package com.zenrelor.signagent;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

final class FormCodec {
    private FormCodec() {
    }

    static Map<String, String> decode(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return values;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    static String encode(Map<String, String> values) {
        StringJoiner out = new StringJoiner("&");
        for (Map.Entry<String, String> e : values.entrySet()) {
            String value = e.getValue() == null ? "" : e.getValue();
            out.add(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
        return out.toString();
    }
}
