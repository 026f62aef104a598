/*
 * Picks the first window at launch: with a stored session the order form opens on the primary
 * stage, otherwise the login form does, holding this App so a successful login can call back into
 * it.
 */
package com.mycompany.sigge;

import javafx.application.Application;
import javafx.stage.Stage;

/**
 * JavaFX App
 */
public class App extends Application {
    private String authToken = "";

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) {
        if (ConfigManager.isLoggedIn()) {
            System.out.println("Ssion valida encontrada");
            Formulario formulario = new Formulario();
            formulario.start(primaryStage);
        } else {
            System.out.println("No hay sesion");
            LoginClass loginClass = new LoginClass(this);
            loginClass.start(primaryStage);
        }
    }

    // Método para cargar la ventana principal luego del login
    public void loginSuccessful(String token) {
        Formulario main = new Formulario();
        // A fresh Stage is needed because LoginClass closes the primary stage, its own window,
        // right after this call returns.
        main.start(new Stage()); // Abre la ventana principal
    }
}
