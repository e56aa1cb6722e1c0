/*
 * Sends a JSON payload over HTTP to the configured apps, either to every app except the origin app
 * (POST, PUT, DELETE) or only to a named app (POST, PUT). Each send builds the URL, fetches an
 * OAuth2 token when the app requires one, and calls HttpUtils. A send that fails with
 * PropagationFailedException is queued as a PropagationTask. After every public send call, the
 * queued tasks are started on new threads and the queue is emptied, so the queue is instance state
 * shared across calls.
 */
package es.zalsavik.mdm.utils;

import es.zalsavik.mdm.enums.MdmHttpMethod;
import es.zalsavik.mdm.utils.exceptions.PropagationFailedException;
import es.zalsavik.mdm.utils.model.properties.AppProperty;
import es.zalsavik.mdm.utils.model.properties.MdmProperties;
import es.zalsavik.mdm.utils.propagation.PropagationTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropagationUtils {

    private static final Logger logger = LoggerFactory.getLogger(PropagationUtils.class.getName());

    private static final String URL_SEPARATOR = "/";

    private MdmProperties mdmProperties;
    private String originApp;
    private HttpUtils httpUtils;
    private Oauth2Utils oauth2Utils;
    /**
     * Holds sends that failed since the last retryPropagations; an empty list means nothing is
     * pending.
     */
    private List<PropagationTask> propagationTaskList;

    public PropagationUtils(MdmProperties mdmProperties, String originApp) {
        this.mdmProperties = mdmProperties;
        this.originApp = originApp;
        httpUtils = new HttpUtils(mdmProperties.getLogLevel());
        oauth2Utils = new Oauth2Utils(mdmProperties.getLogLevel());
        propagationTaskList = new ArrayList<>();
    }

    public void sendPOSTToAll(JSONObject content) {
        // POST passes a null id, so getUrl leaves the app's base URL unchanged.
        sendToAll(MdmHttpMethod.POST.getName(), content.toString(), null);
    }

    public void sendPUTToAll(JSONObject content, String id) {
        sendToAll(MdmHttpMethod.PUT.getName(), content.toString(), id);
    }

    public void sendDELETEToAll(JSONObject content, String id) {sendToAll(MdmHttpMethod.DELETE.getName(), content.toString(), id);}

    private void sendToAll(String httpMethod, String content, String id) {
        // mustSend checks the URL with the id already appended, so an app without a URL for this
        // method is skipped rather than sent an incomplete request.
        for (AppProperty app : mdmProperties.getApps()) {
            if (mustSend(app.getName(), getUrl(httpMethod, id, app))) {
                LoggerUtils.createLog(logger, "Se va a enviar a: " + app.getName() + " Y el originApp es: " + originApp, mdmProperties.getLogLevel());
                send(httpMethod, content, app, id);
            }
        }
        // Runs even when no app was sent to, so failures left by earlier calls are still retried.
        retryPropagations();
    }


    private void send(String httpMethod, String content, AppProperty app, String id) {
        String url = getUrl(httpMethod, id, app);
        try {
            String token = getToken(app);
            httpUtils.send(httpMethod, url, content, token);
            LoggerUtils.createLog(logger, "Enviado ...", mdmProperties.getLogLevel());
        } catch (PropagationFailedException e) {
            // The task stores the final URL with the id and the raw content, so the retry repeats
            // the exact request.
            propagationTaskList.add(new PropagationTask(httpMethod, url, content, mdmProperties, app));
            LoggerUtils.createLog(logger, "NO Enviado ...", mdmProperties.getLogLevel());
        }
    }

    /**
     * Uses the originApp argument, not the field, and targets only that app; if several apps
     * match, the first one listed is used.
     */
    public void sendPost(String content, String originApp) {
        Optional<AppProperty> optionalAppToSend = mdmProperties.getApps().stream().
                filter(app -> app.getName().equals(originApp) && app.getPostUrl() != null).findFirst();
        optionalAppToSend.ifPresent(appProperty -> send(MdmHttpMethod.POST.getName(), content, appProperty, null));
        retryPropagations();
    }

    public void sendPut(String content, String originApp, String id) {
        Optional<AppProperty> optionalAppToSend = mdmProperties.getApps().stream().
                filter(app -> app.getName().equals(originApp) && app.getPutUrl() != null).findFirst();
        LoggerUtils.createLog(logger, optionalAppToSend.isPresent() + "Sending PUT TO: " + originApp, mdmProperties.getLogLevel());

        optionalAppToSend.ifPresent(appProperty -> send(MdmHttpMethod.PUT.getName(),
                content, appProperty, id));
        retryPropagations();
    }

    private Boolean mustSend(String appName, String url) {
        LoggerUtils.createLog(logger, "MUST SEND: url -> " + url, mdmProperties.getLogLevel());
        // The origin app is always excluded; a null or empty URL means the app does not accept
        // this method.
        return !appName.equals(originApp) && url != null && !url.isEmpty();
    }

    private void retryPropagations() {
        if (!propagationTaskList.isEmpty()) {
            LoggerUtils.createLog(logger, "Reintentando propagacion ...", mdmProperties.getLogLevel());
            propagationTaskList.forEach(propagationTask -> {
                // Retries are fire-and-forget: nothing waits for the threads, so the calling
                // method returns before they finish.
                new Thread(propagationTask::propagate).start();
            });
            // Each failed send is retried once, not again at every later send.
            propagationTaskList.clear();
        }
    }


    /**
     * The id becomes the last path segment, so a base ending in /clients with id 42 gives
     * .../clients/42. Without a URL the result stays null or empty.
     */
    private String getUrl(String httpMethod, String id, AppProperty app) {
        String url = app.getUrl(httpMethod);
        if (id != null && url != null && !url.isEmpty()) {
            url = url + URL_SEPARATOR + id;
        }
        return url;
    }

    private String getToken(AppProperty appProperty) {
        // Boolean.TRUE.equals treats a null flag as false, so a missing setting means no token is
        // fetched.
        if (Boolean.TRUE.equals(appProperty.getNeedsIdentification())) {
            return oauth2Utils.getClientCredentials(appProperty.getOauth2URL(), appProperty.getClientId(), appProperty.getClientSecret());
        }
        return null;
    }
}
