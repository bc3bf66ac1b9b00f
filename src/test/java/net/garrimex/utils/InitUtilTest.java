package net.garrimex.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;

import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSONObject;

import net.garrimex.common.UserProfile;
import net.garrimex.config.GarriMexContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitUtilTest {

    @Test
    public void reportsTheHostApp() {
        GarriMexContext.getInstance().init(RuntimeEnvironment.getApplication());

        JSONObject info = InitUtil.getHostGameInfo();

        assertEquals("com.sc1.rummy.Heero", info.get("Application_Identifier"));
        assertEquals("1.0.0", info.get("Application_Version"));
        assertEquals("Heero", info.get("Name"));
        assertEquals(UserProfile.SERVER_ID, info.get("ServerId"));
    }

    @Test
    public void keepsPlaceholdersForFieldsNotReadWhenThePackageIsNotFound() {
        Context app = RuntimeEnvironment.getApplication();
        GarriMexContext.getInstance().init(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.example.not.installed";
            }
        });

        JSONObject info = InitUtil.getHostGameInfo();

        assertEquals("com.example.not.installed", info.get("Application_Identifier"));
        assertEquals("0.0.0", info.get("Application_Version"));
        assertEquals("unknown", info.get("Name"));
    }
}
