/*
 * Runs a self-update for I3 behind a small Swing window that shows a status line and a progress
 * bar. A background thread started by startProcess checks for an update, clears leftovers from an
 * earlier run, and downloads a bundle from the URL UpdatesManager supplies. It then decrypts the
 * bundle into a zip, extracts that into a tmp directory, and checks the file count and CRC
 * checksums against the server's file list. Finally it copies the files over the working
 * directory, records the new version, launches I3 and ends the process. Every failure goes through
 * showErrorAndExit, which shows a dialog, deletes the bundle, zip and tmp paths, and terminates
 * the JVM.
 */
package i3updater.forms;

import i3updater.I3Updater;
import i3updater.PreferencesManager;
import i3updater.manager.FileUpdate;
import i3updater.manager.UpdatesManager;
import i3updater.tools.I3Encryption;
import i3updater.tools.I3Extraction;
import i3updater.tools.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

public class UpdaterWindow extends javax.swing.JFrame {

    /**
     * Set by the constructor to the most recently built window and used as the parent of every
     * dialog the worker thread shows.
     */
    public static UpdaterWindow window;
    /**
     * The three paths are plain string concatenation, so I3Updater.workingDirectory needs a
     * trailing separator. With "C:\app\" this gives "C:\app\bundle"; without the separator it
     * would give "C:\appbundle".
     */
    private final String bundleFilePath;
    private final String zipFilePath;
    private final String tmpDirectoryPath;
    /**
     * Assigned on the worker thread once the update file list has been fetched, and only read
     * there.
     */
    private String bundleUrl;

    /**
     * Builds the widgets first, then publishes this instance in the static field and derives the
     * three working paths. Nothing is downloaded until startProcess is called.
     */
    public UpdaterWindow() {
        initComponents();
        window = this;
        bundleFilePath = I3Updater.workingDirectory + "bundle";
        zipFilePath = I3Updater.workingDirectory + "bundle_zip";
        tmpDirectoryPath = I3Updater.workingDirectory + "tmp";
    }

    /**
     * Creates the title label, progress bar and status label and lays them out with GroupLayout.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jProgressBar1 = new javax.swing.JProgressBar();
        downloadStatusLabel = new javax.swing.JLabel();

        // Closing the window ends the whole process, download thread included, and the cleanup in
        // showErrorAndExit does not run in that case.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        jLabel1.setFont(new java.awt.Font("Tahoma", 0, 18)); // NOI18N
        jLabel1.setText("I3 Updater");

        jProgressBar1.setToolTipText("");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The progress bar and the status label stretch with the window width, while the title
        // keeps its natural size.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jProgressBar1, javax.swing.GroupLayout.DEFAULT_SIZE, 352, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(downloadStatusLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // The progress bar is fixed at 29 pixels high, and the extra space below the status label
        // can grow.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addGap(18, 18, 18)
                .addComponent(jProgressBar1, javax.swing.GroupLayout.PREFERRED_SIZE, 29, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(downloadStatusLabel)
                .addContainerGap(33, Short.MAX_VALUE))
        );

        pack();
    }

    /**
     * Returns at once: all the work, including the final I3 launch and exit, happens on the thread
     * started at the end of this method.
     */
    public void startProcess() {
        downloadStatusLabel.setText("Checking for updates..");
        Thread getFiles = new Thread(new Runnable() {
            @Override
            public void run() {

                // Recorded before the check, so the daily update counts as done whether an update
                // is found, applied or fails.
                I3Updater.setDailyUpdatePerformed();

                if (UpdatesManager.isUpdateAvailable()) {

                    downloadStatusLabel.setText("Preparing files for update..");

                    // Remove existing bundle
                    File bundleFile = new File(bundleFilePath);
                    // A stale bundle is deleted so the download below writes a fresh file. If the
                    // delete fails, the update stops.
                    if (bundleFile.exists()) {
                        try {
                            FileUtils.forceDelete(bundleFile);
                        } catch (IOException ex) {
                            showErrorAndExit("Update error occurred", "Cannot delete existing bundle file: " + bundleFilePath + ".\nPlease remove it manually and restart I3 Updater.");
                        }
                    }

                    // Remove existing zip bundle
                    File zipFile = new File(zipFilePath);
                    // Same reset for the decrypted zip, which decryptFile writes later.
                    if (zipFile.exists()) {
                        try {
                            FileUtils.forceDelete(zipFile);
                        } catch (IOException ex) {
                            showErrorAndExit("Update error occurred", "Cannot delete existing zip bundle file: " + zipFilePath + ".\nPlease remove it manually and restart I3 Updater.");
                        }
                    }

                    // Remove existing bundle directory and all of the subfolders
                    File tmpDirectory = new File(tmpDirectoryPath);
                    // The tmp directory must start empty, because the file-count check later
                    // counts everything inside it.
                    if (tmpDirectory.exists()) {
                        try {
                            FileUtils.deleteDirectory(tmpDirectory);
                        } catch (IOException ex) {

                            // Handle special case when directory cannot be removed but it's empty
                            if (tmpDirectory.list().length > 0) {
                                showErrorAndExit("Update error occurred", "Cannot delete existing bundle directory: " + tmpDirectoryPath + ".\nPlease remove it manually and restart I3 Updater.");
                            }
                        }
                    }

                    downloadStatusLabel.setText("Retrieving list of files to update..");
                    
                    // The bundle URL, file entries and bundle size are read only after this call
                    // has returned true.
                    if (!UpdatesManager.getUpdateFiles()) {
                        showErrorAndExit("Failed to retrieve update files", "Error occurred while trying to retrieve update files.\nPlease try again and if problem persists contact Contoso Technical Support for assistance.");
                    }
                    
                    bundleUrl = UpdatesManager.getBundleUrl();
                    if (bundleUrl.isEmpty()) {
                        showErrorAndExit("Failed to retrieve bundle file", "Error occurred while trying to retrieve bundle file.\nPlease try again and if problem persists contact Contoso Technical Support for assistance.");
                    }

                    ArrayList<FileUpdate> updatedFiles = UpdatesManager.getFileEntries();
                    // Both a null list and an empty list abort. The list is used later both for
                    // the expected file count and for the per-file checksums.
                    if (updatedFiles == null || updatedFiles.isEmpty()) {
                        showErrorAndExit("Update error occurred", "I3 failed to retrieve list of files to update.\nPlease try again and if problem persists contact Contoso Technical Support for assistance.");
                    }
                    
                    HttpURLConnection connection = null;
                    try {
                        URL fileUrl = new URL(bundleUrl);
                        // openConnection only prepares the request. Network traffic starts when
                        // getInputStream is called inside the try-with-resources below.
                        connection = (HttpURLConnection) fileUrl.openConnection();
                    } catch (IOException ex) {
                        showErrorAndExit("Update error occurred", "Cannot establish connection to the development update server.\nPlease check your Internet connection and restart I3 Updater.");
                        System.exit(0);
                    }
                    
                    // Retrieve size of the new file we download
                    int bundleFileSize = UpdatesManager.getBundleSize();
                    System.out.println("Download bundle size: " + bundleFileSize);

                    // Kept as a float so the percentage is computed without integer truncation.
                    // For example, 512000 bytes read of 1024000 gives 50.0, shown as 50.
                    float totalDataRead = 0;
                    downloadStatusLabel.setText("Downloading update bundle..");
                    
                    try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                         FileOutputStream fos = new FileOutputStream(bundleFilePath);
                         BufferedOutputStream bout = new BufferedOutputStream(fos, 1024)) {
                        
                        byte[] data = new byte[1024];
                        int x;
                        // read returns -1 at end of stream, which ends the loop. A zero-length
                        // read would simply loop again.
                        while ((x = in.read(data, 0, 1024)) >= 0) {
                            totalDataRead = totalDataRead + x;
                            bout.write(data, 0, x);
                            // Skipping the division when the size is zero or negative avoids
                            // dividing by zero. With a negative size the bar is never moved at
                            // all.
                            if (bundleFileSize > 0) {
                                float percent = (totalDataRead * 100) / bundleFileSize;
                                jProgressBar1.setValue((int)percent);
                            }
                        }
                        
                        // Special case - value is equal 0
                        if (bundleFileSize == 0) {
                            jProgressBar1.setValue(100);
                        }

                    } catch (IOException ex) {
                        I3Updater.logErrorToFile(2, "Cannot save bundle to following file: " + bundleFilePath + ". Exception throw: " + ex.getMessage());
                        showErrorAndExit("Update error occurred", "Error occurred while trying to save bundle file on the hard drive.\nPlease try again and if problem persists contact Contoso Technical Support for assistance.");
                    }
                    
                    // Check bundle file
                    if (!bundleFile.exists()) {
                        I3Updater.logErrorToFile(2, "Bundle file " + bundleFilePath + " cannot be found after downloading it!");
                        showErrorAndExit("Update error occurred", "Error occurred while trying to access bundle.\nPlease try again and if problem persists contact Contoso Technical Support for assistance.");
                    }
                    
                    // Check whether file is not empty
                    if (bundleFile.length() == 0) {
                        I3Updater.logErrorToFile(2, "Bundle file " + bundleFilePath + " seems to be empty!");
                        showErrorAndExit("Update error occurred", "Downloaded update bundle seems to be empty.\nPlease try again and if problem persists contact Contoso Technical Support for assistance.");
                    }
                    
                    // Decrypt bundle and save it to the corresponding location
                    downloadStatusLabel.setText("Decrypting bundle..");
                    // Reads the downloaded bundle and writes the decrypted zip to zipFilePath. A
                    // false result aborts before any extraction.
                    if (!I3Encryption.decryptFile(bundleFilePath, zipFilePath)) {
                        I3Updater.logErrorToFile(2, "Error occurred while trying to decrypt bundle file. Corrupted download?");
                        showErrorAndExit("Update error occurred", "Error occurred while trying to decrypt bundle file.\nPlease try again and if problem persists contact Contoso Technical Support for assistance.");
                    }
                    
                    // Create directory where files will be stored
                    if (!tmpDirectory.exists()) {
                        if (!tmpDirectory.mkdir()) {
                            I3Updater.logErrorToFile(2, "Error occurred while trying to create bundle directory: " + tmpDirectoryPath);
                            showErrorAndExit("Update error occurred", "Error occurred while trying to create bundle directory.\nPlease try again and if problem persists contact Contoso Technical Support for assistance.");
                        }
                    }
                    
                    downloadStatusLabel.setText("Extracting bundle..");
                    try {
                        // The destination directory is the first argument and the zip is the
                        // second.
                        I3Extraction.extractFile(tmpDirectoryPath, zipFilePath);
                    } catch (IOException ex) {
                        I3Updater.logErrorToFile(2, "Error occurred while trying to extract bundle. Exception throw: " + ex.getMessage());
                        showErrorAndExit("Update error occurred", "Error occurred while trying to extract bundle.\nPlease try again and if problem persists contact Contoso Technical Support for assistance.");
                        return;
                    }
                    
                    // Verify whether the right amount of files has been extracted
                    downloadStatusLabel.setText("Verifying bundle contents..");
                    // The count must match exactly, so extra files fail as well as missing ones.
                    // For example, 3 expected entries with 4 extracted files aborts.
                    int numberOfFileInTmpDir = Utils.getFilesCountInDirectory(tmpDirectory);
                    if (numberOfFileInTmpDir != updatedFiles.size()) {
                        I3Updater.logErrorToFile(2, "Error occurred while verifying bundle contents. Number of files in directory doesn't match number of records returned by the server. Expected " + updatedFiles.size() + " file(s), found " + numberOfFileInTmpDir + " file(s)");
                        showErrorAndExit("Update error occurred", "Error occurred while verifying bundle contents.\nPlease try again and if problem persists contact Contoso Technical Support for assistance.");
                    }
                    
                    // Verify file integrity
                    for (FileUpdate fileItem : updatedFiles) {
                        // Each entry name is resolved under the tmp directory, joined with a
                        // backslash.
                        File tmpFile = new File(tmpDirectoryPath + "\\" + fileItem.getName());
                        if (!tmpFile.exists()) {
                            I3Updater.logErrorToFile(2, "Error occurred while verifying bundle contents. Cannot find following file: " + tmpFile.getAbsolutePath());
                            showErrorAndExit("Update error occurred", "Error occurred while verifying bundle contents.\nPlease try again and if problem persists contact Contoso Technical Support for assistance.");
                        }
                        
                        // A null hash means the file could not be read for hashing, which is
                        // treated as a verification failure.
                        String fileHash = Utils.calculateFileCrcHash(tmpFile);
                        if (fileHash == null) {
                            I3Updater.logErrorToFile(2, "Error occurred while verifying bundle contents. Cannot calculate CRC32 hash following file: " + tmpFile.getAbsolutePath());
                            showErrorAndExit("Update error occurred", "Error occurred while verifying bundle contents.\nPlease try again and if problem persists contact Contoso Technical Support for assistance.");
                        }
                        
                        // The computed hash is compared as text against the server's checksum
                        // string.
                        if (!fileItem.getChecksum().equals(fileHash)) {
                            
                            boolean failedFallbackCheck = true;
                            
                            // Also accept the expected checksum without its leading zero
                            if (fileItem.getChecksum().startsWith("0")) {
                                String tmpChecksum = fileItem.getChecksum().substring(1);
                                if (tmpChecksum.equals(fileHash)) {
                                    failedFallbackCheck = false;
                                }
                            }
                            
                            if (failedFallbackCheck) {
                                I3Updater.logErrorToFile(2, "Error occurred while verifying bundle contents. CRC32 hash doesn't match following file: " + tmpFile.getAbsolutePath() + ". Expected hash: " + fileItem.getChecksum() + ", calculated hash: " + fileHash);
                                showErrorAndExit("Update error occurred", "Error occurred while verifying bundle contents.\nPlease try again and if problem persists contact Contoso Technical Support for assistance.");
                            }
                        }
                    }
                    
                    downloadStatusLabel.setText("Applying update..");
                    try {
                        File workingDir = new File(I3Updater.workingDirectory);
                        // Copies the contents of tmp into the working directory, replacing files
                        // with the same relative path. Files that are not in the bundle are left
                        // in place.
                        FileUtils.copyDirectory(tmpDirectory, workingDir);
                    } catch (IOException ex) {
                        I3Updater.logErrorToFile(2, "Error occurred while trying to copy files from tmp directory. Exception: " + ex.getMessage());
                        showErrorAndExit("Update error occurred", "Error occurred while applying update.\nPlease try again and if problem persists contact Contoso Technical Support for assistance.");
                        return;
                    }
                    
                    // Update was processed successfully - update current version in Preferences
                    PreferencesManager.setUpdateVersion(UpdatesManager.getNewUpdatesVersion());
                    
                    // Inform about successful update
                    JOptionPane.showMessageDialog(window, "Update has been successful. Please restart I3 to apply all changes.", "I3 Updater", JOptionPane.PLAIN_MESSAGE);
                    
                    // Clean-up
                    FileUtils.deleteQuietly(bundleFile);
                    FileUtils.deleteQuietly(zipFile);
                    FileUtils.deleteQuietly(tmpDirectory);
                    
                } else {
                    // With no update, nothing on disk is touched and the flow goes straight to
                    // launching I3.
                    downloadStatusLabel.setText("No updates available");
                    JOptionPane.showMessageDialog(window, "There are no updates available.", "I3 Updater", JOptionPane.PLAIN_MESSAGE);
                }

                // Start I3
                I3Updater.startI3();

                // Close I3 Updater
                System.exit(0);
            }
        });
        // The thread is not a daemon, and it ends the JVM itself through System.exit.
        getFiles.start();
    }
    
    /**
     * Shows the title in the status label and the message in a blocking error dialog, then removes
     * all three working paths so the next run starts clean. The process exits with status 0 in
     * every case.
     */
    public void showErrorAndExit(String title, String message) {
        // Inform user about error
        downloadStatusLabel.setText(title);
        JOptionPane.showMessageDialog(window, message, "I3 Updater", JOptionPane.ERROR_MESSAGE);
        
        // Clean-up
        FileUtils.deleteQuietly(new File(bundleFilePath));
        FileUtils.deleteQuietly(new File(zipFilePath));
        FileUtils.deleteQuietly(new File(tmpDirectoryPath));
        
        // Close application.
        System.exit(0);
    }

    /**
     * Picks the Nimbus look and feel when it is installed. If it is absent, the default stays in
     * effect.
     */
    public static void main(String args[]) {

        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            // Each look-and-feel failure is only logged, and the window is still created with
            // whatever look and feel is active.
            java.util.logging.Logger.getLogger(UpdaterWindow.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(UpdaterWindow.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(UpdaterWindow.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(UpdaterWindow.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        // The window is built and shown on the event dispatch thread. startProcess is not called
        // here.
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                new UpdaterWindow().setVisible(true);
            }
        });
    }

    /**
     * The status label is rewritten at each stage by the worker thread and by showErrorAndExit.
     */
    private javax.swing.JLabel downloadStatusLabel;
    private javax.swing.JLabel jLabel1;
    /**
     * Holds a 0–100 value, either from the download percentage or forced to 100 when the bundle
     * size is zero.
     */
    private javax.swing.JProgressBar jProgressBar1;
}
