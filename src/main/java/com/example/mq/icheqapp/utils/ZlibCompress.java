/*
 * Inflates a complete zlib stream into one byte array in a single call, copying 8 KB chunks until
 * the stream reports its end.
 */
package com.example.mq.icheqapp.utils;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates the zlib-compressed screen frames that the instrument sends.
 */
public class ZlibCompress {

    public static byte[] decompress(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buf);
                // Without this exit, a truncated stream or one that needs a preset dictionary
                // would loop forever, because inflate keeps returning 0.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, count);
            }
        } catch (DataFormatException e) {
            // Corrupt data is only logged, and the bytes inflated before the error are still
            // returned.
            e.printStackTrace();
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
