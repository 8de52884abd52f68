/*
 * Runs drawable events on the main looper. Message -1 invalidates the drawable, and any other code
 * goes to each frame listener through onFrameEvent.
 */
package com.fenreria.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.Iterator;

class OwnerHandler extends Handler {
    /**
     * The reference is weak so a queued message does not keep the drawable alive; messages
     * arriving after collection are ignored.
     */
    private final WeakReference<AnimatedDrawable> owner;

    OwnerHandler(AnimatedDrawable owner) {
        super(Looper.getMainLooper());
        this.owner = new WeakReference<>(owner);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        AnimatedDrawable drawable = this.owner.get();
        if (drawable == null) return;

        if (msg.what == -1) {
            drawable.invalidateSelf();
        } else {
            Iterator<FrameListener> items = drawable.listeners.iterator();

            while (items.hasNext()) {
                items.next().onFrameEvent(msg.what);
            }

        }
    }
}
