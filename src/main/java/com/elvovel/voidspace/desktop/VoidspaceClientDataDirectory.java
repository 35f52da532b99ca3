/*
 * Finds the per-user folder for client files, creates it on first use and caches the path in a
 * static field for later calls. get is the unsynchronized fast path. On a miss it falls into the
 * synchronized setupDataDir, which checks the field again so concurrent first callers resolve and
 * create the folder once.
 */
package com.elvovel.voidspace.desktop;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class VoidspaceClientDataDirectory {

    private static Path dataDir;

    public static Path get() {

        if (dataDir != null) {
            return dataDir;
        }
        return setupDataDir();
    }

    private static synchronized Path setupDataDir() {

        if (dataDir != null) {
            return dataDir;
        }

        dataDir = findDataDir();

        try {
            Files.createDirectories(dataDir);
        } catch (IOException ex) {
            // A folder that cannot be created becomes an unchecked exception, so callers such as
            // the logging setup fail at once.
            throw new IllegalStateException(ex);
        }

        return dataDir;
    }

    private static Path findDataDir() {

        final FileSystem fileSystem = FileSystems.getDefault();
        // XDG_DATA_HOME takes precedence on any OS when it is set. Otherwise the home is
        // USERPROFILE or user.home, and os.name picks the layout. For example, a Linux home
        // /home/u gives /home/u/.local/share/voidspace, and an unrecognized OS gets a .voidspace
        // folder in the home.
        String xdgDataHome = System.getenv("XDG_DATA_HOME");
        if (xdgDataHome != null) {
            return fileSystem.getPath(xdgDataHome, "voidspace");
        }

        String userProfile = System.getenv("USERPROFILE");
        String homePath = userProfile != null ? userProfile : System.getProperty("user.home");
        Path homeDir = fileSystem.getPath(homePath);
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            return homeDir.resolve(Paths.get("AppData", "Roaming", "Voidspace"));
        } else if (os.contains("osx") || os.contains("mac")) {
            return homeDir.resolve(Paths.get("Library", "Application Support", "com.elvovel.voidspace"));
        } else if (os.contains("nix") || os.contains("aix") || os.contains("nux")) {
            return homeDir.resolve(Paths.get(".local", "share", "voidspace"));
        } else {
            return homeDir.resolve(".voidspace");
        }
    }
}
