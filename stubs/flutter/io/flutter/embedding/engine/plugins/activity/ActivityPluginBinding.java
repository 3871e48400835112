// Stand-in for Flutter's ActivityPluginBinding (the Flutter engine is not part of this project).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
