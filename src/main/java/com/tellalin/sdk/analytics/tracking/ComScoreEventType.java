package com.tellalin.sdk.analytics.tracking;

/**
 * The video events ComScoreTracker sends beacons for.
 */
public enum ComScoreEventType {
    START,
    FIRST_QUARTILE,
    MID_POINT,
    THIRD_QUARTILE,
    COMPLETE,
    MUTE,
    UNMUTE,
    PAUSE,
    SKIP,
    RESUME
}
