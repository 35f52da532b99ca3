/*
 * Bootstraps the desktop client. It sets up logging, works out which build to run, and downloads
 * that build's jar into the data directory's clients folder unless a non-empty copy is already
 * there. It then loads the jar in a new class loader and calls its main with the leftover
 * arguments. Progress appears on the JVM splash screen when one exists; the splash, its graphics
 * and the two bar images live in static fields shared by the drawing methods.
 */
package com.elvovel.voidspace.desktop.launcher;

import com.elvovel.voidspace.VoidspaceVersionNumber;
import com.elvovel.voidspace.desktop.LogConfiguration;
import com.elvovel.voidspace.desktop.VoidspaceClientDataDirectory;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.SplashScreen;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class VoidspaceDesktopLauncher {

    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
    private static final int EOF = -1;
    /**
     * The jar URL is prefix + build + suffix, so build "12+3" gives .../Client-12+3.jar. Both
     * parts can be replaced through system properties.
     */
    public static final String DEFAULT_PREFIX = "https://app.game.example/releases/desktop/Client-";
    public static final String DEFAULT_SUFFIX = ".jar";
    public static final String DEFAULT_BUILD_URL = "https://app.game.example/build";
    /**
     * These are splash pixel coordinates. TEXT_Y is the text baseline, the CLEAR_ rectangle is
     * wiped before each text-only redraw, and the bar is drawn at PROGRESS_BAR_X on row CLEAR_Y.
     */
    public static final int TEXT_Y = 230;
    public static final int CLEAR_X = 98;
    public static final int CLEAR_Y = 218;
    public static final int CLEAR_WIDTH  = 470;
    public static final int CLEAR_HEIGHT  = 28;
    public static final int PROGRESS_BAR_X = 164;

    public static final String PARAM_BUILD = "-build";
    public static final String PARAM_BUILD_URL = "-buildUrl";
    public static final String SYSTEM_PROP_BUILD_URL = "build.url";
    public static final String SYSTEM_PROP_BUILD_NUMBER = "build.number";
    /**
     * The download lands in this file and is renamed to the jar only when complete, so an
     * interrupted download never passes the cache check.
     */
    public static final String TMP_FILE_NAME = "downloading.part";
    /**
     * These stay null when there is no splash or after it is closed, and drawSplashStatus checks
     * them before drawing.
     */
    private static SplashScreen splashScreen;
    private static Graphics2D graphics2D;
    private static BufferedImage progressBarBackground;
    private static BufferedImage progressBarFill;

    /**
     * Only https URLs on a host ending in .studio.example or .game.example, followed by a path,
     * pass; other -buildUrl values are ignored.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("https://[a-zA-Z0-9.-]+\\.(?:studio|game)\\.example/.+");

    private static final Logger log = Logger.getGlobal();

    public static void main(String[] args) {
        try {
            LogConfiguration.setupLogging("launcher.log");
            // This is set before execute opens any connection, because the networking classes read
            // it when they first initialize.
            System.setProperty("java.net.preferIPv4Stack", "true");
            execute(args);
        } catch (Throwable ex) {
            // Any failure ends here and is only logged, including an exception thrown by the
            // client's main.
            logErr("Error in launcher with args: " + Arrays.toString(args), ex);
        }
    }

    public static void execute(String[] args) throws Exception {

        splashScreen = SplashScreen.getSplashScreen();
        graphics2D = splashScreen != null ? splashScreen.createGraphics() : null;

        try {
            // A missing resource gives a null stream, which ImageIO.read rejects with
            // IllegalArgumentException, hence the second catch. The affected field stays null and
            // drawing falls back to text only.
            progressBarBackground = ImageIO.read(VoidspaceDesktopLauncher.class.getResourceAsStream("/progress-bar1-fill-grey.png"));
            progressBarFill = ImageIO.read(VoidspaceDesktopLauncher.class.getResourceAsStream("/progress-bar1-fill.png"));
        } catch (IOException | IllegalArgumentException e) {
            logErr("Error loading progress-bar", e);
        }
        drawSplashStatus("Retrieving version-info", 0);

        // Only the first argument pair is inspected, so at most one of -build and -buildUrl takes
        // effect. A -build value that fails NUMBER_PATTERN stays in args and reaches the client. A
        // -buildUrl pair is always removed, and it sets the property only if it matches
        // URL_PATTERN.
        if(args.length>1){
            String param = args[0];
            String value = args[1];

            if(PARAM_BUILD.equals(param)){
                Matcher versionMatcher = VoidspaceVersionNumber.NUMBER_PATTERN.matcher(value);
                if(versionMatcher.matches()){
                    System.setProperty(SYSTEM_PROP_BUILD_NUMBER, value);
                    args = Arrays.copyOfRange(args, 2, args.length);
                }
            } else if(PARAM_BUILD_URL.equals(param)) {
                var urlMatcher = URL_PATTERN.matcher(args[1]);
                if(urlMatcher.matches()) {
                    System.setProperty(SYSTEM_PROP_BUILD_URL, value);
                }
                args = Arrays.copyOfRange(args, 2, args.length);
            }
        }

        String buildNumber = retrieveBuildNumber();

        File versionFile = getDownloadFile(buildNumber);

        // A jar counts as cached only when it is a regular, non-empty file; anything else is
        // downloaded again.
        if (!versionFile.exists() || versionFile.length() == 0 || !versionFile.isFile()) {
            //the download server can be overridden through system properties
            final String downloadUrlPrefix = System.getProperty("download.url.prefix", DEFAULT_PREFIX);
            final String downloadUrlSuffix = System.getProperty("download.url.suffix", DEFAULT_SUFFIX);
            String url = downloadUrlPrefix + buildNumber + downloadUrlSuffix;
            drawSplashStatus("Downloading version " + buildNumber, 0);
            downloadJar(url, versionFile);
        }

        if (splashScreen != null) {
            splashScreen.close();
            graphics2D = null;
            splashScreen = null;
        }

        //run the downloaded client in its own class-loader
        runInClassLoader(versionFile, args);
    }

    /**
     * Gives <dataDir>/clients/<build>.jar, so build "12" becomes clients/12.jar.
     */
    private static File getDownloadFile(String buildNumber) {
        Path dataDir = VoidspaceClientDataDirectory.get();
        Path clientDownloadPath = dataDir.resolve("clients").toAbsolutePath();
        return clientDownloadPath.resolve(buildNumber + ".jar").toFile();
    }

    private static String retrieveBuildNumber() throws IOException {
        // A build.number property, whether set from -build or on the command line, takes
        // precedence. Otherwise the first line served by build.url, or the default URL, is used as
        // the build string.
        String buildNumberStr = System.getProperty(SYSTEM_PROP_BUILD_NUMBER);
        if(null!=buildNumberStr){
            return buildNumberStr;
        }

        String url = System.getProperty(SYSTEM_PROP_BUILD_URL, DEFAULT_BUILD_URL);
        if(null==url) {
            logErr("No version specified");
            System.exit(2);
        }

        return downloadBuildNumberData(url);
    }

    /**
     * Returns the first line of a 200 response, or null for an empty body. Any other status throws
     * IOException, which aborts the launch.
     */
    private static String downloadBuildNumberData(String url) throws IOException {

        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("GET");

        int responseCode = con.getResponseCode();
        if (responseCode == 200) {
            try (BufferedReader in = new BufferedReader(
                new InputStreamReader(con.getInputStream()))) {
                return in.readLine();
            }
        } else {
            throw new IOException("Bad status-code: " + responseCode);
        }
    }

    private static void drawSplashStatus(String message, float fillFraction) {
        // Every status is logged, but it is drawn only while the splash is visible. With both
        // images loaded it draws a bar; otherwise it only replaces the text.
        log.info(message);

        if (null == splashScreen || null == graphics2D || !splashScreen.isVisible()) {
            return;
        }

        if ((null != progressBarBackground) && (null != progressBarFill)) {
            drawSplashStatusWithProgressBar(message, fillFraction);
        } else {
            drawSplashStatusWithClear(message);
        }

        splashScreen.update();
    }

    private static void drawSplashStatusWithProgressBar(String message, float fillFraction) {
        final Graphics2D g = graphics2D;

        final int fillX = PROGRESS_BAR_X;
        final int fillY = CLEAR_Y;
        g.setPaintMode();
        g.setColor(Color.WHITE);

        // For example, a 300-pixel bar at fraction 0.4 gets a 120-pixel fill, copied from columns
        // 0 to 119 of the fill image over the grey background.
        float fraction = Math.max(0f, Math.min(fillFraction, 1f));
        int height = progressBarBackground.getHeight();
        //if there is some non-fill part left, draw the progress bar
        if (fraction < 1f) {
            g.drawImage(progressBarBackground,
                fillX, fillY,
                progressBarBackground.getWidth(), height,
                null);
        }

        //if there is any fill at all, draw the fill-bar on the progress bar
        if (fraction > 0f) {
            int width = (int) (progressBarBackground.getWidth() * fraction);
            g.drawImage(progressBarFill,
                fillX, fillY,
                fillX + width, fillY + height,
                0, 0, width, height,
                null);
        }

        drawMessage(message);
    }

    private static void drawSplashStatusWithClear(String message) {
        final Graphics2D g = graphics2D;
        //clear previous text
        //this is used if no image resources for progress-bar could be loaded
        g.setComposite(AlphaComposite.Clear);
        // Under the Clear composite this makes the old text area transparent, and setPaintMode
        // then restores normal drawing for the new text.
        g.clearRect(CLEAR_X, CLEAR_Y, CLEAR_WIDTH, CLEAR_HEIGHT);
        //set new text
        g.setPaintMode();
        g.setColor(Color.WHITE);
        drawMessage(message);
    }

    private static void drawMessage(String message) {
        final Graphics2D g = graphics2D;

        final int textWidth = g.getFontMetrics().stringWidth(message);
        // Centres the text: on a 600-pixel splash, a 200-pixel string starts at x = 300 - 100 =
        // 200.
        final int centerX = splashScreen.getSize().width / 2;
        final int textX = centerX - textWidth / 2;

        g.drawString(message, textX, TEXT_Y);
    }

    private static void runInClassLoader(File versionFile, String[] targetArgs) throws MalformedURLException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {

        URL url = versionFile.toURI().toURL();
        log("Creating url class-loader for " + url);
        URL[] urls = {url};
        // The loader's parent is the system class loader, so the client sees the launcher's
        // classes as well as its own jar.
        URLClassLoader loader = new URLClassLoader(urls);

        final Class<?> voidspaceDesktopCls = loader.loadClass("com.elvovel.voidspace.desktop.VoidspaceDesktop");

        // main runs on this thread with a null receiver, so execute returns only when the client's
        // main returns. Anything the client throws arrives wrapped in InvocationTargetException.
        final Method main = voidspaceDesktopCls.getDeclaredMethod("main", String[].class);
        //wrap in an Object[] so the String[] is passed as the single argument instead of being spread as varargs
        main.invoke(null, new Object[]{targetArgs});
    }

    private static void log(String s) {
        System.out.println(s);
        log.info(s);
    }

    private static void logErr(String s) {
        logErr(s, null);
    }

    private static void logErr(String s, Throwable thr) {
        System.err.println(s);

        if (thr != null) {
            thr.printStackTrace(System.err);
            log.log(Level.SEVERE, s, thr);
        } else {
            log.severe(s);
        }
    }

    /**
     * Ensures the clients folder exists, removes the old target and any stale temp file, streams
     * the response into a fresh temp file and then renames it to the target. On any failure the
     * temp file is deleted and the original exception is rethrown, with a failing delete attached
     * as suppressed.
     */
    private static void downloadJar(String url, File target) throws IOException {
        File directory = target.getParentFile();
        if (!directory.exists()) {
            boolean mkdirsSuccess = directory.mkdirs();
            if (!mkdirsSuccess) {
                throw new IOException("Creation of download directory " + directory.getAbsolutePath() + " failed");
            }
        }

        if (target.exists()) {
            if (!target.isFile()) {
                throw new IOException("Directory with target filename exists: " + target.getAbsolutePath());
            }
            // A regular file here can only be an empty leftover, given execute's check. It is
            // removed so the rename below does not collide with it.
            boolean targetDeleteSuccess = target.delete();
            if (!targetDeleteSuccess) {
                throw new IOException("Deletion off existing target-file " + target.getAbsolutePath() + " failed");
            }
        }

        File tmpFile = new File(directory, TMP_FILE_NAME);

        if(tmpFile.exists()) {
            boolean tmpDeleteSuccess = tmpFile.delete();
            if (!tmpDeleteSuccess) {
                throw new IOException("Deletion off existing tmp-file " + tmpFile.getAbsolutePath() + " failed");
            }
        }

        boolean tmpCreateSuccess = tmpFile.createNewFile();
        if(!tmpCreateSuccess) {
            throw new IOException("Creation of tmp-file " + tmpFile.getAbsolutePath() + " failed");
        }

        log.info("Downloading " + url + " to " + target.getAbsolutePath() + " using tmp-file " + tmpFile.getAbsolutePath());

        URL downloadUrl = new URL(url);
        try {
            HttpURLConnection con = (HttpURLConnection) downloadUrl.openConnection();
            con.setRequestMethod("GET");
            int responseCode = con.getResponseCode();
            if (responseCode == 200) {

                String contentLengthStr = con.getHeaderField("Content-Length");
                // Content-Length is optional, and without it copyLarge shows no percentage. A
                // malformed value throws inside the try, so the temp file is still removed.
                Long contentLength = (contentLengthStr != null) ? Long.parseLong(contentLengthStr) : null;

                try (InputStream input = con.getInputStream(); FileOutputStream output = new FileOutputStream(tmpFile)) {
                    copyLarge(input, output, contentLength);
                }
            } else {
                throw new IOException("Bad status-code: " + responseCode);
            }

            // The rename runs only after try-with-resources has closed the output, so the jar on
            // disk is complete.
            boolean tmpRenameSuccess = tmpFile.renameTo(target);
            if(!tmpRenameSuccess) {
                throw new IOException("Rename of tmp-file " + tmpFile.getAbsolutePath() + " to " + target.getAbsolutePath() + " failed");
            }
        } catch (Throwable ex){
            try {
                tmpFile.delete();
            } catch (Throwable deleteEx) {
                ex.addSuppressed(deleteEx);
            }
            throw ex;
        }
    }

    public static long copyLarge(InputStream input, OutputStream output, Long contentLength)
       throws IOException {
        return copyLarge(input, output, new byte[DEFAULT_BUFFER_SIZE], contentLength);
    }

    /**
     * Copies until end of stream and returns the byte count. With a known length, the splash
     * redraws about every 1%: for 1,000,000 bytes the step is 10,000, and at 250,000 bytes it
     * shows 25%. The threshold starts at 0 and advances one step per redraw, so the first read
     * always redraws. A length under 100 gives step 0 and a redraw on every read.
     */
    public static long copyLarge(InputStream input, OutputStream output, byte[] buffer, Long contentLength)
            throws IOException {
        boolean drawCounter = contentLength != null;
        long updateStepSize = drawCounter ? contentLength / 100 : Long.MAX_VALUE;
        long nextUpdateCount = 0;
        long count = 0;
        int n;
        while (EOF != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;

            if (drawCounter && count > nextUpdateCount) {
                float fraction = ((float)count) / contentLength;
                drawSplashStatus("Downloading... " + (int) (fraction * 100) + "%", fraction);
                nextUpdateCount += updateStepSize;
            }
        }
        return count;
    }
}
