// Stand-in for Flutter's PlatformViewFactory (the Flutter engine is not part of this project).
package io.flutter.plugin.platform;

import android.content.Context;
import io.flutter.plugin.common.StandardMessageCodec;

public abstract class PlatformViewFactory {
    /** The Dart side of the stand-in hands create's arguments over unencoded. */
    public PlatformViewFactory(StandardMessageCodec createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
