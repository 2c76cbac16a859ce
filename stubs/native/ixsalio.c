/*
 * Stand-in for the engine library "ixsalio" (the natives of com.ixsalio.IxsaLio). It is not the
 * hand tracker: its licence check always refuses (an empty or missing key gives
 * FLAG_LICENSE_KEY_NOT_FOUND, any other key FLAG_LICENSE_ACCESS_DENIED), and behind it it only
 * does the frame work that precedes recognition: it counts frames, copies each frame into
 * frame_rgb_raw as ARGB, keeps the hand and background choices, leaves every hand result empty
 * and calls processFrameCallback for each processed frame.
 */
#include <jni.h>
#include <time.h>

#define YUV_FORMAT 1
#define FLAG_LICENSE_KEY_NOT_FOUND 31
#define FLAG_LICENSE_ACCESS_DENIED 36
#define VERSION 1
#define MANOGEST_NO_GESTURE -1

static int frame_format;
static int licence_flag;

static jint get_int(JNIEnv *env, jobject obj, const char *name)
{
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"));
}

static void set_int(JNIEnv *env, jobject obj, const char *name, jint value)
{
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"), value);
}

static void set_float(JNIEnv *env, jobject obj, const char *name, jfloat value)
{
    (*env)->SetFloatField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "F"), value);
}

static jintArray get_rgb(JNIEnv *env, jobject obj)
{
    return (*env)->GetObjectField(env, obj,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "frame_rgb_raw", "[I"));
}

static void set_buffer(JNIEnv *env, jobject obj, const char *name, jint size)
{
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "[I"),
            (*env)->NewIntArray(env, size));
}

static int clamp(int v)
{
    return v < 0 ? 0 : (v > 255 ? 255 : v);
}

/* Counts the frame, reports the licence verdict with an empty hand result (no points, no
 * gesture, palm centre at 0) and calls back. */
static void finish_frame(JNIEnv *env, jobject obj)
{
    set_int(env, obj, "frame_number", get_int(env, obj, "frame_number") + 1);
    set_int(env, obj, "flag", licence_flag);
    set_int(env, obj, "inner_size", 0);
    set_int(env, obj, "contour_size", 0);
    set_int(env, obj, "fingertips_size", 0);
    set_int(env, obj, "mano_gesture_continuous", MANOGEST_NO_GESTURE);
    set_int(env, obj, "mano_gesture_trigger", MANOGEST_NO_GESTURE);
    set_float(env, obj, "palm_center_x", 0);
    set_float(env, obj, "palm_center_y", 0);
    (*env)->CallVoidMethod(env, obj,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "processFrameCallback", "()V"));
}

JNIEXPORT void JNICALL Java_com_ixsalio_IxsaLio_init(JNIEnv *env, jobject obj, jstring token,
        jstring platform, jint w, jint h, jobject context, jint format)
{
    frame_format = format;
    licence_flag = (token == NULL || (*env)->GetStringUTFLength(env, token) == 0)
            ? FLAG_LICENSE_KEY_NOT_FOUND : FLAG_LICENSE_ACCESS_DENIED;
}

JNIEXPORT void JNICALL Java_com_ixsalio_IxsaLio_processFrameI(JNIEnv *env, jobject obj, jintArray frame)
{
    jintArray rgb = get_rgb(env, obj);
    jsize n = (*env)->GetArrayLength(env, frame);
    if ((*env)->GetArrayLength(env, rgb) < n)
        n = (*env)->GetArrayLength(env, rgb);
    jint *pixels = (*env)->GetIntArrayElements(env, frame, NULL);
    (*env)->SetIntArrayRegion(env, rgb, 0, n, pixels);
    (*env)->ReleaseIntArrayElements(env, frame, pixels, JNI_ABORT);
    finish_frame(env, obj);
}

JNIEXPORT void JNICALL Java_com_ixsalio_IxsaLio_processFrameB(JNIEnv *env, jobject obj, jbyteArray frame)
{
    int w = get_int(env, obj, "frame_width"), h = get_int(env, obj, "frame_height");
    jintArray rgb = get_rgb(env, obj);
    jsize len = (*env)->GetArrayLength(env, frame);
    int n = w * h;
    if ((*env)->GetArrayLength(env, rgb) < n)
        n = (*env)->GetArrayLength(env, rgb);
    jbyte *bytes = (*env)->GetByteArrayElements(env, frame, NULL);
    jint *out = (*env)->GetIntArrayElements(env, rgb, NULL);
    const unsigned char *in = (const unsigned char *) bytes;
    if (frame_format == YUV_FORMAT) {
        /* NV21: a full Y plane, then one V,U pair for each 2x2 block */
        if (len >= w * h + 2 * ((h + 1) / 2) * ((w + 1) / 2)) {
            for (int i = 0; i < n; i++) {
                int row = i / w, col = i % w;
                const unsigned char *vu = in + w * h + (row / 2) * 2 * ((w + 1) / 2) + (col / 2) * 2;
                int y = in[i] - 16, v = vu[0] - 128, u = vu[1] - 128;
                if (y < 0)
                    y = 0;
                int r = clamp((1192 * y + 1634 * v + 512) >> 10);
                int g = clamp((1192 * y - 833 * v - 400 * u + 512) >> 10);
                int b = clamp((1192 * y + 2066 * u + 512) >> 10);
                out[i] = (jint) (0xFF000000u | (r << 16) | (g << 8) | b);
            }
        }
    } else {
        /* RGBA bytes */
        if (n > len / 4)
            n = len / 4;
        for (int i = 0; i < n; i++) {
            const unsigned char *p = in + 4 * i;
            out[i] = (jint) (((unsigned) p[3] << 24) | (p[0] << 16) | (p[1] << 8) | p[2]);
        }
    }
    (*env)->ReleaseIntArrayElements(env, rgb, out, 0);
    (*env)->ReleaseByteArrayElements(env, frame, bytes, JNI_ABORT);
    finish_frame(env, obj);
}

JNIEXPORT jfloat JNICALL Java_com_ixsalio_IxsaLio_processTangoFrame(JNIEnv *env, jobject obj,
        jfloatArray pointcloud, jint size)
{
    struct timespec start, end;
    clock_gettime(CLOCK_MONOTONIC, &start);
    finish_frame(env, obj);
    clock_gettime(CLOCK_MONOTONIC, &end);
    return (jfloat) ((end.tv_sec - start.tv_sec) * 1e3 + (end.tv_nsec - start.tv_nsec) / 1e6);
}

JNIEXPORT void JNICALL Java_com_ixsalio_IxsaLio_pause(JNIEnv *env, jobject obj)
{
    /* nothing runs while the licence is refused */
}

JNIEXPORT void JNICALL Java_com_ixsalio_IxsaLio_selectHand(JNIEnv *env, jobject obj, jint hand)
{
    set_int(env, obj, "hand", hand);
}

JNIEXPORT void JNICALL Java_com_ixsalio_IxsaLio_changeResolution(JNIEnv *env, jobject obj, jint w, jint h)
{
    set_int(env, obj, "frame_width", w);
    set_int(env, obj, "frame_height", h);
    set_buffer(env, obj, "frame_rgb_raw", w * h);
    set_buffer(env, obj, "frame_binary_raw", w * h);
}

JNIEXPORT void JNICALL Java_com_ixsalio_IxsaLio_calibrate(JNIEnv *env, jobject obj)
{
    /* calibration needs a licence: nothing changes while it is refused */
}

JNIEXPORT jint JNICALL Java_com_ixsalio_IxsaLio_getVersion(JNIEnv *env, jobject obj)
{
    return VERSION;
}

JNIEXPORT void JNICALL Java_com_ixsalio_IxsaLio_setBackgroundMode(JNIEnv *env, jobject obj, jint mode)
{
    set_int(env, obj, "current_background", mode);
}
