/*
 * Base class for the JavaFX tests. It starts the toolkit once, and before each test hides every
 * window and deletes the saved session, printers.json and recorded jobs. fx runs work on the FX
 * thread and waits for the result; start, window and nodes build on it to open windows and find
 * controls by type in scene-graph order. The class also registers a fake PrintService named
 * Termica_Prueba with javax.print. Each print call on one of its jobs stores the Doc, its
 * attributes and the document's bytes in JOBS, so tests can inspect output without a printer.
 */
package com.mycompany.sigge;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.print.Doc;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.PrintRequestAttributeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/** Starts JavaFX once and gives the tests the program's windows, under a user.home in target/. */
abstract class FxTest {

    /**
     * Resolved from user.home just as ConfigManager's path is, so the tests delete and write the
     * same files the program uses.
     */
    static final Path SIGGE = Paths.get(System.getProperty("user.home"), ".sigge");

    /** A job that the test printer received: its document, its attributes and the bytes it read. */
    record Job(Doc doc, PrintRequestAttributeSet attrs, byte[] data) { }

    static final String PRINTER = "Termica_Prueba";
    /**
     * Synchronized so that jobs added from other threads and the test's reads do not race.
     */
    static final List<Job> JOBS = Collections.synchronizedList(new ArrayList<>());

    /**
     * Only getName and createPrintJob answer; every other method returns null, or false where it
     * returns a boolean.
     */
    static final PrintService SERVICE = proxy(PrintService.class, (name, args) -> {
        switch (name) {
            case "getName": return PRINTER;
            case "createPrintJob": return proxy(DocPrintJob.class, (jobCall, a) -> {
                if (jobCall.equals("print")) {
                    Doc doc = (Doc) a[0];
                    Object data = doc.getPrintData();
                    JOBS.add(new Job(doc, (PrintRequestAttributeSet) a[1],
                            data instanceof byte[] ? (byte[]) data : doc.getStreamForBytes().readAllBytes()));
                }
                return null;
            });
            default: return null;
        }
    });

    static {
        // Runs when the class initializes, before any test, so printer lookups through
        // PrintServiceLookup can find SERVICE, as PrinterSetup.getPrinterByAlias does in
        // PrinterSetupTest.
        PrintServiceLookup.registerService(SERVICE);
    }

    interface Call {
        Object answer(String method, Object[] args) throws Exception;
    }

    /** A printer interface that answers through call; false or null where call has nothing. */
    static <T> T proxy(Class<T> type, Call call) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, m, args) -> {
            // equals and hashCode are answered here by identity, because a null from call for
            // hashCode's int return would make the proxy throw NullPointerException.
            if (m.getName().equals("equals")) {
                return self == args[0];
            }
            if (m.getName().equals("hashCode")) {
                return System.identityHashCode(self);
            }
            Object answer = m.getName().equals("toString") ? type.getSimpleName() : call.answer(m.getName(), args);
            // A proxy returning null for a primitive boolean would throw, so a null answer becomes
            // false.
            return answer == null && m.getReturnType() == boolean.class ? false : answer;
        }));
    }

    @BeforeAll
    static void toolkit() {
        try {
            // startup throws IllegalStateException once the toolkit is running, which happens for
            // every test class after the first in the same JVM.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
        // Keeps the FX runtime alive when cleanStart hides every window.
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void cleanStart() throws Exception {
        fx(() -> {
            // Copied first, because hiding a window removes it from the live list being iterated.
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
        Files.deleteIfExists(SIGGE.resolve("config.ser"));
        Files.deleteIfExists(SIGGE.resolve("printers.json"));
        JOBS.clear();
    }

    /**
     * Queues call on the FX thread and blocks for up to 30 s. An exception from call comes back
     * wrapped in ExecutionException. Calling this from the FX thread itself would block that
     * thread until the timeout.
     */
    static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    static void session(String token) throws Exception {
        // The URL is fixed; the tests only need the token to be non-null.
        ConfigManager.saveConfig(new AppConfig("http://127.0.0.1/login", token));
    }

    /** Starts the program's window on a new stage, as App does. */
    static Stage start(Application window) throws Exception {
        return fx(() -> {
            Stage stage = new Stage();
            window.start(stage);
            return stage;
        });
    }

    static Stage window(String title) throws Exception {
        // Only showing windows are listed, so a hidden window gives null just as a missing title
        // does.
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

    /**
     * Pre-order depth-first walk, so index 0 is the first matching node in scene-graph order.
     */
    private static <T extends Node> void collect(Node node, Class<T> type, List<T> found) {
        if (type.isInstance(node)) {
            found.add(type.cast(node));
        }
        if (node instanceof Parent) {
            ((Parent) node).getChildrenUnmodifiable().forEach(child -> collect(child, type, found));
        }
    }
}
