// Stand-in for Flutter's TransparencyMode.
package io.flutter.embedding.android;

public enum TransparencyMode { opaque, transparent }
