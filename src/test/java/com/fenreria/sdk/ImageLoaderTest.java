/*
 * Tests the image loader against a local TestServer: a network load that is then served from the
 * disk cache, a down-sampled bitmap load, animated GIF playback with frame delays and loop count,
 * and delivery of errors and cancels to an ImageListener. Results are delivered on the main
 * thread, so each test waits on a condition with TestServer.awaitMain before it asserts.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final TestServer server = new TestServer();
    private final int[] calls = new int[2]; // successes, errors
    /**
     * Every bitmap passed to onSuccess, in order, so its size can be checked.
     */
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private final ImageListener<Bitmap> listener = new ImageListener<Bitmap>() {
        public void onSuccess(Bitmap b) { calls[0]++; bitmaps.add(b); }
        public void onError() { calls[1]++; }
    };

    public ImageLoaderTest() throws Exception {
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Makes every later request answer 200 with this file from stubs/www, whatever path is asked
     * for.
     */
    private void serve(String file) throws Exception {
        byte[] body = Files.readAllBytes(Paths.get("stubs/www", file));
        server.responder = r -> new TestServer.Response(200, body);
    }

    @Test
    public void loadsFromNetworkThenFromCache() throws Exception {
        serve("logo.png");
        String url = server.url("/logo.png");
        ImageView view = new ImageView(ctx);
        ImageLoaderFactory.with(ctx).load(url).into(view);
        TestServer.awaitMain(() -> view.getDrawable() != null);
        assertEquals(64, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        // The first load left a file in the disk cache for this url.
        assertNotNull(DiskCache.of(ctx).fileFor(url));

        // With the server stopped, the second load can only succeed from that cache, and the
        // request count shows that the network was used once.
        server.stop();
        ImageView again = new ImageView(ctx);
        ImageLoaderFactory.with(ctx).load(url).into(again);
        TestServer.awaitMain(() -> again.getDrawable() != null);
        assertEquals(48, ((BitmapDrawable) again.getDrawable()).getBitmap().getHeight());
        assertEquals(1, server.requests.size());

        // 64x48 towards 20x20: halved once, as halving again would go below 20.
        ImageLoaderFactory.with(ctx).asBitmap().setWidth(20).setHeight(20).setUrl(url).setListener(listener).load();
        TestServer.awaitMain(() -> calls[0] == 1);
        assertEquals(32, bitmaps.get(0).getWidth());
        assertEquals(24, bitmaps.get(0).getHeight());
    }

    @Test
    public void playsGifFramesWithTheirDelaysForItsLoopCount() throws Exception {
        serve("anim.gif");
        List<Integer> colors = new ArrayList<>();
        List<Long> delays = new ArrayList<>();
        Bitmap shot = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        // Samples the centre pixel each time the drawable asks to be redrawn, and records a colour
        // and the time left until the next frame only when the colour changes, so each frame shown
        // is recorded once.
        ImageView view = new ImageView(ctx) {
            @Override
            public void invalidateDrawable(Drawable dr) {
                super.invalidateDrawable(dr);
                AnimatedDrawable d = (AnimatedDrawable) dr;
                d.setBounds(0, 0, 16, 16);
                d.draw(canvas);
                int color = shot.getPixel(8, 8);
                if (colors.isEmpty() || colors.get(colors.size() - 1) != color) {
                    colors.add(color);
                    delays.add(d.nextFrameTime - SystemClock.uptimeMillis());
                }
            }
        };
        // An activity to attach the view to later, which makes the drawable visible.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageLoaderFactory.with(ctx).load(server.url("/anim.gif")).into(view);
        TestServer.awaitMain(() -> view.getDrawable() != null);
        AnimatedDrawable d = (AnimatedDrawable) view.getDrawable();
        List<Integer> loops = new ArrayList<>();
        // Collects the loop numbers the drawable reports as each loop ends.
        d.addFrameListener(loops::add);
        // A view in no window hides its drawable, which waits on its first frame until shown.
        Thread.sleep(300);
        // Drops what was recorded before the view was shown.
        colors.clear();
        delays.clear();
        activity.setContentView(view);
        // Only idles: the paused looper's clock stands still, so nextFrameTime - now is the delay.
        TestServer.awaitMain(() -> !d.running);
        // Loop ends are posted for the next frame's time.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();

        // NETSCAPE loop count 1: played twice, then stopped on the last frame.
        assertEquals(Arrays.asList(1, 2), loops);
        // Red, green and blue, one entry each, in each of the two passes.
        assertEquals(Arrays.asList(Color.RED, Color.GREEN, Color.BLUE, Color.RED, Color.GREEN, Color.BLUE), colors);
        // The first red was timed while hidden, by an older clock.
        assertEquals(Arrays.asList(150L, 200L, 100L, 150L, 200L), delays.subList(1, 6));
    }

    @Test
    public void errorReachesListenerAndCancelSilencesIt() throws Exception {
        // TestServer answers 404 until a responder is set.
        ImageLoaderFactory.with(ctx).asBitmap().setUrl(server.url("/missing.png")).setListener(listener).load();
        // The 404 reaches onError once.
        TestServer.awaitMain(() -> calls[1] == 1);

        // The latch holds the next response until it is released, so the cancel happens while the
        // request is still open.
        CountDownLatch answer = new CountDownLatch(1);
        byte[] png = Files.readAllBytes(Paths.get("stubs/www/logo.png"));
        server.responder = r -> {
            answer.await();
            return new TestServer.Response(200, png);
        };
        Cancellable2 request = ImageLoaderFactory.with(ctx).asBitmap().setUrl(server.url("/slow.png"))
                .setListener(listener).load();
        // Waits until the second request has reached the server, so the cancel comes in the middle
        // of it.
        TestServer.awaitMain(() -> server.requests.size() == 2);
        request.cancel();
        answer.countDown();
        // Gives the released response time to arrive and lets the main looper run anything posted,
        // then checks that neither callback fired again.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, calls[0]);
        assertEquals(1, calls[1]);
    }
}
