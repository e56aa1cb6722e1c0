/*
 * Tests MdmPropertiesUtils.initializePropertiesImport, which reads the YAML file named by the
 * system property mdm.custom.properties.dir: typed values from the test settings, null for a
 * missing file, a missing flag left null, and toString output without secrets.
 */
package es.zalsavik.mdm.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.zalsavik.mdm.Fixtures;
import es.zalsavik.mdm.enums.MdmLogLevel;
import es.zalsavik.mdm.utils.model.properties.AppProperty;
import es.zalsavik.mdm.utils.model.properties.MatchingType;
import es.zalsavik.mdm.utils.model.properties.MdmProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MdmPropertiesUtilsTest {

    @Test
    void readsTypedSettingsAndGivesNullForAMissingFile() {
        MdmProperties settings = Fixtures.settings();

        AppProperty broker = settings.getApps().get(0);
        assertEquals("BROKER", broker.getName());
        assertTrue(broker.getNeedsIdentification());
        // getUrl picks the app's URL by HTTP method name.
        assertEquals("http://127.0.0.1:18090/broker/users", broker.getUrl("DELETE"));
        // The second identification entry is the principal one, matched on idMdm.
        MatchingType principal = settings.getUserIdentification().get(1);
        assertEquals("idMdm", principal.getEventName());
        assertTrue(principal.getItsPrincipalId());
        assertEquals("mdm", settings.getEmas().getUsername());
        assertFalse(settings.getEmas().getUseSessionId());
        assertEquals(3, settings.getPropagationProperties().getMaxTryBeforeEmas());
        // Attributes inside nested maps are named with a dot path.
        assertEquals(List.of("firstName", "address.city"), settings.getHistoryAttrs());
        assertEquals(MdmLogLevel.DEBUG, settings.getLogLevel());

        // A missing file makes the import return null instead of throwing.
        System.setProperty("mdm.custom.properties.dir", "target/no-such-file.yml");
        assertNull(MdmPropertiesUtils.initializePropertiesImport());
    }

    @Test
    void appWithoutFlagLoadsAndPrintedSettingsHideSecrets(@TempDir Path dir) throws Exception {
        // A minimal file: the app lacks needsIdentification, and both the app and EMAS carry a
        // secret.
        Path file = Files.writeString(dir.resolve("mdm.yml"), "loggingLevel: INFO\napps:\n  - name: tienda\n"
                + "    clientSecret: secreto-app\nuserIdentification: []\nemas:\n  password: secreto-emas\n");
        System.setProperty("mdm.custom.properties.dir", file.toString());

        MdmProperties settings = MdmPropertiesUtils.initializePropertiesImport();

        // A missing Boolean flag stays null rather than false, so readers of it must handle null.
        assertNull(settings.getApps().get(0).getNeedsIdentification());
        // Both toString results are checked, so that neither the app list nor the EMAS settings
        // print their secret values.
        String printed = settings + " " + settings.getEmas();
        assertFalse(printed.contains("secreto"), printed);
    }
}
