/*
 * Checks that BajaUsuario ignores an event it can't identify, then deletes the profile found by
 * email and sends DELETE with that profile's id to the broker.
 */
package org.apache.unomi.plugin.alta_usuario.actions;

import static es.zalsavik.mdm.Fixtures.event;
import static es.zalsavik.mdm.Fixtures.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.zalsavik.mdm.Fixtures;
import es.zalsavik.mdm.stubs.Stubs;

import java.util.List;

import org.apache.unomi.api.Profile;
import org.junit.jupiter.api.Test;

class BajaUsuarioTest {

    @Test
    void matchedProfileIsDeletedAndTheBrokerGetsItsId() throws Exception {
        Fixtures.Unomi unomi = new Fixtures.Unomi();
        BajaUsuario bajaUsuario = new BajaUsuario();
        bajaUsuario.setProfileService(unomi.profileService);
        bajaUsuario.setPersistenceService(unomi.persistenceService);
        Fixtures.settings();
        Profile stored = new Profile("id1");
        stored.setProperties(map("email", "ana@x.es", "idMdm", "id1"));
        unomi.profiles.put("id1", stored);
        Stubs stubs = Fixtures.stubs("apps", "oauth2");
        try {
            // The event has only firstName, so no profile can be matched and the result is 0.
            assertEquals(0, bajaUsuario.execute(null, event("bajaUsuario", new Profile("anonimo"), map("firstName", "Ana"))));
            assertEquals(4, bajaUsuario.execute(null, event("bajaUsuario", new Profile("anonimo"), map("email", "ana@x.es"))));
        } finally {
            // Stopped in finally so the ports are freed even if an assertion fails; the recorded
            // requests stay readable afterwards.
            stubs.stop();
        }
        assertTrue(unomi.profiles.isEmpty());
        // The path ends in the stored id, and the broker answers 204.
        assertEquals(List.of("DELETE /broker/users/id1 -> 204"), Fixtures.summary(stubs, "apps"));
    }
}
