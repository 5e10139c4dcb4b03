/*
 * Robolectric tests for LcgActivity and LcgApplication. The launcher activity is resolved from the
 * manifest and started. Key presses, pause and resume, recreation and destruction are then driven
 * through the controller, and messages logged under tag LCG are collected and compared. Each test
 * starts with an empty log, so it sees only its own messages.
 */
package com.selrevan.App;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LcgActivityTest {
	private ActivityController<Activity> controller;
	private LcgActivity activity;
	private LcgApplication app;

	/** Starts the launcher activity as Android does: the manifest's MAIN/LAUNCHER intent. */
	@Before
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		app = (LcgApplication)RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Takes the first activity matching MAIN/LAUNCHER in this package; the test fails here if
		// the manifest declares none.
		ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		Class<Activity> cls = (Class<Activity>)Class.forName(info.activityInfo.name);
		// The resolved class name is set on the intent, so the started activity receives an
		// explicit component.
		controller = Robolectric.buildActivity(cls, launch.setClassName(app, info.activityInfo.name)).setup();
		activity = (LcgActivity)controller.get();
		ShadowLog.clear();
	}

	private List<String> log() {
		List<String> out = new ArrayList<>();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("LCG"))
			out.add(item.msg);
		return out;
	}

	private boolean press(int keyCode, int repeat, boolean down) {
		// Down and event times are 0; repeat counts how long the key has been held.
		return activity.dispatchKeyEvent(new KeyEvent(0, 0, down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode, repeat));
	}

	@Test
	public void startShowsSharedViewGroupWithEngine() {
		// The launcher is a subclass of LcgActivity, which the cast in start depends on.
		assertEquals("com.elnerel.MauMau.MauMau", activity.getClass().getName());
		assertNotEquals(0, app.jni_obs);
		assertSame(app.view_group, activity.GetViewGroup());
		assertTrue(app.view_group.isAttachedToWindow());
		assertFalse(activity.onSearchRequested());
	}

	@Test
	public void keysGoToEngineAndBackFinishes() {
		assertTrue(press(KeyEvent.KEYCODE_DPAD_LEFT, 0, true));
		assertTrue(press(KeyEvent.KEYCODE_DPAD_LEFT, 0, false));
		assertEquals(List.of("key down 21", "key up 21"), log());
		ShadowLog.clear();
		press(KeyEvent.KEYCODE_BACK, 0, true);
		press(KeyEvent.KEYCODE_BACK, 0, false);
		assertEquals(List.of("key down 4", "key up 4"), log());
		// Back is passed on like other keys and also finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuSentOnReleaseUnlessHeld() {
		press(KeyEvent.KEYCODE_MENU, 0, true);
		// Menu is held back on press; a plain release sends a single down message, while a release
		// after a repeated down sends nothing.
		assertEquals(List.of(), log());
		press(KeyEvent.KEYCODE_MENU, 0, false);
		assertEquals(List.of("key down 82"), log());
		ShadowLog.clear();
		press(KeyEvent.KEYCODE_MENU, 2, true);
		press(KeyEvent.KEYCODE_MENU, 0, false);
		assertEquals(List.of(), log());
	}

	@Test
	public void pauseAndResumeTellEngine() {
		int obs = app.jni_obs;
		controller.pause().resume();
		// Pause and resume report focus with the engine handle; once Close has set the handle to
		// 0, only Close's own message appears.
		assertEquals(List.of("focus lost " + obs, "focus gained " + obs), log());
		ShadowLog.clear();
		app.Close();
		controller.pause().resume();
		assertEquals(List.of("engine close " + obs), log());
	}

	@Test
	public void recreateShowsSameGroupWithNewEngine() {
		ViewGroup group = app.view_group;
		int obs = app.jni_obs;
		controller.recreate();
		// Recreation closes the old engine but keeps the application's group, reattaching it to
		// the new activity with a new handle.
		assertTrue(log().contains("engine close " + obs));
		assertSame(group, app.view_group);
		assertSame(group, ((LcgActivity)controller.get()).GetViewGroup());
		assertTrue(group.isAttachedToWindow());
		assertNotEquals(0, app.jni_obs);
		assertNotEquals(obs, app.jni_obs);
		controller.pause().stop().destroy();
		// Destroying the last activity releases the engine and detaches the group from its parent.
		assertEquals(0, app.jni_obs);
		assertNull(group.getParent());
	}

	@Test
	public void runLogUsesTagLcg() {
		activity.LOGRUN("hello");
		activity.LOGRUN_N("count", 3);
		assertEquals(List.of("hello", "count 3"), log());
	}
}
