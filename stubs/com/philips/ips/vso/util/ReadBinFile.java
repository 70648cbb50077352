/*
 * Stand-in for the sleep vendor library's binary reader (the library is not available). The input
 * is a sequence of records, each a 4-byte big-endian length followed by that many bytes.
 */
package com.philips.ips.vso.util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ReadBinFile extends ReadFile {
    private final InputStream input;

    public ReadBinFile(InputStream input) {
        this.input = input;
    }

    @Override
    public void process() throws IOException {
        try (DataInputStream data = new DataInputStream(input)) {
            while (true) {
                int length;
                try {
                    length = data.readInt();
                } catch (EOFException end) {
                    return;
                }
                if (length < 0) throw new IOException("Bad record length " + length);
                byte[] record = new byte[length];
                data.readFully(record);
                result.add(record);
            }
        }
    }
}
