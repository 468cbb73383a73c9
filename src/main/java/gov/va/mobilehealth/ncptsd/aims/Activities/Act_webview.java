/*
 * Shows a web page in a WebView with a progress indicator, taking the address and the title from
 * the "url" and "title" intent extras. On first creation the address is loaded; on recreation the
 * WebView's saved state, written in onSaveInstanceState, is restored instead. A menu item opens
 * the same address in an external app, with a toast if no app can handle it. WebView's own onPause
 * and onStop are invoked by reflection before the matching activity callbacks.
 */
package gov.va.mobilehealth.ncptsd.aims.Activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.support.ProgressWebViewClient;

import base.ToolBaseActivity;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import gov.va.mobilehealth.ncptsd.aims.CC.PlanCatalog;
import gov.va.mobilehealth.ncptsd.aims.R;

import java.lang.reflect.InvocationTargetException;

public class Act_webview extends ToolBaseActivity {
    private Toolbar toolbar;
    private CircularProgressBar progressBar;
    private WebView webView;

    private String url;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getIntent().getExtras() == null)
            finish();

        // Both extras are read before super.onCreate; a missing extra yields null.
        url = getIntent().getStringExtra("url");
        final String title = getIntent().getStringExtra("title");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_webview);

        toolbar = findViewById(R.id.webview_toolbar);
        webView = findViewById(R.id.webview_webview);
        progressBar = findViewById(R.id.webview_pb);

        // Scripts and DOM storage are on for pages that need them. The wide viewport with overview
        // mode fits the page to the screen width, and pinch zoom works without on-screen zoom
        // buttons.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // The client is given the progress bar along with the WebView, so page loading can drive
        // the indicator.
        webView.setWebViewClient(new ProgressWebViewClient(webView, progressBar));

        // Web Loading
        if (savedInstanceState == null) {
            // savedInstanceState is null only on first creation; restoreState brings back the page
            // and its back/forward history instead of reloading.
            webView.loadUrl(url);
        } else {
            webView.restoreState(savedInstanceState);
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);

        PlanCatalog.setTitleWithHeading(this, title);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_act_webview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens the address from the intent, not whatever page the WebView has navigated to since.
        if (id == R.id.action_show_browser) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.no_app_to_handle_content, Toast.LENGTH_LONG).show();
            }

            return true;
        }

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate restores the page from this on recreation.
        webView.saveState(outState);
    }

    @Override
    protected void onPause() {
        try {
            // Looks up WebView.onPause by name and calls it with no arguments. Any lookup or
            // invocation failure is caught and ignored, and super.onPause still runs.
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
        }

        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            // Same reflective pattern for onStop; if the method cannot be found or called, the
            // exception is swallowed and super.onStop still runs.
            Class.forName("android.webkit.WebView").getMethod("onStop", (Class[]) null).invoke(webView, (Object[]) null);
        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
        }

        super.onStop();
    }
}
