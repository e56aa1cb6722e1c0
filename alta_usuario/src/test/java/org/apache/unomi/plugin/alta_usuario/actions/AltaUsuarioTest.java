/*
 * Runs the AltaUsuario action against the in-memory Unomi of Fixtures and local apps and oauth2
 * servers, checking its return value, the profile it saves or merges, the property types it
 * registers and the request the broker gets. setUp wires the fake profile and persistence services
 * into the action and loads the test settings. Each test must assign stubs itself, because stop
 * calls stubs.stop() after every test without a null check.
 */
package org.apache.unomi.plugin.alta_usuario.actions;

import static es.zalsavik.mdm.Fixtures.event;
import static es.zalsavik.mdm.Fixtures.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.zalsavik.mdm.Fixtures;
import es.zalsavik.mdm.stubs.Stubs;
import es.zalsavik.mdm.utils.emas.JSON;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.unomi.api.Profile;
import org.apache.unomi.persistence.spi.PersistenceService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AltaUsuarioTest {

    private final Fixtures.Unomi unomi = new Fixtures.Unomi();
    private final AltaUsuario altaUsuario = new AltaUsuario();
    private Stubs stubs;

    @BeforeEach
    void setUp() {
        altaUsuario.setProfileService(unomi.profileService);
        altaUsuario.setPersistenceService(unomi.persistenceService);
        Fixtures.settings();
    }

    @AfterEach
    void stop() {
        stubs.stop();
    }

    private Set<String> registeredTypes() {
        // Joins each registered type as id:valueTypeId, so a string property email becomes
        // email:string and the tests can compare an unordered set.
        return unomi.propertyTypes.stream().map(type -> type.getItemId() + ":" + type.getValueTypeId()).collect(Collectors.toSet());
    }

    @Test
    void newUserIsSavedWithItsTypesAndPostedToTheBroker() throws Exception {
        stubs = Fixtures.stubs("apps", "oauth2");

        assertEquals(4, altaUsuario.execute(null, event("altaUsuario", new Profile("anonimo"),
                map("email", "ana@x.es", "firstName", "Ana", "address", map("city", "Vigo")))));

        Profile saved = unomi.profiles.values().iterator().next();
        // The new profile gets a fresh 32-digit lowercase hex id, not the event's anonymous id,
        // and the same id is stored as idMdm.
        assertTrue(saved.getItemId().matches("[0-9a-f]{32}"));
        assertEquals(map("email", "ana@x.es", "firstName", "Ana", "address", map("city", "Vigo"), "idMdm", saved.getItemId()),
                saved.getProperties());
        assertEquals(Set.of("email:string", "firstName:string", "address:map"), registeredTypes());
        assertEquals(List.of("POST /broker/users -> 201"), Fixtures.summary(stubs, "apps"));
        assertTrue(stubs.received("apps").get(0).authorization.startsWith("Bearer "));
        // The broker request carries a bearer token obtained from the oauth2 server, and its JSON
        // body equals the saved properties, idMdm included.
        assertEquals(saved.getProperties(), JSON.parse(stubs.received("apps").get(0).body));
    }

    @Test
    void knownUserIsFoundAndMergedKeyByKey() throws Exception {
        stubs = Fixtures.stubs("apps", "oauth2");
        Profile stored = new Profile("id1");
        stored.setProperties(map("email", "ana@x.es", "idMdm", "id1", "address", map("city", "Vigo", "zip", "36201")));
        unomi.profiles.put("id1", stored);

        assertEquals(4, altaUsuario.execute(null, event("altaUsuario", new Profile("anonimo"),
                map("email", "ana@x.es", "phone", "600", "address", map("zip", "36202")))));

        assertEquals(List.of("properties.email=ana@x.es"), unomi.queries);
        assertEquals(Set.of("id1"), unomi.profiles.keySet());
        // Merging works key by key, also inside nested maps: phone is added, and address takes the
        // new zip while keeping its city.
        assertEquals(map("email", "ana@x.es", "idMdm", "id1", "phone", "600", "address", map("city", "Vigo", "zip", "36202")),
                unomi.profiles.get("id1").getProperties());
        // Only phone, the key the stored profile lacked, is registered as a new type.
        assertEquals(Set.of("phone:string"), registeredTypes());

        unomi.queries.clear();
        assertEquals(4, altaUsuario.execute(null, event("altaUsuario", unomi.profiles.get("id1"), map("email", "ana@x.es"))));
        // When the event already carries the stored profile, no lookup query is made.
        assertTrue(unomi.queries.isEmpty());
        assertEquals(Set.of("id1"), unomi.profiles.keySet());
    }

    @Test
    void unidentifiableEventOrFailedLookupChangesNothingAndABrokerThatIsDownGivesOneAfterTheSave() throws Exception {
        stubs = Fixtures.stubs("oauth2");

        // Without email there is nothing to match the user by, so the result is 0, nothing is
        // saved and no token is requested.
        assertEquals(0, altaUsuario.execute(null, event("altaUsuario", new Profile("anonimo"), map("firstName", "Ana"))));
        assertTrue(unomi.profiles.isEmpty());
        assertTrue(stubs.received("oauth2").isEmpty());

        // No apps server is running, so the broker send fails after the profile is saved, and the
        // result is 1.
        assertEquals(1, altaUsuario.execute(null, event("altaUsuario", new Profile("anonimo"), map("email", "ana@x.es"))));
        assertEquals(1, unomi.profiles.size());

        // Every persistence call now throws, so the lookup fails; the action returns 0 instead of
        // letting the exception out, and saves nothing.
        altaUsuario.setPersistenceService((PersistenceService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PersistenceService.class}, (proxy, method, args) -> {
                    throw new IllegalStateException("Elasticsearch caido");
                }));
        assertEquals(0, altaUsuario.execute(null, event("altaUsuario", new Profile("anonimo"), map("email", "eva@x.es"))));
        assertEquals(1, unomi.profiles.size());
    }
}
