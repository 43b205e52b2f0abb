/*
 * Packs one file or a whole directory tree at sourcePath into a ZIP archive at zipPath. zip opens
 * the output streams and hands the root to addEntry, which recurses through directories. Each
 * entry is named by its path from the root's parent, so the root's own name is the first path
 * element. File contents are copied byte by byte into the current entry, and an empty directory
 * becomes an entry ending in a slash. zip closes both streams in its finally block, so addEntry
 * only works while zip holds them open.
 */
package com.example.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileZipper {
    private String zipPath;          //要输出的ZIP文件路径

    private String sourcePath;            //要压缩的源文件路径

    public FileZipper(String zipPath, String sourcePath) {
        this.zipPath = zipPath;
        this.sourcePath = sourcePath;
    }

    public void zip() throws IOException {
        System.out.println("压缩中...");
        // The output file is created or overwritten here, before any source is read.
        ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(zipPath));
        BufferedOutputStream bufferedStream = new BufferedOutputStream(zipStream);
        File file = new File(sourcePath);
        try {
            // Starting the entry name with the root's name means a directory "docs" holding
            // "a.txt" yields the entry "docs/a.txt".
            addEntry(zipStream, bufferedStream, file, file.getName());
        } finally {
            // The buffered wrapper is closed first; closing the zip stream then finishes the
            // archive.
            bufferedStream.close();
            zipStream.close();
        }
        System.out.println("压缩完成");
    }

    public void addEntry(ZipOutputStream zipStream, BufferedOutputStream bufferedStream, File file, String entry) throws IOException {
        if (!file.isDirectory()) {
            // Each putNextEntry also closes the previous entry, so entries are written strictly
            // one after another.
            zipStream.putNextEntry(new ZipEntry(entry));
            FileInputStream inputStream = new FileInputStream(file);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            int numRead;
            System.out.println(entry);
            try {
                // Every byte goes straight to zipStream, not through bufferedStream, so it lands
                // in the entry opened just above.
                while ((numRead = bufferedInputStream.read()) != -1) {
                    zipStream.write(numRead);
                }
            } finally {
                bufferedInputStream.close();
                inputStream.close();
            }
        } else {
            File[] files = file.listFiles();
            // Only files create entries otherwise, so without this "name/" entry an empty
            // directory would leave no trace in the archive.
            if (files.length == 0) {
                System.out.println(entry + "/");
                zipStream.putNextEntry(new ZipEntry(entry + "/"));
            } else {
                for (int i = 0; i < files.length; i++) {
                    addEntry(zipStream, bufferedStream, files[i], entry + "/" + files[i].getName());
                }
            }
        }
    }

}
