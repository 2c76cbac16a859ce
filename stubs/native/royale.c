/*
 * Stand-in for the USB depth camera's SDK and device (library "royale", with the natives of
 * com.ixsalio.picoflexxmanager.Picoflexx). No sensor is driven: opening a descriptor reports the
 * sensor's size, 224x172; closing ends that session. libspectre3 and libusb_android are empty
 * libraries built beside it so that Picoflexx's static block loads all three.
 */
#include <jni.h>

#define SENSOR_WIDTH 224
#define SENSOR_HEIGHT 172

static jobject engine;
static int open_fd = -1;

JNIEXPORT void JNICALL Java_com_ixsalio_picoflexxmanager_Picoflexx_init(JNIEnv *env, jobject obj,
        jstring key, jobject context, jobject mano)
{
    if (engine != NULL)
        (*env)->DeleteGlobalRef(env, engine);
    engine = mano == NULL ? NULL : (*env)->NewGlobalRef(env, mano);
}

JNIEXPORT jintArray JNICALL Java_com_ixsalio_picoflexxmanager_Picoflexx_OpenCameraNative(JNIEnv *env,
        jobject obj, jint fd, jint vendor, jint product, jint operation_mode, jint mm_mode)
{
    jint size[2] = {0, 0};
    if (fd >= 0) {
        open_fd = fd;
        size[0] = SENSOR_WIDTH;
        size[1] = SENSOR_HEIGHT;
    }
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, size);
    return result;
}

JNIEXPORT void JNICALL Java_com_ixsalio_picoflexxmanager_Picoflexx_CloseCameraNative(JNIEnv *env, jobject obj)
{
    open_fd = -1;
}
