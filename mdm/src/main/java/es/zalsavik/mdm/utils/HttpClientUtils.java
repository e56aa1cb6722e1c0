/*
 * Builds an Apache HttpClient whose pooled connection manager opens HTTPS connections through a
 * socket factory that strips three DHE-RSA cipher suites from every socket before it is used. The
 * SSL context comes from SSLContexts.custom() with no extra key or trust material. Host names are
 * checked with the library's default verifier.
 */
package es.zalsavik.mdm.utils;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;

public final class HttpClientUtils {
	private static final String DHE_1 = "TLS_DHE_RSA_WITH_AES_128_CBC_SHA";
	private static final String DHE_2 = "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA";
	private static final String DHE_3 = "TLS_DHE_RSA_WITH_AES_256_CBC_SHA";
	public static CloseableHttpClient getHttpClient() throws KeyManagementException,
			NoSuchAlgorithmException {
		HttpClientBuilder builder = HttpClients.custom();
		SSLContext sslContext = SSLContexts.custom().build();
		// prepareSocket runs on each new socket, so the suite list is trimmed per connection;
		// removing a suite the socket does not enable leaves the list as it was.
		SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier()){
			@Override
			protected void prepareSocket(SSLSocket socket) throws IOException {
				List<String> suites = new ArrayList<>(Arrays.asList(socket.getEnabledCipherSuites()));
				suites.remove(DHE_1);
				suites.remove(DHE_2);
				suites.remove(DHE_3);
				socket.setEnabledCipherSuites(suites.toArray(new String[0]));
			}
		};
		// Only the https scheme is registered, so this client's connection manager has no socket
		// factory for plain http URLs.
		Registry<ConnectionSocketFactory> socketFactoryRegistry =
				RegistryBuilder.<ConnectionSocketFactory>create().register("https", sslConnectionSocketFactory).build();
		PoolingHttpClientConnectionManager conman = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
		builder.setConnectionManager(conman);
		return builder.build();
	}
}
