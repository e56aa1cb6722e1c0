package es.zalsavik.mdm.utils.model.http;

/**
 * Reply of the EMAS login: whether it succeeded and the session id to send with each request.
 */
public class EmasLoginResponse {
    private Boolean success;
    private String sessionId;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
