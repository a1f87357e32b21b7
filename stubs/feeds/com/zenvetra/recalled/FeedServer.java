/* Stand-in for the CPSC and FDA feed hosts (www.cpsc.gov, www.fda.gov), which
 * can't be reached here: an HTTPS server on port 443 of this machine that
 * answers every request with the file in its folder named after the request's
 * host, or 404 where there is none. The JVM settings in pom.xml's argLine point
 * the app at it: stubs/feeds/hosts maps both hosts to this machine and
 * stubs/feeds/trust.p12 trusts its key. Both PKCS12 files were made by:
 *   keytool -genkeypair -alias feeds -keyalg RSA -keysize 2048 -validity 36500 -dname CN=feeds
 *     -ext SAN=dns:www.cpsc.gov,dns:www.fda.gov -storetype PKCS12 -keystore feeds.p12 -storepass changeit
 *   keytool -exportcert -alias feeds -keystore feeds.p12 -storepass changeit -rfc -file feeds.pem
 *   keytool -importcert -noprompt -alias feeds -file feeds.pem -storetype PKCS12 -keystore trust.p12 -storepass changeit
 */
package com.zenvetra.recalled;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FeedServer {
   
   private static HttpsServer server;
   private static volatile Path folder;
   
   /* Serves the files in _folder from now on; the server starts once. */
   public static synchronized void serve(Path _folder) throws Exception {
      folder = _folder;
      if (server != null) {
         return;
      }
      char[] password = "changeit".toCharArray();
      KeyStore keys = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream("stubs/feeds/feeds.p12")) {
         keys.load(in, password);
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keys, password);
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(kmf.getKeyManagers(), null, null);
      
      server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(ssl));
      // The handler ignores the request's method and path and sets no Content-Type. Every URL on a
      // host therefore gets the same feed file, whereas the real sites serve different pages under
      // different paths.
      server.createContext("/", exchange -> {
         String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
         Path file = folder.resolve(host);
         if (Files.isRegularFile(file)) {
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
         } else {
            exchange.sendResponseHeaders(404, -1);
         }
         exchange.close();
      });
      server.start();
   }
}
