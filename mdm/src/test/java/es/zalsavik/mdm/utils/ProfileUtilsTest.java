/*
 * Tests ProfileUtils once findOrCreateProfile has found the stored profile by email: the JSON it
 * builds adds idMdm and the history attributes from that profile, and isPrincipalIdInEvent looks
 * for the principal key.
 */
package es.zalsavik.mdm.utils;

import static es.zalsavik.mdm.Fixtures.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.zalsavik.mdm.Fixtures;
import es.zalsavik.mdm.utils.emas.JSON;

import org.apache.unomi.api.Profile;
import org.junit.jupiter.api.Test;

class ProfileUtilsTest {

    @Test
    void fillsIdentificationAndHistoryFromTheProfileWithoutOverwritingTheEvent() throws Exception {
        Fixtures.Unomi unomi = new Fixtures.Unomi();
        Profile stored = new Profile("id1");
        stored.setProperties(map("email", "ana@x.es", "idMdm", "id1", "firstName", "Ana", "address", map("city", "Vigo")));
        unomi.profiles.put("id1", stored);
        ProfileUtils profileUtils = new ProfileUtils(unomi.profileService, "webapp", unomi.persistenceService, Fixtures.settings());
        profileUtils.findOrCreateProfile(Fixtures.event("altaUsuario", new Profile("anonimo"), map("email", "ana@x.es")), false);

        // firstName comes from the event, not the profile; address comes from the profile because
        // address.city is a history attribute.
        String json = profileUtils.getPropertiesWithIdAndHistoryAttributes(map("email", "ana@x.es", "firstName", "Eva"));

        assertEquals(map("email", "ana@x.es", "idMdm", "id1", "firstName", "Eva", "address", map("city", "Vigo")), JSON.parse(json));
        // Only the presence of the idMdm key counts, even with an empty value.
        assertTrue(profileUtils.isPrincipalIdInEvent(map("idMdm", "")));
        assertFalse(profileUtils.isPrincipalIdInEvent(map("email", "ana@x.es")));
    }
}
