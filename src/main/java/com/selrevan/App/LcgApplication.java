/*
 * Keeps state that outlives single activities: one FrameLayout and an int handle to an engine
 * created by native code from the "lcg" library. Initialize creates each only when it is absent,
 * so repeated calls reuse them. Close releases the handle through native code and resets it to 0,
 * after which Initialize creates a new one.
 */
package com.selrevan.App;

import android.app.Application;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class LcgApplication extends Application {
	static {
		System.loadLibrary("lcg");
	}
	// Made once and kept across activities; each new activity shows it again.
	public ViewGroup view_group = null;
	// Handle of the native engine object, 0 while there is none.
	public int jni_obs = 0;
	private LcgActivity activity = null;

	public void LOGRUN(String msg) {
		Log.i("LCG", msg);
	}
	public void LOGRUN_N(String msg, int num) {
		LOGRUN(msg + " " + num);
	}
	public void SetActivity(LcgActivity act) {
		activity = act;
	}
	public void Initialize() {
		if(view_group == null)
			view_group = new FrameLayout(this);
		if(jni_obs == 0)
			jni_obs = JniCreate();
	}
	public void Close() {
		if(jni_obs != 0)
			JniClose(jni_obs);
		// Reset outside the check, so a second Close makes no native call.
		jni_obs = 0;
	}
	native int JniCreate();
	native void JniClose(int obs);
	public native void JniFocusChange(int obs, boolean gained);
	public native boolean JniSendKey(int obs, int keyCode, KeyEvent event, boolean down);
}
