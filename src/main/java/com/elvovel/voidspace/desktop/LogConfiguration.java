/*
 * Routes java.util.logging output from the whole process to the console and to a file in the
 * client data directory, with one formatter shared by both. It loads an optional
 * logging.properties from the classpath and sends uncaught thread exceptions to the root logger. A
 * shutdown hook flushes and closes the handlers so buffered records reach the file.
 */
package com.elvovel.voidspace.desktop;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LogConfiguration {

    public static void setupLogging(String logfileName) throws IOException {
        Path clientDataDir = VoidspaceClientDataDirectory.get();
        // With append set to false, each launch overwrites the previous log file of that name.
        final FileHandler fileHandler = new FileHandler(clientDataDir.resolve(logfileName).toString(), false);
        JULSimpleFormatter newFormatter = new JULSimpleFormatter();
        fileHandler.setFormatter(newFormatter);
        fileHandler.setEncoding(StandardCharsets.UTF_8.name());

        final ConsoleHandler consoleHandler = new ConsoleHandler();
        consoleHandler.setFormatter(newFormatter);

        final LogManager logManager = LogManager.getLogManager();
        try (InputStream loggingProperties = LogConfiguration.class.getResourceAsStream("/logging.properties")) {
            if (loggingProperties != null) {
                logManager.readConfiguration(loggingProperties);
            }
        }

        // Handlers are attached only after readConfiguration, because reading a configuration
        // resets the LogManager and would drop handlers added earlier.
        final Logger rootLogger = Logger.getLogger("");
        rootLogger.addHandler(consoleHandler);
        rootLogger.addHandler(fileHandler);

        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            rootLogger.logp(Level.SEVERE, null, null, "Uncaught exception in thread " + t, e);
        });

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Each handler is finished in its own try, so a failure on the console does not stop
            // the file handler from closing.
            try {
                consoleHandler.flush();
            } catch (Throwable ignored) {}
            try {
                fileHandler.close();
            } catch (Throwable ignored) {}
        }));
    }
}
