/*
 * Two Single extensions: async subscribes on the IO scheduler and delivers results on the main
 * thread, and bindLifeCycle disposes a subscription when its owner reaches ON_DESTROY.
 */
package com.garledor.weldania

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 子线程执行，主线程回调
 */
fun <T> Single<T>.async(): Single<T> {
    return subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * 绑定生命周期：owner 销毁（ON_DESTROY）时取消订阅
 */
fun <T> Single<T>.bindLifeCycle(owner: LifecycleOwner): Single<T> {
    // The observer is added at subscribe time, so each subscription registers its own observer.
    return doOnSubscribe { disposable ->
        owner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    disposable.dispose()
                    // It removes itself after disposing, so it acts only once.
                    source.lifecycle.removeObserver(this)
                }
            }
        })
    }
}
