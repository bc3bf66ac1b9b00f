/*
 * Checks the JSON that InitUtil.getHostGameInfo builds about the host app from the context held by
 * GarriMexContext: package identifier, version name, label and current server id. Because the
 * holder is one shared instance, each test calls init before reading the info. The package cases
 * cover the test app itself, a package installed with a styled label, and a package that cannot be
 * found.
 */
package net.garrimex.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSONObject;

import net.garrimex.common.UserProfile;
import net.garrimex.config.GarriMexContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitUtilTest {

    /** The app's context as a host app of the given package would hand it over. */
    private static Context hostedAs(Context app, String packageName) {
        // Only getPackageName is overridden; every other call, getPackageManager included, goes to
        // the real application, so the lookup is made for a package other than the test app's own.
        return new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
    }

    @Test
    public void reportsTheHostApp() {
        GarriMexContext.getInstance().init(RuntimeEnvironment.getApplication());

        JSONObject info = InitUtil.getHostGameInfo();

        assertEquals("com.sc1.rummy.Heero", info.get("Application_Identifier"));
        assertEquals("1.0.0", info.get("Application_Version"));
        assertEquals("Heero", info.get("Name"));
        // Compared with the field at run time, not with a literal, so the test holds whatever
        // SERVER_ID currently is.
        assertEquals(UserProfile.SERVER_ID, info.get("ServerId"));
    }

    @Test
    public void readsAStyledAppLabelAsText() {
        Context app = RuntimeEnvironment.getApplication();
        SpannableString label = new SpannableString("Styled Heero");
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, 6, 0);
        PackageInfo host = new PackageInfo();
        host.packageName = "com.example.styled";
        host.versionName = "2.0";
        host.applicationInfo = new ApplicationInfo();
        host.applicationInfo.packageName = host.packageName;
        host.applicationInfo.nonLocalizedLabel = label;
        // Registers the package with Robolectric's package manager so that a lookup by name finds
        // it.
        shadowOf(app.getPackageManager()).installPackage(host);
        GarriMexContext.getInstance().init(hostedAs(app, "com.example.styled"));

        JSONObject info = InitUtil.getHostGameInfo();

        assertEquals("2.0", info.get("Application_Version"));
        assertEquals("Styled Heero", info.get("Name"));
    }

    @Test
    public void keepsPlaceholdersForFieldsNotReadWhenThePackageIsNotFound() {
        Context app = RuntimeEnvironment.getApplication();
        GarriMexContext.getInstance().init(hostedAs(app, "com.example.not.installed"));

        JSONObject info = InitUtil.getHostGameInfo();

        // The identifier still comes from the package name, while version and name keep the
        // placeholders "0.0.0" and "unknown".
        assertEquals("com.example.not.installed", info.get("Application_Identifier"));
        assertEquals("0.0.0", info.get("Application_Version"));
        assertEquals("unknown", info.get("Name"));
    }
}
