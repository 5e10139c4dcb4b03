/*
 * Base activity that shows the view group held by LcgApplication and relays pause, resume and key
 * events to native code through the application whenever its jni_obs handle is nonzero. onCreate
 * registers the activity, initializes the application, installs the view group and then calls
 * FinishInit, a hook for subclasses. onDestroy unregisters and closes the application.
 */
package com.selrevan.App;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class LcgActivity extends Activity {
	private boolean eat_menu = false;
	
	public void LOGRUN(String msg) {
		GetApplication().LOGRUN(msg);
	}
	public void LOGRUN_N(String msg, int num) {
		GetApplication().LOGRUN_N(msg, num);
	}
	
	protected LcgApplication GetApplication() {
		return (LcgApplication)getApplication();
	}
	public ViewGroup GetViewGroup() {
		return GetApplication().view_group;
	}
	@Override
	protected void onPause() {
		super.onPause();
		LcgApplication app = GetApplication();
		if(app.jni_obs != 0)
			app.JniFocusChange(app.jni_obs, false);
	}
	@Override
	protected void onResume() {
		super.onResume();
		LcgApplication app = GetApplication();
		if(app.jni_obs != 0)
			app.JniFocusChange(app.jni_obs, true);
	}
	protected void CloseApplication() {
		GetApplication().Close();
	}
	@Override
	public void onDestroy() {
		GetApplication().SetActivity(null);
		CloseApplication();
		// Replacing the content detaches the application-owned view group from this window before
		// the activity is destroyed.
		setContentView(new FrameLayout(this));
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;	
		LcgApplication app = GetApplication();
		// Menu presses are not forwarded here; onKeyUp sends the key unless it repeated more than
		// once while held.
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			// a long-held menu key is not forwarded on release
			eat_menu = event.getRepeatCount() > 1;
		}else{
			if(app.jni_obs != 0 && app.JniSendKey(app.jni_obs, keyCode, event, true))
				ret = true;
			else
				ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		LcgApplication app = GetApplication();
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			if(!eat_menu)
				app.JniSendKey(app.jni_obs, keyCode, event, true);
		}else{
			if(app.jni_obs != 0 && app.JniSendKey(app.jni_obs, keyCode, event, false))
				ret = true;
			else
				ret = super.onKeyUp(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Keys that nothing handles start the phone dialer, the platform's behaviour for this
		// mode.
		setDefaultKeyMode(DEFAULT_KEYS_DIALER);
		LcgApplication app = GetApplication();
		app.SetActivity(this);
		app.Initialize();
		setContentView(GetViewGroup());
		takeKeyEvents(true);
		FinishInit();
	}
	protected void FinishInit() {
		 
	}
	@Override
	public boolean onSearchRequested() { return false; }
}
