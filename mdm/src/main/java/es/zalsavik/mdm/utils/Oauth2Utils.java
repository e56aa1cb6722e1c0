/*
 * Fetches an OAuth2 access token with the client-credentials grant. It posts
 * grant_type=client_credentials as a form body to the token URL, with the client id and secret in
 * a Basic Authorization header, over the cipher-restricted client from HttpClientUtils. It returns
 * the access_token field of the JSON reply. Request errors are logged rather than rethrown, and
 * parsing then runs on the still-empty result.
 */
package es.zalsavik.mdm.utils;

import es.zalsavik.mdm.enums.MdmLogLevel;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilidad que permite obtener una access_token para la autenticación.
 */
public class Oauth2Utils {
  private static final Logger logger = LoggerFactory.getLogger(Oauth2Utils.class.getName());
  private MdmLogLevel logLevel;

  public Oauth2Utils(MdmLogLevel logLevel) {
    this.logLevel=logLevel;
  }

  /**
   * Obtiene el token de seguridad para realizar la propagación.
   * Obtiene el campo access_token del JSON devuelto por el servicio de oauth2.
   * @return token de seguridad
   */
  public String getClientCredentials(String tokenUrl, String clientId, String clientSecret){
    String returnValue = "";
    try {
      CloseableHttpClient httpClient = HttpClientUtils.getHttpClient();
      String auth = clientId + ":" + clientSecret;
      // auth.getBytes() uses the platform default charset, so the encoding of ids or secrets with
      // non-ASCII characters depends on the platform.
      String authentication = Base64.getEncoder().encodeToString(auth.getBytes());
      HttpPost post = new HttpPost(tokenUrl);
      post.addHeader("Authorization", "Basic " + authentication);
      List<NameValuePair> urlParameters = new ArrayList<>();
      urlParameters.add(new BasicNameValuePair("grant_type", "client_credentials"));
      post.setEntity(new UrlEncodedFormEntity(urlParameters));
      CloseableHttpResponse response = httpClient.execute(post);
      // The whole body is read as a string and the HTTP status is not checked, so an error reply
      // is also parsed as JSON below.
      returnValue = EntityUtils.toString(response.getEntity());
      LoggerUtils.createLog(logger, "recibido de servicio de oauth2", logLevel);
      httpClient.close();
    } catch (UnsupportedEncodingException e) {
      logger.error("Error al recuperar el token UNSOPORTED: ", e);
    } catch (IOException e) {
      logger.error("Error al recuperar el token IOEXCEPTION: ", e);
    } catch (NoSuchAlgorithmException e) {
      logger.error("Error al recuperar el token NoSuchAlgorithmException: ", e);
    } catch (KeyManagementException e) {
      logger.error("Error al recuperar el token KeyManagementException: ", e);
    }
    // After a failed request returnValue is still empty, so new JSONObject throws JSONException; a
    // reply without access_token makes getString throw as well.
    JSONObject jsonObject = new JSONObject(returnValue);
    LoggerUtils.createLog(logger, "token", logLevel);
    return jsonObject.getString("access_token");
  }
}
