/*
 * Stand-in for the app's hidden native library "ViewAnim" (com.belnetec.AESCryptor), so that the GL code
 * loads on a host with no GPU (Robolectric). The hidden shader table and key are not rebuilt: every shader
 * lookup answers empty, crypt answers nothing and sync answers an empty key.
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL Java_com_belnetec_AESCryptor_decrypt(JNIEnv *env, jclass cls, jint type, jobject ctx) {
    return (*env)->NewByteArray(env, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_belnetec_AESCryptor_crypt(JNIEnv *env, jclass cls, jbyteArray data, jlong time, jint flag) {
    return (*env)->NewByteArray(env, 0);
}

JNIEXPORT jstring JNICALL Java_com_belnetec_AESCryptor_sync(JNIEnv *env, jclass cls, jobject ctx) {
    return (*env)->NewStringUTF(env, "");
}
