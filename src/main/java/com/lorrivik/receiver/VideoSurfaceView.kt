/*
 * Hosts a SurfaceView as a Flutter platform view and gives its drawing surface to the session
 * SessionMgr reports as current. The holder callback attaches the surface on each size change and
 * remembers that session, so the later destroy detaches that same one. While the Flutter view is
 * attached, a layout listener sets the SurfaceView rotation from the app orientation. dispose
 * unregisters both callbacks and drops the SurfaceView, so getView must not be called afterwards.
 */
package com.lorrivik.receiver

import android.content.Context
import android.content.res.Configuration
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import com.lorrivik.receiver.control.Session
import com.lorrivik.receiver.control.SessionMgr
import com.lorrivik.receiver.utils.Logger
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView

class VideoSurfaceView(
    context: Context,
    messenger: BinaryMessenger,
    viewId: Int,
    args: Map<String, Any>?
) : PlatformView {

    private val surfaceCallback = object : SurfaceHolder.Callback {
        // The session that got the surface, which is the one to give it back.
        private var attachedSession: Session? = null

        // Nothing is attached here; attaching waits for surfaceChanged, which supplies the width
        // and height.
        override fun surfaceCreated(holder: SurfaceHolder) {
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            // Read on every change, so a resize, e.g. 1920x1080 to 1080x1920, calls attachSurface
            // again on whichever session is current at that moment.
            val session = SessionMgr.currentSession

            Logger.d(
                TAG, "surfaceChanged -> session: ${session?.name()}" +
                        " width: " + width + ", height: " + height
            )

            // The surface then stays unattached and attachedSession keeps its earlier value.
            if (session == null) {
                //no current session
                return
            }

            val surface: Surface = holder.surface
            session.attachSurface(surface, width, height)
            attachedSession = session
        }

        // Detaches from the session that got attachSurface, even if the current id was switched
        // meanwhile.
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            val session = attachedSession
            Logger.d(TAG, "surfaceDestroyed -> session: ${session?.name()} ")
            session?.detachSurface()
            attachedSession = null
        }
    }

    /**
     * Nullable so dispose can drop it; the init block can use !! because it runs after this
     * assignment.
     */
    private var surfaceView: SurfaceView? = SurfaceView(context)

    init {
        surfaceView!!.holder.addCallback(surfaceCallback)
    }

    // The Flutter view and its layout listener, removed again on detach and dispose.
    private var flutterView: View? = null
    private var layoutListener: View.OnLayoutChangeListener? = null

    override fun onFlutterViewAttached(flutterView: View) {
        super.onFlutterViewAttached(flutterView)

        // Both !! throw if the plugin instance or its application context is not set yet.
        val applicationContext = ReceiverPlugin.instance()!!.applicationContext!!

        this.flutterView = flutterView
        // The listener ignores its arguments and reads the orientation again on every layout pass
        // of the Flutter view.
        layoutListener = View.OnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            // Rotate the surface to follow the device orientation
            val configuration = applicationContext.getResources().getConfiguration()
            // Landscape gives 90 degrees and portrait 0; any other value leaves the current
            // rotation as it is.
            when (configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> surfaceView?.rotation = 0f
                Configuration.ORIENTATION_LANDSCAPE -> surfaceView?.rotation = 90f
                else -> {
                }
            }
        }
        // The listener is kept in a field because removing it needs this same instance.
        flutterView.addOnLayoutChangeListener(layoutListener)
    }

    override fun onFlutterViewDetached() {
        super.onFlutterViewDetached()
        flutterView?.removeOnLayoutChangeListener(layoutListener)
        flutterView = null
    }

    override fun getView(): View {
        // Throws after dispose, which sets surfaceView to null.
        return surfaceView!!
    }

    override fun dispose() {
        // Also removed here in case dispose comes without a detach first.
        flutterView?.removeOnLayoutChangeListener(layoutListener)
        surfaceView?.holder?.removeCallback(surfaceCallback)
        surfaceView = null
    }

    companion object {
        private const val TAG = "PlatformView"
    }
}
