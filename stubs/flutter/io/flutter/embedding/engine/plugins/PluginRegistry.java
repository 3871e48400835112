// Stand-in for Flutter's PluginRegistry (the Flutter engine is not part of this project).
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}
