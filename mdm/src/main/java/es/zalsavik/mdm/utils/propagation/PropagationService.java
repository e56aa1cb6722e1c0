/*
 * Sends one HTTP propagation request and, in an alerting variant, raises an EMAS alert when it
 * fails. The constructor builds its own helpers and fetches an OAuth2 token once, so every later
 * send on the instance reuses that token. send lets the HTTP failure escape as
 * PropagationFailedException. sendWithEmas turns that failure into
 * PropagationFailedWithEmasException after the alert, so a caller can retry the two modes under
 * distinct exception types.
 */
package es.zalsavik.mdm.utils.propagation;

import es.zalsavik.mdm.enums.MdmLogLevel;
import es.zalsavik.mdm.utils.EmasUtils;
import es.zalsavik.mdm.utils.HttpUtils;
import es.zalsavik.mdm.utils.LoggerUtils;
import es.zalsavik.mdm.utils.Oauth2Utils;
import es.zalsavik.mdm.utils.emas.PeticionNuevoEmas;
import es.zalsavik.mdm.utils.exceptions.PropagationFailedException;
import es.zalsavik.mdm.utils.exceptions.PropagationFailedWithEmasException;
import es.zalsavik.mdm.utils.model.properties.AppProperty;
import es.zalsavik.mdm.utils.model.properties.EmasProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropagationService {

    private static final Logger logger = LoggerFactory.getLogger(PropagationService.class.getName());

    private EmasUtils emasUtils;

    private HttpUtils httpUtils;

    private String content;

    private String httpMethod;

    private String url;

    private EmasProperties emasProperties;

    private AppProperty appProperty;

    private String token;

    private MdmLogLevel logLevel;

    private Oauth2Utils oauth2Utils;


    PropagationService(String httpMethod, String url, String content, EmasProperties emasProperties, AppProperty appProperty, MdmLogLevel logLevel) {
        this.emasUtils = new EmasUtils(emasProperties, logLevel);
        this.httpUtils = new HttpUtils(logLevel);
        this.oauth2Utils = new Oauth2Utils(logLevel);
        this.content = content;
        this.httpMethod = httpMethod;
        this.url = url;
        this.emasProperties = emasProperties;
        this.appProperty = appProperty;
        // This must run after oauth2Utils and appProperty are assigned, since getToken reads both;
        // moving it earlier would dereference null fields.
        this.token = getToken();
        this.logLevel = logLevel;
    }

    Boolean send() throws PropagationFailedException {
        LoggerUtils.createLog(logger, "Propagando ...", this.logLevel);
        // TRUE is returned only when this call does not throw; a PropagationFailedException passes
        // through unchanged so the caller's retry can catch it.
        this.httpUtils.send(this.httpMethod, this.url, this.content, this.token);
        return Boolean.TRUE;
    }


    Boolean sendWithEmas() throws PropagationFailedWithEmasException {
        LoggerUtils.createLog(logger, "Propagando con EMAS ...", this.logLevel);
        try {
            this.httpUtils.send(this.httpMethod, this.url, this.content, this.token);
        } catch (PropagationFailedException e) {
            // Raise an EMAS alert for every failed attempt before signalling the failure
            sendEmas();
            throw new PropagationFailedWithEmasException();
        }
        return Boolean.TRUE;
    }


    private void sendEmas() {
        String titulo = getTitleOrDescriptionWithApp(this.emasProperties.getTitle());
        String description = getTitleOrDescriptionWithApp(this.emasProperties.getDescription());
        // The same bsId, title and description are used on every failure, so repeated failures
        // request new alerts with identical text.
        this.emasUtils.createEmas(new PeticionNuevoEmas(this.emasProperties.getBsId(), titulo, description, this.emasProperties), true);
    }

    private String getTitleOrDescriptionWithApp(String stringToAdd) {
        // A space and the app name are appended, e.g. title Fallo with app ventas gives Fallo
        // ventas; a null title becomes the text null followed by the name.
        return stringToAdd + " " + this.appProperty.getName();
    }

    private String getToken() {
        // Boolean.TRUE.equals treats a null flag as false, so a missing setting yields no token
        // and null is passed as the token to every send.
        if (Boolean.TRUE.equals(this.appProperty.getNeedsIdentification())) {
            return this.oauth2Utils.getClientCredentials(this.appProperty.getOauth2URL(),
                    this.appProperty.getClientId(),
                    this.appProperty.getClientSecret());
        }
        return null;
    }

}
