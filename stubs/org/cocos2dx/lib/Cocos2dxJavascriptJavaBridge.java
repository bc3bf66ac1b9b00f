// Stand-in for the Cocos2d-x engine's Java-to-JS bridge, which is not rebuilt here. There is no JS
// engine: evalString keeps each script for whoever plays the game's JS part (a test or the start),
// and never answers by itself.
package org.cocos2dx.lib;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Cocos2dxJavascriptJavaBridge {
    private static final BlockingQueue<String> scripts = new LinkedBlockingQueue<>();

    public static void evalString(String script) {
        scripts.add(script);
    }

    /** The next script that evalString got, or null when none comes within the given seconds. */
    public static String nextScript(long seconds) throws InterruptedException {
        return scripts.poll(seconds, TimeUnit.SECONDS);
    }
}
