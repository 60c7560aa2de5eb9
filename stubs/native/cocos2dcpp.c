/*
 * Stand-in for the game's native library libcocos2dcpp (the C++ game is not part of this code base).
 * Each JNI function that a Java class of the game declares prints its name and arguments on stderr.
 */
#include <jni.h>
#include <stdio.h>

static void print(JNIEnv *env, const char *name, jstring a, jstring b) {
    const char *sa = a ? (*env)->GetStringUTFChars(env, a, NULL) : NULL;
    const char *sb = b ? (*env)->GetStringUTFChars(env, b, NULL) : NULL;
    fprintf(stderr, "cocos2dcpp: %s(%s%s%s)\n", name, sa ? sa : "null", b ? ", " : "", sb ? sb : "");
    fflush(stderr);
    if (sa) (*env)->ReleaseStringUTFChars(env, a, sa);
    if (sb) (*env)->ReleaseStringUTFChars(env, b, sb);
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_libs_account_netease_NetEaseAccount_netEaseAccountLoginSuccess(JNIEnv *env, jobject self, jstring userInfo, jstring extra) {
    print(env, "netEaseAccountLoginSuccess", userInfo, extra);
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_libs_account_netease_NetEaseAccount_netEaseAccountLoginFailed(JNIEnv *env, jobject self, jstring error, jstring extra) {
    print(env, "netEaseAccountLoginFailed", error, extra);
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_libs_account_netease_NetEaseAccount_netEaseAccountLogout(JNIEnv *env, jobject self, jstring extra) {
    print(env, "netEaseAccountLogout", extra, NULL);
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_libs_notifications_AmbRemoteNotification_onRegistrationNative(JNIEnv *env, jclass cls, jstring deviceToken) {
    print(env, "onRegistrationNative", deviceToken, NULL);
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_libs_notifications_AmbRemoteNotification_onFailureNative(JNIEnv *env, jclass cls, jstring errorMessage) {
    print(env, "onFailureNative", errorMessage, NULL);
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_libs_purchasing_implement_AmbStoreController_netEaseStoreControllerPurchaseSuccess(JNIEnv *env, jobject self, jstring orderNo) {
    print(env, "netEaseStoreControllerPurchaseSuccess", orderNo, NULL);
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_libs_purchasing_implement_AmbStoreController_netEaseStoreControllerPurchaseFailed(JNIEnv *env, jobject self, jstring status) {
    print(env, "netEaseStoreControllerPurchaseFailed", status, NULL);
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_libs_purchasing_implement_AmbStoreController_netEaseStoreControllerPurchaseOrderNumber(JNIEnv *env, jobject self, jstring orderNo) {
    print(env, "netEaseStoreControllerPurchaseOrderNumber", orderNo, NULL);
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_plugins_YoutubeAndroidPlayerAPI_callCppVideoPopupDidDisappearCallback(JNIEnv *env, jobject self, jboolean isNextVideoLoaded) {
    fprintf(stderr, "cocos2dcpp: callCppVideoPopupDidDisappearCallback(%s)\n", isNextVideoLoaded ? "true" : "false");
    fflush(stderr);
}
