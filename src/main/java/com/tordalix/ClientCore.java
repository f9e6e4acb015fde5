/*
 * Base for API clients that turns a named operation into an HTTP request under one public page or
 * one workspace, sends it through OkHttp, and checks the reply strictly before mapping it to the
 * caller's type. call builds the path, query and body from the route spec in Protocol and hands
 * them to send. prepare captures an idempotent request as a RequestIntent, and execute re-checks
 * that intent before replaying it through send. send admits at most 32 unfinished requests, arms a
 * deadline on the shared timer thread and completes a CompletableFuture from the OkHttp callback.
 * After close, every send throws client_closed.
 */
package com.tordalix;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CookieJar;
import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

public abstract class ClientCore implements AutoCloseable {
    /**
     * The semaphore counts requests from admission until their callback finishes; send uses
     * tryAcquire, so the 33rd concurrent request fails at once with client_busy instead of
     * waiting. One daemon timer thread serves the deadlines of all calls, and closed is volatile
     * so that send on any thread sees close.
     */
    private final String root, scope, scopeId; private final boolean publicClient; private final Map<String,String> headers; private final ClientOptions options; private final OkHttpClient http; private final Semaphore active=new Semaphore(32); private final ScheduledExecutorService timers=Executors.newSingleThreadScheduledExecutor(r->{Thread t=new Thread(r,"tordalix-deadline"); t.setDaemon(true); return t;}); private volatile boolean closed;
    /**
     * Server error codes in this set are passed to callers as they are; any other code is reported
     * as api_error and, for a non-GET request, is also marked uncertain.
     */
    private static final Set<String> SAFE=new HashSet<>(Arrays.asList("booking_page_paused booking_access_in_use contact_changed validation_failed synthetic_email_required unauthorized forbidden scope_denied not_found invalid_input invalid_query invalid_cursor invalid_limit quota_exceeded unavailable credential_invalid capability_denied customer_archived idempotency_conflict capacity_conflict capacity_exceeded version_conflict catalog_in_use catalog_archived event_cursor_expired invalid_id invalid_range identity_unavailable recovery_unavailable csrf_invalid recent_auth_required secret_already_revealed idempotency_mismatch membership_changed membership_denied last_credential identity_limit identity_rate_limited membership_conflict request_key_invalid".split(" ")));
    protected static ClientOptions checkedOptions(ClientOptions options){if(options==null)throw TordaLixException.input("invalid_options");return options;}
    /**
     * The scope joins the base URL, ":public:" and the page id, so execute rejects intents
     * prepared for another page or another base URL.
     */
    protected ClientCore(String pageId, ClientOptions options) { this(Protocol.id(pageId), checkedOptions(options), true, Collections.emptyMap(), checkedOptions(options).baseUrl+":public:"+pageId); }
    protected ClientCore(String id, ClientOptions options, boolean isPublic, Map<String,String> headers, String scope) {
        // The headers are copied into a read-only map, so later changes to the caller's map do not
        // reach requests.
        this.scopeId=Protocol.id(id); this.options=checkedOptions(options); this.publicClient=isPublic; this.headers=Collections.unmodifiableMap(new LinkedHashMap<>(headers)); this.scope=scope; this.root=(isPublic?"/v1/public/pages/":"/v1/workspaces/")+id;
        // Four daemon threads run the calls and do not keep the JVM alive after the client is
        // dropped.
        ExecutorService pool=new ThreadPoolExecutor(4,4,30,TimeUnit.SECONDS,new LinkedBlockingQueue<>(),r->{Thread t=new Thread(r,"tordalix-http"); t.setDaemon(true); return t;});
        // OkHttp runs at most four calls at a time and queues the rest, while those queued calls
        // still hold their semaphore permits.
        Dispatcher dispatcher=new Dispatcher(pool); dispatcher.setMaxRequests(4); dispatcher.setMaxRequestsPerHost(4);
        // Proxies, cookies, caching, authentication challenges, connection retries and redirects
        // are all off, so each request goes out once to the configured origin; the same timeout
        // bounds each phase and the whole call.
        http=new OkHttpClient.Builder().dispatcher(dispatcher).proxy(Proxy.NO_PROXY).cookieJar(CookieJar.NO_COOKIES).cache(null).authenticator(Authenticator.NONE).proxyAuthenticator(Authenticator.NONE).retryOnConnectionFailure(false).followRedirects(false).followSslRedirects(false).callTimeout(options.timeoutMillis,TimeUnit.MILLISECONDS).connectTimeout(options.timeoutMillis,TimeUnit.MILLISECONDS).readTimeout(options.timeoutMillis,TimeUnit.MILLISECONDS).writeTimeout(options.timeoutMillis,TimeUnit.MILLISECONDS).build();
    }
    /**
     * close cancels queued and running calls, shuts down the pool, drops pooled connections and
     * stops the timer thread, so pending deadlines never fire.
     */
    @Override public final String toString(){return "TordaLix client [credentials redacted]";} @Override public void close(){closed=true;http.dispatcher().cancelAll();http.dispatcher().executorService().shutdown();http.connectionPool().evictAll();timers.shutdownNow();}
    /**
     * Arguments alternate key and value, so their count must be even; pairs with a null value are
     * dropped. For example, query("limit",10,"cursor",null) gives {limit=10}.
     */
    protected static Map<String,String> query(Object... pairs){Map<String,String> q=new LinkedHashMap<>(); for(int i=0;i<pairs.length;i+=2) if(pairs[i+1]!=null) q.put((String)pairs[i],String.valueOf(pairs[i+1])); return q;}
    /**
     * The contact token header is added only when contactToken is non-null; both tokens go through
     * Protocol.token first.
     */
    protected static Map<String,String> access(String bookingToken,String contactToken){Map<String,String> h=new LinkedHashMap<>(); h.put("Authorization","Booking "+Protocol.token(bookingToken)); if(contactToken!=null)h.put("X-TordaLix-Contact-Token",Protocol.token(contactToken)); return h;}
    /**
     * Rejects operations meant for the other kind of client, strips the scope prefix and fills the
     * remaining placeholders in order with validated ids. For example,
     * "/v1/workspaces/{workspaceId}/customers/{customerId}" with one id becomes "/customers/<id>";
     * with no ids, a "{" is left and invalid_id is thrown.
     */
    private String path(String op,String[] ids){JsonNode spec=Protocol.route(op); if(spec.path("public").asBoolean()!=publicClient)throw TordaLixException.input("invalid_operation"); String p=spec.path("path").asText().replace(publicClient?"/v1/public/pages/{pageId}":"/v1/workspaces/{workspaceId}",""); for(String id:ids)p=p.replaceFirst("\\{[^}]+\\}",Protocol.id(id)); if(p.contains("{"))throw TordaLixException.input("invalid_id");return p;}
    /**
     * Only routes flagged idempotent can be captured. The body is serialized against the request
     * schema now, and the creation time is stamped for the expiry check in execute.
     */
    protected RequestIntent prepare(String op,String[] ids,Object body,String key,Map<String,String> extra){JsonNode spec=Protocol.route(op);if(!spec.path("idempotent").asBoolean())throw TordaLixException.input("unsafe_replay");return new RequestIntent(op,path(op,ids),Protocol.body(body,spec.get("request")),Protocol.key(key),scope,extra,Instant.now());}
    protected <T> CompletableFuture<T> execute(RequestIntent intent,Class<T> type){
        // Each rule from prepare is checked again against the current route table: the scope
        // matches, the route is still idempotent and of this client's kind, and the age lies in
        // [0, 24h). The path is rebuilt from the 32-hex ids it contains and must match exactly.
        // The body is re-parsed and re-validated and the key is re-checked. The headers must equal
        // exactly what access would build: only Authorization for public calls, plus the contact
        // token for bookPublic, and no headers at all for workspace clients.
        if(intent==null||!scope.equals(intent.scope))throw TordaLixException.input("intent_scope_mismatch");JsonNode spec=Protocol.route(intent.operation);if(!spec.path("idempotent").asBoolean()||spec.path("public").asBoolean()!=publicClient)throw TordaLixException.input("unsafe_replay");Duration age=Duration.between(intent.createdAt,Instant.now());if(age.compareTo(Duration.ofHours(24))>=0)throw TordaLixException.input("intent_expired");if(age.isNegative())throw TordaLixException.input("invalid_intent_timestamp");List<String> ids=new ArrayList<>();Matcher m=Pattern.compile("[0-9a-f]{32}").matcher(intent.path);while(m.find())ids.add(m.group());if(!path(intent.operation,ids.toArray(new String[0])).equals(intent.path))throw TordaLixException.input("invalid_intent");JsonNode b=Protocol.parse(intent.body);if(!Protocol.valid(b,spec.get("request"),0))throw TordaLixException.input("invalid_intent");Protocol.body(b,spec.get("request"));Protocol.key(intent.key);Map<String,String>expected=publicClient?access(intent.headers.getOrDefault("Authorization","").replaceFirst("^Booking ",""),intent.operation.equals("bookPublic")?intent.headers.get("X-TordaLix-Contact-Token"):null):Collections.emptyMap();if(!intent.headers.equals(expected)||(publicClient&&intent.operation.equals("bookPublic")&&!intent.headers.containsKey("X-TordaLix-Contact-Token")))throw TordaLixException.input("invalid_intent");
        // A replay sends no query parameters; the stored headers are applied as extras.
        return send(intent.operation,intent.path,Collections.emptyMap(),intent.body,intent.key,intent.headers,type);
    }
    /**
     * The query is validated against the route and then copied, so the map sent is independent of
     * the caller's.
     */
    protected <T> CompletableFuture<T> call(String op,String[] ids,Object body,Map<String,String> q,String key,Map<String,String> extra,Class<T> type){JsonNode spec=Protocol.route(op);Protocol.query(spec,q);return send(op,path(op,ids),new LinkedHashMap<>(q),Protocol.body(body,spec.get("request")),key,extra,type);}
    /**
     * The permit is released in onFailure or in onResponse's finally, or at once if the request
     * cannot be built or its timer scheduled. Extra headers are applied
     * last and override client headers. Identity encoding keeps the bytes read comparable with
     * Content-Length. The one-shot body refuses a second write, so OkHttp cannot resend it.
     */
    private <T> CompletableFuture<T> send(String op,String path,Map<String,String> q,byte[] body,String key,Map<String,String> extra,Class<T> type){ if(closed)throw TordaLixException.input("client_closed"); if(!active.tryAcquire())throw new TordaLixException("transport","client_busy",null,false); try{ JsonNode spec=Protocol.route(op); boolean mutation=!spec.path("method").asText().equals("GET"); HttpUrl.Builder url=HttpUrl.get(options.baseUrl+root+path).newBuilder(); for(Map.Entry<String,String> e:q.entrySet())url.addQueryParameter(e.getKey(),e.getValue()); Request.Builder rb=new Request.Builder().url(url.build()).header("Accept","application/json").header("Accept-Encoding","identity").header("Cache-Control","no-store").header("User-Agent","tordalix-jvm/0.1.1"); for(Map.Entry<String,String> e:headers.entrySet())rb.header(e.getKey(),e.getValue()); for(Map.Entry<String,String> e:extra.entrySet())rb.header(e.getKey(),e.getValue()); if(key!=null)rb.header("Idempotency-Key",Protocol.key(key)); RequestBody payload=body==null?null:new RequestBody(){private final AtomicBoolean used=new AtomicBoolean();public MediaType contentType(){return MediaType.get("application/json");}public long contentLength(){return body.length;}public boolean isOneShot(){return true;}public void writeTo(BufferedSink sink)throws IOException{if(!used.compareAndSet(false,true))throw new IOException("TordaLix request already sent");sink.write(body);}};
    // Non-GET requests count as mutations, so their timeouts are marked uncertain because the
    // server may already have acted. Cancelling the returned future also cancels the HTTP call.
    // The timer fails the future with a timeout and cancels the call, and it is itself cancelled
    // once the future completes by any path.
    Call call=http.newCall(rb.method(spec.path("method").asText(),payload).build()); CompletableFuture<T> result=new CompletableFuture<T>(){@Override public boolean cancel(boolean interrupt){boolean changed=super.cancel(interrupt);if(changed)call.cancel();return changed;}}; long deadline=System.nanoTime()+TimeUnit.MILLISECONDS.toNanos(options.timeoutMillis); ScheduledFuture<?> timer=timers.schedule(()->{result.completeExceptionally(new TordaLixException("transport","timeout",null,mutation));call.cancel();},options.timeoutMillis,TimeUnit.MILLISECONDS); result.whenComplete((v,e)->timer.cancel(false));
    // The permit is released before the future fails; a failure at or after the deadline is
    // reported as timeout, and any other as request_failed.
    call.enqueue(new Callback(){public void onFailure(Call c,IOException e){active.release();result.completeExceptionally(new TordaLixException("transport",System.nanoTime()>=deadline?"timeout":"request_failed",null,mutation));}
        // This rejects 3xx, media other than JSON or problem+json, problem+json on 2xx, and
        // non-identity encoding. Each read is capped at limit+1 minus bytes already held, so at
        // most one byte past the limit is read: with a limit of 1000 and 999 held, a read takes at
        // most 2. An unknown length (-1) skips the length checks. An error body must use the
        // error-object shape or the problem shape with a matching status. Success needs the
        // route's exact status, a valid body and no-store caching on public, customer, usage and
        // maintenance paths. Protocol errors on mutations are marked uncertain.
        public void onResponse(Call c,Response response){ try(Response r=response){ int status=r.code(); String media=r.header("Content-Type","").split(";",2)[0].trim().toLowerCase(Locale.ROOT); if((status>=300&&status<400)||(!media.equals("application/json")&&!media.equals("application/problem+json"))||(status>=200&&status<300&&!media.equals("application/json"))||!r.header("Content-Encoding","identity").equalsIgnoreCase("identity"))throw new TordaLixException("protocol","invalid_response",status,mutation); if(r.body()==null||r.body().contentLength()>options.maxResponseBytes)throw new TordaLixException("protocol","response_too_large",status,mutation); ByteArrayOutputStream buffer=new ByteArrayOutputStream(); try(InputStream stream=r.body().byteStream()){byte[] chunk=new byte[8192];int n;while((n=stream.read(chunk,0,Math.min(chunk.length,options.maxResponseBytes+1-buffer.size())))!=-1){buffer.write(chunk,0,n);if(buffer.size()>options.maxResponseBytes)throw new TordaLixException("protocol","response_too_large",status,mutation);if(System.nanoTime()>=deadline)throw new TordaLixException("transport","timeout",null,mutation);}} if(r.body().contentLength()!=-1&&buffer.size()!=r.body().contentLength())throw new TordaLixException("protocol","incomplete_response",status,mutation); JsonNode data=Protocol.parse(buffer.toByteArray()); if(status<200||status>=300){String code=null; if(data.path("error").isObject()&&data.path("error").path("code").isTextual()&&data.path("error").path("message").isTextual())code=data.path("error").path("code").asText(); else if(data.path("type").asText().equals("urn:tordalix:problem")&&data.path("status").asInt()==status&&data.path("code").isTextual())code=data.path("code").asText(); if(code==null)throw new TordaLixException("protocol","invalid_error",status,mutation); throw new TordaLixException("api",SAFE.contains(code)?code:"api_error",status,mutation&&(status>=500||!SAFE.contains(code)));} if(status!=spec.path("status").asInt()||!Protocol.valid(data,spec.path("response"),0)||((publicClient||path.startsWith("/customers")||path.startsWith("/usage")||path.startsWith("/maintenance"))&&!r.header("Cache-Control","").equals("no-store")))throw new TordaLixException("protocol","invalid_response",status,mutation); Protocol.relations(op,path,q,body,data,scopeId); T value=Protocol.JSON.treeToValue(data,type); if(System.nanoTime()>=deadline)throw new TordaLixException("transport","timeout",null,mutation); result.complete(value); }catch(TordaLixException e){result.completeExceptionally(new TordaLixException(e.kind,e.code,e.status,e.uncertain||(mutation&&e.kind.equals("protocol"))));}catch(Exception e){result.completeExceptionally(new TordaLixException("protocol","invalid_response",null,mutation));}finally{active.release();} }
    });return result; }catch(RuntimeException e){active.release();throw e;} }
}
