/*
 * Tests EmasUtils.createEmas against a local emas server: with a fixed session id no login is
 * made, a refused session leads to one new login and a retry, a second refusal and an unreachable
 * server both end without an exception, and free text is URL-encoded in the query.
 */
package es.zalsavik.mdm.utils;

import static es.zalsavik.mdm.Fixtures.summary;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import es.zalsavik.mdm.Fixtures;
import es.zalsavik.mdm.enums.MdmLogLevel;
import es.zalsavik.mdm.stubs.Stubs;
import es.zalsavik.mdm.utils.emas.PeticionNuevoEmas;
import es.zalsavik.mdm.utils.model.properties.EmasProperties;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EmasUtilsTest {

    /**
     * The expected summary line of an alert creation, without its status, which each test appends.
     */
    private static final String CREATE = "POST /emas/createdByProject?bsId=MDM&companyId=ZALSAVIK&descDetail=Fallo_de_propagacion_a"
            + "&description=MDM_no_propaga_a&projectId=MDM&typeEventId=PROPAGACION -> ";
    private static final String LOGIN = "POST /emas/login?username=mdm&password=mdm-emas -> 200";

    private final EmasProperties emas = Fixtures.settings().getEmas();
    private final PeticionNuevoEmas alert = new PeticionNuevoEmas("MDM", "titulo", "descripcion", emas);
    private Stubs stubs;

    @AfterEach
    void stop() {
        stubs.stop();
    }

    @Test
    void fixedSessionIdIsSentWithoutLogin() throws Exception {
        stubs = Fixtures.stubs("emas");
        emas.setUseSessionId(true);

        new EmasUtils(emas, MdmLogLevel.INFO).createEmas(alert, true);

        assertEquals(List.of(CREATE + 201), summary(stubs, "emas"));
        assertEquals("sesion-fija-mdm", stubs.received("emas").get(0).emasSessionId);
    }

    @Test
    void refusedSessionLeadsToOneFreshLogin() throws Exception {
        stubs = Fixtures.stubs("emas");
        EmasUtils emasUtils = new EmasUtils(emas, MdmLogLevel.INFO);
        emasUtils.createEmas(alert, true);
        // Index 1 is the create made after the first login, so this is the session that login
        // gave.
        String firstSession = stubs.received("emas").get(1).emasSessionId;
        stubs.stop();
        // A new server knows no sessions, so the session cached in emasUtils is now refused.
        stubs = Fixtures.stubs("emas");

        emasUtils.createEmas(alert, true);

        assertEquals(List.of(CREATE + 401, LOGIN, CREATE + 201), summary(stubs, "emas"));
        assertEquals(firstSession, stubs.received("emas").get(0).emasSessionId);
        assertNotEquals(firstSession, stubs.received("emas").get(2).emasSessionId);
    }

    @Test
    void createRefusedTwiceEndsLogged() throws Exception {
        stubs = Fixtures.stubs("emas");
        emas.setUseSessionId(true);
        // An unknown session with useSessionId set: no login is tried, and both creates get 401.
        emas.setEmasSessionId("caducada");

        new EmasUtils(emas, MdmLogLevel.INFO).createEmas(alert, true);

        assertEquals(List.of(CREATE + 401, CREATE + 401), summary(stubs, "emas"));
    }

    @Test
    void freeTextIsEncodedInTheQuery() throws Exception {
        stubs = Fixtures.stubs("emas");
        emas.setDescription("Fallo de propagación & reintento");

        new EmasUtils(emas, MdmLogLevel.INFO).createEmas(alert, true);

        // Spaces become +, the accented letter becomes its UTF-8 percent bytes and & becomes %26,
        // so the text can't break the query apart.
        assertEquals(List.of(LOGIN, CREATE.replace("Fallo_de_propagacion_a", "Fallo+de+propagaci%C3%B3n+%26+reintento") + 201),
                summary(stubs, "emas"));
    }

    @Test
    void emasThatIsDownEndsLogged() throws Exception {
        // No server is started, so the connection is refused.
        stubs = Fixtures.stubs();

        assertDoesNotThrow(() -> new EmasUtils(emas, MdmLogLevel.INFO).createEmas(alert, true));
    }
}
