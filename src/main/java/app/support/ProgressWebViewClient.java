/*
 * Keeps every link inside the given WebView.
 */
package app.support;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

// A WebViewClient that will stop the progressbar in a webview when the page is done loading
public class ProgressWebViewClient extends WebViewClient {

    private ProgressBar progressBar;
    private WebView webView;


    public ProgressWebViewClient(WebView webView, ProgressBar progressBar){
        this.progressBar = progressBar;
        this.webView = webView;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The bar is optional. Nothing shows it again when a later page starts, so it stays hidden
        // after the first page finishes.
        if(progressBar != null){
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loads the URL in this same view and returns true, so the system does not hand it to
        // another app.
        view.loadUrl(url);
        return true;
    }
}
