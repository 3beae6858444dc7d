/*
 * Checks the running JVM version against a target written in a JSON file and, if they differ,
 * downloads a listed set of JRE files and launches a replacer program. It runs as its own thread.
 * If the versions match, the JSON file is deleted and the thread ends. Otherwise each listed
 * relative path is fetched from the update server into a local update directory, and files whose
 * local size already equals the remote size are skipped. The replacer jreupd.exe is started
 * through cmd.exe only when no file failed. Paths are built by plain concatenation onto
 * NumedIntegrationTool.workingDirectory, so that value must already end with a separator.
 */
package lanrilin.jreupdate;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Objects;

import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;
import lanrilin.Utils;

/**
 * Class used to check and download JRE updates.
 */
public class JreUpdate extends Thread
{
    /**
     * Appended straight to the working directory; with a working directory of C:\app\ on Windows
     * this gives C:\app\access\jreu.
     */
    public static final String JREU_FILE_PATH = "access" + File.separatorChar + "jreu";
    public static final String JRE_UPDATE_DIR = "jreupdate";
    /**
     * Default base used when no updateServerUrl preference exists; server_path and each file path
     * are appended to it with no separator added, so each part must supply its own slashes.
     */
    public static final String UPDATE_SERVER_URL = "https://updates.vendor.example/I3/";

    @Override
    public void run()
    {
        // No jreu file means no update was requested, and the thread ends without logging.
        File jreuFile = new File(NumedIntegrationTool.workingDirectory + JREU_FILE_PATH);
        if (!jreuFile.exists())
            return;//File not found

        JreUpdateFile updateFile;

        //Reading jreu file content...
        try
        {
            // Gson fills jre_version, server_path and files by matching JSON keys to field names;
            // a key absent from the JSON leaves its field null.
            updateFile = new Gson().fromJson(Utils.readFile(jreuFile), JreUpdateFile.class);
        } catch (IOException ex)
        {
            if (NumedIntegrationTool.isLoggingEnabled)
                System.out.println("Error occurred while trying to read jreu file content! Exception thrown: " + ex.getMessage());
            return;
        }

        //Check if jre version matches with version from file...
        String currentJreVersion = System.getProperty("java.version");
        if (currentJreVersion.isEmpty())
        {
            if (NumedIntegrationTool.isLoggingEnabled)
                System.out.println("Cannot check current JRE version!");
            return;
        }

        // Exact string equality: "1.8.0_281" against "1.8.0_291" does not match, so any
        // difference, older or newer, starts the download.
        if (currentJreVersion.equals(updateFile.jre_version))
        {
            if (NumedIntegrationTool.isLoggingEnabled)
                System.out.println("Current JRE version is up to date! Deleting jreu file.");

            //Delete file as there is no more need to check
            if (!jreuFile.delete())
            {
                if (NumedIntegrationTool.isLoggingEnabled)
                    System.out.println("Update not required. Cannot delete jreu file!");
            }
            // If the delete failed, the next run finds the file again, sees the same match and
            // returns here again.
            return;//Version match - skip update part
        }

        //JRE is not up to date - prepare directories for new JRE
        File jreUpdateDirectory = new File(NumedIntegrationTool.workingDirectory + JRE_UPDATE_DIR);
        if (!jreUpdateDirectory.exists())
        {
            // A failed mkdir is only logged. The loop still runs, and per-file mkdirs() below may
            // create the directory anyway.
            if (!jreUpdateDirectory.mkdir() && NumedIntegrationTool.isLoggingEnabled)
                System.out.println("JRE update failed! Cannot create " + jreUpdateDirectory.getAbsolutePath() + " directory");
        }

        String jreUpdateDirPath = NumedIntegrationTool.workingDirectory + JRE_UPDATE_DIR + File.separatorChar;

        if (NumedIntegrationTool.isLoggingEnabled)
            System.out.println("Starting JRE update...");

        // Any nonzero value at the end prevents jreupd.exe from being launched.
        int failCount = 0;//Number of failed downloads

        //Download all files into the update directory in working directory.
        String updateUrl = Objects.toString(PreferencesManager.getPreference("updateServerUrl"), UPDATE_SERVER_URL) + updateFile.server_path;
        for (String serverFilePath : updateFile.files)
        {
            StringBuilder logOutput = new StringBuilder();
            String remoteUrl = updateUrl + serverFilePath;
            String localPath = jreUpdateDirPath + serverFilePath.replace("/", String.valueOf(File.separatorChar));//Replace / by windows path separator
            File localFile = new File(localPath);

            if (NumedIntegrationTool.isLoggingEnabled)
                logOutput.append("[x] File ").append(remoteUrl).append("...");

            // Entries such as "../other/x" resolve outside the update directory; they are counted
            // as failures and never fetched.
            if (!isInsideDirectory(jreUpdateDirectory, localFile))
            {
                if (NumedIntegrationTool.isLoggingEnabled)
                {
                    logOutput.append(" failed. Local path is outside of ").append(jreUpdateDirectory.getAbsolutePath());
                    System.out.println(logOutput.toString());
                }
                failCount++;
                continue;
            }

            long remoteFileSize = 0;
            if (localFile.exists())//Even if there is something saved locally, we don't know if it was saved correctly...
            {
                if (NumedIntegrationTool.isLoggingEnabled)
                    logOutput.append(" exists locally. Checking size...");

                try
                {
                    // Equal remote and local sizes are the only check that a file is complete. A
                    // size mismatch deletes the file and downloads it again.
                    remoteFileSize = Utils.getRemoteFileSize(new URL(remoteUrl));

                    long localFileSize = localFile.length();
                    if (remoteFileSize == localFileSize)
                    {
                        if (NumedIntegrationTool.isLoggingEnabled)
                        {
                            logOutput.append(" file downloaded correctly. Skipping!");
                            System.out.println(logOutput.toString());
                        }

                        continue;
                    }else
                    {
                        // The result of delete() is ignored; downloadRemoteFile then either writes
                        // over the file or throws, which counts as a failure.
                        localFile.delete();//Delete broken/corrupted file before downloading it again
                    }
                }catch (IOException e)
                {
                    // If the remote size cannot be read, control falls through and the file is
                    // downloaded again.
                    if (NumedIntegrationTool.isLoggingEnabled)
                        logOutput.append(" Cannot get remote file size. Error: ").
                                append(e.getMessage()).append("...");
                }
            }else
            {
                localFile.getParentFile().mkdirs();//There is no requirement for success. If mkdirs() fails, downloadRemoteFile() fails later
            }

            if (NumedIntegrationTool.isLoggingEnabled)
                logOutput.append(" downloading...");

            try
            {
                // Any IOException here counts one failure, and the loop moves on to the next file.
                Utils.downloadRemoteFile(remoteUrl, localPath);
                if (NumedIntegrationTool.isLoggingEnabled)
                {
                    logOutput.append(" file downloaded.");
                    System.out.println(logOutput.toString());
                }
            } catch (IOException e)
            {
                if (NumedIntegrationTool.isLoggingEnabled)
                {
                    logOutput.append(" failed. Error: ").append(e.getMessage());
                    System.out.println(logOutput.toString());
                }
                failCount++;
            }
        }

        //Check for any failed downloads
        if (failCount == 0)
        {
            //Launch jreupd.exe to replace the JRE with the downloaded one.
            File jreReplacerFile = new File(NumedIntegrationTool.workingDirectory + "jreupd.exe");
            if (!jreReplacerFile.exists())
            {
                if (NumedIntegrationTool.isLoggingEnabled)
                  System.out.println("JRE update - all files downloaded successfully, but jreupd.exe file doesn't exist. Please replace jre directory with jreupdate");
            }else
            {
                try
                {
                    // The path is quoted so a working directory containing spaces stays one
                    // argument for cmd.exe /c. The process is started but not waited on, so this
                    // thread ends right away.
                    Runtime.getRuntime().exec(new String[]{"cmd.exe", "/c", "\"" + jreReplacerFile.getAbsolutePath() + "\""});
                } catch (IOException e)
                {
                    if (NumedIntegrationTool.isLoggingEnabled)
                      System.out.println("JRE update - all files downloaded successfully, but running jreupd.exe failed. Catched error: " + e.getMessage());
                }
            }
        }else
        {
            if (NumedIntegrationTool.isLoggingEnabled)
                System.out.println("JRE update failed due to download errors. Number of failed downloads: " + failCount);
        }
    }

    /**
     * Canonical paths resolve ".." and links before the prefix test. The appended separator keeps
     * "C:\app\jreupdate2\x" from matching base "C:\app\jreupdate". A resolution error returns
     * false, so that file is rejected.
     */
    private static boolean isInsideDirectory(File directory, File file)
    {
        try
        {
            String basePath = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e)
        {
            return false;
        }
    }
}
