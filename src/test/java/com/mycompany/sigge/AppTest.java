/*
 * Tests App's choice of first window and its login flow against a local HTTP server. The first
 * test starts App without a saved session and then with one, and checks the window title each
 * time. The second test serves /login on a free port and accepts only a form-encoded POST for ana
 * with password seña. A wrong password must save nothing and leave the login window open. The
 * right password must save the returned token, open Formulario and hide the login window.
 */
package com.mycompany.sigge;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class AppTest extends FxTest {

    @Test
    void startShowsLoginWithoutSessionAndFormWithOne() throws Exception {
        // FxTest deletes config.ser before each test, so this first start always runs without a
        // session.
        assertEquals("Inicio de sesión", start(new App()).getTitle());
        session("abc");
        assertEquals("Formulario", start(new App()).getTitle());
    }

    @Test
    void loginSavesTokenOnlyForTheRightPassword() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/login", ex -> {
            // The body must equal u=ana&p=se%C3%B1a exactly, so the ñ has to be sent as
            // percent-encoded UTF-8, and in the body rather than in the query.
            boolean ok = ex.getRequestMethod().equals("POST") && ex.getRequestURI().getRawQuery() == null
                    && "u=ana&p=se%C3%B1a".equals(new String(ex.getRequestBody().readAllBytes()));
            byte[] body = "{\"token\":\"tok-123\"}".getBytes();
            // A length of -1 sends the 401 with no body.
            ex.sendResponseHeaders(ok ? 200 : 401, ok ? body.length : -1);
            if (ok) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/login";
            Stage login = start(new App());

            logIn(login, url, "ana", "mala");
            assertNull(ConfigManager.loadConfig());
            assertTrue(login.isShowing());
            assertNull(window("Formulario"));

            logIn(login, url, "ana", "seña");
            assertEquals("tok-123", ConfigManager.loadConfig().getAuthToken());
            assertNotNull(window("Formulario"));
            assertFalse(login.isShowing());
        } finally {
            server.stop(0);
        }
    }

    private static void logIn(Stage login, String url, String user, String password) throws Exception {
        // This relies on scene-graph order: the text fields are URL, user and password, and the
        // first Button is the login button.
        List<TextField> fields = nodes(login, TextField.class);
        Button button = nodes(login, Button.class).get(0);
        fx(() -> {
            fields.get(0).setText(url);
            fields.get(1).setText(user);
            fields.get(2).setText(password);
            button.fire();
            return null;
        });
    }
}
