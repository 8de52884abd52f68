/*
 * Starts the SDK, then runs nine jobs and shows what each one returns: four ad fetches, a PNG
 * load, a GIF load, an offline page read followed by a prefetch, and a stats send. Network jobs
 * answer later through callbacks, and the offline read runs on its own thread before it returns to
 * the UI thread. Every answer goes through report, which appends a line to results and counts it
 * in finishedJobs. ExampleRun compares finishedJobs with JOBS to know when to stop.
 */
package com.fenreria.example;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenreria.sdk.AnimatedDrawable;
import com.fenreria.sdk.ApiCallback;
import com.fenreria.sdk.BaseAd;
import com.fenreria.sdk.BaseRequestParams;
import com.fenreria.sdk.HtmlPrefetcher;
import com.fenreria.sdk.ImageListener;
import com.fenreria.sdk.ImageLoaderFactory;
import com.fenreria.sdk.ImageTextNative;
import com.fenreria.sdk.InteractiveAdApi;
import com.fenreria.sdk.OfflineManager;
import com.fenreria.sdk.StatsEvent;
import com.fenreria.sdk.StatsManager;
import com.fenreria.sdk.core.FenreRiaSdk;
import com.fenreria.sdk.core.SdkConfiguration;
import com.fenreria.sdk.interactive.bean.InteractiveAdBean;
import com.fenreria.sdk.interactive.bean.LandingPageAdBean;
import com.fenreria.sdk.interactive.bean.PopupBannerAdBean;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * An app's Activity that starts the SDK and calls each of its jobs, showing what each returned.
 * The ad server, the web pages and images, and the stats server are the stand-in stubs/StubServer.java.
 */
public class ExampleActivity extends Activity {
    /**
     * Base address of the server that answers every web URL below: the page, style.css, logo.png,
     * anim.gif and stats.
     */
    static final String WEB = "http://127.0.0.1:8765/";
    /**
     * How many report calls the run waits for: four ad fetches, the image, the GIF, the offline
     * read, the prefetch and stats.
     */
    static final int JOBS = 9;

    /**
     * One "job: result" line per report; ExampleRun prints its text at the end.
     */
    TextView results;
    /**
     * Counts report calls, not distinct jobs; the GIF reports at each loop end, so this can go
     * past JOBS.
     */
    int finishedJobs;
    // The SDK holds image listeners weakly, so the activity keeps them.
    private ImageListener<Drawable> imageListener;
    private ImageListener<Drawable> gifListener;

    /** An app's own stats event. */
    static class ClickEvent extends BaseRequestParams {
        /**
         * Gson writes this field under the "target" key of the event's JSON.
         */
        @SerializedName("target")
        private final String target;

        ClickEvent(String target) {
            this.target = target;
        }

        @Override
        public String getName() {
            return "click";
        }

        @Override
        public String getModule() {
            return "example_clicks";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(this);
        ImageView gif = new ImageView(this);
        results = new TextView(this);
        layout.addView(image);
        layout.addView(gif);
        layout.addView(results);
        setContentView(layout);

        // Initializes the SDK ahead of every job below that calls into it.
        FenreRiaSdk.getInstance().init(this, new SdkConfiguration("demo_app_key", "demo_app_secret"));

        // Each fetch gets an AdPrinter whose function takes the ad list out of that call's
        // response bean.
        InteractiveAdApi.fetchInteractiveAds(this, "1001", new AdPrinter<>("landing page ads", LandingPageAdBean::getData));
        InteractiveAdApi.fetchPopupBanners(this, "1001", new AdPrinter<>("popup banners", PopupBannerAdBean::getData));
        // The ad list is fetched for placement "1002"; the other three fetches use "1001".
        InteractiveAdApi.fetchAdList(this, "1002", new AdPrinter<>("ad list", InteractiveAdBean::getData));
        // The random ad call returns one ad, so it is wrapped in a one-element list that AdPrinter
        // can loop over.
        InteractiveAdApi.fetchRandomAd(this, "1001", new AdPrinter<>("random ad", bean -> Collections.singletonList(bean.getData())));

        // Reports the drawable's class and intrinsic size, for example "image: <class> 120x40".
        imageListener = new ImageListener<Drawable>() {
            @Override
            public void onSuccess(Drawable drawable) {
                report("image", drawable.getClass().getSimpleName() + " " + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight());
            }

            @Override
            public void onError() {
                report("image", "error");
            }
        };
        ImageLoaderFactory.with(this).load(WEB + "logo.png").setListener(imageListener).into(image);
        gifListener = new ImageListener<Drawable>() {
            @Override
            public void onSuccess(Drawable drawable) {
                // The cast expects the GIF load to deliver an AnimatedDrawable; the frame listener
                // runs at the end of every loop, so this job adds one line per loop.
                AnimatedDrawable animated = (AnimatedDrawable) drawable;
                animated.addFrameListener(loopCount -> report("gif", "AnimatedDrawable " + animated.getIntrinsicWidth()
                        + "x" + animated.getIntrinsicHeight() + ", loop " + loopCount + " played"));
            }

            @Override
            public void onError() {
                report("gif", "error");
            }
        };
        ImageLoaderFactory.with(this).load(WEB + "anim.gif").setListener(gifListener).into(gif);

        // Returns at once; its two reports arrive later from the UI thread.
        readOfflinePage();
        sendStats();
    }

    /** readHtml blocks on the network, so it runs off the main thread; the prefetch follows it. */
    private void readOfflinePage() {
        OfflineManager offline = OfflineManager.getInstance(getApplication());
        // readHtml blocks, so the read runs on a new thread.
        new Thread(() -> {
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept-Language", "en");
            // A null stream or a failed read becomes "", which is reported as 0 chars.
            String html = text(offline.readHtml(WEB + "page.html", headers, true));
            // report touches the TextView, so the result and the prefetch that follows go back to
            // the UI thread.
            runOnUiThread(() -> {
                report("offline read", html.length() + " chars, cached: " + offline.hasResource(WEB + "page.html"));
                // Prefetches the page together with style.css; only one of the two listener
                // methods is expected to report.
                offline.prefetchHtmlWithResources(WEB + "page.html", new String[]{WEB + "style.css"}, new HtmlPrefetcher.PrefetchListener() {
                    @Override
                    public void onFinished(String url) {
                        report("offline prefetch", url + " stored, style.css cached: " + offline.hasResource(WEB + "style.css"));
                    }

                    @Override
                    public void onFailed(String url, String reason) {
                        report("offline prefetch", "failed: " + reason);
                    }
                });
            });
        }).start();
    }

    private void sendStats() {
        // Every event is enabled, each payload is posted to WEB + "stats" with no extra headers,
        // and "app" = "example" is added as a common parameter.
        StatsManager.init(this, new StatsManager.StatsConfig() {
            @Override
            public String getProcessName() {
                return getPackageName();
            }

            @Override
            public String getRequestUrl(String payload) {
                return WEB + "stats";
            }

            @Override
            public boolean isEventEnabled(StatsEvent event) {
                return true;
            }

            @Override
            public Map<String, String> getRequestHeaders(String payload) {
                return Collections.emptyMap();
            }

            @Override
            public Map<String, Object> getCommonParams() {
                return Collections.singletonMap("app", "example");
            }
        });
        // The two saved events go to a log file; startUpload then queues that file for upload,
        // separately from the event sent directly below.
        StatsManager.saveEvents(new StatsEvent[]{new ClickEvent("banner"), new ClickEvent("gif")});
        StatsManager.startUpload();
        StatsManager.uploadEvents(new StatsEvent[]{new ClickEvent("direct")});
        // Reported right away, before any upload ends; ExampleRun waits for the two posts on its
        // own.
        report("stats", "2 events saved and their file queued for upload, 1 event uploaded directly");
    }

    /**
     * Must run on the UI thread because it appends to the TextView.
     */
    void report(String job, String result) {
        finishedJobs++;
        results.append(job + ": " + result + "\n");
    }

    /**
     * Reads the whole stream as UTF-8 and closes it; any exception gives "".
     */
    private static String text(InputStream in) {
        if (in == null) return "";
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Shows each ad of a fetch: its type and its native title and image. */
    private class AdPrinter<T> implements ApiCallback<T> {
        private final String job;
        /**
         * Turns one response bean into its ads, so a single AdPrinter type serves every fetch
         * shape.
         */
        private final Function<T, List<BaseAd>> ads;

        AdPrinter(String job, Function<T, List<BaseAd>> ads) {
            this.job = job;
            this.ads = ads;
        }

        @Override
        public void onSuccess(T bean) {
            StringBuilder sb = new StringBuilder();
            // Each ad becomes one indented line, for example: BaseAd "Title" followed by its image
            // URL.
            for (BaseAd ad : ads.apply(bean)) {
                // The cast expects every ad's native part to be an image-and-text style.
                ImageTextNative adNative = (ImageTextNative) ad.getAdNative();
                sb.append("\n  ").append(ad.getClass().getSimpleName()).append(" \"").append(adNative.getTitle().getText())
                        .append("\" ").append(adNative.getImage().getUrl());
            }
            report(job, sb.toString());
        }

        @Override
        public void onFailure(int code, String message, String action) {
            // The action argument is left out of the printed result.
            report(job, "failed " + code + " " + message);
        }
    }
}
