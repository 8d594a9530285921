package com.tellalin.sdk.adnetworks;

/**
 * The ad formats a network can serve; the names are the ones the network info lists.
 */
public enum AdFormat {
    BRANDING
}
