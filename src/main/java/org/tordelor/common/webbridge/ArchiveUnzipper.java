/*
 * Opens the archive and walks its entries in order. Each entry becomes a path under the
 * destination: directories are created, and files are copied through ResourceReader.copy. The
 * first IOException ends the walk and makes the result false.
 */
package org.tordelor.common.webbridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.tordelor.lib.ResourceReader;

/**
 * Unpacks a zip archive into a folder, keeping the archive's folder structure.
 */
public class ArchiveUnzipper {

    private final File mZip;
    private final String mDestinationPath;

    public ArchiveUnzipper(File zip, String destinationPath) {
        mZip = zip;
        mDestinationPath = destinationPath;
    }

    /** Returns false when the archive could not be read or a file not written. */
    public boolean unzip() {
        // Try-with-resources closes the archive whether the loop finishes or throws.
        try (ZipFile zipFile = new ZipFile(mZip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(mDestinationPath, entry.getName());
                if (entry.isDirectory()) {
                    // Directory entries only create folders, so continue skips the file copy.
                    target.mkdirs();
                    continue;
                }
                // Parent folders are created for each file too, since an archive may list files
                // without separate entries for their folders.
                target.getParentFile().mkdirs();
                // Both streams close after each entry, so no file handle stays open across the
                // loop.
                try (InputStream in = zipFile.getInputStream(entry);
                     OutputStream out = new FileOutputStream(target)) {
                    ResourceReader.copy(in, out);
                }
            }
            return true;
        } catch (IOException e) {
            // Files written before the failure stay on disk.
            e.printStackTrace();
            return false;
        }
    }
}
