#include <jni.h>

/* libpay_native-lib: loaded by AbstractPay. No Java code declares a native method, so the library
 * only tells the VM which JNI version it needs. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
