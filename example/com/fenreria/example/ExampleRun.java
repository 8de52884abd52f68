/*
 * Starts StubServer.java as a child Java process and echoes its output on a reader thread, which
 * also watches for the ready line and counts stats posts. It then builds ExampleActivity and
 * advances the main looper until every job has reported and two stats posts have arrived, or until
 * 60 seconds pass. Finally it prints the results and the number of log files still waiting, and
 * stops the server.
 */
package com.fenreria.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the example under Robolectric, the SDK's host here: starts the stand-in server
 * (stubs/StubServer.java), starts ExampleActivity and prints what each job returned.
 * Run with `mvn -q test -Dtest=ExampleRun`. Native graphics give the Activity a visible window, so the GIF plays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Runs the server from its source file with this JVM and the test classpath; stderr is
        // merged so one reader sees everything.
        Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "stubs/StubServer.java")
                .redirectErrorStream(true).start();
        CountDownLatch ready = new CountDownLatch(1);
        AtomicInteger statsPosts = new AtomicInteger();
        // Loops until the server's output closes, which happens after destroy; read errors end it
        // without a message.
        Thread output = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stub.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    System.out.println("[stand-in] " + line);
                    if (line.startsWith("stub ready")) ready.countDown();
                    if (line.startsWith("stats:")) statsPosts.incrementAndGet();
                }
            } catch (Exception ignored) {
            }
        });
        output.start();
        try {
            if (!ready.await(60, TimeUnit.SECONDS)) throw new IllegalStateException("the stand-in did not start");
            // setup() runs create, start and resume, so onCreate starts every job here.
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            long end = System.currentTimeMillis() + 60000;
            // Two posts are expected: one for the saved log file and one for the event uploaded
            // directly.
            while ((activity.finishedJobs < ExampleActivity.JOBS || statsPosts.get() < 2) && System.currentTimeMillis() < end) {
                // Runs the main-looper tasks due in the next 20 ms, for example callbacks posted
                // from worker threads; the sleep gives those threads real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            System.out.println("Example results:\n" + activity.results.getText());
            // .log files still in the Stats directory are ones not yet uploaded; a missing
            // directory counts as 0.
            String[] left = new File(activity.getFilesDir(), "Stats").list((dir, name) -> name.endsWith(".log"));
            System.out.println("stats: stand-in received " + statsPosts.get() + " posts; log files left to upload: "
                    + (left == null ? 0 : left.length));
        } finally {
            stub.destroy();
            // Waits up to 5 s for the reader thread to finish once the process's output closes.
            output.join(5000);
        }
    }
}
