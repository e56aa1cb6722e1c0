/*
 * Tests PropagationUtils with local servers: the broadcast methods send to each configured app
 * except the origin, sendPost and sendPut go to the origin app only, and a failed send is retried
 * at the same URL after the call returns, first silently and then with one EMAS alert per retry.
 */
package es.zalsavik.mdm.utils;

import static es.zalsavik.mdm.Fixtures.summary;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.zalsavik.mdm.Fixtures;
import es.zalsavik.mdm.stubs.Stubs;
import es.zalsavik.mdm.utils.model.properties.AppProperty;
import es.zalsavik.mdm.utils.model.properties.MdmProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PropagationUtilsTest {

    private Stubs stubs;

    @AfterEach
    void stop() {
        stubs.stop();
    }

    @Test
    void broadcastReachesEveryAppButTheOriginAndTheOriginOnlyWhenAskedFor() throws Exception {
        stubs = Fixtures.stubs("apps", "oauth2", "emas");
        MdmProperties settings = Fixtures.settings();
        // A second app is added to the settings object after loading; crm gets the POST but no PUT
        // or DELETE.
        settings.getApps().add(new AppProperty("crm", "http://127.0.0.1:18090/crm/users", null, "", null, null, null, null));
        PropagationUtils propagation = new PropagationUtils(settings, "webapp");
        JSONObject json = new JSONObject(Map.of("email", "ana@x.es"));

        propagation.sendPOSTToAll(json);
        propagation.sendPUTToAll(json, "7");
        propagation.sendDELETEToAll(json, "7");
        propagation.sendPost("{}", "webapp");
        propagation.sendPut("{}", "webapp", "8");

        // Requests arrive in call order, and the ids 7 and 8 are appended to the app URL as its
        // last path segment.
        assertEquals(List.of("POST /broker/users -> 201", "POST /crm/users -> 201", "PUT /broker/users/7 -> 200",
                "DELETE /broker/users/7 -> 204", "POST /webapp/users -> 201", "PUT /webapp/users/8 -> 200"),
                summary(stubs, "apps"));
        assertEquals("{\"email\":\"ana@x.es\"}", stubs.received("apps").get(0).body);
        // nothing failed, so nothing is retried and no alert is raised
        Thread.sleep(300);
        assertTrue(stubs.received("emas").isEmpty());
    }

    @Test
    void appThatIsDownIsRetriedAtTheSameUrlThenRaisesOneEmasPerRetry() throws Exception {
        stubs = Fixtures.stubs("emas");
        AtomicInteger attempts = new AtomicInteger();
        // Both are written by the server thread and read by the test, hence the thread-safe types.
        List<String> requestLines = new CopyOnWriteArrayList<>();
        // An app that breaks off each answer, so every attempt fails.
        ServerSocket broken = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Serves one connection at a time until broken.close() makes accept throw, which ends the
        // thread.
        Thread app = new Thread(() -> {
            while (true) {
                try (Socket socket = broken.accept()) {
                    attempts.incrementAndGet();
                    requestLines.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                    // The header promises a 9-byte chunk, but only one byte follows before output
                    // is shut, so the client's read of the body fails despite the 200 status.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n9\r\n{".getBytes());
                    socket.shutdownOutput();
                    socket.getInputStream().readAllBytes();
                } catch (IOException e) {
                    return;
                }
            }
        });
        // As a daemon, the thread can't keep the JVM alive if the socket is never closed.
        app.setDaemon(true);
        app.start();
        MdmProperties settings = Fixtures.settings();
        // The free port picked for port 0 is read back into the app's URL.
        settings.setApps(List.of(new AppProperty("tienda", null, null, "http://127.0.0.1:" + broken.getLocalPort() + "/users",
                null, null, null, null)));

        PropagationUtils propagation = new PropagationUtils(settings, "webapp");
        propagation.sendPUTToAll(new JSONObject(Map.of("email", "ana@x.es")), "7");

        // Polls for up to about 10 seconds (100 rounds of 100 ms) until the login and both alerts
        // have arrived.
        for (int i = 0; i < 100 && stubs.received("emas").size() < 3; i++) {
            Thread.sleep(100);
        }
        // a later send of the same instance starts no retry of the earlier one
        propagation.sendPost("{}", "webapp");
        Thread.sleep(500);
        // Closing ends the server thread; a retry after this would fail to connect and would not
        // be counted.
        broken.close();
        // the first send, 3 retries before EMAS and 2 with EMAS
        assertEquals(1 + 3 + 2, attempts.get());
        // Every attempt, retries included, repeats the same PUT with id 7.
        assertTrue(requestLines.stream().allMatch("PUT /users/7 HTTP/1.1"::equals), requestLines.toString());
        List<Stubs.Request> emas = stubs.received("emas");
        assertEquals(3, emas.size());
        assertTrue(emas.get(0).uri.startsWith("/emas/login?username=mdm&password=mdm-emas"));
        for (Stubs.Request alert : emas.subList(1, 3)) {
            assertEquals(201, alert.status);
            assertNotNull(alert.emasSessionId);
            assertEquals("application/json", alert.contentType);
            assertTrue(alert.uri.startsWith("/emas/createdByProject?bsId=MDM&companyId=ZALSAVIK"));
            JSONObject body = new JSONObject(alert.body);
            // The description and the detail end with the failing app's name and are sent in a
            // JSON body as well as in the query parameters.
            assertEquals("MDM_no_propaga_a tienda", body.get("description"));
            assertEquals("Fallo_de_propagacion_a tienda", body.get("descDetail"));
        }
    }
}
