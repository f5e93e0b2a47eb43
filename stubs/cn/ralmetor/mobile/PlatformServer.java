/*
 * Stand-in for the RalmeTor platform, which cannot be had here: an HTTPS server on the host and
 * port of the app's platform origin that serves the bytes it is given at /download/RalmeTor.apk.
 * Its key is stubs/platform.p12, which the test JVM also trusts through the javax.net.ssl
 * trust store properties that surefire sets.
 */
package cn.ralmetor.mobile;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class PlatformServer implements AutoCloseable
{
  private final HttpsServer server;

  PlatformServer(String origin, byte[] apk) throws Exception
  {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream input =
             new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
    {
      keys.load(input, password);
    }
    KeyManagerFactory managers =
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(managers.getKeyManagers(), null, null);
    URI uri = URI.create(origin);
    server = HttpsServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/download/RalmeTor.apk", exchange -> {
      exchange.sendResponseHeaders(200, apk.length);
      try (OutputStream output = exchange.getResponseBody())
      {
        output.write(apk);
      }
    });
    server.start();
  }

  @Override
  public void close()
  {
    server.stop(0);
  }
}
