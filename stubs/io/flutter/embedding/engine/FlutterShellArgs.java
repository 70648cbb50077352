// Stand-in for Flutter's FlutterShellArgs: the engine switches read from a launch Intent.
package io.flutter.embedding.engine;

import android.content.Intent;
import java.util.ArrayList;
import java.util.List;

public class FlutterShellArgs {
    private final List<String> args;

    public FlutterShellArgs(List<String> args) {
        this.args = args;
    }

    public static FlutterShellArgs fromIntent(Intent intent) {
        List<String> args = new ArrayList<>();
        if (intent != null && intent.getBooleanExtra("trace-startup", false)) args.add("--trace-startup");
        if (intent != null && intent.getBooleanExtra("verbose-logging", false)) args.add("--verbose-logging");
        return new FlutterShellArgs(args);
    }

    public String[] toArray() {
        return args.toArray(new String[0]);
    }
}
