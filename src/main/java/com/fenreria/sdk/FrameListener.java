package com.fenreria.sdk;

/**
 * Told by an {@link AnimatedDrawable} on the main thread when a loop of its animation ends.
 */
public interface FrameListener {

    /**
     * @param loopCount the loops played so far, counting the one just ended (1 after the first)
     */
    void onFrameEvent(int loopCount);
}
