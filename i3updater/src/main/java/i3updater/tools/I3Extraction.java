/*
 * Unpacks a zip into a directory through a ZipInputStream. It writes each file entry to its path
 * below the destination and rejects any entry whose path would resolve outside it.
 */
package i3updater.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class I3Extraction {

    /**
     * Extracts every file of the zip file into the destination directory, keeping the paths inside the zip.
     */
    public static void extractFile(String destinationDirectory, String zipFilePath) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Directory entries are skipped; openOutputStream creates the parent folders of
                // each file.
                if (!entry.isDirectory()) {
                    File target = new File(destinationDirectory, entry.getName());
                    // The trailing separator keeps a sibling such as "dest2" from matching the
                    // prefix "dest".
                    if (!target.getCanonicalPath().startsWith(new File(destinationDirectory).getCanonicalPath() + File.separator)) {
                        throw new IOException("Zip entry is outside of the destination directory: " + entry.getName());
                    }
                    try (OutputStream out = FileUtils.openOutputStream(target)) {
                        // Copies until the end of the current entry only, not the whole zip
                        // stream.
                        IOUtils.copy(zip, out);
                    }
                }
            }
        }
    }
}
