package com.veldatro.plugins.downloader;

/**
 * Marker shared by the downloader classes.
 */
interface Constants {
}
