/*
 * Gives activities a fixed start-up order: orientation, enter animation, content layout, then
 * subclass init. On destroy, the subclass's onRelease runs before the platform teardown.
 * Subclasses supply the layout id, init and release, and may override the orientation and a
 * four-item animation list. The first two items of that list are used when the activity opens and
 * the last two after finish().
 */
package com.rennerix.framework.baseUI

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import java.util.ArrayList

/**
 * Activity 基类.
 *
 * 描述:
 * 默认的基类，集成了横竖屏设置，入场/出场动画设置
 *
 * 使用：
 * 1、最简单的使用，可继承此基类使用，作用域将是Activity，重写如下
 *  - onInit方法，处理初始化
 *  - onRelease方法，处理销毁
 *  - getLayoutId方法，中页面布局id
 * 不需要管生命周期，自行会处理
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = getOrientation()
        configEnterAnimation()
        setContentView(getLayoutId())
        onInit(savedInstanceState)
    }

    override fun onDestroy() {
        // Subclass cleanup runs first, before super.onDestroy.
        onRelease()
        super.onDestroy()
    }

    override fun finish() {
        // The exit pair is applied right after super.finish(), so it sets the transition for the
        // activity being closed.
        super.finish()
        configExitAnimation()
    }

    /**
     * 配置入场动画
     */
    private fun configEnterAnimation() {
        val list = getAnimationResList()
        // Any size but four, for example a list of three ids, skips the override and leaves the
        // default transition.
        if (list.size != 4)
            return
        overridePendingTransition(list[0], list[1])
    }

    /**
     * 配置出场动画
     */
    private fun configExitAnimation() {
        val list = getAnimationResList()
        if (list.size != 4)
            return
        overridePendingTransition(list[2], list[3])
    }

    /**
     * 设置Activity的入场、出场动画的资源Id集合，共4个，前2个用于入场动画，后2个用于出场动画
     * 如果 List Size != 4，将不会配置动画
     */
    protected open fun getAnimationResList(): List<Int> {
        return ArrayList()
    }

    /**
     * 设置Activity的屏幕方向，默认为竖屏
     */
    open fun getOrientation() : Int {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * 获取ViewModel类
     */
    protected open fun getViewModelClass(): Class<out ViewModel>? {
        return null
    }

    /**
     * 获取布局文件ID
     */
    protected abstract fun getLayoutId(): Int

    /**
     * 初始化
     */
    protected abstract fun onInit(savedInstanceState: Bundle?)

    /**
     * 销毁
     */
    protected abstract fun onRelease()

}
