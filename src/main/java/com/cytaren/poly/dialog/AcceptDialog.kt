/*
 * Shows a dialog asking the user to accept terms and a policy. Its text has two tappable ranges
 * that report to the PolygonListener, and an accept button handled by ConfirmClickListener. The
 * constructor inflates and wires the layout and fixes the width. onCreate sets fullscreen flags
 * before the base class builds the window content. show clears the decor padding and dims what
 * lies behind before the dialog appears.
 */
package com.cytaren.poly.dialog

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.ant.droid.polyart3d.R
import com.cytaren.poly.animation.PolygonListener

open class AcceptDialog(context: Context, listener: PolygonListener) : Dialog(
    context, R.style.Dialog
) {
    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_accept, null).apply {
            findViewById<View>(R.id.accept).setOnClickListener(ConfirmClickListener(this@AcceptDialog, listener))

            val policy = context.getString(R.string.accept_policy)
            val terms = context.getString(R.string.accept_terms)
            val format = context.getString(R.string.accept_info, terms, policy)

            // indexOf finds the first occurrence of each piece in the formatted text, so the spans
            // land on them wherever the format string places them.
            val termsStart = format.indexOf(terms)
            val termsEnd = termsStart + terms.length

            val policyStart = format.indexOf(policy)
            val policyEnd = policyStart + policy.length


            val styledText = SpannableString(format)
            styledText.setSpan(TermsSpan(listener), termsStart, termsEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            styledText.setSpan(PolicySpan(listener), policyStart, policyEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

            // Without LinkMovementMethod, taps on the TextView would not reach the ClickableSpans.
            findViewById<TextView>(R.id.info).movementMethod = LinkMovementMethod.getInstance()
            findViewById<TextView>(R.id.info).text = styledText
        }

        setCanceledOnTouchOutside(false)
        setOnKeyListener(BlockBackKeyListener.instance)

        // 280 dp converted to pixels, e.g. 560 px at density 2.0.
        val width = (280 * context.resources.displayMetrics.density).toInt()
        addContentView(view, ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun hideStatusBar() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return

        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    private fun resetDecorPadding() {

        window?.apply {
            // Clears any padding the decor view keeps around the content.
            decorView?.setPadding(0, 0, 0, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window flags are set before super.onCreate builds the dialog's content.
        hideStatusBar()

        super.onCreate(savedInstanceState)
    }

    override fun show() {
        resetDecorPadding()

        val lp: WindowManager.LayoutParams = window!!.attributes
        // Dims what lies behind the dialog at strength 0.7 on the 0 to 1 scale, before super.show
        // displays it.
        lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
        lp.dimAmount = 0.7f
        window!!.attributes = lp
        super.show()
    }
}
