package com.veldatro.plugins.utilities;

/**
 * Marker for the plugin classes that write RG debug logs.
 */
public interface RGDebugTags {
}
