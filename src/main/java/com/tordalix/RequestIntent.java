/*
 * Holds one pending mutating request as immutable fields and converts it to and from a versioned
 * JSON document. exportPrivate writes all eight fields as a JSON object, with the body as UTF-8
 * text. importPrivate checks that exact shape before rebuilding an instance through the
 * package-private constructor. Every failure in either direction surfaces as the same
 * invalid_intent input error, so callers cannot tell which check failed.
 */
package com.tordalix;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Exportable record of one pending mutating request: operation, path, JSON body,
 * idempotency key, scope and headers. Import rebuilds the intent with the original key. */
public final class RequestIntent {
    final String operation;
    final String path;
    final String key;
    final String scope;
    final byte[] body;
    final Map<String, String> headers;
    final Instant createdAt;

    RequestIntent(String operation, String path, byte[] body, String key, String scope,
                  Map<String, String> headers, Instant createdAt) {
        this.operation = operation;
        this.path = path;
        // Copies the array so that later writes to the caller's buffer cannot change the stored
        // body.
        this.body = body.clone();
        this.key = key;
        this.scope = scope;
        // Copies into a LinkedHashMap to keep insertion order, then wraps it read-only; export
        // writes this view.
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers));
        this.createdAt = createdAt;
    }

    public byte[] exportPrivate() {
        try {
            var map = new LinkedHashMap<String, Object>();
            // Export always writes version 1, the only version importPrivate accepts.
            map.put("version", 1);
            map.put("operation", operation);
            map.put("path", path);
            map.put("body", new String(body, StandardCharsets.UTF_8));
            map.put("idempotencyKey", key);
            map.put("scope", scope);
            map.put("headers", headers);
            map.put("createdAt", createdAt.toString());
            return Protocol.JSON.writeValueAsBytes(map);
        } catch (Exception e) {
            throw TordaLixException.input("invalid_intent");
        }
    }

    public static RequestIntent importPrivate(byte[] data) {
        try {
            // Rejects null or input over 131,072 bytes before any parsing; the thrown Exception is
            // caught below and becomes invalid_intent.
            if (data == null || data.length > 131_072) throw new Exception();
            JsonNode node = Protocol.parse(data);
            Set<String> keys = new HashSet<>();
            node.fieldNames().forEachRemaining(keys::add);
            // The field set must match exactly, so a missing or extra field fails; version must be
            // an integral 1, so 1.0 or "1" is rejected.
            if (!keys.equals(new HashSet<>(Arrays.asList("version", "operation", "path", "body",
                    "idempotencyKey", "scope", "headers", "createdAt")))
                    || !node.path("version").isIntegralNumber() || node.path("version").asInt() != 1
                    || !node.path("headers").isObject()) throw new Exception();
            for (String k : Arrays.asList("operation", "path", "body", "idempotencyKey", "scope", "createdAt")) {
                if (!node.path(k).isTextual()) throw new Exception();
            }
            byte[] body = node.path("body").asText().getBytes(StandardCharsets.UTF_8);
            // The 16,384-byte cap applies to the UTF-8 encoding: 6,000 three-byte characters make
            // 18,000 bytes and fail.
            if (body.length > 16384) throw new Exception();
            var headers = new LinkedHashMap<String, String>();
            var fields = node.path("headers").fields();
            while (fields.hasNext()) {
                var field = fields.next();
                // A non-string header value such as a number or null fails the whole import rather
                // than being converted.
                if (!field.getValue().isTextual()) throw new Exception();
                headers.put(field.getKey(), field.getValue().asText());
            }
            return new RequestIntent(
                    node.path("operation").asText(),
                    node.path("path").asText(),
                    body,
                    Protocol.key(node.path("idempotencyKey").asText()),
                    node.path("scope").asText(),
                    headers,
                    Protocol.instant(node.path("createdAt").asText()));
        } catch (Exception e) {
            // Also maps any exception from Protocol.key or Protocol.instant to the same error.
            throw TordaLixException.input("invalid_intent");
        }
    }

    @Override
    public String toString() {
        // Returns a fixed label so that logging an intent never prints its body, key or headers.
        return "TordaLix.RequestIntent [private]";
    }
}
