/*
 * Routes Dart method-channel calls to handler methods by reflection and keeps a link back to the
 * plugin for the subclasses. callMethod reads the target name, and invoke looks for a matching
 * method_ handler on the runtime subclass. The Boolean result tells the caller whether this
 * delegate answered the call.
 */
package com.lorrivik.receiver

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.lang.ref.WeakReference
import java.lang.reflect.InvocationTargetException

abstract class ReceiverDelegate(plugin: ReceiverPluginBase)
{
  private val pluginRef: WeakReference<ReceiverPluginBase>
  private var pluginStrong: ReceiverPluginBase? = null

  init {
    this.pluginRef = WeakReference(plugin)
  }

  /**
   * Only fills pluginStrong; getPlugin reads pluginRef, which is fixed at construction.
   */
  protected fun setPlugin(plugin: ReceiverPluginBase?) {
    pluginStrong = plugin
  }

  protected fun getPlugin(): ReceiverPluginBase? {
    return pluginRef.get()
  }

  /** Methods Called from Dart */
  fun callMethod(call: MethodCall, result: MethodChannel.Result): Boolean {
    // A call without a "method" argument throws here, before any handler is looked up.
    val methodName = call.argument<String>("method")!!
    return invoke(methodName, call, result)
  }

  private fun invoke(funcName: String, call: MethodCall, result: MethodChannel.Result): Boolean {
    try {
      // getDeclaredMethod sees only methods declared on the concrete subclass, not inherited ones;
      // a name of "dlnaUpdateVolume" resolves to method_dlnaUpdateVolume(MethodCall, Result).
      val method = javaClass.getDeclaredMethod("method_$funcName", MethodCall::class.java, MethodChannel.Result::class.java)
      method.invoke(this, call, result)
      return true
    } catch (e: NoSuchMethodException) {
      //ignored
    } catch (e: IllegalAccessException) {
      // The call is left unanswered, and invoke returns false.
      e.printStackTrace()
    } catch (e: InvocationTargetException) {
      e.printStackTrace()
      // A handler that threw has not answered, so the error is its answer.
      result.error("-1", e.targetException.toString(), null)
      return true
    }
    // False means this delegate has no handler for the name.
    return false
  }

  companion object {
    private val TAG = javaClass.name
  }
}
