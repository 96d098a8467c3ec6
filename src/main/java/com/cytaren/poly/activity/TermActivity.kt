/*
 * Shows the bundled terms page from the app assets in a WebView under a toolbar, with navigation
 * clicks handled by TermBackClickListener. When the window detaches, the WebView is removed from
 * its parent and torn down.
 */
package com.cytaren.poly.activity

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.ant.droid.polyart3d.R

class TermActivity : AppCompatActivity() {
    @SuppressLint("WrongViewCast")
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Dark status bar icons are requested only from API 23 on, where this flag exists;
        // assigning the value replaces any other system UI flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_webview)
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.setTitle(R.string.terms_title)
        setSupportActionBar(toolbar)
        // The !! calls rely on setSupportActionBar having run first, which makes supportActionBar
        // non-null.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        val drawable = ContextCompat.getDrawable(this, R.drawable.ic_return)
        supportActionBar!!.setHomeAsUpIndicator(drawable)
        toolbar.setNavigationOnClickListener(TermBackClickListener(this))
        val webView = findViewById<WebView>(R.id.web_view)
        webView.loadUrl("file:///android_asset/terms.html")
    }


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        destroyWebView()
    }

    private fun destroyWebView() {
        // A null result skips the whole teardown.
        val webView = findViewById<WebView?>(R.id.web_view)

        if (webView != null) {
            val parent = webView.parent
            if (parent != null) {
                (parent as ViewGroup).removeView(webView)
            }
            // Loading is stopped and JavaScript turned off once the view is out of the hierarchy,
            // then history, content and child views are cleared before destroy.
            webView.stopLoading()
            webView.settings.javaScriptEnabled = false
            webView.clearHistory()
            webView.clearView()
            webView.removeAllViews()
            // Any exception from destroy is swallowed, so detaching carries on.
            try {
                webView.destroy()
            } catch (e: Exception) {
            }
        }
    }
}
