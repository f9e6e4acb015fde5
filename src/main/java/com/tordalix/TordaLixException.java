/*
 * Unchecked error that carries a kind (input, transport, protocol or api as used here), a code, an
 * optional HTTP status and an uncertain flag that the client sets on some failed non-GET requests.
 */
package com.tordalix;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TordaLixException extends RuntimeException {
    public final String kind; public final String code; public final Integer status; public final boolean uncertain;
    /**
     * The message is "TordaLix kind: code" with no cause; suppression is disabled and the stack
     * trace is kept.
     */
    TordaLixException(String kind, String code, Integer status, boolean uncertain) { super("TordaLix " + kind + ": " + code, null, false, true); this.kind=kind; this.code=code; this.status=status; this.uncertain=uncertain; }
    static TordaLixException input(String code) { return new TordaLixException("input", code, null, false); }
    /**
     * Returns a read-only map with the four fields in a fixed order; status is null for failures
     * that have no response.
     */
    public Map<String,Object> diagnostics() { Map<String,Object> d=new LinkedHashMap<>(); d.put("kind",kind); d.put("code",code); d.put("status",status); d.put("uncertain",uncertain); return Collections.unmodifiableMap(d); }
    public String toString(){return getMessage();}
}
