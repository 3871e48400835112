/*
 * Starts the Flutter host activity with native crash dumps written to a per-day folder in app
 * storage, and logs any uncaught exception's stack trace before killing the process. It also lets
 * content draw under the system bars and, on Android 12 and later, removes the splash screen
 * without an exit animation.
 */
package com.quatetec.receiver_flutter_android

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.window.SplashScreenView
import androidx.core.view.WindowCompat
import com.rennerix.framework.utils.LogUtil
import com.smart.devtools.BreakpadNativeLib
import io.flutter.embedding.android.FlutterActivity
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.system.exitProcess

class MainActivity: FlutterActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        // Called before super.onCreate, so crash capture is set up before the superclass
        // initializes Flutter.
        crashDetect(this)
        WindowCompat.setDecorFitsSystemWindows(window, false)//内容延伸到系统栏下方
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)//隐藏启动页，每次启动时
        {
            splashScreen.setOnExitAnimationListener { splashScreenView: SplashScreenView ->
                splashScreenView.remove()
            }
        }
        super.onCreate(savedInstanceState)
    }

    /**
     * 初始化 Breakpad，并在未捕获异常时记录堆栈后结束进程
     * @param context Context 上下文对象
     */
    private fun crashDetect(context: Context)
    {
        val date = Date()
        // Launches on the same calendar day share one dump folder.
        val day = SimpleDateFormat("yyyyMMdd").format(date)
        val file = File(context.filesDir.absolutePath, "dump$day")
        BreakpadNativeLib.init(context, file.path)
        // Replaces the process-wide default handler for every thread without calling the previous
        // one.
        Thread.setDefaultUncaughtExceptionHandler { _, e ->
            val writer = StringWriter()
            val printWriter = PrintWriter(writer)
            e.printStackTrace(printWriter)
            printWriter.close()
            LogUtil.d("MainActivity", writer.toString())
            // exitProcess(1) only runs if killProcess returns.
            Process.killProcess(Process.myPid())
            exitProcess(1)
        }
    }
}
