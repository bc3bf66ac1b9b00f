package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.sc1.rummy.Heero.R;

import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InAppPageActivityTest {
    private static final String PAGE = "https://example.com/page";

    private static ActivityController<InAppPageActivity> open(String url, String title) {
        Intent intent = new Intent();
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        return Robolectric.buildActivity(InAppPageActivity.class, intent).setup();
    }

    private static WebView webView(InAppPageActivity page) {
        return page.findViewById(R.id.webView);
    }

    /** Follows a link while a thread plays the game's JS: it reads the script, then answers with the given value, or not at all when null. */
    private static boolean followLink(WebView view, String url, Boolean answer) throws InterruptedException {
        AtomicReference<String> script = new AtomicReference<>();
        Thread js = new Thread(() -> {
            try {
                script.set(Cocos2dxJavascriptJavaBridge.nextScript(5));
            } catch (InterruptedException e) {
                return;
            }
            Matcher id = Pattern.compile("shouldOverrideUrlLoading\\((\\d+),").matcher(script.get());
            if (answer != null && id.find()) {
                InAppPageActivity.shouldOverrideUrlLoading(Integer.parseInt(id.group(1)), answer);
            }
        });
        js.start();
        boolean result = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        js.join();
        assertNotNull("the page asked JS", script.get());
        assertTrue(script.get(), script.get().endsWith(",'" + url.replace("'", "\\'") + "');"));
        return result;
    }

    @Test
    public void opensTheUrlWithItsTitleAndRegistersThePage() {
        InAppPageActivity page = open(PAGE, "Rules").get();

        assertEquals(PAGE, shadowOf(webView(page)).getLastLoadedUrl());
        assertEquals("Rules", ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());
        InAppPageActivity.finishActivity();
        assertTrue(page.isFinishing());
    }

    @Test
    public void refusesAPageWithoutUrl() {
        InAppPageActivity open = open(PAGE, null).get();
        InAppPageActivity empty = open("", null).get();

        assertTrue(empty.isFinishing());
        assertFalse(open.isFinishing());
        // The page without url did not take the registration: finishActivity() still closes the open one.
        InAppPageActivity.finishActivity();
        assertTrue(open.isFinishing());
    }

    @Test
    public void showsProgressUntilTheLoadEnds() {
        InAppPageActivity page = open(PAGE, null).get();
        ProgressBar bar = page.findViewById(R.id.progress);

        shadowOf(webView(page)).getWebChromeClient().onProgressChanged(webView(page), 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());

        shadowOf(webView(page)).getWebChromeClient().onProgressChanged(webView(page), 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void letsTheGamesJsDecideOnALink() throws InterruptedException {
        Robolectric.buildActivity(Cocos2dxActivity.class).setup();
        WebView view = webView(open(PAGE, null).get());

        assertTrue(followLink(view, "https://example.com/o'k", true));
        assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());

        assertTrue(followLink(view, "mailto:someone@example.com", false));
        assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());

        assertTrue(followLink(view, "https://example.com/next", false));
        assertEquals("https://example.com/next", shadowOf(view).getLastLoadedUrl());

        // An id that nobody asked for is ignored.
        InAppPageActivity.shouldOverrideUrlLoading(-1, false);
    }

    @Test
    public void loadsNothingWhenJsDoesNotAnswer() throws InterruptedException {
        Robolectric.buildActivity(Cocos2dxActivity.class).setup();
        WebView view = webView(open(PAGE, null).get());

        long start = System.nanoTime();
        assertTrue(followLink(view, "https://example.com/late", null));
        assertTrue(System.nanoTime() - start >= 30_000_000_000L);
        assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void closesByArrowBackKeyOrFinishActivity() {
        InAppPageActivity page = open(PAGE, null).get();
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(page.isFinishing());

        page = open(PAGE, null).get();
        shadowOf(webView(page)).pushEntryToHistory(PAGE);
        shadowOf(webView(page)).pushEntryToHistory("https://example.com/second");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView(page)).getGoBackInvocations());
        assertFalse(page.isFinishing());
        page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(page.isFinishing());

        ActivityController<InAppPageActivity> controller = open(PAGE, null);
        InAppPageActivity.finishActivity();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // With no page open, finishActivity() has nothing to close.
        InAppPageActivity.finishActivity();
    }
}
