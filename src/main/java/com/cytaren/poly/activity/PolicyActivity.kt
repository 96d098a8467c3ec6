/*
 * Shows the bundled policy HTML page in a WebView under a toolbar whose navigation click is
 * handled by PolicyBackClickListener. The WebView is torn down in onDetachedFromWindow. It is
 * removed from its parent first, then stopped, stripped of JavaScript, cleared and destroyed.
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

class PolicyActivity : AppCompatActivity() {

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        releaseWebView()
    }

    /**
     * The null check covers a missing view at teardown. An exception thrown by destroy() is caught
     * and ignored.
     */
    private fun releaseWebView() {
        val webView = findViewById<WebView>(R.id.web_view)
        if(webView!=null){
            val parent = webView.parent
            if (parent != null) {
                (parent as ViewGroup).removeView(webView)
            }
            webView.stopLoading()
            webView.settings.javaScriptEnabled = false
            webView.clearHistory()
            webView.clearView()
            webView.removeAllViews()
            try {
                webView.destroy()
            } catch (ignore: Exception) {
            }

        }
    }

    @SuppressLint("WrongViewCast")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later this assignment leaves only the light status bar flag set,
            // replacing any other visibility flags.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        setContentView(R.layout.activity_webview)
        val tool = findViewById<Toolbar>(R.id.tool_bar)
        tool.setTitle(R.string.policy_title)
        setSupportActionBar(tool)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        val leftDrawable = ContextCompat.getDrawable(this, R.drawable.ic_return)
        supportActionBar!!.setHomeAsUpIndicator(leftDrawable)
        tool.setNavigationOnClickListener(PolicyBackClickListener(this))
        val webView = findViewById<WebView>(R.id.web_view)
        webView.loadUrl("file:///android_asset/policy.html")
    }
}
