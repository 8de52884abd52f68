package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.provider.Settings;

import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.PersistCached;
import com.fenreria.sdk.core.SdkConfiguration;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FenreRiaSdkTest {

    @Test
    public void initKeepsOneUserIdAndFillsTheDeviceData() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.2";
        FenreRiaSdk.getInstance().init(app, new SdkConfiguration("k", "s"));
        JsonObject first = new StatsManagerTest.Ev(1).toJson();
        FenreRiaSdk.getInstance().init(app, new SdkConfiguration("k2", "s2"));
        JsonObject second = new StatsManagerTest.Ev(2).toJson();

        assertNotNull(first.get("uid"));
        assertEquals(first.get("uid"), second.get("uid"));
        assertEquals(first.get("uid"), new StatsManagerTest.Ev(3).toJson().get("uid"));
        assertEquals(Build.VERSION.RELEASE, second.get("os_ver").getAsString());
        assertEquals("3.2", second.get("app_ver").getAsString());
        assertEquals("android-id", PersistCached.deviceId);
        assertEquals("k2", FenreRiaSdk.getInstance().getSdkConfiguration().getAppKey());
    }
}
