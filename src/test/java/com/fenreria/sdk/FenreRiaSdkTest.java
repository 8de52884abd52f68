/*
 * Checks that a second init keeps the stored user id, reads the device id again and replaces the
 * SDK configuration.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.PersistCached;
import com.fenreria.sdk.core.SdkConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FenreRiaSdkTest {

    @Test
    public void reInitKeepsTheUserIdAndTakesTheNewDeviceDataAndKeys() {
        Application app = RuntimeEnvironment.getApplication();
        FenreRiaSdk.getInstance().init(app, new SdkConfiguration("k", "s"));
        // The user id is read from an event's JSON, where it appears as "uid".
        String uid = new StatsManagerTest.Ev(1).toJson().get("uid").getAsString();
        // ANDROID_ID is changed between the two inits, so the deviceId assertion shows that the
        // second init read it again.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
        FenreRiaSdk.getInstance().init(app, new SdkConfiguration("k2", "s2"));
        assertEquals(uid, new StatsManagerTest.Ev(2).toJson().get("uid").getAsString());
        assertEquals("android-id", PersistCached.deviceId);
        assertEquals("k2", FenreRiaSdk.getInstance().getSdkConfiguration().getAppKey());
    }
}
