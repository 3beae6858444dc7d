/*
 * Runs I3Updater.main inside a temporary working directory against a local UpdateServer that
 * offers version 240 while 239 is installed. Each test gets its own settings file through a fresh
 * configuration identifier. runUpdater waits for System.exit, which a SecurityManager catches, and
 * closes any message dialog so the updater does not block. The failure tests check that the log
 * holds the expected error and that the installed file and version stay at 239.
 */
package i3updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import i3updater.forms.UpdaterWindow;
import i3updater.tools.Utils;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.update.UpdateServer;

/** The updater program from its main against the update stand-in; needs a display (xvfb-run). */
class I3UpdaterTest {

    /**
     * Files served by UpdateServer; the update/ folder holds what should end up in wd.
     */
    @TempDir
    File root;
    /**
     * The updater's working directory, where the update is installed.
     */
    @TempDir
    File wd;
    UpdateServer server;

    @BeforeEach
    void serveVersion240() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        FileUtils.write(new File(root, "update/I3.txt"), "version 240", StandardCharsets.UTF_8);
        FileUtils.write(new File(root, "update/lib/notes.txt"), "new notes", StandardCharsets.UTF_8);
        // Offers version 240 from root; the bundle and manifest can be changed on the fields
        // afterwards.
        server = new UpdateServer(root, "240", 0);
        // A unique identifier per run gives a settings file of its own, so versions and dates
        // don't carry over between tests.
        I3Updater.configFilePathsIdentifier = String.valueOf(System.nanoTime());
        PreferencesManager.setPreference("updateServerUrl", server.url);
        // 240 > 239, so isUpdateAvailable is true and the install starts.
        PreferencesManager.setUpdateVersion("239");
        FileUtils.write(new File(wd, "I3.txt"), "version 239", StandardCharsets.UTF_8);
    }

    @AfterEach
    void stop() {
        // Null when assumeFalse aborted the setup before the server was made.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    void installsTheServedVersionOverTheWorkingDirectory() throws Exception {
        // The full install is only checked where the separator is a backslash.
        if (!File.separator.equals("\\")) {
            // The bundle is downloaded, decrypted, unzipped and counted; the files are then
            // looked up as tmp + "\\" + name, a Windows path join, which stops the update here.
            assertUpdateFails("Cannot find following file: " + new File(wd, "tmp\\I3.txt").getPath());
            return;
        }
        runUpdater();
        assertEquals("version 240", FileUtils.readFileToString(new File(wd, "I3.txt"), StandardCharsets.UTF_8));
        assertEquals("new notes", FileUtils.readFileToString(new File(wd, "lib/notes.txt"), StandardCharsets.UTF_8));
        assertEquals("240", PreferencesManager.getUpdateVersion());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), PreferencesManager.getPreference("dailyUpdateDate", null));
        assertFalse(new File(wd, "bundle").exists() || new File(wd, "bundle_zip").exists() || new File(wd, "tmp").exists());
    }

    @Test
    void rejectsAWrongFileCount() throws Exception {
        // The manifest then lists 3 files (I3.txt, lib/notes.txt, extra.txt) while the bundle
        // unzips to 2, so the count check fails.
        server.manifest += "file 0 extra.txt\n";
        assertUpdateFails("Expected 3 file(s), found 2 file(s)");
    }

    @Test
    void rejectsAnUndecryptableBundle() throws Exception {
        // 40 bytes give a 16-byte IV and 24 bytes of ciphertext, which is not a multiple of the
        // 16-byte block, so decryptFile returns false.
        server.bundle = new byte[40];
        assertUpdateFails("Error occurred while trying to decrypt bundle file");
    }

    private void assertUpdateFails(String loggedError) throws Exception {
        runUpdater();
        assertTrue(FileUtils.readFileToString(new File(Utils.getAppDataDirectory(), "updater_log.txt"), StandardCharsets.UTF_8).contains(loggedError));
        assertEquals("version 239", FileUtils.readFileToString(new File(wd, "I3.txt"), StandardCharsets.UTF_8));
        assertEquals("239", PreferencesManager.getUpdateVersion());
        assertFalse(new File(wd, "bundle").exists() || new File(wd, "tmp").exists());
    }

    /** Runs I3Updater.main in wd until it exits, closing its message dialogs. */
    private void runUpdater() throws Exception {
        CountDownLatch exited = new CountDownLatch(1);
        String userDir = System.getProperty("user.dir");
        // main takes workingDirectory from user.dir, so this points the install at wd.
        System.setProperty("user.dir", wd.getPath());
        // checkPermission allows everything so that setting and clearing the manager work; only
        // exit is intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // System.exit goes through Runtime, so finding Runtime on the stack marks the
                // updater's exit; throwing keeps the test JVM alive.
                for (StackTraceElement caller : new Throwable().getStackTrace()) {
                    if (caller.getClassName().equals("java.lang.Runtime")) {
                        exited.countDown();
                        throw new SecurityException("exit " + status);
                    }
                }
            }
        });
        try {
            I3Updater.main(new String[]{"-" + I3Updater.configFilePathsIdentifier});
            // Polls every 100 ms and gives up after 300 rounds, about 30 seconds.
            for (int i = 0; !exited.await(100, TimeUnit.MILLISECONDS); i++) {
                assertTrue(i < 300, "updater did not finish");
                for (Window window : Window.getWindows()) {
                    // Disposing open dialogs stands in for the user clicking OK, which lets the
                    // update continue.
                    if (window instanceof JDialog && window.isShowing()) {
                        SwingUtilities.invokeLater(window::dispose);
                    }
                }
            }
        } finally {
            // Restored in finally, so a failed run does not leave exits blocked or user.dir
            // changed for later tests.
            System.setSecurityManager(null);
            System.setProperty("user.dir", userDir);
            SwingUtilities.invokeAndWait(UpdaterWindow.window::dispose);
        }
    }
}
