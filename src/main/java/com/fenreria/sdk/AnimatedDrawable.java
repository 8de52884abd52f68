package com.fenreria.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A Drawable that plays a GIF. Frames are rendered by an {@link AnimationTickTask} on the shared
 * {@link ScheduledTaskExecutor}, each after the delay of the one before; {@link OwnerHandler}
 * brings redraws and loop ends to the main thread. ImageLoaderFactory starts it once it is set on
 * the view.
 */
public class AnimatedDrawable extends Drawable {

    final GifFrameSequence frameSequence;
    /**
     * Frames played since start, counting from 0, so frameIndex / frame count is the loop; -1
     * before the first tick. Only the ticks change it.
     */
    volatile int frameIndex = -1;
    /**
     * SystemClock.uptimeMillis of the next frame; Long.MIN_VALUE once the animation has ended.
     */
    volatile long nextFrameTime;
    volatile boolean running;
    /**
     * While set, a tick renders its frame but schedules no next one.
     */
    volatile boolean paused;
    final ScheduledTaskExecutor executor = ScheduledTaskExecutor.getInstance();
    volatile ScheduledFuture<?> scheduledFuture;
    final List<FrameListener> listeners = new CopyOnWriteArrayList<>();
    final OwnerHandler handler = new OwnerHandler(this);
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Reads the whole file, so the file may be moved or deleted afterwards.
     *
     * @throws IOException when the file cannot be read or holds no GIF frames
     */
    AnimatedDrawable(File file) throws IOException {
        frameSequence = new GifFrameSequence(FileUtils.readBytes(new FileInputStream(file)));
    }

    /**
     * Starts playing; does nothing while already running.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        scheduledFuture = executor.schedule(new AnimationTickTask(this), 0, TimeUnit.MILLISECONDS);
    }

    /**
     * A tick schedules no next one while the drawable is hidden (a view not attached to a window
     * hides it), so becoming visible again resumes a running animation.
     */
    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (changed && visible && running && scheduledFuture.isDone()) {
            scheduledFuture = executor.schedule(new AnimationTickTask(this), 0, TimeUnit.MILLISECONDS);
        }
        return changed;
    }

    /**
     * The listener is told on the main thread at the end of each loop.
     */
    public void addFrameListener(FrameListener listener) {
        listeners.add(listener);
    }

    /**
     * The index of the frame shown, -1 before the first.
     */
    public int getCurrentFrame() {
        return frameIndex % frameSequence.getFrameCount();
    }

    /**
     * The loop being played, counting from 1; at a loop's last frame, the loops played so far.
     */
    public int getLoopCount() {
        return frameIndex / frameSequence.getFrameCount() + 1;
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap frame = frameSequence.frame;
        if (frame != null) {
            canvas.drawBitmap(frame, null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return frameSequence.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return frameSequence.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
