// Stand-in for Flutter's PlatformViewRegistry (the Flutter engine is not part of this project).
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
