/*
 * Reads and writes a whole file as one byte array, closing each stream in a finally block so a
 * failed read or write still releases it.
 */
package com.dalvetix.emtoken.helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Opening the stream truncates an existing file, so the given bytes fully replace its old
     * contents.
     */
    public static void writeBytes(File file, byte[] input) throws IOException {
        OutputStream o = new FileOutputStream(file);

        try {
            o.write(input);
        } finally {
            o.close();
        }
    }

    public static byte[] readBytes(File file) throws IOException {
        InputStream i = new FileInputStream(file);

        try {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            // Copies 1024-byte chunks until read returns -1; an empty file gives a zero-length
            // array, and a missing file throws from the stream constructor.
            while (true) {
                int read = i.read(buffer);
                if (read == -1) {
                    break;
                }

                result.write(buffer, 0, read);
            }
            return result.toByteArray();
        } finally {
            i.close();
        }
    }
}
