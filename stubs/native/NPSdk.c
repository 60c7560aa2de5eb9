/*
 * Stand-in for the SDK's native library libNPSdk, which NPSdkImpl loads. No Java class declares a
 * native method of it, so it holds no function.
 */
#include <jni.h>
