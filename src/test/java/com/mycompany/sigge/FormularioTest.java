/*
 * Tests Formulario's status light and its print run against a local HTTP server that is started
 * before each test, with session token tok-9. /pedidos returns whatever the test last stored in
 * orders. On HEAD requests it first checks that the JavaFX thread can still run a task within 500
 * ms. /imprimir/ records each request's query and its Authorization and Accept headers, then
 * answers with a small PDF. The printed bytes end up in FxTest's JOBS through the fake print
 * service.
 */
package com.mycompany.sigge;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FormularioTest extends FxTest {

    HttpServer server;
    String base;
    /**
     * Volatile because the test thread writes these fields and the server's handler thread reads
     * them.
     */
    volatile String orders;
    volatile boolean windowFrozen;
    /**
     * The handler thread adds entries while the test thread reads and clears the list.
     */
    final List<String> printRequests = new CopyOnWriteArrayList<>();

    @BeforeEach
    void backend() throws Exception {
        byte[] pdf = ticketPdf();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pedidos", ex -> {
            byte[] body = orders.getBytes();
            boolean head = ex.getRequestMethod().equals("HEAD");
            if (head) { // the window must still answer while the status light waits for this reply
                CompletableFuture<Object> window = new CompletableFuture<>();
                Platform.runLater(() -> window.complete(null));
                // completeOnTimeout puts "frozen" into the future only if the runLater task has
                // not run within 500 ms; otherwise join returns null. The |= keeps any earlier
                // stall recorded.
                windowFrozen |= window.completeOnTimeout("frozen", 500, TimeUnit.MILLISECONDS).join() != null;
            }
            // HEAD gets -1, so headers are sent with no body.
            ex.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.createContext("/imprimir/", ex -> {
            // An entry looks like "ide=7&cod=COCINA Bearer tok-9 application/pdf", which is the
            // form the send test asserts.
            printRequests.add(ex.getRequestURI().getRawQuery() + " " + ex.getRequestHeaders().getFirst("Authorization")
                    + " " + ex.getRequestHeaders().getFirst("Accept"));
            ex.sendResponseHeaders(200, pdf.length);
            ex.getResponseBody().write(pdf);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set before Formulario starts; the send test expects its print requests at this
        // /imprimir/ context.
        System.setProperty("sigge.printUrl", base + "/imprimir/");
        session("tok-9");
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void statusLightIsGreyGreenOrRed() throws Exception {
        Stage form = start(new Formulario());
        TextField url = nodes(form, TextField.class).get(0);
        Circle light = nodes(form, Circle.class).get(0);
        int closedPort;
        // Binding and then closing a socket gives a port that nothing listens on, so the
        // connection is refused and the light should turn red.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        orders = "{}";
        assertLight(url, light, base + "/pedidos", Color.LIMEGREEN);
        // An empty URL is expected to give grey, not red.
        assertLight(url, light, "", Color.GRAY);
        assertLight(url, light, "http://127.0.0.1:" + closedPort + "/pedidos", Color.RED);
        assertFalse(windowFrozen, "status check blocks the window");
    }

    @Test
    void sendPrintsEachOrderOnThePrinterOfItsCode() throws Exception {
        Files.createDirectories(SIGGE);
        // Only COCINA is mapped, to the fake printer, so order 8 with code BARRA must not be
        // fetched or printed.
        Files.writeString(SIGGE.resolve("printers.json"), "{\"COCINA\": \"" + PRINTER + "\"}");
        Stage form = start(new Formulario());
        TextField url = nodes(form, TextField.class).get(0);
        // Index 1 is the send button; index 0 opens printer setup, as PrinterSetupTest uses it.
        Button send = nodes(form, Button.class).get(1);

        orders = "{\"success\": true, \"data\": [{\"ped_ide\": \"8\", \"ped_cod\": \"BARRA\"},"
                + " {\"ped_ide\": \"7\", \"ped_cod\": \"COCINA\"}]}";
        fx(() -> {
            url.setText(base + "/pedidos");
            send.fire();
            return null;
        });
        // Polls for up to 50 × 100 ms = 5 s for the first job.
        for (int i = 0; i < 50 && JOBS.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of("ide=7&cod=COCINA Bearer tok-9 application/pdf"), printRequests);
        assertEquals(1, JOBS.size());
        // ISO-8859-1 maps each byte to one char, so ESC/POS control bytes survive for contains and
        // endsWith.
        String escpos = new String(JOBS.get(0).data(), "ISO-8859-1");
        assertTrue(escpos.contains("\u001dv0"), "raster image (GS v 0)");
        assertTrue(escpos.endsWith("\u001dV0"), "full cut (GS V 0)");

        JOBS.clear();
        printRequests.clear();
        // With success false nothing may be printed, even though data still lists order 7.
        orders = "{\"success\": false, \"data\": [{\"ped_ide\": \"7\", \"ped_cod\": \"COCINA\"}]}";
        fx(() -> {
            send.fire();
            return null;
        });
        // Nothing can be polled for when the expected outcome is that nothing happens, so the test
        // waits a fixed 500 ms.
        Thread.sleep(500);
        assertTrue(printRequests.isEmpty());
        assertTrue(JOBS.isEmpty());
    }

    private static void assertLight(TextField url, Circle light, String text, Color expected) throws Exception {
        fx(() -> {
            url.setText(text);
            return null;
        });
        // Waits 1.2 s first, then polls for up to 40 × 100 ms = 4 s more before the final
        // assertion, which names the URL text on failure.
        Thread.sleep(1200);
        for (int i = 0; i < 40 && !expected.equals(fx(light::getFill)); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, fx(light::getFill), text);
    }

    private static byte[] ticketPdf() throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // A 136 × 100 pt page with one filled 100 × 40 rectangle, enough to make a non-blank
            // raster.
            PDPage page = new PDPage(new PDRectangle(136, 100));
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.addRect(10, 40, 100, 40);
                cs.fill();
            }
            doc.save(out);
            return out.toByteArray();
        }
    }
}
