/*
 * Validates the settings every client is built from: the base URL is reduced to scheme plus
 * authority, and the timeout and the response size limit are range-checked.
 */
package com.tordalix;

import java.net.URI;

public final class ClientOptions {
    public final String baseUrl; public final long timeoutMillis; public final int maxResponseBytes;
    public ClientOptions() { this("https://api.scheduler.example", 10_000, 1_048_576); }
    public ClientOptions(String baseUrl, long timeoutMillis, int maxResponseBytes) {
        String origin = null; try { URI u=new URI(baseUrl); if(!baseUrl.matches("[\\x21-\\x7e]+")||u.getHost()==null||u.getRawUserInfo()!=null||u.getRawQuery()!=null||u.getRawFragment()!=null||!("".equals(u.getRawPath())||"/".equals(u.getRawPath()))||u.getPort()<-1||u.getPort()>65535||u.getPort()==0) throw new Exception(); boolean secure="https".equals(u.getScheme()); if(!secure&&!("http".equals(u.getScheme())&&Hosts.loopback(u.getHost()))) throw new Exception(); origin=u.getScheme()+"://"+u.getRawAuthority(); } catch(Exception ignored){}
        // The timeout must be 1 to 120000 ms and the response limit 1 to 8388608 bytes.
        if(origin==null) throw TordaLixException.input("invalid_base_url"); if(timeoutMillis<1||timeoutMillis>120_000||maxResponseBytes<1||maxResponseBytes>8_388_608) throw TordaLixException.input("invalid_limits");
        this.baseUrl=origin; this.timeoutMillis=timeoutMillis; this.maxResponseBytes=maxResponseBytes;
    }
    @Override public String toString(){return "TordaLix.ClientOptions [redacted]";} private static final class Hosts{ static boolean loopback(String h){return h.equals("localhost")||h.equals("127.0.0.1")||h.equals("[::1]")||h.equals("::1");}}
}
