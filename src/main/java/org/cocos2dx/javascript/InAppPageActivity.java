/*
 * Shows a web page in a WebView, opened with the intent extras "url" and "title", and lets the
 * game's JavaScript side decide about each navigation inside it. The WebViewClient gives every URL
 * a numeric id, stores a callback under it in a static map and asks JS through the Cocos2dx
 * bridge. JS answers through the static shouldOverrideUrlLoading(int, boolean), which releases a
 * latch that a background thread waits on before loading. A static weak reference lets
 * finishActivity close the current page from outside.
 */
package org.cocos2dx.javascript;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.sc1.rummy.Heero.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class InAppPageActivity extends AppCompatActivity {
    private static final String TAG = "InAppPageActivity";
    /**
     * Pending JS questions keyed by request id; an entry leaves on its answer or when the next
     * page's onCreate clears the map.
     */
    private static final ConcurrentHashMap<Integer, ShouldOverrideCallback> urlInterceptorCallback = new ConcurrentHashMap<>();
    /**
     * incrementAndGet makes the first id 1; being static, ids keep rising across pages, so each id
     * is unique within the process.
     */
    private static final AtomicInteger indexGenerator = new AtomicInteger(0);
    /**
     * A weak reference, so this static field does not keep a destroyed page alive.
     */
    private static WeakReference<Activity> activityWeakReference;
    private WebView mWebView;
    private ProgressBar mProgressBar;

    /**
     * Does nothing when no page is registered or it has been collected.
     */
    public static void finishActivity() {
        if (activityWeakReference != null && activityWeakReference.get() != null) {
            activityWeakReference.get().finish();
        }
    }

    /**
     * An unknown id is ignored. The entry is removed after it fires, so a second answer for the
     * same id, say (3, false) twice, finds nothing the second time.
     */
    public static void shouldOverrideUrlLoading(int requestIndex, boolean override) {
        Log.e(TAG, "shouldOverrideUrlLoading:" + requestIndex + " " + override);
        ShouldOverrideCallback callback = urlInterceptorCallback.get(requestIndex);
        if (callback != null) {
            Log.e(TAG, "shouldOverrideUrlLoading:" + requestIndex + " " + override);
            callback.callback(override);
            urlInterceptorCallback.remove(requestIndex);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inapp_page);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(view -> finish());
        mProgressBar = findViewById(R.id.progress);
        mWebView = findViewById(R.id.webView);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);

        // Questions left from an earlier page are dropped; their waiting threads find no answer
        // and time out after 30 seconds, loading nothing.
        urlInterceptorCallback.clear();
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                int callbackId = indexGenerator.incrementAndGet();
                CountDownLatch waiter = new CountDownLatch(1);
                // A one-element array because the lambda can only capture effectively final
                // locals; the latch's countDown and await make the write visible to the waiting
                // thread.
                boolean[] override = new boolean[]{false};
                // Without a Cocos2dx context no question is sent and no callback is stored, so the
                // latch is never released and the URL is dropped after the timeout.
                if (Cocos2dxActivity.getContext() != null) {
                    // Ask the JS side whether to intercept this URL; its answer arrives via shouldOverrideUrlLoading(int, boolean)
                    String escapedUrl = url.replace("\\", "\\\\").replace("'", "\\'");
                    ((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(() -> {
                        // The callback is stored before evalString on the same GL-thread task, so
                        // it is already in the map when JS can answer.
                        urlInterceptorCallback.put(callbackId, shouldOverride -> {
                            Log.e(TAG, "callback from js:" + shouldOverride);
                            override[0] = shouldOverride;
                            waiter.countDown();
                        });
                        // The id goes in as a number and the escaped URL inside single quotes,
                        // which JS must pass back unchanged with its answer.
                        Cocos2dxJavascriptJavaBridge.evalString("window.jsbManager.shouldOverrideUrlLoading(" + callbackId + ",'" + escapedUrl + "');");
                    });
                }
                // The answer is awaited off the main thread, so the page stays responsive meanwhile.
                new Thread(() -> {
                    try {
                        // On a 30-second timeout or an interruption nothing is loaded.
                        if (!waiter.await(30, TimeUnit.SECONDS)) {
                            Log.e(TAG, "time out");
                            return;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }

                    // When JS answers false, only URLs starting with "http" are loaded, on the main
                    // thread. Other schemes are dropped because this method always returns true.
                    if (!override[0] && url.startsWith("http")) {
                        Log.e(TAG, "loading url:" + url);
                        // WebView calls must run on its own thread, so the load is posted to the
                        // view.
                        view.post(() -> view.loadUrl(url));
                    }
                }).start();

                // Returning true cancels WebView's own navigation; any load happens only through
                // the posted call above.
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden; any lower value shows it with that progress.
                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        // A missing or empty URL closes the page at once, before it is registered for
        // finishActivity.
        if (url == null || url.isEmpty()) {
            finish();
        } else {
            mWebView.loadUrl(url);
            if (title != null && !title.isEmpty()) {
                toolbar.setTitle(title);
            }
            // Replaces any earlier page's registration, so finishActivity closes only the newest
            // page.
            activityWeakReference = new WeakReference<>(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Only this page's own registration is dropped; a newer page keeps its own.
        if (activityWeakReference != null && activityWeakReference.get() == this) {
            activityWeakReference.clear();
            activityWeakReference = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's history first and closes the page only when there is
        // none left.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Receives the JS decision for one request: true blocks the URL, false lets an "http" URL
     * load.
     */
    public interface ShouldOverrideCallback {
        void callback(boolean override);
    }
}
