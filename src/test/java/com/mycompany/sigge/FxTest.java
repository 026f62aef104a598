package com.mycompany.sigge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/** Starts JavaFX once and gives the tests the program's windows, under a user.home in target/. */
abstract class FxTest {

    static final Path SIGGE = Paths.get(System.getProperty("user.home"), ".sigge");

    @BeforeAll
    static void toolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void cleanStart() throws Exception {
        fx(() -> {
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
        Files.deleteIfExists(SIGGE.resolve("config.ser"));
        Files.deleteIfExists(SIGGE.resolve("printers.json"));
    }

    static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    static void session(String token) throws Exception {
        ConfigManager.saveConfig(new AppConfig("http://127.0.0.1/login", token));
    }

    static Stage window(String title) throws Exception {
        return fx(() -> Window.getWindows().stream().map(w -> (Stage) w)
                .filter(s -> title.equals(s.getTitle())).findFirst().orElse(null));
    }

    static <T extends Node> List<T> nodes(Stage stage, Class<T> type) throws Exception {
        return fx(() -> {
            List<T> found = new ArrayList<>();
            collect(stage.getScene().getRoot(), type, found);
            return found;
        });
    }

    private static <T extends Node> void collect(Node node, Class<T> type, List<T> found) {
        if (type.isInstance(node)) {
            found.add(type.cast(node));
        }
        if (node instanceof Parent) {
            ((Parent) node).getChildrenUnmodifiable().forEach(child -> collect(child, type, found));
        }
    }
}
