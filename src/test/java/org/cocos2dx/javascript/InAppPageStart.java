/*
 * Opens the page once as the app would, with url and title taken from JVM system properties, and
 * reports its state. The order matters: the SDK context is set and the game activity created
 * before the page opens, and the host info is read only after that.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.sc1.rummy.Heero.R;

import net.garrimex.config.GarriMexContext;
import net.garrimex.utils.InitUtil;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the phone: starts the game (the engine stand-in), opens the page with -Durl and -Dtitle,
 * and prints what the page shows. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppPageStart {

    @Test
    public void start() {
        GarriMexContext.getInstance().init(RuntimeEnvironment.getApplication());
        // Creating the game activity sets Cocos2dxActivity's static context before the page
        // exists.
        Robolectric.buildActivity(Cocos2dxActivity.class).setup();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InAppPageActivity.class);
        // An unset property yields a null extra for url or title.
        intent.putExtra("url", System.getProperty("url"));
        intent.putExtra("title", System.getProperty("title"));
        // setup() runs create through resume, so the toolbar, WebView and progress bar are in
        // place before the printing starts.
        InAppPageActivity page = Robolectric.buildActivity(InAppPageActivity.class, intent).setup().get();

        WebView webView = page.findViewById(R.id.webView);
        System.out.println("host app:     " + InitUtil.getHostGameInfo());
        System.out.println("finishing:    " + page.isFinishing());
        System.out.println("toolbar:      " + ((Toolbar) page.findViewById(R.id.toolbar)).getTitle());
        System.out.println("loaded url:   " + shadowOf(webView).getLastLoadedUrl());
        // Prints "shown" only for VISIBLE; both GONE and INVISIBLE print as "hidden".
        System.out.println("progress bar: " + (page.findViewById(R.id.progress).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
