/*
 * Stand-in for gomobile's Seq runtime (no registry serves it): the members Wamobile calls, with no
 * native library behind them. It keeps the context and the Java proxies tracked by Go refnum.
 */
package go;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Seq {
    private static Context context;
    private static final Map<Integer, Object> proxies = new HashMap<>();
    private static final Map<Integer, Integer> goRefs = new HashMap<>();

    public interface GoObject {
        int incRefnum();
    }

    public interface Proxy extends GoObject {
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }

    public static void touch() {
    }

    public static synchronized void trackGoRef(int refnum, GoObject proxy) {
        proxies.put(refnum, proxy);
    }

    public static synchronized void incGoRef(int refnum, GoObject proxy) {
        goRefs.merge(refnum, 1, Integer::sum);
    }
}
