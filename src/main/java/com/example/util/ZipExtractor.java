/*
 * Unpacks a ZIP archive into a directory, recursing into any .zip file found inside, and deletes
 * each archive once all of its entries are unpacked. Each entry's target path is resolved
 * canonically and refused if it falls outside the base directory. Exceptions raised while
 * unpacking are caught inside extractZip, printed, and reported as a false return. Only failures
 * while closing the streams reach the caller as exceptions.
 */
package com.example.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

    public static boolean extractZip(String archive, String decompressDir) throws IOException {
        FileInputStream fis = null;
        ZipInputStream zipIs = null;
        ZipEntry zEntry;
        FileOutputStream fos = null;
        boolean result = false;
        try {
            // Canonicalizing the base once lets isInsideDir compare it with each entry's canonical
            // path.
            File baseDir = new File(decompressDir + "//").getCanonicalFile();
            fis = new FileInputStream(archive);
            zipIs = new ZipInputStream(fis);
            while ((zEntry = zipIs.getNextEntry()) != null) {
                // Entry data is copied in chunks of up to 2048 bytes.
                byte[] buffer = new byte[2048];
                File fileTmp = new File(decompressDir + "//" + zEntry.getName());
                // A name such as "../x" resolves above the base and is refused; the IOException is
                // caught below, so the call returns false and the archive is not deleted.
                if (!isInsideDir(baseDir, fileTmp)) {
                    throw new IOException("Entry is outside of the target dir: " + zEntry.getName());
                }
                File fileDir = new File(fileTmp.getParentFile().getPath());
                if(zEntry.isDirectory()) {
                    if(!fileTmp.exists()) {
                        fileTmp.mkdirs();
                    }
                    zipIs.closeEntry();
                }else {
                    if(!fileDir.exists()) {
                        fileDir.mkdirs();
                    }
                    // Parent directories are created first because a file entry can come before
                    // its directory entry, or without one.
                    fos = new FileOutputStream(fileTmp);
                    String fileName = fileTmp.getAbsolutePath();
                    int bRead ;
                    while((bRead = zipIs.read(buffer)) != -1) {
                        fos.write(buffer,0,bRead);
                    }
                    // The file is closed before the nested check so the recursive call reads a
                    // complete archive.
                    fos.close();
                    zipIs.closeEntry();
                    // 内嵌的zip解压到同名目录
                    if(fileName.endsWith(".zip")){
                        // A nested "/out/lib/a.zip" is unpacked into "/out/lib/a", and the inner
                        // call deletes a.zip when it succeeds.
                        String newDecompDir = fileName.substring(0,fileName.lastIndexOf(".zip"));
                        if (!extractZip(fileName,newDecompDir)) {
                            throw new IOException("Nested archive failed: " + fileName);
                        }
                    }
                }
            }
            // Runs only after every entry is unpacked; the result of the delete is not checked.
            new File(archive).delete();
            result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (fos != null) {
                fos.close();
            }
            if (zipIs != null) {
                zipIs.close();
            }
            if (fis != null) {
                fis.close();
            }
        }
        return result;
    }

    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        // Path.startsWith compares whole name elements, so "/out2/f" does not count as inside
        // "/out".
        return file.getCanonicalFile().toPath().startsWith(baseDir.toPath());
    }
}
