/*
 * Holds one downloaded asset: its offer id, its file path and its pixel size.
 */
package com.tellalin.sdk.iga;

public final class AssetInfo {
	public String offerId = "";
	public String path = "";
	public int width = 0;
	public int height = 0;
}
