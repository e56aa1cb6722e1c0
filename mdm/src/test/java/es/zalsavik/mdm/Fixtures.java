package es.zalsavik.mdm;

import es.zalsavik.mdm.stubs.Stubs;
import es.zalsavik.mdm.utils.MdmPropertiesUtils;
import es.zalsavik.mdm.utils.model.properties.MdmProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.unomi.api.Event;
import org.apache.unomi.api.Profile;
import org.apache.unomi.api.PropertyType;
import org.apache.unomi.api.services.ProfileService;
import org.apache.unomi.persistence.spi.PersistenceService;

/**
 * Test fixtures: the test settings, the stand-in servers on their test ports, and an in-memory
 * Unomi holding only the service members that the code calls.
 */
public final class Fixtures {

    private static final File ROOT = new File(System.getProperty("user.dir")).getParentFile();

    public static final String SETTINGS = ROOT + "/mdm/src/test/resources/mdm-test.yml";

    private static final String KEYSTORE = "target/test-oauth2.p12";

    private Fixtures() {
    }

    public static MdmProperties settings() {
        System.setProperty("mdm.custom.properties.dir", SETTINGS);
        return MdmPropertiesUtils.initializePropertiesImport();
    }

    /**
     * Starts the stand-ins whose ports are named (apps, emas, oauth2) with the settings of
     * stubs/stubs.properties, on the test ports.
     */
    public static Stubs stubs(String... servers) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(ROOT, "stubs/stubs.properties"))) {
            properties.load(in);
        }
        properties.keySet().removeIf(key -> key.toString().endsWith(".port"));
        properties.setProperty("oauth2.keystore", KEYSTORE);
        for (String server : servers) {
            properties.setProperty(server + ".port", server.equals("apps") ? "18090" : server.equals("emas") ? "18091" : "18443");
        }
        Stubs stubs = new Stubs(properties).start();
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        return stubs;
    }

    /** Alternating keys and values, as a mutable map. */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** An event of the scope webapp, as Unomi hands it to an action. */
    public static Event event(String type, Profile profile, Map<String, Object> properties) {
        return new Event(type, null, profile, "webapp", null, null, properties, new Date(), true);
    }

    /** What a stand-in took, one line a request: method, path and query, status. */
    public static List<String> summary(Stubs stubs, String server) {
        return stubs.received(server).stream().map(r -> r.method + " " + r.uri + " -> " + r.status).collect(Collectors.toList());
    }

    /** In-memory Unomi: saved profiles by id, registered property types and the queries made. */
    public static class Unomi {
        public final Map<String, Profile> profiles = new ConcurrentHashMap<>();
        public final List<PropertyType> propertyTypes = new ArrayList<>();
        public final List<String> queries = new ArrayList<>();

        public final ProfileService profileService = proxy(ProfileService.class, (name, args) -> {
            switch (name) {
                case "save":
                    profiles.put(((Profile) args[0]).getItemId(), (Profile) args[0]);
                    return args[0];
                case "delete":
                    profiles.remove(args[0]);
                    return null;
                default:
                    return propertyTypes.add((PropertyType) args[0]);
            }
        });

        public final PersistenceService persistenceService = proxy(PersistenceService.class, (name, args) -> {
            String property = ((String) args[0]).replace("properties.", "");
            queries.add(args[0] + "=" + args[1]);
            return profiles.values().stream().filter(p -> args[1].equals(p.getProperty(property))).collect(Collectors.toList());
        });
    }

    private interface Call {
        Object answer(String name, Object[] args);
    }

    private static <T> T proxy(Class<T> type, Call call) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> call.answer(method.getName(), args)));
    }
}
