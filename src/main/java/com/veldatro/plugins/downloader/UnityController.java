/*
 * Forwards one message to a method on a named Unity game object and logs the call first. The log
 * line is written only while RGPluginsLog.isDebug is set.
 */
package com.veldatro.plugins.downloader;

import com.unity3d.player.UnityPlayer;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;

/**
 * Sends the plugin's messages to the Unity layer.
 */
class UnityController implements RGDebugTags {

	static void sendMessageToUnity(String gameObject, String method, String message) {
		RGPluginsLog.d("RG_AssetBundle_Nat: ", "Sending to Unity, " + gameObject + "." + method + ": " + message);
		UnityPlayer.UnitySendMessage(gameObject, method, message);
	}
}
