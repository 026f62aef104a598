/*
 * Shows the main window, which watches a typed URL and prints the orders it returns. start loads
 * the stored token and builds the form; a one-second Timeline probes the URL through urlAvailable
 * and colours a status dot, while the send button runs hacerPeticion on a new thread. That method
 * fetches the order list, maps each order code to a printer through PrinterSetup aliases and hands
 * each order to imprimirPedido, which downloads its PDF and prints it as an ESC/POS raster.
 */
package com.mycompany.sigge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.json.JSONArray;
import org.json.JSONObject;

public class Formulario extends Application {

    private String authToken;

    @Override
    public void start(Stage primaryStage) {

        // A null config and a null token are both turned into IllegalStateException, so they share
        // the catch below with load failures.
        try {
            AppConfig config = ConfigManager.loadConfig();
            if (config == null || config.getAuthToken() == null) {
                throw new IllegalStateException("No hay token");
            }
            authToken = config.getAuthToken();
        } catch (IOException | ClassNotFoundException | IllegalStateException e) {
            return; // sin token no se muestra el formulario
        }

        GridPane gp = new GridPane();
        gp.setPadding(new Insets(10));
        gp.setHgap(10);
        gp.setVgap(10);

        Label configLabel = new Label("Configuración de impresora");
        Button configBtn = new Button("Configurar");
        configBtn.setOnAction(e -> PrinterSetup.show());

        Label urlLabel = new Label("Ingrese la URL:");
        TextField urlField = new TextField();

        Button sendButton = new Button("Enviar");
        // Empty text is ignored; otherwise each click starts its own thread, so the network calls
        // and printing stay off the JavaFX thread, and two quick clicks fetch twice.
        sendButton.setOnAction(e -> {
            if (!urlField.getText().isEmpty()) {
                String url = urlField.getText();
                new Thread(() -> hacerPeticion(url)).start(); // fuera del hilo de la ventana
            }
        });
        
        // Grey means no URL typed, lime green that the last probe got a 2xx–4xx reply, red that it
        // got 5xx or failed.
        Circle statusCircle = new Circle(6, Color.GRAY);
        // Set while a probe is in flight, so a slow server does not pile up overlapping probes
        // from the one-second timer; with separate 1000 ms connect and read timeouts, one probe
        // can outlast a tick.
        AtomicBoolean checking = new AtomicBoolean(false);

        Timeline urlChecker = new Timeline(
                new KeyFrame(Duration.seconds(1), e -> {

            String url = urlField.getText();
            if (url == null || url.isEmpty()) {
                statusCircle.setFill(Color.GRAY);
                return;
            }

            if (!checking.compareAndSet(false, true)) {
                return; // la consulta anterior sigue en curso
            }

            // Consulta fuera del hilo de la ventana
            CompletableFuture.supplyAsync(() -> urlAvailable(url, 1000)).thenAccept(ok -> Platform.runLater(() -> {
                // Runs on the JavaFX thread and is the only place the flag is cleared;
                // urlAvailable turns every exception into false, so a failing probe still
                // completes the future and resets the flag.
                statusCircle.setFill(ok ? Color.LIMEGREEN : Color.RED);
                checking.set(false);
            }));
        })
        );

        urlChecker.setCycleCount(Timeline.INDEFINITE);
        urlChecker.play();

        gp.add(configLabel, 0, 0);
        gp.add(configBtn, 1, 0);
        gp.add(urlLabel, 0, 1);
        gp.add(urlField, 1, 1);
        gp.add(new Label("Conexion de la URL:"), 0, 2);
        gp.add(statusCircle, 1, 2); 
        gp.add(sendButton, 4, 4);

        VBox root = new VBox(gp);
        Scene scene = new Scene(root, 450, 250);

        primaryStage.setScene(scene);
        primaryStage.setTitle("Formulario");
        primaryStage.show();

    }

    /**
     * Probes with a HEAD request carrying the stored bearer token; the timeout bounds connecting
     * and reading separately, and any failure, including a malformed URL or a missing config,
     * yields false.
     */
    private boolean urlAvailable(String urlString, int timeoutMs) {
        try {
            AppConfig config = ConfigManager.loadConfig();
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();


            conn.setRequestMethod("HEAD"); // Ligero
            conn.setRequestProperty("Authorization", "Bearer " + config.getAuthToken());
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setInstanceFollowRedirects(true);

            // For example, 200 or 404 counts as reachable, while 503 or a timeout counts as down.
            int code = conn.getResponseCode();

            // 2xx-4xx como “disponible” (el servidor responde)
            return code >= 200 && code < 500;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs on a worker thread: downloads the order list with the stored token, and for each entry
     * in data looks up a printer whose alias equals ped_cod and prints that order.
     */
    private void hacerPeticion(String urlString) {
        try {

            //Consultar config
            AppConfig config = ConfigManager.loadConfig();

            //Definir http
            URL url = new URL(urlString);

            //definir conexion
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", "Bearer " + config.getAuthToken());

            // Any status but 200, even another 2xx, is thrown as IOException and ends in the error
            // alert below.
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }

            //peticion consultar
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(connection.getInputStream())
            );
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            br.close();

            JSONObject root = new JSONObject(response.toString());

            // A missing or false success flag ends the run quietly, without the alert.
            if (!root.optBoolean("success", false)) {
                return;
            }

            JSONArray data = root.getJSONArray("data");

            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);

                // getString throws if either field is missing, which abandons the remaining orders
                // and shows the alert; an order with no configured printer is only logged and
                // skipped.
                String pedIde = item.getString("ped_ide");
                String pedCod = item.getString("ped_cod");

                PrintService printer = PrinterSetup.getPrinterByAlias(pedCod);

                if (printer == null) {
                    System.out.println("No existe impresora para alias: " + pedCod);
                    continue;
                }

                // imprimirPedido catches its own exceptions, so one failed print does not stop the
                // later orders.
                imprimirPedido(pedIde, pedCod, printer, config.getAuthToken());
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Alerts must be created on the JavaFX thread, hence runLater from this worker thread.
            Platform.runLater(() -> new Alert(Alert.AlertType.ERROR, "No se pudieron traer los pedidos.").show());
        }
    }

    /**
     * Downloads one order's PDF with the token and prints it; every failure is logged and
     * swallowed.
     */
    private void imprimirPedido(String pedIde, String pedCod, PrintService printer, String token) {
        try {
            // The base URL can be overridden with the sigge.printUrl system property; ide and cod
            // are URL-encoded, so a code of A B is sent as A+B.
            String printUrl = System.getProperty("sigge.printUrl", "https://print-api.example/sigge/api/restobar_imprimir/")
                    + "?ide=" + URLEncoder.encode(pedIde, "UTF-8")
                    + "&cod=" + URLEncoder.encode(pedCod, "UTF-8");

            URL url = new URL(printUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("Accept", "application/pdf");

            int status = conn.getResponseCode();
            System.out.println("HTTP STATUS: " + status);
            System.out.println("Content-Type: " + conn.getContentType());

            if (status != 200) {
                System.out.println("No se pudo generar el PDF");
                return;
            }

            byte[] pdfBytes = conn.getInputStream().readAllBytes();

            // Up to the first eight bytes are checked for the %PDF signature, so an HTML or JSON
            // page sent with status 200 is not printed.
            String header = new String(pdfBytes, 0, Math.min(8, pdfBytes.length));
            if (!header.startsWith("%PDF")) {
                System.out.println("⚠️ Respuesta no es PDF");
                return;
            }

            // El printer ya se resolvió desde printers.json (alias)
            System.out.println("Printer elegido: " + printer.getName());

            // Para confirmar que ese printer aparece en el sistema:
            for (PrintService ps : PrintServiceLookup.lookupPrintServices(null, null)) {
                System.out.println("Detectado: " + ps.getName());
            }

            // Printed with the default 384-dot width and 203 dpi cap; an IOException from printing
            // is caught below.
            PrinterSetup.printPdfAsEscPosRaster(pdfBytes, printer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        launch(args);
    }
}
