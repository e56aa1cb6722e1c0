/*
 * Sends HTTP requests with HttpURLConnection and wraps the status, message, body and response
 * headers in a Response. The public send builds this call's header map from headers queued through
 * addHeader, then adds authorization and content headers, and opens an HTTPS or plain connection.
 * It hands that connection to the private send, which configures it, writes the body, reads the
 * reply and disconnects. headers and addedHeaders are unsynchronized instance fields rebuilt on
 * every public send, so queued headers belong to whichever send runs next. I/O failures surface as
 * PropagationFailedException.
 */
package es.zalsavik.mdm.utils;

import es.zalsavik.mdm.enums.MdmLogLevel;
import es.zalsavik.mdm.utils.exceptions.PropagationFailedException;
import es.zalsavik.mdm.utils.model.http.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {

  private static final Logger logger = LoggerFactory.getLogger(HttpUtils.class.getName());
  private static final String className = HttpUtils.class.getName();
  private MdmLogLevel logLevel = null;
  private static final int ERROR_CODE_400 = 400;
  private static final int CHAR_SIZE = 255;
  private static final String CONTENT_TYPE = "application/json";
  private static final String HTTPS_TYPE = "https";
  private Map<String, String> headers = null;
  /**
   * Holds the headers queued by addHeader; the next public send copies them into headers and
   * clears this map.
   */
  private Map<String, String> addedHeaders = new HashMap<>();

  public HttpUtils(MdmLogLevel loglevel) {
    logLevel = loglevel;
  }

  /**
   * Realiza la petición http.
   * @param method Método http
   * @param url Url destino
   * @param content Cuerpo de la petición
   * @param tokenAuthentication token http
   * @return the created {@link Response}
   * @throws PropagationFailedException error en la propagacion
   */
  public Response send(String method, String url, String content, String tokenAuthentication)
      throws PropagationFailedException {
    try {
      URL host = new URL(url);
      setHeaders(tokenAuthentication, content, CONTENT_TYPE);
      // isHttps is a case-insensitive substring test on the whole URL, not a check of its scheme;
      // both branches end in the same private send.
      if (isHttps(url)) {
        HttpsURLConnection connection = (HttpsURLConnection) host.openConnection();
        return send(method, content, connection, url);
      } else {
        HttpURLConnection connection = (HttpURLConnection) host.openConnection();
        return send(method, content, connection, url);
      }
    } catch (IOException e) {
      throw new PropagationFailedException(e);
    }
  }

  private Boolean isHttps(String url) {
    return url.toLowerCase().contains(HTTPS_TYPE);
  }

  private Response send(String method, String content, HttpURLConnection connection, String url)
      throws PropagationFailedException {
    try {
      connection.disconnect();
      // Headers, method and timeout must be set before connect(), because setRequestProperty
      // throws IllegalStateException once the connection is connected.
      createHttpConnection(method, content, connection);
      connection.connect();
      Response response =
          buildResponse(connection, readResponseContent(connection), url);
      connection.disconnect();
      return response;
    } catch (IOException e) {
      throw new PropagationFailedException(e);
    }
  }

  private void setHeaders(String tokenAuthentication, String content, String contentType) {
    // Headers added with addHeader go out with this send only.
    headers = new HashMap<>(addedHeaders);
    addedHeaders.clear();
    if (tokenAuthentication != null) {
      headers.put("Authorization", "Bearer " + tokenAuthentication);
    }
    // Content-Type and Accept are set only when there is a body, and they overwrite any queued
    // header of the same name.
    if (content != null) {
      headers.put("Content-Type", contentType);
      headers.put("Accept", contentType);
    }
  }


  private void createHttpConnection(String method, String content, HttpURLConnection conn)
      throws IOException {

    if (!headers.isEmpty()) {
      for (Map.Entry<String, String> header:headers.entrySet()) {
        conn.setRequestProperty(header.getKey(), header.getValue());
      }

    }

    // Output must be enabled before getOutputStream below can be called to write the body.
    conn.setDoOutput(true);

    // Redirects are not followed, so a 3xx reply is returned as the response itself.
    conn.setInstanceFollowRedirects(false);
    conn.setRequestMethod(method);

    // Only the read timeout is set, at 5000 ms; no connect timeout is set here.
    conn.setReadTimeout(5000);

    if (content != null) {
      OutputStream os = conn.getOutputStream();
      os.write(content.getBytes(StandardCharsets.UTF_8));
      os.flush();
    }
  }

  private Response buildResponse(HttpURLConnection conn, String content, String url)
      throws IOException {
    // An empty body becomes null, so a Response never holds empty-string content.
    if (content != null && content.length() == 0) {
      content = null;
    }
    Map<String, String> headers = new HashMap<>();

    // For a header sent several times, getHeaderField returns only the last value, so only that
    // value is kept.
    for (String h : conn.getHeaderFields().keySet()) {
      headers.put(h, conn.getHeaderField(h));
    }
    // Se omiten los parámetros de la url, que pueden contener credenciales
    String loggedUrl = url.split("\\?")[0];
    LoggerUtils
        .createLog(logger,
            loggedUrl + ": Código de respuesta: " + conn.getResponseCode() + ", Mensaje: " + conn
                .getResponseMessage(), logLevel);

    return new Response(conn.getResponseCode(), conn.getResponseMessage(), content, headers);
  }

  private String readResponseContent(HttpURLConnection conn) throws IOException {
    StringBuilder string = new StringBuilder();
    // Codes of 400 and above read the error stream, because getInputStream throws IOException for
    // them; a null error stream leaves the body empty.
    InputStream is = (conn.getResponseCode() >= ERROR_CODE_400) ? conn.getErrorStream() : conn
        .getInputStream();

    if (is != null) {
      try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {

        char[] buffer = new char[CHAR_SIZE];
        int c;

        while ((c = reader.read(buffer)) != -1) {
          string.append(buffer, 0, c);
        }
      }
    }
    LoggerUtils
        .createLog(logger, "Código de respuesta: " + conn.getResponseCode(),
            logLevel);
    LoggerUtils.createLog(logger, "Respuesta: " + string.toString(), logLevel);

    return string.toString();
  }

  /**
   * Adds a header to the next send of this instance.
   */
  void addHeader(String name, String value) {
    // Queuing the same name again overwrites the value queued before.
    addedHeaders.put(name, value);
  }

}
