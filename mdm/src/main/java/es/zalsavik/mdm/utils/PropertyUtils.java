package es.zalsavik.mdm.utils;

import es.zalsavik.mdm.enums.MdmLogLevel;
import es.zalsavik.mdm.enums.MdmPropertyTypes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.unomi.api.Metadata;
import org.apache.unomi.api.Profile;
import org.apache.unomi.api.PropertyType;
import org.apache.unomi.api.services.ProfileService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyUtils {

    private static final Logger logger = LoggerFactory.getLogger(PropertyUtils.class.getName());

    private ProfileService service;

    /**
     * Target of every write. setProfile must be called before populateProfile,
     * populateProfileWithNewProperties or addStringPropertyToProfile.
     */
    private Profile profile;

    private String scope;

    private MdmLogLevel logLevel;

    private static final String TARGET = "profiles";

    public PropertyUtils(ProfileService service, String scope, MdmLogLevel logLevel) {
        this.service = service;
        this.scope = scope;
        this.logLevel = logLevel;
    }


    /**
     * Registers a PropertyType in the configured scope, targeted at profiles.
     */
    private void createProperty(String id, String name, String descrition, String type, Set<String> tags) {
        PropertyType propertyType = new PropertyType(new Metadata(this.scope, id, name, descrition));
        propertyType.setValueTypeId(type);
        propertyType.getMetadata().setTags(tags);
        propertyType.setTarget(TARGET);
        this.service.setPropertyType(propertyType);
    }

    /**
     * A PropertyType is registered only while the profile has no value under the key. The key
     * serves as id, name, description and sole tag.
     */
    private void createProperty(String key, String type) {
        if (profile.getProperty(key) == null) {
            createProperty(key, key, key, type, Collections.singleton(key));
        }

    }

    public void addStringPropertyToProfile(String propName, Object propValue) {
        createProperty(propName, MdmPropertyTypes.STRING.getName());
        profile.setProperty(propName, propValue);
    }

    /**
     * <p>
     * <b>Nombre método</b><br>
     * populateProfile
     * </p>
     * <p>
     * <b>Introducción</b><br>
     * Entrada (Map&lt;String, Object&gt;) - Salida (Profile)<br>
     * <br>
     * Este método itera sobre un Map&lt;String, Object&gt; y las introduce como Properties al Object
     * Profile que hemos creado
     * <br>
     * </p>
     */
    public Profile populateProfile(Map<String, Object> properties) {
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            populateProfile(entry.getKey(), entry.getValue());
        }
        return profile;
    }

    public void populateProfileWithNewProperties(Map<String, Object> properties) {
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            // Only top-level keys are checked, and an existing key keeps its value, even a nested
            // map.
            if (!profile.getProperties().containsKey(entry.getKey())) {
                populateProfile(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * <p>
     * <b>Nombre método</b><br>
     * populateProfile
     * </p>
     * <p>
     * <b>Introducción</b><br>
     * Entrada (String, Object) - Salida (Void)<br>
     * <br>
     * Este método introduce como Property al Object Profile que hemos inicializado.
     * <br>
     * Si el Profile aún no tiene esta Property, se crea en Unomi un PropertyType
     * con el mismo nombre que la nueva Property.
     * </p>
     */
    private void populateProfile(String propertyName, Object value) {

        // Anything that is not a String, including null, numbers and lists, is registered with the
        // MAP type.
        if (value instanceof String) {
            createProperty(propertyName, MdmPropertyTypes.STRING.getName());
        } else {
            createProperty(propertyName, MdmPropertyTypes.MAP.getName());
        }
        profile.setProperty(propertyName, value);
    }

    /**
     * <p>
     * <b>Nombre método</b><br>
     * getProperty
     * </p>
     * <p>
     * <b>Introducción</b><br>
     * Entrada (String, Map&lt;String, Object&gt;) - Salida (String)<br>
     * <br>
     * Este método recibe una Property y un Map por parametro y devuelve el valor perteneciente a la property pasada
     * <br>
     * </p>
     */
    public String getProperty(String propertyName, Map<String, Object> properties) {

        LoggerUtils.createLog(logger, "Get PropertyName: " + propertyName, logLevel);
        // A null or empty map logs an error and gives null rather than throwing.
        if (properties == null || properties.isEmpty()) {
            logger.error("Get Properties null");
        } else {
            // Dotted names walk nested maps, so "a.b" on {a={b=x}} gives "x". A missing segment
            // gives null. Intermediate values must be Maps and the leaf a String, or the casts
            // fail.
            if (propertyName.contains(".")) {
                String[] arrayString = propertyName.split("\\.");
                String property = arrayString[0];
                if (properties.containsKey(property)) {
                    Map<String, Object> propertyInside = (Map<String, Object>) properties.get(property);
                    return getProperty(propertyName.substring(arrayString[0].length() + 1), propertyInside);
                }
            } else {
                return (String) properties.get(propertyName);
            }
        }
        return null;
    }

    /**
     * Merges into propertiesProfile in place and returns it. Non-map values overwrite, and maps
     * are merged recursively so keys absent from the event survive: {a={x=1,y=2}} merged with
     * {a={y=3}} gives {a={x=1,y=3}}.
     */
    public Map<String, Object> createFinalProperties(Map<String, Object> propertiesEvent, Map<String, Object> propertiesProfile) {
        for (Map.Entry<String, Object> entry : propertiesEvent.entrySet()) {
            if (isNotAMap(entry.getValue())) {
                propertiesProfile.put(entry.getKey(), entry.getValue());
            } else {
                Map<String, Object> valueOfKey = createMapInFinalProperties(entry, propertiesProfile);
                propertiesProfile.put(entry.getKey(), valueOfKey);
            }
        }
        return propertiesProfile;
    }


    /**
     * <p>
     * <b>Nombre método</b><br>
     * createMapInFinalProperties
     * </p>
     * <p>
     * <b>Introducción</b><br>
     * Entrada (Map.Entry&lt;String, Object&gt;, Map&lt;String, Object&gt;) - Salida (Map&lt;String, Object&gt;)<br>
     * El método se encarga de iterar sobre el parametro proporcionado y sobreescribir aquellos valores que ya se
     * encontraban en las
     * propiedades actuales del perfil.
     * <br>
     * </p>
     */
    private Map<String, Object> createMapInFinalProperties(Map.Entry<String, Object> properties,
                                                           Map<String, Object> actualProperties) {
        // An existing nested map is merged into and reused, and it must itself be a Map; otherwise
        // a fresh map is built.
        if (actualProperties.containsKey(properties.getKey())) {
            return createFinalProperties((Map<String, Object>) properties.getValue(),
                    (Map<String, Object>) actualProperties.get(properties.getKey()));
        }
        return createFinalProperties((Map<String, Object>) properties.getValue(), new HashMap<>());
    }

    /**
     * <p>
     * <b>Nombre método</b><br>
     * isNotAMap
     * </p>
     * <p>
     * <b>Introducción</b><br>
     * Entrada (Object) - Salida (boolean)<br>
     * <br>
     * El método recibe un parametro tipo valor y comprueba que el parametro no sea instancia de un Map.
     * <br>
     * </p>
     */
    private boolean isNotAMap(Object properties) {
        return !(properties instanceof Map<?, ?>);
    }


    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public Profile getProfile() {
        return profile;
    }
}
