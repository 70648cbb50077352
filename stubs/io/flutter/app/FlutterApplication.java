// Stand-in for Flutter's io.flutter.app.FlutterApplication (the Flutter embedding is served by no registry).
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
