/*
 * Tests the JSON helper: printing and parsing again gives the same map once d is removed, small
 * numbers come back as Integer, a key-value list can be cast to a bean, and fromException nests an
 * error with the message, the exception class, the cause as class:message and the given code.
 */
package es.zalsavik.mdm.utils.emas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.zalsavik.mdm.utils.model.http.EmasLoginResponse;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JSONTest {

    @Test
    void parsesPrintsCastsAndDescribesExceptions() {
        JSON json = JSON.parse("{\"a\":{\"b\":[1,2],\"c\":\"x\"},\"d\":null}");
        JSON printed = JSON.parse(json.toString());
        json.remove("d");
        assertEquals(json, printed);
        assertEquals(List.of(1, 2), json.getJSON("a").get("b"));

        EmasLoginResponse login = JSON.cast(JSON.fromFields("success", true, "sessionId", "s1"), EmasLoginResponse.class);
        assertTrue(login.getSuccess());
        assertEquals("s1", login.getSessionId());

        JSON error = JSON.fromException("E1", new IllegalStateException("mal", new RuntimeException("causa"))).getJSON("error");
        assertEquals(Map.of("message", "mal", "exception", "java.lang.IllegalStateException",
                "cause", "java.lang.RuntimeException:causa", "code", "E1"), error);
    }
}
