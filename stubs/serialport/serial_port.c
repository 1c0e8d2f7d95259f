/*
 * Stand-in for lib_serial_port.so, the native library of rentalor.serialport.SerialPort
 * (System.loadLibrary("_serial_port")), which is not in the tree. Built by the pom with gcc
 * against the JDK's JNI headers. open() opens the node raw with termios at the baud given and
 * returns a java.io.FileDescriptor; close() closes the fd of the object's fileDescriptor field;
 * getTAG() returns a plain tag.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

static const struct { jint baud; speed_t speed; } speeds[] = {
    {1200, B1200}, {2400, B2400}, {4800, B4800}, {9600, B9600}, {19200, B19200}, {38400, B38400},
    {57600, B57600}, {115200, B115200}, {230400, B230400}, {460800, B460800}, {921600, B921600},
};

static jobject fail(JNIEnv *env, const char *what) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), what);
    return NULL;
}

JNIEXPORT jobject JNICALL
Java_rentalor_serialport_SerialPort_open(JNIEnv *env, jclass cls, jstring path, jint baud, jint flags) {
    speed_t speed = 0;
    for (size_t i = 0; i < sizeof(speeds) / sizeof(speeds[0]); i++) {
        if (speeds[i].baud == baud) {
            speed = speeds[i].speed;
        }
    }
    if (speed == 0) {
        return fail(env, "unsupported baud rate");
    }
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(name, O_RDWR | O_NOCTTY | flags);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd < 0) {
        return fail(env, strerror(errno));
    }
    struct termios cfg;
    if (tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return fail(env, strerror(errno));
    }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return fail(env, strerror(errno));
    }
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject fileDescriptor = (*env)->NewObject(env, fdClass, (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
    (*env)->SetIntField(env, fileDescriptor, (*env)->GetFieldID(env, fdClass, "fd", "I"), fd);
    return fileDescriptor;
}

JNIEXPORT void JNICALL
Java_rentalor_serialport_SerialPort_close(JNIEnv *env, jobject thiz) {
    jobject fileDescriptor = (*env)->GetObjectField(env, thiz,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "fileDescriptor", "Ljava/io/FileDescriptor;"));
    if (fileDescriptor == NULL) {
        return;
    }
    jfieldID fdField = (*env)->GetFieldID(env, (*env)->FindClass(env, "java/io/FileDescriptor"), "fd", "I");
    int fd = (*env)->GetIntField(env, fileDescriptor, fdField);
    if (fd >= 0) {
        close(fd);
        (*env)->SetIntField(env, fileDescriptor, fdField, -1);
    }
}

JNIEXPORT jstring JNICALL
Java_rentalor_serialport_SerialPort_getTAG(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "serial_port");
}
