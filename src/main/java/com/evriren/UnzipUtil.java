package com.evriren;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipUtil {
    /**
     * Writes the entry of the zip (an APK) to destDir under the entry's own file name, replacing
     * any file there. Throws when the zip or the entry cannot be read or the file not written.
     */
    public static void extractFile(String zipPath, String entryName, String destDir) throws IOException {
        try (ZipFile zip = new ZipFile(zipPath)) {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null)
                throw new IOException("No " + entryName + " in " + zipPath);
            File dest = new File(destDir, new File(entryName).getName());
            try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            }
        }
    }
}
