/*
 * Stand-in for the native device driver jposflex that PortObj loads: the native methods that the
 * services call. Parallel and USB printer calls write and read the device file that the port
 * names (as /dev/lp0 and /dev/usb/lp0 are on Linux; a plain file or FIFO will do). The stand-alone
 * USB drawer is a plain stand-in device: a kick opens it by creating the file DRAWER, and it is
 * closed again when that file is removed.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define DRAWER "/tmp/jposflex_drawer"

static int usbpp = -1;            /* the USB printer's device file */
static unsigned char status[64];  /* what readUSBpp read from it */

static int openPath(const char *path)
{
    return open(path, O_RDWR | O_CREAT | O_APPEND | O_NONBLOCK, 0644);
}

static jlong writeBytes(JNIEnv *env, int fd, jbyteArray bb, jlong len)
{
    jsize n = (*env)->GetArrayLength(env, bb);
    if (len < n) n = (jsize)len;
    if (fd < 0) return -1;
    if (n < 1) return 0;
    jbyte *b = (*env)->GetByteArrayElements(env, bb, NULL);
    ssize_t w = write(fd, b, n);
    (*env)->ReleaseByteArrayElements(env, bb, b, JNI_ABORT);
    return w;
}

JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_openLpt(JNIEnv *env, jobject o, jstring port)
{
    const char *p = (*env)->GetStringUTFChars(env, port, NULL);
    int fd = openPath(p);
    (*env)->ReleaseStringUTFChars(env, port, p);
    return fd;
}

JNIEXPORT void JNICALL Java_braverex_jpos_PortObj_closeLpt(JNIEnv *env, jobject o, jlong h)
{
    if (h >= 0) close((int)h);
}

JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_readLpt(JNIEnv *env, jobject o, jlong h, jbyteArray bb)
{
    jsize n = (*env)->GetArrayLength(env, bb);
    jbyte *b = (*env)->GetByteArrayElements(env, bb, NULL);
    ssize_t r = read((int)h, b, n);
    (*env)->ReleaseByteArrayElements(env, bb, b, 0);
    return r < 0 ? 0 : r;
}

JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_writeLpt(JNIEnv *env, jobject o, jlong h, jbyteArray bb)
{
    return writeBytes(env, (int)h, bb, (*env)->GetArrayLength(env, bb));
}

JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_openUSBpp(JNIEnv *env, jobject o, jbyteArray bb, jlong len)
{
    char path[256];
    jsize n = (*env)->GetArrayLength(env, bb);
    if (n > (jsize)sizeof(path) - 1) n = sizeof(path) - 1;
    (*env)->GetByteArrayRegion(env, bb, 0, n, (jbyte *)path);
    path[n] = 0;
    usbpp = openPath(path);
    return usbpp < 0 ? -1 : 0;
}

JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_closeUSBpp(JNIEnv *env, jobject o)
{
    if (usbpp >= 0) close(usbpp);
    usbpp = -1;
    return 0;
}

/* a length beyond the array is a request with no data: only the array's bytes are written */
JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_writeUSBpp(JNIEnv *env, jobject o, jbyteArray bb, jlong len)
{
    return writeBytes(env, usbpp, bb, len);
}

/* reads what the printer has sent; -1 when no printer is open */
JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_readUSBpp(JNIEnv *env, jobject o)
{
    if (usbpp < 0) return -1;
    ssize_t r = read(usbpp, status, sizeof(status));
    return r < 0 ? 0 : r;
}

JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_readUSBppData(JNIEnv *env, jobject o, jlong i)
{
    return (i >= 0 && i < (jlong)sizeof(status)) ? status[i] : 0;
}

JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_openUSBcr(JNIEnv *env, jobject o)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_closeUSBcr(JNIEnv *env, jobject o)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_openUsbDrawer(JNIEnv *env, jobject o, jlong width)
{
    int fd = open(DRAWER, O_WRONLY | O_CREAT, 0644);
    if (fd < 0) return -1;
    close(fd);
    return 0;
}

/* 1 while the drawer is open, 0 once closed */
JNIEXPORT jlong JNICALL Java_braverex_jpos_PortObj_getUsbDrawerState(JNIEnv *env, jobject o, jlong ht)
{
    return access(DRAWER, F_OK) == 0 ? 1 : 0;
}
