/*
 * Shows either a web page or an HTML string inside a WebView, started through showThis with intent
 * extras. onCreate configures the WebView and takes the screen title from the extras or, failing
 * that, from the loaded page. It then loads the URL if one is present, otherwise the HTML. The
 * nested client keeps every navigation inside this same WebView and cancels any load that hits a
 * certificate error.
 */
package com.pelsavel.ksts;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pelsavel.common.VBaseActivity;

public class WebActivity extends VBaseActivity {

    private static final String EXTRA_URL = "extra_url";

    private static final String EXTRA_HTML = "extra_html";

    private WebView vWeb;

    /**
     * Empty url or html strings are left out of the intent, but a non-null title is always added,
     * even an empty one, and onCreate treats an empty title as absent. Example: showThis(ctx, "",
     * "<p>x</p>", null) sends only the html extra.
     */
    public static void showThis(Context context, String url,String html,String title) {
        Intent intent = new Intent(context, WebActivity.class);
        if (url != null && !url.isEmpty()){
            intent.putExtra(EXTRA_URL, url);
        }
        if (html != null && !html.isEmpty()){
            intent.putExtra(EXTRA_HTML, html);
        }
        if (title != null){
            intent.putExtra("Title", title);
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These calls rely on bindView having assigned vWeb by this point; otherwise they throw
        // NullPointerException.
        vWeb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        vWeb.getSettings().setJavaScriptEnabled(true);
        vWeb.getSettings().setSupportZoom(true);
        vWeb.getSettings().setBuiltInZoomControls(true);
        vWeb.getSettings().setUseWideViewPort(true);
        vWeb.getSettings().setLoadWithOverviewMode(true);
        vWeb.getSettings().setAppCacheEnabled(true);
        vWeb.getSettings().setDomStorageEnabled(true);
        vWeb.setWebViewClient(new MyWebClient());

        String url = getIntent().getStringExtra(EXTRA_URL);
        String html = getIntent().getStringExtra(EXTRA_HTML);
        String title = getIntent().getStringExtra("Title");
        // A chrome client is installed only when no usable title was passed, so a caller's title
        // is never replaced by the page's own title.
        if (title != null && !title.isEmpty()) {
            vTitle.setText(title);
        } else {
            vWeb.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    vTitle.setText(title);
                }
            });
        }
        // A non-empty URL wins when both URL and HTML are present, and the toast appears only when
        // neither is usable.
        if (url != null && !url.isEmpty()) {
            vWeb.loadUrl(url.trim());
        } else if (html != null) {
            vWeb.loadData(html, "text/html", "utf-8");
        } else {
            Toast.makeText(this, "网址不能为空", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web;
    }

    @Override
    protected void bindView() {
        vWeb = findViewById(R.id.vWeb);
    }

    private class MyWebClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            vWeb.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
