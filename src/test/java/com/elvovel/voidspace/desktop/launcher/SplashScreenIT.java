/*
 * Starts the release server on a free port and runs the built launcher jar in a separate JVM
 * against it, with a fresh data folder. From the combined output it checks three things: the
 * launcher downloaded the newest client, reported no error, and passed its argument on to the
 * client's main.
 */
package com.elvovel.voidspace.desktop.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import releases.ReleaseServer;

// runs the packaged launcher jar as a user does, under the display that the tests run under
class SplashScreenIT {

    @Test
    void launcherJarDrawsItsSplashWhileDownloadingAndStartsTheClient(@TempDir Path dataHome) throws Exception {
        Path launcher = Path.of("target/voidspace-launcher.jar");
        try (JarFile jar = new JarFile(launcher.toFile())) {
            // The manifest must name a splash image that the jar really contains, because the JVM
            // shows the splash from that entry.
            assertNotNull(jar.getEntry(jar.getManifest().getMainAttributes().getValue("SplashScreen-Image")));
        }
        // Port 0 lets the system choose a free port, which is then read back from the server
        // address.
        HttpServer releaseServer = ReleaseServer.start(0, Path.of("target/stand-ins"));
        String server = "http://localhost:" + releaseServer.getAddress().getPort();
        try {
            ProcessBuilder java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dbuild.url=" + server + "/build", "-Ddownload.url.prefix=" + server + "/releases/desktop/Client-",
                "-jar", launcher.toString(), "splashed");
            // An empty temporary XDG_DATA_HOME holds no cached client, so the launcher has to
            // download one.
            java.environment().put("XDG_DATA_HOME", dataHome.toString());
            Process process = java.redirectErrorStream(true).start();
            // The output is read to its end before waitFor, so the child cannot block on a full
            // pipe.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

            assertEquals(0, process.waitFor());
            assertTrue(output.contains("Downloading... 100%"), output);
            assertFalse(output.contains("Error"), output);
            assertTrue(output.contains("VoidspaceDesktop stand-in started with arguments [splashed]"), output);
        } finally {
            releaseServer.stop(0);
        }
    }
}
