package net.garrimex.config;

import android.content.Context;

/**
 * Holds the app's context for the SDK. The SDK's caller hands it in once at start with init.
 */
public class GarriMexContext {
    private static final GarriMexContext instance = new GarriMexContext();
    private Context context;

    public static GarriMexContext getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
