/*
 * Holds one HTTP reply for callers of HttpUtils; only the status code and body have getters, while
 * the message and headers show up only in toString.
 */
package es.zalsavik.mdm.utils.model.http;

import java.util.Map;

/**
 * HTTP response built by HttpUtils: status code and message, body (null when empty) and headers.
 */
public class Response {
    private int code;
    private String message;
    private String content;
    /**
     * The given map is stored as it is, not copied.
     */
    private Map<String, String> headers;

    public Response(int code, String message, String content, Map<String, String> headers) {
        this.code = code;
        this.message = message;
        this.content = content;
        this.headers = headers;
    }

    public int getCode() {
        return code;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "Response{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", content='" + content + '\'' +
                ", headers=" + headers +
                '}';
    }
}
