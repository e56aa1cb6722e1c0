/*
 * Tests PropagationUtilsV2, which sends to the broker app after getting an OAuth2 token: a PUT
 * puts the id at the end of the broker path, a list without the broker makes the send throw
 * PropagationFailedException, and a refused token request throws before any app is called.
 */
package es.zalsavik.mdm.utils;

import static es.zalsavik.mdm.Fixtures.summary;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.zalsavik.mdm.Fixtures;
import es.zalsavik.mdm.stubs.Stubs;
import es.zalsavik.mdm.utils.exceptions.PropagationFailedException;
import es.zalsavik.mdm.utils.model.properties.MdmProperties;

import java.util.List;

import org.json.JSONException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PropagationUtilsV2Test {

    private final MdmProperties settings = Fixtures.settings();
    private Stubs stubs;

    @BeforeEach
    void start() throws Exception {
        stubs = Fixtures.stubs("apps", "oauth2");
    }

    @AfterEach
    void stop() {
        stubs.stop();
    }

    @Test
    void putGoesToTheBrokerWithTheIdAndFailsWithoutBroker() throws Exception {
        new PropagationUtilsV2(settings, "webapp").sendPUTToBroker("{}", "9");
        assertEquals(List.of("PUT /broker/users/9 -> 200"), summary(stubs, "apps"));

        // The broker is the first app in the test settings, so removing index 0 leaves none.
        settings.getApps().remove(0);
        assertThrows(PropagationFailedException.class, () -> new PropagationUtilsV2(settings, "webapp").sendPOSTToBroker("{}"));
    }

    @Test
    void wrongClientSecretGetsNoTokenAndSendsNothing() {
        settings.getApps().get(0).setClientSecret("mala");

        // The token server answers 401, and the send ends in a JSONException.
        assertThrows(JSONException.class, () -> new PropagationUtilsV2(settings, "webapp").sendPOSTToBroker("{}"));
        assertEquals(List.of("POST /oauth2/token -> 401"), summary(stubs, "oauth2"));
        assertTrue(stubs.received("apps").isEmpty());
    }
}
