package com.smart.devtools

import android.content.Context
import android.util.Log
import java.io.File

//Breakpad调用
object BreakpadNativeLib
{

    /**
     * Loads the native library on instantiation.Breakpad调用
     */
    init
    {
        // Runs on first access to this object, and a missing library throws UnsatisfiedLinkError
        // there.
        System.loadLibrary("breakpad-client")
    }


    /**
     * 初始化 Breakpad 进行闪退记录文件存储
     * @param context Context 上下文对象
     */
    fun init(context: Context, dumpPath: String)
    {
        val breakpadDump = File(dumpPath)
        //判断文件夹是否存在
        if (!breakpadDump.exists())
        {
            // Native init runs whether or not the folder could be created.
            breakpadDump.mkdirs() //不存在创建文件夹
        }
        //初始化Breakpad需要的参数
        Log.d("NativeLib", "init--breakpad_dump:" + breakpadDump.absolutePath)
        nativeInit(breakpadDump.absolutePath)
    }


    /**
     * 这是一个本地方法，是为了传递dump文件存储路径的的.so库
     * @param path String 日志文件存储路径
     */
    private external fun nativeInit(path: String)

}
