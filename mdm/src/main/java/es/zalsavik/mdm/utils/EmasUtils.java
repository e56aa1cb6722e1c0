package es.zalsavik.mdm.utils;

import es.zalsavik.mdm.enums.MdmHttpMethod;
import es.zalsavik.mdm.enums.MdmLogLevel;
import es.zalsavik.mdm.utils.emas.JSON;
import es.zalsavik.mdm.utils.emas.PeticionNuevoEmas;
import es.zalsavik.mdm.utils.exceptions.EmasNotSendException;
import es.zalsavik.mdm.utils.exceptions.PropagationFailedException;
import es.zalsavik.mdm.utils.model.http.EmasLoginResponse;
import es.zalsavik.mdm.utils.model.http.Response;
import es.zalsavik.mdm.utils.model.properties.EmasProperties;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends EMAS creation requests, logging in first unless a fixed session id is configured.
 */
public class EmasUtils {

  private static final String CONTENT_TYPE = "application/json";
  private static final Logger logger = LoggerFactory.getLogger(EmasUtils.class.getName());
  private static final String INVALID_TOKEN = "SessionException";
  private EmasProperties emasProperties;
  private EmasLoginResponse loginResponse;
  /**
   * Once a login succeeds its session id is reused until EMAS refuses a request.
   */
  private AtomicBoolean sesionValid = new AtomicBoolean(Boolean.FALSE);
  private HttpUtils httpUtils;
  private MdmLogLevel logLevel;

  public EmasUtils(EmasProperties emasProperties, MdmLogLevel logLevel) {
    this.emasProperties = emasProperties;
    this.httpUtils = new HttpUtils(logLevel);
    this.logLevel = logLevel;
  }


  /**
   * Realiza el login de la app en EMAS.
   */
  private void emasLogin() {
    // With a configured session id no login is ever made and loginResponse stays null.
    if (emasProperties.getUseSessionId()) {
      //Si EMAS lo provee no hacemos nada, se usará el sessionId que viene cargado por defecto
      return;
    }

    // Skips the network call when a session already exists.
    if (!sesionValid.get()) {

      try {

        Response response = httpUtils.send(MdmHttpMethod.POST.getName(),
            emasProperties.getPath() + emasProperties.getLogin() + "?username=" + emasProperties
                .getUsername() + "&password=" + emasProperties.getPassword(), null, null);

        //Solo se guarda la respuesta de login si aún no hay una sesión válida
        synchronized (sesionValid) {
          // Checked again under the lock: two threads may both have posted a login, and only the
          // first stored response is kept.
          if (!sesionValid.get()) {
            loginResponse = JSON.parse(response.getContent(), EmasLoginResponse.class);
            // A failed login leaves the flag false, so the next call tries again.
            sesionValid.set(loginResponse.getSuccess());
          }
        }

      } catch (RuntimeException e) {
        // Runtime errors propagate; checked failures such as PropagationFailedException are logged
        // and swallowed, leaving the session invalid.
        throw e;
      } catch (Exception e) {
        // The password is left out of the logged URL.
        logger.error("Error al intentar logarse en {}{}?username={}",
            emasProperties.getPath(), emasProperties.getLogin(), emasProperties.getUsername());
        logger.error("Error login emas: {0}", e);
      }

    }


  }

  /**
   * Crea el EMAS en la app de emas; si la petición falla y se permite, lo vuelve a intentar una vez.
   *
   * @param peticionNuevoEmas Input para crear el nuevo EMAS.
   * @param retry             Si es true, reintenta la creación una vez si falla.
   */
  public void createEmas(PeticionNuevoEmas peticionNuevoEmas, boolean retry) {

    LoggerUtils.createLog(this.logger, peticionNuevoEmas.toString(), logLevel);

    emasLogin(); //Login ante emas

    //Cabeceras
    httpUtils.addHeader("Content-Type", CONTENT_TYPE);
    // The configured session id, or the one of the last login (none if it failed).
    httpUtils.addHeader("emasSessionId", getSessionId());

    //Objeto de la petición
    JSONObject jsonObject = new JSONObject(peticionNuevoEmas.getMap());
    LoggerUtils
        .createLog(this.logger, "Objeto a enviar: " + jsonObject.toString(), logLevel);

    //URL con QueryParams

    LoggerUtils.createLog(this.logger,
        "Path a enviar: " + emasProperties.getPath() + emasProperties.getCreatedByProject(), logLevel);

    try {
      Response response = httpUtils.send(MdmHttpMethod.POST.getName(), getEMASUrl(), jsonObject.toString(), null);
      // Any status below 400 counts as sent, including 3xx, since HttpUtils does not follow
      // redirects.
      boolean success = response.getCode() < 400;
      if (retry && !success) {
        // The refused session is dropped so that the login asks for a new one.
        sesionValid.set(false);
        emasLogin();
        // Passing false limits this to one retry; the nested call handles and logs its own
        // failure.
        createEmas(peticionNuevoEmas, false);
      } else if (success) {
        //success
      } else {
        LoggerUtils.createLog(this.logger, response.toString(), logLevel);
        // Caught just below, so the caller sees a log entry rather than an exception.
        throw new EmasNotSendException("");
      }
    } catch (RuntimeException | PropagationFailedException e) {
      // Errors from the send are logged here and not rethrown.
      logger.error("Se ha producido un error al crear el EMAS: {}", e.getMessage());
	} catch (EmasNotSendException e) {
	  logger.error("Error creando emas. Peticion: {}", getEMASUrl());
    }


  }

  /**
   * Devuelve el sessionId.
   *
   * @return Devuelve el sessionId.
   */
  private String getSessionId() {
    if (emasProperties.getUseSessionId()) {
      return emasProperties.getEmasSessionId();
    } else {
      // Without a login response (the login failed) no session id is sent, and EMAS refuses it.
      return this.loginResponse == null ? null : this.loginResponse.getSessionId();
    }
  }

  /**
   * Devuelve la url de EMAS con los parametros.
   *
   * @return Devuelve la url de EMAS con los parametros.
   */
  private String getEMASUrl() {
    return emasProperties.getPath()
        + emasProperties.getCreatedByProject()
        + "?bsId=" + emasProperties.getBsId()
        + "&companyId=" + emasProperties.getCompanyId()
        + "&descDetail=" + encode(emasProperties.getDescription())
        + "&description=" + encode(emasProperties.getTitle())
        + "&projectId=" + emasProperties.getProjectId()
        + "&typeEventId=" + emasProperties.getTypeEventId();
  }

  // Description and title are free text, which may hold spaces or '&'.
  private String encode(String value) {
    return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
  }

}
