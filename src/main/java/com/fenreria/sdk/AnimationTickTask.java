/*
 * Advances an animated drawable by one frame on a background executor and reschedules itself after
 * the delay that renderFrame returns. UI work goes through the drawable's handler: message -1 asks
 * for a redraw, and any other code carries the loop count to the frame listeners.
 */
package com.fenreria.sdk;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

class AnimationTickTask extends TickTask {
    AnimationTickTask(AnimatedDrawable drawable) {
        super(drawable);
    }

    @Override
    public void onTick() {
        long delay = this.drawable.frameSequence.renderFrame(this.drawable.frameIndex);
        // A negative delay from renderFrame ends the animation, while zero or more is the wait in
        // milliseconds before the next frame.
        if (delay >= 0L) {
            this.drawable.nextFrameTime = SystemClock.uptimeMillis() + delay;
            if (this.drawable.isVisible() && this.drawable.running && !this.drawable.paused) {
                this.drawable.executor.remove(this);
                this.drawable.scheduledFuture = this.drawable.executor.schedule(this, delay, TimeUnit.MILLISECONDS);
            }

            if (!this.drawable.listeners.isEmpty() && this.drawable.getCurrentFrame() == this.drawable.frameSequence.getFrameCount() - 1) {
                this.drawable.handler.sendEmptyMessageAtTime(this.drawable.getLoopCount(), this.drawable.nextFrameTime);
            }
        } else {
            // end the animation
            this.drawable.nextFrameTime = Long.MIN_VALUE;
            this.drawable.running = false;
        }

        if (this.drawable.isVisible() && !this.drawable.handler.hasMessages(-1)) {
            // Invalidate self through the main thread
            this.drawable.handler.sendEmptyMessageAtTime(-1, 0L);
        }
    }
}
