/*
 * Shows a DialogFragment that covers the whole screen with a transparent window background, with
 * its content inflated from one fixed layout. Builder creates the dialog and gives it the
 * activity, and show() uses that activity's supportFragmentManager to add it. onCreate picks the
 * full-screen style before the dialog exists, and onStart then stretches the window to fill its
 * parent.
 */
package com.garledor.weldania.customview

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

import com.garledor.weldania.R

open class FullScreenDialog : DialogFragment() {

    /**
     * Set only by Builder, so show() on an instance made with the plain constructor throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: AppCompatActivity

    // 继承自DialogFragment的onCreate方法
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 设置Dialog的样式为全屏
        setStyle(STYLE_NORMAL, R.style.Dialog_FullScreen)
    }

    // 继承并重写DialogFragment的onCreateView方法
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // 获取DialogFragment的根视图
        return inflater.inflate(R.layout.dialog_full_screen, container, false)
    }

    override fun onStart() {
        // The type is set before super.onStart() first adds the window: the type of an added
        // window can't be changed, and each later setLayout would push the change.
        dialog?.window?.attributes?.type = WindowManager.LayoutParams.FIRST_SUB_WINDOW
        super.onStart()
        // Runs after super.onStart(), once the window is shown; the transparent drawable lets the
        // layout's own background show through.
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }
    }

    class Builder(context: AppCompatActivity) {

        /**
         * The dialog is created once per Builder, so every build() call returns that same
         * instance.
         */
        private val dialog = FullScreenDialog().apply {
            this.context = context
        }

        fun build(): FullScreenDialog {
            return dialog
        }


    }

    public fun show() {
        val manager = this.context.supportFragmentManager
        // The activity class name is the fragment tag, so all dialogs shown from one activity
        // share it.
        this.show(manager, this.context.javaClass.name)
    }
}
