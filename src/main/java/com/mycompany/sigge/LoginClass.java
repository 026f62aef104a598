/*
 * Shows the login window and trades a URL, user name and password for a token. The button hands
 * the typed values to consultUrl, which posts them, cuts the token out of the JSON reply, stores
 * it with the URL through ConfigManager, asks App to open the main form and closes this window;
 * I/O errors and a reply without a token show an error alert instead.
 */
package com.mycompany.sigge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class LoginClass extends Application {

    /**
     * Used only to call loginSuccessful once the token is stored.
     */
    private App app;
    private TextField urlField;
    private TextField userField;
    private PasswordField passwordField;

    public LoginClass(App app) {
        this.app = app;
    }

    @Override
    public void start(Stage primaryStage) {

        GridPane gp = new GridPane();
        gp.setPadding(new Insets(30));
        gp.setHgap(10);
        gp.setVgap(10);

        // Datos
        Label urlLabel = new Label("Url");
        Label userLabel = new Label("Usuario");
        Label passLabel = new Label("Contraseña");

        // The fields are members so consultUrl can find the window to close through userField.
        urlField = new TextField();

        userField = new TextField();
        userField.setPromptText("Ingrese el usuario");

        passwordField = new PasswordField();
        passwordField.setPromptText("Ingrese la contraseña");

        Button loginButton = new Button("Iniciar sesión");

        // Lógica de botón
        loginButton.setOnAction(e -> {
            String url = urlField.getText();
            String username = userField.getText();
            String password = passwordField.getText();

            System.out.println("Usuario: " + username);
            // consultUrl runs here on the JavaFX thread, so the window does not react again until
            // the server answers or the request fails.
            consultUrl(url, username, password);

        });

        gp.add(urlLabel, 0, 0);
        gp.add(urlField, 1, 0);

        gp.add(userLabel, 0, 1);
        gp.add(userField, 1, 1);

        gp.add(passLabel, 0, 2);
        gp.add(passwordField, 1, 2);

        gp.add(loginButton, 1, 3);

        VBox layout = new VBox(10, gp);
        layout.setAlignment(Pos.CENTER);

        Scene scene = new Scene(layout, 500, 400);
        primaryStage.setTitle("Inicio de sesión");
        primaryStage.setScene(scene);
        primaryStage.show();
    }

    /**
     * Posts form-encoded credentials to the typed URL; a status of 400 or above makes
     * getInputStream throw, and a malformed URL also throws IOException, both ending in the error
     * alert.
     */
    private void consultUrl(String urlLog, String user, String pass) {
        try {

            // Encoding keeps & or = in a password from splitting the form fields, e.g. a&b is sent
            // as a%26b.
            String body = "u=" + URLEncoder.encode(user, "UTF-8") + "&p=" + URLEncoder.encode(pass, "UTF-8");
            URL url = new URL(urlLog);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // Credenciales en el cuerpo, no en la URL
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(body.getBytes("UTF-8"));

            BufferedReader in
                    = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder response = new StringBuilder();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            String jsonResponse = response.toString();
            // Takes the text between "token":" and the next quote: for {"token":"abc","id":1} the
            // first split leaves abc","id":1} at index 1 and the second split yields abc; without
            // that key the array has one element and index 1 throws
            // ArrayIndexOutOfBoundsException, caught below.
            String token = jsonResponse.split("\"token\":\"")[1].split("\"")[0];

            // The config must be saved before loginSuccessful, because Formulario.start reloads
            // the token from ConfigManager and shows nothing without it.
            System.out.println("Token recibido");

            // Guardar config en disco
            AppConfig config = new AppConfig(urlLog, token);

            //Guardar config
            ConfigManager.saveConfig(config);

            //Avanzar a sigte pantalla
            app.loginSuccessful(token);

            //Cerrar ventana
            Stage loginStage = (Stage) userField.getScene().getWindow();
            // This window is the primary stage, closed only after the form has opened on its own
            // stage.
            loginStage.close();

        } catch (IOException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            new Alert(Alert.AlertType.ERROR, "No se pudo iniciar sesión.").show();
        }
    }
}
