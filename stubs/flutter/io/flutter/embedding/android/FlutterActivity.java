// Stand-in for Flutter's FlutterActivity (the Flutter engine is not part of this project): on
// create it builds the engine, registers the app's plugins through GeneratedPluginRegistrant as
// Flutter does, attaches them to this activity and shows the view that platform views go in.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private static final String TAG = "FlutterActivity";
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getDeclaredMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (Exception e) {
            Log.e(TAG, "Could not register the plugins with the FlutterEngine", e);
        }
        FrameLayout flutterView = new FrameLayout(this);
        setContentView(flutterView);
        flutterEngine.attachToActivity(this, flutterView);
    }

    @Override
    protected void onDestroy() {
        flutterEngine.detachFromActivity();
        flutterEngine.destroy();
        super.onDestroy();
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
