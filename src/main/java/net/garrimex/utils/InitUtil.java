/*
 * Builds a JSON description of the host app: its package name, version name and display label are
 * read from PackageManager through the shared GarriMex context, and the server id from UserProfile
 * is added.
 */
package net.garrimex.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;

import net.garrimex.common.UserProfile;
import net.garrimex.config.GarriMexContext;

public class InitUtil {

    public static JSONObject getHostGameInfo() {
        String packageName = "unknown";
        String versionName = "0.0.0";
        String appName = "unknown";
        try {
            Context context = GarriMexContext.getInstance().getContext();
            packageName = context.getPackageName();
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
            appName = context.getPackageManager().getApplicationLabel(appInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Application_Identifier", packageName);
        jsonObject.put("Application_Version", versionName);
        jsonObject.put("Name", appName);
        jsonObject.put("ServerId", UserProfile.SERVER_ID);
        return jsonObject;
    }
}
