// Stand-in for the Flutter engine, which is not part of this project: it attaches plugins to
// itself and to the activity, keeps the platform view factories and makes textures. Its Dart side
// is the DartExecutor.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.ViewGroup;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.view.TextureRegistry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plugins, view factories and textures live only in this Java object, where Flutter's engine also
 * loads its native library and runs Dart code.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor(this);
    private final Map<String, PlatformViewFactory> viewFactories = new HashMap<>();
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private long nextTextureId;
    private Activity activity;
    private ViewGroup flutterView;

    public FlutterEngine(Context context) {
        TextureRegistry textures = () -> {
            long id = nextTextureId++;
            // The counter is passed as the OpenGL texture name, and the texture is registered with
            // no renderer, unlike Flutter's texture registry.
            SurfaceTexture texture = new SurfaceTexture((int) id);
            return new TextureRegistry.SurfaceTextureEntry() {
                public SurfaceTexture surfaceTexture() {
                    return texture;
                }

                public long id() {
                    return id;
                }

                public void release() {
                    texture.release();
                }
            };
        };
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor,
                textures, (type, factory) -> viewFactories.putIfAbsent(type, factory) == null);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        // A plugin whose class is already registered is added and attached again here, where
        // Flutter ignores the repeat.
        return plugin -> {
            plugins.add(plugin);
            plugin.onAttachedToEngine(pluginBinding);
            if (activity != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding());
            }
        };
    }

    public void attachToActivity(Activity activity, ViewGroup flutterView) {
        this.activity = activity;
        this.flutterView = flutterView;
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding());
            }
        }
    }

    public void detachFromActivity() {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        activity = null;
        flutterView = null;
    }

    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
    }

    /** Creates a platform view of a registered type and shows it in the activity's Flutter view. */
    public PlatformView createPlatformView(String viewType, int id, Object args) {
        PlatformViewFactory factory = viewFactories.get(viewType);
        if (factory == null || flutterView == null) {
            throw new IllegalStateException("cannot create a platform view of type " + viewType);
        }
        PlatformView view = factory.create(activity, id, args);
        flutterView.addView(view.getView());
        view.onFlutterViewAttached(flutterView);
        return view;
    }

    private ActivityPluginBinding activityBinding() {
        Activity current = activity;
        return () -> current;
    }
}
