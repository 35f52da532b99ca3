/*
 * Checks that LogConfiguration.setupLogging writes each record exactly once to both a file in the
 * client data directory and standard error. It also checks that an exception escaping a thread is
 * logged as a SEVERE record with its stack trace.
 */
package com.elvovel.voidspace.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class LogConfigurationTest {

    @Test
    void logsEachRecordOnceToFileAndConsoleAndUncaughtExceptionsWithTheirStackTrace() throws Exception {
        PrintStream stderr = System.err;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // System.err is swapped before setupLogging runs, because a console handler takes
        // whichever error stream is current when it is built.
        System.setErr(new PrintStream(console, true, StandardCharsets.UTF_8));
        try {
            LogConfiguration.setupLogging("test.log");
            Logger.getLogger("voidspace.test").info("Grüße from the test");
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            }, "crashing");
            thread.start();
            // Joining makes sure the thread's uncaught exception has been logged before either
            // output is read.
            thread.join();
        } finally {
            System.setErr(stderr);
        }

        String file = Files.readString(VoidspaceClientDataDirectory.get().resolve("test.log"), StandardCharsets.UTF_8);
        assertTrue(file.contains(" INFO [" + LogConfigurationTest.class.getName() + "] Grüße from the test"), file);
        for (String output : List.of(file, console.toString(StandardCharsets.UTF_8))) {
            // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is
            // the number of occurrences; a second handler writing the same record would give 2.
            assertEquals(1, output.split(Pattern.quote("from the test"), -1).length - 1, output);
            assertTrue(output.contains(" SEVERE [] Uncaught exception in thread Thread[crashing"), output);
            assertTrue(output.contains("java.lang.IllegalStateException: boom" + System.lineSeparator() + "\tat "), output);
        }
    }
}
