// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), which is not served by
// any registry. It renders nothing: it is a plain view, and each call the activity hands on to it
// is written to the log under the tag "UnityPlayer". UnitySendMessage writes what the game's
// scripts would receive to the log under the tag "Unity", as "object method message".
package com.unity3d.player;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	private final Bundle settings = new Bundle();

	public UnityPlayer(ContextWrapper context) {
		super(context);
		setFocusable(true);
	}

	public static void UnitySendMessage(String object, String method, String message) {
		Log.i("Unity", object + " " + method + " " + message);
	}

	public Bundle getSettings() {
		return settings;
	}

	public void init(int glesMode, boolean trueColor8888) {
		Log.d("UnityPlayer", "init " + glesMode);
	}

	public View getView() {
		return this;
	}

	public void pause() {
		Log.d("UnityPlayer", "pause");
	}

	public void resume() {
		Log.d("UnityPlayer", "resume");
	}

	public void quit() {
		Log.d("UnityPlayer", "quit");
	}

	public void configurationChanged(Configuration newConfig) {
		Log.d("UnityPlayer", "configurationChanged " + newConfig.orientation);
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.d("UnityPlayer", "windowFocusChanged " + hasFocus);
	}

	public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
		Log.d("UnityPlayer", "onKeyMultiple " + keyCode);
		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("UnityPlayer", "onKeyDown " + keyCode);
		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.d("UnityPlayer", "onKeyUp " + keyCode);
		return true;
	}
}
