package es.zalsavik.mdm.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.hash.Hashing;

import es.zalsavik.mdm.enums.MdmLogLevel;
import es.zalsavik.mdm.utils.exceptions.NotIdentifiableException;
import es.zalsavik.mdm.utils.model.dto.IdentificationProperty;
import es.zalsavik.mdm.utils.model.dto.PossibleIdentificationProperties;
import es.zalsavik.mdm.utils.model.properties.MatchingType;
import es.zalsavik.mdm.utils.model.properties.MdmProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.unomi.api.Event;
import org.apache.unomi.api.Profile;
import org.apache.unomi.api.services.ProfileService;
import org.apache.unomi.persistence.spi.PersistenceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mediante profileUtils encontraremos o crearemos el profile.
 * Pertenece a un profile de un evento y puede crear un profile nuevo o asignar el existente al evento.
 *
 */
public class ProfileUtils {

    private static final Logger logger = LoggerFactory.getLogger(ProfileUtils.class.getName());

    private static final String PROPERTY_SEPARATOR = ".";

    private static final String PROPERTY_SEPARATOR_REGEXP = "\\.";

    private static final Integer INITIAL_POSITION = 0;

    private final ProfileService profileService;

    private final PersistenceService persistenceService;

    private final PropertyUtils propertyUtils;


    private final MdmLogLevel logLevel;
    private final List<String> historyAttributes;


    public ProfileUtils(ProfileService profileService,
                        String scope, PersistenceService persistenceService, MdmProperties mdmProperties) {
        this.profileService = profileService;
        this.persistenceService = persistenceService;
        this.logLevel = mdmProperties.getLogLevel();
        propertyUtils = new PropertyUtils(profileService, scope, logLevel);
        this.userIdentifications = mdmProperties.getUserIdentification();
        this.historyAttributes = mdmProperties.getHistoryAttrs();
    }

    private final List<MatchingType> userIdentifications;

    /**
     * Only createProfile sets this to true, and nothing in this class sets it back to false.
     */
    private Boolean isNewProfile = false;

    /**
     * Working profile for the current event. findOrCreateProfile sets it, and populateProfile,
     * saveProfile, deleteProfile and the property helpers all read it, so one of the lookups must
     * run first.
     */
    Profile profile;


    /**
     * <p>
     * <b>Nombre método</b><br>
     * populateProfile
     * </p>
     * <p>
     * <b>Introducción</b><br>
     * Entrada (Map&lt;String, Object&gt;) - Salida (Void)<br>
     * <br>
     * Este método genera un Object Profile con los Object Properties introducidos <br>
     * </p>
     */
    public void populateProfile(Map<String, Object> propertiesEvent) {
        // The merge writes event values into a copy of the profile's property map and returns it, so
        // PropertyUtils still sees which properties are new. Nested maps are merged key by key, and
        // other values overwrite. PropertyUtils must already hold this profile, which findProfile
        // and createProfile ensure.
        Map<String, Object> finalProperties = propertyUtils.createFinalProperties(propertiesEvent, new HashMap<>(profile.getProperties()));
        profile = propertyUtils.populateProfile(finalProperties);

        // Runs after the merge, so the principal id paths end up holding the profile's item id
        // even if the event sent other values there.
        setPrincipalIdIntoProfile();
    }

    /**
     * <p>
     * <b>Nombre método</b><br>
     * findOrCreateProfile
     * </p>
     * <p>
     * <b>Introducción</b><br>
     * Entrada (Event, Boolean) - Salida (Void)<br>
     * <br>
     * Este método recibe un Event como parametro de entrada, de este se extraen los valores de identificación del
     * cliente. Posteriormente intenta encontrar un Profile con esos valores en sus Properties, si existe inicializa
     * el Object Profile con ese Profile con las Properties almacenadas, de lo contrario, si no es un evento de
     * borrado, crea un Object Profile nuevo.
     * </p>
     */
    public void findOrCreateProfile(Event event, Boolean itsDeleteEvent) throws NotIdentifiableException {

        LoggerUtils.createLog(logger, "Busqueda del perfile contenido en el evento", MdmLogLevel.DEBUG);

        // Throws NotIdentifiableException before any lookup when no identification could be
        // collected.
        PossibleIdentificationProperties possibleIdentificationProperties = getPosibleIdentificationProperties(event);

        // Identifications are tried in the configured order and the first one that resolves to a
        // profile wins; later ones are not looked at.
        for (IdentificationProperty identificationProperty : possibleIdentificationProperties.getPossibleIdentifications()) {
            if (findProfile(event, identificationProperty.getEventPropertyName(), identificationProperty.getEventPropertyValue())) {
                LoggerUtils.createLog(logger, "ES UN PERFIL EXISTENTE", logLevel);
                return;
            }
        }
        // Reached when no identification matched. On delete events nothing is created, so profile
        // keeps what the last findProfile call left in it, which is the event's own profile.
        createProfile(possibleIdentificationProperties.getMainIdentificationValue(), itsDeleteEvent);
        LoggerUtils.createLog(logger, "ES UN NUEVO PERFIL. Idmdm:" + profile.getItemId(), logLevel);
    }


    private PossibleIdentificationProperties getPosibleIdentificationProperties(Event event) throws NotIdentifiableException {

        PossibleIdentificationProperties identificationProperties = new PossibleIdentificationProperties();
        for (MatchingType type : userIdentifications) {
            String identificationEvent = propertyUtils.getProperty(type.getEventName(), event.getProperties());
            identificationProperties.addPossibleIdentification(type.getEventName(), type.getProfileName(), identificationEvent);
        }
        // An event that yields no identification can be neither matched nor given a new id, so it
        // is rejected here.
        if (identificationProperties.getPossibleIdentifications().isEmpty()) {
            throw new NotIdentifiableException();
        } else {
            return identificationProperties;
        }
    }

    /**
     * <p>
     * <b>Nombre método</b><br>
     * saveProfile
     * </p>
     * <p>
     * <b>Introducción</b><br>
     * Entrada (Void) - Salida (Void)<br>
     * <br>
     * Este método guarda o crea un profile proporcionado por la clase.
     * </p>
     */
    public void saveProfile() {
        // Keeps the instance returned by the service rather than the one passed in, so later calls
        // work on the saved profile.
        profile = profileService.save(profile);
    }


    /**
     * <p>
     * <b>Nombre método</b><br>
     * findProfile
     * </p>
     * <p>
     * <b>Introducción</b><br>
     * Entrada (Event, String, String) - Salida (boolean)<br>
     * Recibe el valor de identificación del cliente y lo busca en la coleccion de Profile de Unomi.
     * </p>
     */
    private boolean findProfile(Event event, String profilePropertyName, String identificationEventValue) throws NotIdentifiableException {

        LoggerUtils.createLog(logger, "Identificacion del Evento para buscar en el perfil: " + identificationEventValue, logLevel);

        // Starts from the profile already attached to the event. If that profile carries the same
        // identification value, it is used without querying persistence.
        profile = event.getProfile();
        // The event property name is used as the key both here and in the persistence query below.
        String identificationProfileValue = propertyUtils.getProperty(profilePropertyName, profile.getProperties());

        LoggerUtils.createLog(logger, "Identificacion del Profile en el evento lanzado: " + identificationProfileValue, logLevel);
        if (itsNotProfileEvent(identificationProfileValue, identificationEventValue)) {
            try {
                LoggerUtils.createLog(logger, "Vamos a realizar la búsqueda de la clave properties." + profilePropertyName
                        + " con valor: " + identificationEventValue, logLevel);
                // Only the query value is trimmed; the comparison with the event's profile above
                // uses the raw value.
                List<Profile> profileList = persistenceService.query("properties." + profilePropertyName, identificationEventValue.trim(), null, Profile.class);
                LoggerUtils.createLog(logger, "Perfiles encontrados con " + profilePropertyName + " con valor " +
                        identificationEventValue + ": " + profileList.size(), logLevel);
                if (profileList.isEmpty()) {
                    LoggerUtils.createLog(logger, "No he encontrado ningun valor con la clave properties." + profilePropertyName, logLevel);
                    return false;
                } else {
                    LoggerUtils.createLog(logger, "Ha hecho Match y encontrado el perfil", logLevel);
                    // When several profiles share the value, the first one returned by the query
                    // is used.
                    this.profile = profileList.get(INITIAL_POSITION);
                }

            } catch (Exception e) {
                logger.error(" Error buscando en el perfil - el error ha sido el siguiente: " + e);
                // A failed lookup is not a miss: the event is left unidentified rather than
                // creating a second profile or deleting the event's own.
                throw new NotIdentifiableException();

            }
        }

        LoggerUtils.createLog(logger, "Profile: " + profile.getItemId(), logLevel);
        // PropertyUtils writes through its own profile reference, so it has to follow every change
        // of profile made here.
        propertyUtils.setProfile(profile);

        return true;
    }

    /**
     * <p>
     * <b>Nombre método</b><br>
     * createProfile
     * </p>
     * <p>
     * <b>Introducción</b><br>
     * Entrada (String, Boolean) - Salida (Void)<br>
     * <br>
     * Este método crea un profile a partir del valor de identificación recibido, salvo en eventos de borrado.<br>
     * </p>
     *
     * @param identificationEventValue valor de identificación del usuario
     */
    private void createProfile(String identificationEventValue, Boolean itsDeleteEvent) {
        if (!itsDeleteEvent) {
            LoggerUtils.createLog(logger, "No ha habido match vamos a crear el perfil", logLevel);
            // The id is the 32-character MD5 hex of the identification value plus the current
            // local time, so the same value gives a different id on each creation.
            String newIdMDM = Hashing.md5().hashString(identificationEventValue + LocalDateTime.now().toString(), StandardCharsets.UTF_8).toString();
            LoggerUtils.createLog(logger, "IdMDM: " + newIdMDM, logLevel);

            profile = new Profile(newIdMDM);
            isNewProfile = true;
            propertyUtils.setProfile(profile);
        }
    }

    /**
     * <p>
     * <b>Nombre método</b><br>
     * itsNotProfileEvent
     * </p>
     * <p>
     * <b>Introducción</b><br>
     * Entrada (String, String) - Salida (Boolean)<br>
     * <br>
     * Este método compara el valor de identificación del perfil con el del evento para determinar si no coinciden.<br>
     * </p>
     */
    private Boolean itsNotProfileEvent(String identificationProfileEvent, String identificationEventValue) {
        // A missing value on the event's profile, or any difference in case or surrounding spaces,
        // means a persistence lookup is needed.
        return identificationProfileEvent == null || !identificationProfileEvent.equals(identificationEventValue);
    }

    /**
     * <p>
     * <b>Nombre método</b><br>
     * deleteProfile
     * </p>
     * <p>
     * <b>Introducción</b><br>
     * Entrada (Void) - Salida (Void)<br>
     * <br>
     * Este método elimina el profile emplazado en la clase.<br>
     * </p>
     */
    public void deleteProfile() {
        if (this.profile != null) {
            // Does nothing while no profile has been set.
            profileService.delete(profile.getItemId(), false);
        }
    }

    /**
     * <p>
     * <b>Nombre método</b><br>
     * getPropertiesInJSONFormat
     * </p>
     * <p>
     * <b>Introducción</b><br>
     * Entrada (Void) - Salida (String)<br>
     * <br>
     * El método se encarga de ordenar un Map&lt;String, Object&gt; como si fuese una estructura JSON y la devuelve como
     * String<br>
     * </p>
     */
    public String getPropertiesInJSONFormat() throws IOException {
        return getPropertiesInJSONFormat(profile.getProperties());
    }

    public String getPropertiesInJSONFormat(Map<String, Object> profileProperties) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        try {
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(profileProperties);
        } catch (JsonProcessingException e) {
            throw new IOException(e);
        }
    }

    /**
     * The given map is changed in place. Identification values from the profile are added to it
     * before it is serialised.
     */
    public String getPropertiesWithIdentificationAttributes(Map<String, Object> properties) throws IOException {
        setIdentificationAttributes(properties);
        return getPropertiesInJSONFormat(properties);
    }

    public String getPropertiesWithIdAndHistoryAttributes(Map<String, Object> properties) throws IOException {
        setIdentificationAttributes(properties);
        setHistoryAttributes(properties);
        return getPropertiesInJSONFormat(properties);
    }

    private void setIdentificationAttributes(Map<String, Object> properties) {
        for (MatchingType matchingType : userIdentifications) {
            setPropertyFromProfile(properties, matchingType.getProfileName());
        }
    }

    private void setHistoryAttributes(Map<String, Object> properties) {
        for (String attr : historyAttributes) {
            setPropertyFromProfile(properties, attr);
        }
    }

    /**
     * Values already present in the event win; the profile value is copied only when the event's
     * value is null or empty.
     */
    private void setPropertyFromProfile(Map<String, Object> properties, String propertyName) {
        String valueInEvent = propertyUtils.getProperty(propertyName, properties);
        LoggerUtils.createLog(logger, "El valor en el evento de " + propertyName + " es: " + valueInEvent, logLevel);
        if (StringUtils.isEmpty(valueInEvent)) {
            String valueInProfile = propertyUtils.getProperty(propertyName, profile.getProperties());
            // Empty profile values are skipped by setElementInProperties, so the key stays absent.
            setElementInProperties(properties, propertyName, valueInProfile);
            LoggerUtils.createLog(logger, "Set valor del PERFIL: " + propertyName + " es: " + valueInProfile, logLevel);
        }
    }

    private Map<String, Object> setElementInProperties(Map<String, Object> properties, String propEventKey, String value) {
        if (StringUtils.isNotEmpty(value)) {
            // A dotted key is written as nested maps: "a.b" with value "x" on an empty map gives
            // {a={b=x}}. A map already present under "a" is filled in place.
            if (propEventKey.contains(PROPERTY_SEPARATOR)) {
                String[] keysArray = propEventKey.split(PROPERTY_SEPARATOR_REGEXP);
                String key = keysArray[INITIAL_POSITION];
                Map<String, Object> mapOfKey = getValue(properties, key);
                properties.put(key, setElementInProperties(mapOfKey, propEventKey.substring(key.length() + PROPERTY_SEPARATOR.length()), value));

            } else {
                properties.put(propEventKey, value);
            }
        }
        return properties;
    }

    private Map<String, Object> getValue(Map<String, Object> properties, String key) {
        if (properties.containsKey(key)) {
            // The existing value under the key has to be a Map, or this cast fails.
            return (Map<String, Object>) properties.get(key);
        }
        return new HashMap<>();
    }


    public void setPrincipalIdIntoProfile() {
        LoggerUtils.createLog(logger, "Estamos dentro del setPrincipalIdIntoProfile", logLevel);
        // Only identifications flagged as principal id get the item id, written under their event
        // property path.
        List<MatchingType> principalId = userIdentifications.stream().filter(MatchingType::getItsPrincipalId).collect(Collectors.toList());
        principalId.forEach(identification -> {
            Map<String, Object> finalProperties = setElementInProperties(profile.getProperties(), identification.getEventName(), profile.getItemId());
            profile.setProperties(finalProperties);
        });


    }

    public boolean isPrincipalIdInEvent(final Map<String, Object> eventProperties) {
        List<MatchingType> principalIdList = userIdentifications.stream().filter(MatchingType::getItsPrincipalId).collect(Collectors.toList());
        for (MatchingType id : principalIdList) {
            LoggerUtils.createLog(logger, "Estamos dentro del isPrincipalIdInEvent con id: " + id, logLevel);
            // Present means non-null, so an empty string still counts as present.
            if (propertyUtils.getProperty(id.getEventName(), eventProperties) != null) {
                return true;
            }
        }
        return false;
    }

    public Boolean getIsNewProfile() {
        return isNewProfile;
    }

    public Profile getProfile() {
        return profile;
    }
}
