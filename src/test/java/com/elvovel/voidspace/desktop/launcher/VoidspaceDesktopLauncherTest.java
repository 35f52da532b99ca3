/*
 * Runs VoidspaceDesktopLauncher inside the test JVM against a local release server. The tests
 * cover downloading the newest or a pinned build into the clients folder, starting a cached jar,
 * the -build and -buildUrl arguments, and error reports. Before each test, system properties point
 * at the server, the clients folder is emptied, and standard output and error are captured for
 * checks.
 */
package com.elvovel.voidspace.desktop.launcher;

import static com.elvovel.voidspace.desktop.launcher.VoidspaceDesktopLauncher.SYSTEM_PROP_BUILD_NUMBER;
import static com.elvovel.voidspace.desktop.launcher.VoidspaceDesktopLauncher.SYSTEM_PROP_BUILD_URL;
import static com.elvovel.voidspace.desktop.launcher.VoidspaceDesktopLauncher.TMP_FILE_NAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvovel.voidspace.desktop.VoidspaceClientDataDirectory;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.logging.LogManager;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import releases.ReleaseServer;

// the release stand-in serves the client stand-in, which is not on the test classpath, as builds 1 and 2
class VoidspaceDesktopLauncherTest {

    /**
     * Downloaded jars are kept here under their build number, such as 2.jar for build 2.
     */
    private static final Path CLIENTS = VoidspaceClientDataDirectory.get().resolve("clients");
    private static HttpServer releaseServer;
    private static String server;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    /**
     * The real streams are saved per test instance so restoreConsole can put them back after
     * capturing.
     */
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;

    @BeforeAll
    static void startReleaseServer() throws IOException {
        releaseServer = ReleaseServer.start(0, Path.of("target/stand-ins"));
        server = "http://localhost:" + releaseServer.getAddress().getPort();
    }

    @AfterAll
    static void stopReleaseServer() {
        releaseServer.stop(0);
    }

    @BeforeEach
    void pointAtReleaseServerWithNoClientDownloaded() throws IOException {
        // Clearing the build number keeps a value pinned by an earlier test from choosing the
        // build.
        System.clearProperty(SYSTEM_PROP_BUILD_NUMBER);
        System.setProperty(SYSTEM_PROP_BUILD_URL, server + "/build");
        System.setProperty("download.url.prefix", server + "/releases/desktop/Client-");
        // Deletes only the folder's direct entries, so each test begins with nothing cached and no
        // leftover temporary download.
        if (Files.isDirectory(CLIENTS)) {
            try (Stream<Path> files = Files.list(CLIENTS)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.delete(file);
                }
            }
        }
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void restoreConsole() {
        System.setOut(stdout);
        System.setErr(stderr);
    }

    @Test
    void downloadsAndStartsTheCurrentBuild() throws Exception {
        VoidspaceDesktopLauncher.execute(new String[]{"hello", "world"});

        // /build answers 2, the newer of builds 1 and 2, so 2.jar is the file fetched.
        assertTrue(Files.size(CLIENTS.resolve("2.jar")) > 0);
        assertFalse(Files.exists(CLIENTS.resolve(TMP_FILE_NAME)));
        assertClientStartedWith("[hello, world]");
    }

    @Test
    void startsACachedClientWithoutDownloading() throws Exception {
        Files.createDirectories(CLIENTS);
        Files.copy(Path.of("target/stand-ins/Client-2.jar"), CLIENTS.resolve("2.jar"));
        // The server has no handler for this path and answers 404, so the start can only succeed
        // from the cached 2.jar.
        System.setProperty("download.url.prefix", server + "/nothing/Client-");

        VoidspaceDesktopLauncher.execute(new String[]{"cached"});

        assertClientStartedWith("[cached]");
    }

    @Test
    void buildParameterPinsTheBuildAndIsHandedOnWhenItIsNoBuildNumber() throws Exception {
        // 1.5 is not taken as a build number, so all three arguments reach the client and the
        // newest build, 2, is downloaded.
        VoidspaceDesktopLauncher.execute(new String[]{"-build", "1.5", "a"});
        assertClientStartedWith("[-build, 1.5, a]");
        assertTrue(Files.exists(CLIENTS.resolve("2.jar")));

        // With the build lookup now failing, build 1 can only come from the -build value, which is
        // then removed from the arguments.
        System.setProperty(SYSTEM_PROP_BUILD_URL, server + "/nothing");
        VoidspaceDesktopLauncher.execute(new String[]{"-build", "1", "b"});
        assertClientStartedWith("[b]");
        assertTrue(Files.exists(CLIENTS.resolve("1.jar")));
    }

    @Test
    void buildUrlParameterIsTakenOnlyForTheGameHostsAndNeverHandedOn() throws Exception {
        // With build 1 pinned, the client can start without either build URL being reached.
        System.setProperty(SYSTEM_PROP_BUILD_NUMBER, "1");

        VoidspaceDesktopLauncher.execute(new String[]{"-buildUrl", "http://localhost:1/build", "a"});
        // The localhost value is ignored and the property keeps the value set before the test; in
        // both runs the flag and its value are dropped from the arguments.
        assertEquals(server + "/build", System.getProperty(SYSTEM_PROP_BUILD_URL));
        assertClientStartedWith("[a]");

        VoidspaceDesktopLauncher.execute(new String[]{"-buildUrl", "https://updates.studio.example/build", "b"});
        assertEquals("https://updates.studio.example/build", System.getProperty(SYSTEM_PROP_BUILD_URL));
        assertClientStartedWith("[b]");
    }

    @ParameterizedTest
    @CsvSource({"/build, -build 9 z", "/nothing, y"})
    void reportsABuildThatTheServerDoesNotHold(String buildPath, String args) throws IOException {
        System.setProperty(SYSTEM_PROP_BUILD_URL, server + buildPath);
        String[] argv = args.split(" ");
        LogManager.getLogManager().reset(); // lets go of launcher.log, as the end of an earlier launcher's JVM does

        // main reports the failure, with the arguments, to standard error and to launcher.log
        // instead of throwing it.
        VoidspaceDesktopLauncher.main(argv);

        String report = "Error in launcher with args: " + Arrays.toString(argv);
        String cause = "java.io.IOException: Bad status-code: 404";
        assertTrue(err.toString(StandardCharsets.UTF_8).contains(report + System.lineSeparator() + cause), err::toString);
        String log = Files.readString(VoidspaceClientDataDirectory.get().resolve("launcher.log"), StandardCharsets.UTF_8);
        assertTrue(log.contains(" SEVERE [" + VoidspaceDesktopLauncher.class.getName() + "] " + report
            + System.lineSeparator() + cause), log);
        // A failed run leaves neither a temporary file nor a jar for the missing build, and the
        // client is never started.
        assertFalse(Files.exists(CLIENTS.resolve(TMP_FILE_NAME)));
        assertFalse(Files.exists(CLIENTS.resolve("9.jar")));
        assertFalse(out.toString(StandardCharsets.UTF_8).contains("stand-in started"));
    }

    private void assertClientStartedWith(String args) {
        // Looks for the line printed by the client's main, which lists its arguments in
        // Arrays.toString form.
        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("VoidspaceDesktop stand-in started with arguments " + args), printed);
    }
}
