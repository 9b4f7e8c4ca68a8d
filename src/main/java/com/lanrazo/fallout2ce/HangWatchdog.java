package com.lanrazo.fallout2ce;

/**
 * Tells when the game has stopped counting frames for too long.
 */
final class HangWatchdog {
    /** How long, in milliseconds, the frames may stand still. */
    static final long LIMIT_MS = 20000;
    /** How long, in milliseconds, the frames may stand still while loading. */
    static final long LOADING_LIMIT_MS = 60000;

    /**
     * -1 matches no frame count, so the first call always counts as a change.
     */
    private long frames = -1;
    private long changed;

    /**
     * Starts over: the next frame count is taken as new.
     */
    void reset(long now) {
        frames = -1;
        changed = now;
    }

    /**
     * Counts a known wait as progress.
     */
    void waited(long now) {
        // Moves the start of the wait without touching the count.
        changed = now;
    }

    /**
     * Tells if the frame count has not changed for longer than the limit.
     *
     * @param flags the frame count shifted left by one, the lowest bit
     *              set while loading
     */
    boolean stalled(long now, long flags) {
        // Unsigned shift: flags 21 give frame 10, loading.
        long frame = flags >>> 1;
        if (frame != frames) {
            frames = frame;
            changed = now;
            return false;
        }
        long limit = loading(flags) ? LOADING_LIMIT_MS : LIMIT_MS;
        // A count of 0 never stalls, so waiting before the first frame is not a hang.
        return frame > 0 && now - changed >= limit;
    }

    /**
     * Tells if the game is loading.
     *
     * @param flags the frame count shifted left by one, the lowest bit
     *              set while loading
     */
    static boolean loading(long flags) {
        return (flags & 1L) != 0L;
    }
}
