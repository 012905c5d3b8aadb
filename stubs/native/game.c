/*
 * Stand-in for the native game (libgame), which is not rebuilt here: it implements the native
 * methods of ActionUtilsWrapperJni and S3ServiceWrapperJni plainly, printing each call through
 * Java's System.out. The game stays on its first scene.
 */
#include <jni.h>
#include <stdio.h>

static jint scene_index = 1;

static void print(JNIEnv *env, const char *call, jstring first, jstring second)
{
	char text[512];
	const char *a = first ? (*env)->GetStringUTFChars(env, first, NULL) : NULL;
	const char *b = second ? (*env)->GetStringUTFChars(env, second, NULL) : NULL;
	snprintf(text, sizeof text, "Game: %s%s%s%s%s", call, a ? " " : "", a ? a : "", b ? " " : "", b ? b : "");
	if (a) (*env)->ReleaseStringUTFChars(env, first, a);
	if (b) (*env)->ReleaseStringUTFChars(env, second, b);

	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID out_id = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, out_id);
	jclass stream = (*env)->GetObjectClass(env, out);
	jmethodID println = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, text));
}

#define ACTION(name) \
	JNIEXPORT void JNICALL Java_com_privotec_mobile_services_ActionUtilsWrapperJni_##name(JNIEnv *env, jobject self) \
	{ print(env, #name, NULL, NULL); }

ACTION(showExitDialog)
ACTION(startBookshelf)
ACTION(hideExitDialog)
ACTION(inAppPurchaseComplete)
ACTION(inAppPurchaseRefund)

JNIEXPORT jint JNICALL Java_com_privotec_mobile_services_ActionUtilsWrapperJni_getSceneIndex(JNIEnv *env, jobject self)
{
	print(env, "getSceneIndex", NULL, NULL);
	return scene_index;
}

JNIEXPORT void JNICALL Java_com_privotec_mobile_services_S3ServiceWrapperJni_notifyWrapper(JNIEnv *env, jobject self,
		jstring event, jstring resource)
{
	print(env, "notifyWrapper", event, resource);
}
