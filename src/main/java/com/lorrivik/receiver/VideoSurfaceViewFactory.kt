/*
 * Builds one VideoSurfaceView per Flutter platform-view request, decoding creation args with the
 * standard message codec.
 */
package com.lorrivik.receiver

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class VideoSurfaceViewFactory(val messenger: BinaryMessenger) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // A null argument passes through; a value that is not a Map throws ClassCastException.
        return VideoSurfaceView(context, messenger, viewId, args as Map<String, Any>?)
    }
}
