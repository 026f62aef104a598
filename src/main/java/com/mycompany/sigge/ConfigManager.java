/*
 * Stores a single AppConfig in .sigge/config.ser under the user's home, using Java serialization.
 * saveConfig creates the folder and then overwrites the file. loadConfig returns null when the
 * file is absent. isLoggedIn returns false for a missing file, a null token, or any read or class
 * failure.
 */
package com.mycompany.sigge;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ConfigManager {

    /**
     * The path is resolved once, when the class loads, so a later change to user.home does not
     * move it.
     */
    private static final Path CONFIG_FILE
            = Paths.get(System.getProperty("user.home"), ".sigge", "config.ser");

    public static void saveConfig(AppConfig config) throws IOException {
        Files.createDirectories(CONFIG_FILE.getParent());
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(CONFIG_FILE))) {
            out.writeObject(config);
        }
    }

    public static AppConfig loadConfig() throws IOException, ClassNotFoundException {
        if (!Files.exists(CONFIG_FILE)) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(CONFIG_FILE))) {
            return (AppConfig) in.readObject();
        }
    }

    public static boolean isLoggedIn() {
        try {
            AppConfig config = loadConfig();
            return config != null && config.getAuthToken() != null;
        } catch (IOException | ClassNotFoundException e) {
            return false;
        }
    }
}
