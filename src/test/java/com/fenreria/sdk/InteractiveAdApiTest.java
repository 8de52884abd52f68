/*
 * Starts a separate JVM that runs stubs/StubServer.java once for the whole class, then calls each
 * InteractiveAdApi fetch for a widget id and turns the callback's result into strings that can be
 * compared. The result is the bean from onSuccess, delivered on the main thread, or "code message"
 * from onFailure, so a refused signature shows up as the server's error text. Each ad becomes its
 * native title, image url and size.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.SdkConfiguration;
import com.fenreria.sdk.interactive.bean.InteractiveAdBean;
import com.fenreria.sdk.interactive.bean.LandingPageAdBean;
import com.fenreria.sdk.interactive.bean.PopupBannerAdBean;
import com.fenreria.sdk.interactive.bean.RandomInteractiveAdBean;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** The four fetches against stubs/StubServer.java, the ad server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InteractiveAdApiTest {
    /**
     * An ad as ads() prints it: the title, the image url, then width x height.
     */
    private static final String SPRING = "Spring sale http://127.0.0.1:8765/ads/spring.png 64x32";
    private static final String ARRIVALS = "New arrivals http://127.0.0.1:8765/ads/arrivals.png 64x32";
    private static Process stub;

    /**
     * The shape shared by the four static InteractiveAdApi fetch methods, so one helper can run
     * any of them through a method reference.
     */
    interface Fetch {
        CancelToken run(Context context, String widgetId, ApiCallback callback);
    }

    @BeforeClass
    public static void startStub() throws Exception {
        // Runs the stub on this JVM with the test class path, and merges stderr into stdout so
        // that a single stream can be read.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "stubs/StubServer.java")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        // Echoes the stub's output until it prints "stub ready"; a null line means it exited
        // first, and the assertion below reports that.
        String line;
        while ((line = out.readLine()) != null && !line.contains("stub ready")) System.out.println(line);
        assertNotNull("the stand-in did not start", line);
    }

    @AfterClass
    public static void stopStub() throws Exception {
        // Stops the stub and waits for it to exit, so it does not outlive the test class.
        stub.destroy();
        stub.waitFor();
    }

    @Test
    public void fetchesTheWidgetsAdsSignedWithTheAppsKey() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The key and secret used for signing; at the end of the test a different secret is
        // refused.
        FenreRiaSdk.getInstance().init(app, new SdkConfiguration("demo_app_key", "demo_app_secret"));
        List<String> widget1001 = List.of(SPRING, ARRIVALS);
        // Each cast names the bean a fetch should return; fetchInteractiveAds gives a
        // LandingPageAdBean.
        assertEquals(widget1001, ads(((LandingPageAdBean) fetch(InteractiveAdApi::fetchInteractiveAds, "1001")).getData()));
        assertEquals(widget1001, ads(((PopupBannerAdBean) fetch(InteractiveAdApi::fetchPopupBanners, "1001")).getData()));
        assertEquals(widget1001, ads(((InteractiveAdBean) fetch(InteractiveAdApi::fetchAdList, "1001")).getData()));
        assertEquals(List.of("Free shipping http://127.0.0.1:8765/ads/shipping.png 32x32"),
                ads(((InteractiveAdBean) fetch(InteractiveAdApi::fetchAdList, "1002")).getData()));
        BaseAd random = ((RandomInteractiveAdBean) fetch(InteractiveAdApi::fetchRandomAd, "1001")).getData();
        // The random ad is one of widget 1001's two ads.
        assertTrue(widget1001.containsAll(ads(List.of(random))));

        // After a re-init with a wrong secret, the server answers code 1002 with "invalid
        // signature".
        FenreRiaSdk.getInstance().init(app, new SdkConfiguration("demo_app_key", "wrong"));
        assertEquals("1002 invalid signature", fetch(InteractiveAdApi::fetchAdList, "1001"));
    }

    /** The callback's result, delivered on the main thread: the bean, or "code message". */
    private static Object fetch(Fetch fetch, String widgetId) throws Exception {
        // A one-element array, so the anonymous callback can set the value this method returns.
        Object[] result = new Object[1];
        fetch.run(RuntimeEnvironment.getApplication(), widgetId, new ApiCallback<Object>() {
            public void onSuccess(Object bean) {
                // A bean delivered off the main thread is replaced by a marker string, so the
                // equality checks fail.
                result[0] = Looper.myLooper() == Looper.getMainLooper() ? bean : "off the main thread";
            }

            public void onFailure(int code, String message, String action) {
                result[0] = code + " " + message;
            }
        });
        // Waits for either callback to set the result.
        TestServer.awaitMain(() -> result[0] != null);
        return result[0];
    }

    private static List<String> ads(List<BaseAd> ads) {
        List<String> out = new ArrayList<>();
        for (BaseAd ad : ads) {
            // Every ad must be an SspAd whose native part is an ImageTextNative.
            assertTrue(ad instanceof SspAd);
            ImageTextNative adNative = (ImageTextNative) ad.getAdNative();
            ImageTextNative.Image image = adNative.getImage();
            out.add(adNative.getTitle().getText() + " " + image.getUrl() + " " + image.getWidth() + "x" + image.getHeight());
        }
        return out;
    }
}
