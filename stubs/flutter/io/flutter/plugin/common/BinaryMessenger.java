// Stand-in for the Flutter engine's messenger (the Flutter engine is not part of this project):
// it carries method calls between the platform channels and the Dart side, unencoded.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void invokeMethod(String channel, String method, Object arguments);
}
