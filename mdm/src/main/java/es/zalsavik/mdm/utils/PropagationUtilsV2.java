/*
 * Sends one POST, PUT or DELETE with a string body to the configured broker app and returns the
 * broker's reply. Each public method fixes the HTTP method and an optional id. sendToBroker picks
 * the broker from MdmProperties, and send builds the URL, gets an OAuth2 client-credentials token
 * when the app asks for one, and calls HttpUtils. Every failure, including a missing broker or a
 * non-2xx reply, reaches the caller as PropagationFailedException, and nothing is kept for a later
 * retry. The origin app appears only in log messages.
 */
package es.zalsavik.mdm.utils;

import es.zalsavik.mdm.enums.MdmHttpMethod;
import es.zalsavik.mdm.utils.exceptions.PropagationFailedException;
import es.zalsavik.mdm.utils.model.http.Response;
import es.zalsavik.mdm.utils.model.properties.AppProperty;
import es.zalsavik.mdm.utils.model.properties.MdmProperties;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropagationUtilsV2 {

    private static final Logger logger = LoggerFactory.getLogger(PropagationUtilsV2.class.getName());

    private static final String URL_SEPARATOR = "/";

    private MdmProperties mdmProperties;
    private String originApp;
    private HttpUtils httpUtils;
    private Oauth2Utils oauth2Utils;

    /**
     * Only the log level is handed to the HTTP and OAuth2 helpers, and the app list is read from
     * mdmProperties again on every send.
     */
    public PropagationUtilsV2(MdmProperties mdmProperties, String originApp) {
        this.mdmProperties = mdmProperties;
        this.originApp = originApp;
        httpUtils = new HttpUtils(mdmProperties.getLogLevel());
        oauth2Utils = new Oauth2Utils(mdmProperties.getLogLevel());
    }

    /**
     * POST passes no id, so the request goes to the broker's POST URL unchanged.
     */
    public Response sendPOSTToBroker(String content) throws PropagationFailedException {
        return sendToBroker(MdmHttpMethod.POST.getName(), content, null);
    }

    public Response sendPUTToBroker(String content, String idMdm) throws PropagationFailedException {
        return sendToBroker(MdmHttpMethod.PUT.getName(), content, idMdm);
    }

    /**
     * The propagation data is still passed as the request body, while the id goes into the URL
     * path.
     */
    public Response sendDeleteToBroker(String propagationData, String id) throws PropagationFailedException {
        return sendToBroker(MdmHttpMethod.DELETE.getName(), propagationData, id);
    }

    private Response sendToBroker(String httpMethod, String content, String id) throws PropagationFailedException {
        // The broker is the first configured app whose name contains BROKER, case-sensitive. With
        // none, the call fails with PropagationFailedException instead of doing nothing.
        Optional<AppProperty> app = mdmProperties.getApps().stream().filter(ap -> ap.getName().contains("BROKER")).findFirst();
        if (app.isPresent()) {
            LoggerUtils.createLog(logger, "Se va a enviar a: " + app.get().getName() + " Y el originApp es: " + originApp, mdmProperties.getLogLevel());
            return send(httpMethod, content, app.get(), id);
        }
        LoggerUtils.createLog(logger, "No hay ningún broker configurado para el envío. Y el originApp es: " + originApp, mdmProperties.getLogLevel());
        throw new PropagationFailedException(new Exception("Error de configuración del broker."));
    }


    /**
     * Both an HttpUtils failure and a non-2xx status end in a new PropagationFailedException with
     * the same fixed message, so callers see one error whatever went wrong, and the caught
     * exception is not attached.
     */
    private Response send(String httpMethod, String content, AppProperty app, String id) throws PropagationFailedException {
        Response response = null;
        try {
            String token = getToken(app);
            response = httpUtils.send(httpMethod, getUrl(httpMethod, id, app), content,
                    token);
            LoggerUtils.createLog(logger, "body: " + content, mdmProperties.getLogLevel());
            // Assumes httpUtils returned a Response; the code does not check it for null.
            int responseCode = response.getCode();
            // Only 2xx counts as delivered; any other status becomes a failure, so a Response is
            // returned only for 2xx.
            if (responseCode >= 200 && responseCode < 300) {
                LoggerUtils.createLog(logger, "Enviado ...", mdmProperties.getLogLevel());
            } else {
                throw new PropagationFailedException(new Exception("Error de comunicación con el broker."));
            }
        } catch (PropagationFailedException e) {
            LoggerUtils.createLog(logger, "NO Enviado ...", mdmProperties.getLogLevel());
            throw new PropagationFailedException(new Exception("Error de comunicación con el broker."));
        }
        return response;
    }


    private String getUrl(String httpMethod, String id, AppProperty app) {
        String url = app.getUrl(httpMethod);
        // The id is appended as the last path segment; a null URL stays null.
        if (id != null && url != null) {
            url = url + URL_SEPARATOR + id;
        }
        return url;
    }

    private String getToken(AppProperty appProperty) {
        // A null flag is treated as false, so no token is requested and null is passed on.
        if (Boolean.TRUE.equals(appProperty.getNeedsIdentification())) {
            return oauth2Utils.getClientCredentials(appProperty.getOauth2URL(), appProperty.getClientId(),
                    appProperty.getClientSecret());
        }
        return null;
    }

}
