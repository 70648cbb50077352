/* Stand-in for the sleep vendor library's input reader base (the library is not available). */
package com.philips.ips.vso.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class ReadFile {
    protected final List<byte[]> result = new ArrayList<>();

    /** Reads the whole input into result, one entry per record. */
    public abstract void process() throws IOException;

    public List<byte[]> getResult() {
        return result;
    }
}
