/*
 * Unomi action executor for the user sign-up event: it finds or creates the event's profile, fills
 * it from the event properties, saves it, and then posts the profile data to a broker. The profile
 * and persistence services come in through the setters and must be set before execute runs. The
 * returned code tells Unomi whether the profile changed.
 */
package org.apache.unomi.plugin.alta_usuario.actions;

import es.zalsavik.mdm.utils.MdmPropertiesUtils;
import es.zalsavik.mdm.utils.ProfileUtils;
import es.zalsavik.mdm.utils.PropagationUtilsV2;
import es.zalsavik.mdm.utils.exceptions.NotIdentifiableException;
import es.zalsavik.mdm.utils.exceptions.PropagationFailedException;
import es.zalsavik.mdm.utils.model.properties.MdmProperties;

import java.io.IOException;
import java.util.Map;

import org.apache.unomi.api.Event;
import org.apache.unomi.api.actions.Action;
import org.apache.unomi.api.actions.ActionExecutor;
import org.apache.unomi.api.services.EventService;
import org.apache.unomi.api.services.ProfileService;
import org.apache.unomi.persistence.spi.PersistenceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AltaUsuario implements ActionExecutor {
    private static final Logger logger = LoggerFactory.getLogger(AltaUsuario.class.getName());

    private ProfileService profileService;

    private PersistenceService persistenceService;

    @Override
    public int execute(Action action, Event event) {
        // EVENTO altaUsuario
        logger.info("--------------------------------------------------------------------------------------------------------------------------");
        logger.info("Se ha lanzado el evento altaUsuario");
        logger.info("--------------------------------------------------------------------------------------------------------------------------");

        // Properties are loaded again on every execution and shared by the profile and propagation
        // helpers.
        MdmProperties properties = MdmPropertiesUtils.initializePropertiesImport();
        // The event scope serves as the origin application for both helpers.
        String appOrigen = event.getScope();

        // Obtenemos información del perfil
        ProfileUtils profileUtils = new ProfileUtils(this.profileService, appOrigen, this.persistenceService, properties);

        try {
            profileUtils.findOrCreateProfile(event, Boolean.FALSE);
        } catch (NotIdentifiableException nie) {
            // An event that cannot be tied to a profile ends here, so nothing is saved or sent.
            return EventService.NO_CHANGE;
        }

        // Obtenemos el mapa de las properties del evento
        Map<String, Object> eventPropertiesMap = event.getProperties();

        // Rellenamos el perfil con las properties del evento
        profileUtils.populateProfile(eventPropertiesMap);

        // Guardamos el perfil
        profileUtils.saveProfile();

        // Utilidades de propagación
        PropagationUtilsV2 propagationUtilsV2 = new PropagationUtilsV2(properties, appOrigen);

        // Indicamos si el perfil es nuevo o ya existía
        if (Boolean.TRUE.equals(profileUtils.getIsNewProfile())) {
            logger.info("NO EXISTIA EL PERFIL");
        } else {
            logger.info("YA EXISTIA EL PERFIL");
        }

        try {
            // Reads the properties back from the saved profile, so the payload holds what
            // populateProfile merged in, plus the identification attributes.
            String propagationData = profileUtils.getPropertiesWithIdentificationAttributes(profileUtils.getProfile().getProperties());
            propagationUtilsV2.sendPOSTToBroker(propagationData);
            // PROFILE_UPDATED is returned for both new and existing profiles.
            return EventService.PROFILE_UPDATED;
        } catch (PropagationFailedException | IOException e) {
            logger.error("Error durante el env\u00edo al broker: {0}", e);
            // The profile was already saved above, so a failed send still leaves the stored
            // changes in place.
            return EventService.ERROR;
        }
    }

    public void setProfileService(ProfileService profileService) {
        this.profileService = profileService;
    }

    public void setPersistenceService(PersistenceService persistenceService) {
        this.persistenceService = persistenceService;
    }

}
