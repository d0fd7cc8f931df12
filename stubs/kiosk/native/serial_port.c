/* Stand-in for libserial_port.so (android_serialport_api.SerialPort): open() opens the tty path, sets it raw at the
 * asked baud rate and returns a java.io.FileDescriptor for it; close() closes the descriptor held in field mFd. */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t baud(jint rate) {
    switch (rate) {
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    default: return B0;
    }
}

JNIEXPORT jobject JNICALL Java_android_1serialport_1api_SerialPort_open(JNIEnv *env, jclass cls, jstring path,
        jint baudrate, jint flags) {
    speed_t speed = baud(baudrate);
    struct termios cfg;
    const char *p;
    int fd;
    jclass fdClass;
    jobject fdObj;
    if (speed == B0) return NULL;
    p = (*env)->GetStringUTFChars(env, path, NULL);
    fd = open(p, O_RDWR | O_NOCTTY | flags);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (fd < 0) return NULL;
    if (tcgetattr(fd, &cfg) != 0) { close(fd); return NULL; }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) { close(fd); return NULL; }
    fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    fdObj = (*env)->NewObject(env, fdClass, (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
    (*env)->SetIntField(env, fdObj, (*env)->GetFieldID(env, fdClass, "fd", "I"), fd);
    return fdObj;
}

JNIEXPORT void JNICALL Java_android_1serialport_1api_SerialPort_close(JNIEnv *env, jobject thiz) {
    jclass spClass = (*env)->GetObjectClass(env, thiz);
    jobject fdObj = (*env)->GetObjectField(env, thiz,
            (*env)->GetFieldID(env, spClass, "mFd", "Ljava/io/FileDescriptor;"));
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    if (fdObj != NULL) close((*env)->GetIntField(env, fdObj, (*env)->GetFieldID(env, fdClass, "fd", "I")));
}
