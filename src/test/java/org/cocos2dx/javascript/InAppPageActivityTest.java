/*
 * Drives InAppPageActivity under Robolectric: opening the url from the "url" extra with "title" in
 * the toolbar, showing progress, letting the game's JS decide on each link, and closing by arrow,
 * back key or the static finishActivity. For links, the bridge's queue is where the evaluated
 * script arrives. followLink takes it, reads the request id and answers through the static
 * shouldOverrideUrlLoading. lastLoaded then runs the main looper to see whether the page went on
 * to load the url. The link tests first create a Cocos2dxActivity so that its static context is
 * set.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.sc1.rummy.Heero.R;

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
        // setup() takes the activity through create, start and resume until it is visible, so its
        // views and WebView clients exist when this returns.
        return Robolectric.buildActivity(InAppPageActivity.class, intent).setup();
    }

    private static WebView webView(InAppPageActivity page) {
        return page.findViewById(R.id.webView);
    }

    /**
     * Follows a link on the main thread, as the WebView does, and once that call has returned plays the game's JS: reads the script and,
     * after the given delay, answers with the given value.
     */
    private static void followLink(WebView view, String url, boolean answer, long answerAfterMillis) throws InterruptedException {
        // The client must return true, holding the link back, before any answer from JS exists.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
        // Waits up to five seconds, since the script may reach the bridge from another thread than
        // this one.
        String script = Cocos2dxJavascriptJavaBridge.nextScript(5);
        assertNotNull("the page asked JS", script);
        assertTrue(script, script.endsWith(",'" + url.replace("'", "\\'") + "');"));
        // Takes the numeric first argument; from shouldOverrideUrlLoading(7,... the id is 7.
        Matcher id = Pattern.compile("shouldOverrideUrlLoading\\((\\d+),").matcher(script);
        assertTrue(script, id.find());
        // The sleep comes after the client has returned, so a delay models a late answer, not a
        // blocked main thread.
        Thread.sleep(answerAfterMillis);
        InAppPageActivity.shouldOverrideUrlLoading(Integer.parseInt(id.group(1)), answer);
    }

    /** Runs the main thread's tasks until the page loads the url or two seconds pass; returns the url it loaded last. */
    private static String lastLoaded(WebView view, String url) throws InterruptedException {
        // Up to 200 rounds of 10 ms, about two seconds. Each round idles the main looper so that
        // work posted by the answer runs. It stops early once the url is loaded; otherwise it
        // returns the last url, such as PAGE when the link was not loaded.
        for (int i = 0; i < 200 && !url.equals(shadowOf(view).getLastLoadedUrl()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(view).getLastLoadedUrl();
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

        // A page given an empty url finishes at once.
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

        // The chrome client is called directly: at 40 the bar is shown with progress 40, and at
        // 100 it is hidden.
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

        // An answer of true means JS handles the link, so the view stays on PAGE.
        followLink(view, "https://example.com/o'k", true, 0);
        assertEquals(PAGE, lastLoaded(view, "https://example.com/o'k"));

        // Even when answered false, the mailto link is expected not to load in the view.
        followLink(view, "mailto:someone@example.com", false, 0);
        assertEquals(PAGE, lastLoaded(view, "mailto:someone@example.com"));

        // A false answer for an https link lets the view load it.
        followLink(view, "https://example.com/next", false, 0);
        assertEquals("https://example.com/next", lastLoaded(view, "https://example.com/next"));

        // An id that nobody asked for is ignored.
        InAppPageActivity.shouldOverrideUrlLoading(-1, false);
    }

    @Test
    public void ignoresAnAnswerAfter30Seconds() throws InterruptedException {
        Robolectric.buildActivity(Cocos2dxActivity.class).setup();
        WebView view = webView(open(PAGE, null).get());

        // The answer comes 30.5 seconds later, half a second past the limit, so the link stays
        // unloaded despite false; this test takes over 30 seconds.
        followLink(view, "https://example.com/late", false, 30_500);
        assertEquals(PAGE, lastLoaded(view, "https://example.com/late"));
    }

    @Test
    public void closesByArrowBackKeyOrFinishActivity() {
        InAppPageActivity page = open(PAGE, null).get();
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The toolbar's navigation arrow is its ImageButton child; clicking it must finish the
            // page.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(page.isFinishing());

        page = open(PAGE, null).get();
        // With two history entries, the first back press goes back in the WebView and consumes the
        // key; the second press finishes the page.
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
        // The page is destroyed so that the next call meets the case with no open page and must
        // not throw.
        controller.destroy();
        // With no page open, finishActivity() has nothing to close.
        InAppPageActivity.finishActivity();
    }
}
