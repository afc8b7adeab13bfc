package com.talsavex.media.player;

/**
 * Direction of the next/previous buttons of the player: forward or back.
 */
public enum SeekToMode {
    /**
     * Next button.
     */
    EForward,
    /**
     * Previous button.
     */
    ERewind
}
