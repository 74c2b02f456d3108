/*
 * Stand-in for the game's native library (libgame), not the game: it implements only
 * ImagePicker.onImageSaved, by handing the saved path to the engine stand-in's Java side.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_brarirex_qztx_ImagePicker_onImageSaved(JNIEnv *env, jclass picker, jstring path) {
    jclass helper = (*env)->FindClass(env, "org/cocos2dx/lib/Cocos2dxHelper");
    jmethodID saved = (*env)->GetStaticMethodID(env, helper, "onImageSaved", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, helper, saved, path);
}
