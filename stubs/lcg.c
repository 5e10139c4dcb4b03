/*
 * Stand-in for the game's native engine, which is not part of this source.
 * It holds no game: each call only reports what reached it through the
 * application's own LOGRUN_N, so the run log shows it. Every key but BACK
 * is taken; BACK is left to Android, which ends the activity.
 */
#include <jni.h>

static jint last_obs = 0;

static void Report(JNIEnv *env, jobject app, const char *msg, jint num) {
	jclass cls = (*env)->GetObjectClass(env, app);
	jmethodID m = (*env)->GetMethodID(env, cls, "LOGRUN_N", "(Ljava/lang/String;I)V");
	(*env)->CallVoidMethod(env, app, m, (*env)->NewStringUTF(env, msg), num);
}

JNIEXPORT jint JNICALL Java_com_selrevan_App_LcgApplication_JniCreate(JNIEnv *env, jobject app) {
	Report(env, app, "engine create", ++last_obs);
	return last_obs;
}

JNIEXPORT void JNICALL Java_com_selrevan_App_LcgApplication_JniClose(JNIEnv *env, jobject app, jint obs) {
	Report(env, app, "engine close", obs);
}

JNIEXPORT void JNICALL Java_com_selrevan_App_LcgApplication_JniFocusChange(JNIEnv *env, jobject app, jint obs, jboolean gained) {
	Report(env, app, gained ? "focus gained" : "focus lost", obs);
}

JNIEXPORT jboolean JNICALL Java_com_selrevan_App_LcgApplication_JniSendKey(JNIEnv *env, jobject app, jint obs, jint key, jobject event, jboolean down) {
	Report(env, app, down ? "key down" : "key up", key);
	return key != 4; /* KEYCODE_BACK */
}
