// Stand-in routing: sends the app's fixed https hosts to the stand-in servers on this machine.
package de.telvono.rocketapp.stubs;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Routes the app's fixed HTTPS hosts to the stand-in servers on this machine (see Servers). Call {@link #start} BEFORE the app builds its OkHttpClient: the JVM
 * default ProxySelector then sends the given hosts to a local MockWebServer acting as a CONNECT tunnel
 * proxy, and the default trust store (javax.net.ssl.trustStore) trusts the stand-in's CA.
 */
public final class StubNet implements Closeable {
    private static final String CA_PROP = "stubnet.ca.pem"; // JVM-wide, so every Robolectric sandbox shares one CA
    private static volatile StubNet current;
    private static final ProxySelector SELECTOR = new ProxySelector() {
        @Override public List<Proxy> select(URI uri) {
            StubNet s = current;
            String host = String.valueOf(uri.getHost()).toLowerCase(Locale.ROOT);
            if (s == null || !s.routes.containsKey(host)) return List.of(Proxy.NO_PROXY);
            return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(s.server.getHostName(), s.server.getPort())));
        }
        @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
    };

    private final Map<String, Function<RecordedRequest, MockResponse>> routes;
    private final MockWebServer server = new MockWebServer();

    private StubNet(Map<String, Function<RecordedRequest, MockResponse>> routes) { this.routes = Map.copyOf(routes); }

    /** routes: lower-case host name -> handler (sees path+query, headers, body). Other hosts: not proxied. */
    public static synchronized StubNet start(Map<String, Function<RecordedRequest, MockResponse>> routes) throws Exception {
        HeldCertificate ca = trustedCa();
        HeldCertificate.Builder leaf = new HeldCertificate.Builder().signedBy(ca).commonName("stubnet");
        routes.keySet().forEach(leaf::addSubjectAlternativeName);
        StubNet s = new StubNet(routes);
        s.server.setProtocols(List.of(Protocol.HTTP_1_1)); // keeps a plain Host header (no HTTP/2 :authority)
        s.server.useHttps(new HandshakeCertificates.Builder().heldCertificate(leaf.build(), ca.certificate())
                .build().sslSocketFactory(), true);
        s.server.setDispatcher(new Dispatcher() {
            @Override public MockResponse peek() { // consulted before each connection's CONNECT
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
            @Override public MockResponse dispatch(RecordedRequest r) {
                if ("CONNECT".equals(r.getMethod())) return peek();
                String host = String.valueOf(r.getHeader("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
                Function<RecordedRequest, MockResponse> h = s.routes.get(host);
                return h != null ? h.apply(r) : new MockResponse().setResponseCode(404).setBody("no route: " + host);
            }
        });
        s.server.start(InetAddress.getByName("127.0.0.1"), 0);
        current = s;
        ProxySelector.setDefault(SELECTOR);
        return s;
    }


    @Override public synchronized void close() throws IOException {
        if (current == this) current = null; // SELECTOR stays installed and answers DIRECT
        server.shutdown();
    }

    /** One CA per JVM, written to a temp PKCS12 trust store named by javax.net.ssl.trustStore. */
    private static HeldCertificate trustedCa() throws Exception {
        String pem = System.getProperty(CA_PROP);
        if (pem != null) return HeldCertificate.decode(pem);
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).commonName("stubnet CA").build();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("stubnet-ca", ca.certificate());
        File f = File.createTempFile("stubnet-trust", ".p12");
        f.deleteOnExit();
        try (OutputStream out = new FileOutputStream(f)) { ks.store(out, "changeit".toCharArray()); }
        System.setProperty("javax.net.ssl.trustStore", f.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty(CA_PROP, ca.certificatePem() + ca.privateKeyPkcs8Pem());
        return ca;
    }
}
