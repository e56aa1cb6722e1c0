/*
 * Deletes the profile identified by an incoming Unomi event, then reports the deletion to a
 * broker. The properties from MdmPropertiesUtils configure both the profile helper and the
 * propagation client. The event scope is used as the profile scope and as the origin app for
 * propagation. The method returns NO_CHANGE when no profile can be identified, ERROR when
 * propagation fails, and PROFILE_UPDATED otherwise.
 */
package org.apache.unomi.plugin.alta_usuario.actions;

import es.zalsavik.mdm.utils.MdmPropertiesUtils;
import es.zalsavik.mdm.utils.ProfileUtils;
import es.zalsavik.mdm.utils.PropagationUtilsV2;
import es.zalsavik.mdm.utils.exceptions.NotIdentifiableException;
import es.zalsavik.mdm.utils.exceptions.PropagationFailedException;
import es.zalsavik.mdm.utils.model.properties.MdmProperties;

import java.io.IOException;

import org.apache.unomi.api.Event;
import org.apache.unomi.api.actions.Action;
import org.apache.unomi.api.actions.ActionExecutor;
import org.apache.unomi.api.services.EventService;
import org.apache.unomi.api.services.ProfileService;
import org.apache.unomi.persistence.spi.PersistenceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BajaUsuario implements ActionExecutor {

    private static final Logger logger = LoggerFactory.getLogger(BajaUsuario.class.getName());

    /**
     * Both services arrive through the setters below and must be set before execute runs, because
     * ProfileUtils receives them directly.
     */
    private ProfileService profileService;
    private PersistenceService persistenceService;

    @Override
    public int execute(Action action, Event event) {
        logger.info("--------------------------------------------------------------------------------------------------------------------------");
        logger.info("Se ha lanzado el evento bajaUsuario");
        logger.info("--------------------------------------------------------------------------------------------------------------------------");

        MdmProperties properties = MdmPropertiesUtils.initializePropertiesImport();
        ProfileUtils profileUtils = new ProfileUtils(profileService, event.getScope(), persistenceService, properties);

        try {
            profileUtils.findOrCreateProfile(event, Boolean.TRUE);
        } catch (NotIdentifiableException ex) {
            // Nothing has been deleted or sent at this point, so reporting no change is accurate.
            return EventService.NO_CHANGE;
        }

        // The id is read before deleteProfile so it can still be passed to the broker message
        // afterwards.
        String id = profileUtils.getProfile().getItemId();
        profileUtils.deleteProfile();

        String originApp = event.getScope();
        try {
            // The event's own properties, not the deleted profile's, are serialized as the
            // payload.
            String propagationData = profileUtils.getPropertiesInJSONFormat(event.getProperties());

            PropagationUtilsV2 propagationUtils = new PropagationUtilsV2(properties, originApp);
            propagationUtils.sendDeleteToBroker(propagationData, id);
        } catch (PropagationFailedException | IOException e) {
            logger.error("Error durante el env\u00edo al broker: {0}", e);
            // The profile is already deleted by now, so ERROR here means only the broker
            // notification failed.
            return EventService.ERROR;
        }
        return EventService.PROFILE_UPDATED; //--> Se ha borrado el perfil
    }

    public void setProfileService(ProfileService profileService) {
        this.profileService = profileService;
    }

    public void setPersistenceService(PersistenceService persistenceService) {
        this.persistenceService = persistenceService;
    }
}
