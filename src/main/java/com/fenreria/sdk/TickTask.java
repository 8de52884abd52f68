package com.fenreria.sdk;

/**
 * One step of an animation, run on the drawable's executor.
 */
abstract class TickTask implements Runnable {

    final AnimatedDrawable drawable;

    TickTask(AnimatedDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public final void run() {
        // Each tick plays the next frame: onTick renders drawable.frameIndex. Ticks run one at a
        // time on the single executor thread, so no other thread changes it.
        drawable.frameIndex++;
        onTick();
        if (!drawable.running) {
            // The tick that ends the animation plays no frame; the last one stays shown.
            drawable.frameIndex--;
        }
    }

    public abstract void onTick();
}
