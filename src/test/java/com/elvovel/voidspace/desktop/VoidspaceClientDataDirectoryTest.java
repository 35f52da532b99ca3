/*
 * Checks where VoidspaceClientDataDirectory.get puts the client data folder and that it creates
 * that folder. The folder sits under XDG_DATA_HOME when that is set, and otherwise in a per-system
 * folder under the home. Each of those home cases is found by running get in a separate JVM.
 */
package com.elvovel.voidspace.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class VoidspaceClientDataDirectoryTest {

    @Test
    void usesXdgDataHomeAndCreatesTheFolder() {
        Path dataDir = VoidspaceClientDataDirectory.get();
        // Passes only when the test run sets XDG_DATA_HOME; without it getenv returns null and
        // Path.of throws.
        assertEquals(Path.of(System.getenv("XDG_DATA_HOME"), "voidspace"), dataDir);
        assertTrue(Files.isDirectory(dataDir));
    }

    // the environment is fixed for a JVM, so each case asks a JVM of its own without XDG_DATA_HOME
    @ParameterizedTest
    @CsvSource({
        "Linux,, .local/share/voidspace",
        "Windows 10,, AppData/Roaming/Voidspace",
        "Mac OS X,, Library/Application Support/com.elvovel.voidspace",
        "SunOS,, .voidspace",
        "Linux, profile, profile/.local/share/voidspace"})
    void withoutXdgDataHomeTakesAFolderPerSystemUnderTheHome(String osName, String userProfile, String expected,
                                                             @TempDir Path home) throws Exception {
        // Uses the same Java and classpath as the tests and overrides os.name and user.home, so
        // one machine can check every system's folder.
        ProcessBuilder java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "-Dos.name=" + osName, "-Duser.home=" + home,
            PrintDataDirectory.class.getName());
        java.environment().remove("XDG_DATA_HOME");
        java.environment().remove("USERPROFILE");
        // An empty CSV field arrives as null, so only the last case sets USERPROFILE; its expected
        // path shows that USERPROFILE wins over user.home.
        if (userProfile != null) {
            java.environment().put("USERPROFILE", home.resolve(userProfile).toString());
        }
        // Merging stderr into stdout puts any exception from the child into the compared text, so
        // a failure there shows in the assertion.
        Process process = java.redirectErrorStream(true).start();
        String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(home.resolve(expected).toString(), printed);
        assertTrue(Files.isDirectory(home.resolve(expected)));
    }

    public static class PrintDataDirectory {
        public static void main(String[] args) {
            // print adds no line separator, so the child's output equals the path string exactly.
            System.out.print(VoidspaceClientDataDirectory.get());
        }
    }
}
