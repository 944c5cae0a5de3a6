/*
 * Hosts a WebView that runs the web app with a JavaScript bridge object attached, and starts
 * PlayerActivity when asked to play natively.
 */
package com.dalnorel.androidtv

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import com.dalnorel.androidtv.databinding.ActivityMainBinding

/**
 * WebView host for the JS bridge (window.DalnorelBridge).
 */
class MainActivity : ComponentActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.webView.settings.javaScriptEnabled = true
        // The bridge is registered before loadUrl so the page can reach it from its first load.
        binding.webView.addJavascriptInterface(DalnorelJsBridge(this), DalnorelJsBridge.NAME)
        // Setting a WebViewClient keeps navigations inside this WebView instead of handing them to
        // a browser.
        binding.webView.webViewClient = WebViewClient()
        binding.webView.loadUrl(backend("https://app-host.example/"))
    }

    fun openNativePlayer(url: String, title: String, poster: String?, durationMs: Long) {
        startActivity(Intent(this, PlayerActivity::class.java).apply {
            putExtra("url", url)
            putExtra("title", title)
            putExtra("poster", poster)
            // A zero or negative duration is left out, so the player receives no durationMs extra
            // at all.
            if (durationMs > 0L) putExtra("durationMs", durationMs)
        })
    }
}
