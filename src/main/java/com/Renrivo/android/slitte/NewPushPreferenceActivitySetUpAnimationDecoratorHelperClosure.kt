package com.Renrivo.android.slitte

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

// Paints the gap between items that move up and items that move down while an item animation runs
class NewPushPreferenceActivitySetUpAnimationDecoratorHelperClosure internal constructor() : RecyclerView.ItemDecoration() {
    var background: Drawable? = null
    var initiated = false
    private fun init() {

        // Created lazily on the first onDraw call instead of in the constructor.
        background = ColorDrawable(Color.RED)
        initiated = true
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (!initiated) {
            init()
        }
        if (parent.itemAnimator != null && parent.itemAnimator!!.isRunning) {
            var topView: View? = null
            var bottomView: View? = null
            var viewTop = 0
            var viewBottom = 0
            val right = parent.width
            val childCount = parent.layoutManager!!.childCount
            // topView ends as the last child moved upward and bottomView as the first moved
            // downward, so the band fits between them.
            for (i in 0 until childCount) {
                val child: View = parent.layoutManager!!.getChildAt(i)!!
                if (child.translationY < 0) {
                    topView = child
                } else if (child.translationY > 0 && bottomView == null) {
                    bottomView = child
                }
            }
            if (topView != null && bottomView != null) {
                viewTop = topView.bottom + topView.translationY.toInt()
                viewBottom = bottomView.top + bottomView.translationY.toInt()
            } else if (topView != null) {
                // Example: a top view whose bottom is 300 and whose translationY is -100 gives a
                // band from 200 to 300, the space it has moved out of.
                viewTop = topView.bottom + topView.translationY.toInt()
                viewBottom = topView.bottom
            } else if (bottomView != null) {
                viewTop = bottomView.top
                viewBottom = bottomView.top + bottomView.translationY.toInt()
            }
            // If no child is moved, both edges stay 0, so the bounds have no height and nothing
            // visible is drawn.
            background?.setBounds(0, viewTop, right, viewBottom)
            background?.draw(c)
        }
        super.onDraw(c, parent, state)
    }
}
