/*
 * Hosts the site in a WebView: links and intent data on the site's own host load inside it, and
 * other links go to the system through ACTION_VIEW. onCreate sets up the client, registers Bridge
 * as "App" for page JavaScript, loads the intent's link and then calls PushJob.ensure; onNewIntent
 * reuses open, so a tap on a notification loads its link in the running activity. The static front
 * flag, true between onResume and onPause, is read by notification code, and each finished page
 * load calls Fcm.sync with false.
 */
package ru.raltario.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Оболочка сайта: WebView, мост страниц (App) и цель уведомлений. */
public class MainActivity extends Activity {
    static final String HOME = "https://app.example/";

    /** Приложение на переднем плане (onResume..onPause): уведомления не показываем. */
    static volatile boolean front;

    WebView web;

    static String host(Uri u) {
        // Lowercasing with Locale.ROOT keeps the host check independent of the device locale; a
        // null Uri or a URI with no host gives "", which isOwn rejects.
        String h = u == null ? null : u.getHost();
        return h == null ? "" : h.toLowerCase(java.util.Locale.ROOT);
    }

    /** Сайт и его поддомены. */
    static boolean isOwn(String host) {
        // The leading dot in the suffix matters: "shop.app.example" passes, while "xapp.example"
        // and "app.example.other.com" fail.
        return host.equals("app.example") || host.endsWith(".app.example");
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Returning false lets the WebView load the site's own links itself.
                if (isOwn(host(r.getUrl()))) return false;
                // Чужие ссылки — системе.
                try { startActivity(new Intent(Intent.ACTION_VIEW, r.getUrl())); }
                catch (Throwable ignore) {}
                // Returning true keeps foreign links out of the WebView even when no activity
                // handles the intent and the exception is swallowed.
                return true;
            }
            @Override public void onPageFinished(WebView v, String url) {
                Fcm.sync(MainActivity.this, false); // вход мог смениться
            }
        });
        web.addJavascriptInterface(new Bridge(getApplicationContext()), "App");
        setContentView(web);
        open(getIntent());
        PushJob.ensure(this);
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // setIntent makes later getIntent calls see this intent, not the one that created the
        // activity.
        setIntent(i);
        open(i);
    }

    @Override protected void onResume() {
        super.onResume();
        front = true;
    }

    @Override protected void onPause() {
        front = false;
        super.onPause();
    }

    /** Ссылка из интента, если она нашего сайта, иначе стартовая страница. */
    void open(Intent i) {
        Uri u = i == null ? null : i.getData();
        // A missing or foreign link is not refused; it falls back to HOME.
        web.loadUrl(u != null && isOwn(host(u)) ? u.toString() : HOME);
    }

    /** Мост для страниц настроек и заказов сайта. */
    public static final class Bridge {
        private final Context ctx;

        Bridge(Context ctx) { this.ctx = ctx; }

        @JavascriptInterface public void push(boolean on) {
            if (on) PushJob.enable(ctx); else PushJob.disable(ctx);
        }

        /** Быстрая серия опросов, пока FCM не готов доставлять сам. */
        @JavascriptInterface public void fast(boolean on) {
            // Turning fast on does nothing while Fcm.ready is true, so polling never doubles up
            // with working push delivery.
            if (!on) PushJob.stopFast(ctx);
            else if (!Fcm.ready(ctx)) PushJob.fast(ctx, PushJob.FAST_TIMES);
        }
    }
}
