/*
 * Inflates the layout from getLayoutId and, once the view exists, creates an optional ViewModel
 * before running subclass init. onRelease runs each time the view is destroyed. The ViewModel is
 * taken from a ViewModelProvider scoped to this fragment and stored in a field that outlives the
 * view.
 */
package com.rennerix.framework.baseUI

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Fragment 基类.
 *
 * 描述:
 * 默认的基类，集成了ViewModel注入
 *
 * 使用：
 * 1、最简单的使用，可继承此基类使用，作用域将是Fragment，重写如下
 *  - onInit方法，处理初始化
 *  - onRelease方法，处理销毁
 *  - getLayoutId方法，中页面布局id
 * 不需要管生命周期，自行会处理
 *
 * ViewModel：
 * 重写getViewModelClass方法，设置需要使用的ViewModel类，将在onViewCreated中以Fragment作用域创建实例
 *
 * @constructor Create empty Base fragment
 */
abstract class BaseFragment : Fragment() {
    /**
     * Fragment唯一接触ViewModel的入口
     * 复用时，我们应该在fragment中传递不同的viewModel
     */
    protected var viewModel: ViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Created before onInit, so subclass init can already read viewModel.
        createViewModel()
        onInit(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Called after the base teardown; viewModel is not cleared here.
        onRelease()
    }

    private fun createViewModel() {
        val clazz = getViewModelClass()
        // The null check keeps the first instance when the view is rebuilt, for example after a
        // back-stack return, because the field survives onDestroyView.
        if (clazz != null && viewModel == null) {
            viewModel = ViewModelProvider(this).get(clazz)
        }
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
