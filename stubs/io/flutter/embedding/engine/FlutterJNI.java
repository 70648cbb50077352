// Stand-in for Flutter's FlutterJNI: no native engine, it only tracks whether it is attached.
package io.flutter.embedding.engine;

public class FlutterJNI {
    private boolean attached = true;

    public boolean isAttached() {
        return attached;
    }

    public void detachFromNativeAndReleaseResources() {
        attached = false;
    }
}
