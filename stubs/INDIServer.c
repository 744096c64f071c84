/*
 * Stand-in for the native INDIServer library (libINDIServer), which can't be had here.
 * It holds only the native methods of INDIServerNativeLib that the app calls. The server
 * listens on TCP 0.0.0.0 port 20013, the port INDIServiceGuarder watches, and accepts and
 * closes each connection until stopServer ends it.
 * Status numbers: 0 stopped, 1 running, 2 sleeping.
 */
#include <jni.h>
#include <netinet/in.h>
#include <pthread.h>
#include <sys/socket.h>
#include <unistd.h>

#define SERVER_PORT 20013
#define SERVER_VERSION 10203045LL

enum { STOPPED = 0, RUNNING = 1, SLEEPING = 2 };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t closed = PTHREAD_COND_INITIALIZER;
static int state = STOPPED;
static int listen_fd = -1;

static jboolean change_state(int from, int to) {
    jboolean changed = JNI_FALSE;
    pthread_mutex_lock(&lock);
    if (state == from) {
        state = to;
        changed = JNI_TRUE;
    }
    pthread_mutex_unlock(&lock);
    return changed;
}

/* Runs the server on the calling thread; returns true once stopServer has ended it. */
JNIEXPORT jboolean JNICALL
Java_com_samsung_scrc_idi_server_INDIServerNativeLib_startServer(JNIEnv *env, jclass cls, jobject context) {
    struct sockaddr_in addr = {0};
    int one = 1;
    int fd;

    pthread_mutex_lock(&lock);
    if (state != STOPPED) {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    fd = socket(AF_INET, SOCK_STREAM, 0);
    addr.sin_family = AF_INET;
    addr.sin_addr.s_addr = htonl(INADDR_ANY);
    addr.sin_port = htons(SERVER_PORT);
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
    if (fd < 0 || bind(fd, (struct sockaddr *) &addr, sizeof(addr)) < 0 || listen(fd, 16) < 0) {
        if (fd >= 0) {
            close(fd);
        }
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    listen_fd = fd;
    state = RUNNING;
    pthread_mutex_unlock(&lock);

    for (;;) {
        int client = accept(fd, NULL, NULL);
        if (client >= 0) {
            close(client);
            continue;
        }
        pthread_mutex_lock(&lock);
        if (state == STOPPED) {
            close(fd);
            listen_fd = -1;
            pthread_cond_broadcast(&closed);
            pthread_mutex_unlock(&lock);
            return JNI_TRUE;
        }
        pthread_mutex_unlock(&lock);
    }
}

/* Ends a running or sleeping server and waits until its port is closed. */
JNIEXPORT jboolean JNICALL
Java_com_samsung_scrc_idi_server_INDIServerNativeLib_stopServer(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    if (state == STOPPED) {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    state = STOPPED;
    shutdown(listen_fd, SHUT_RDWR);
    while (listen_fd >= 0) {
        pthread_cond_wait(&closed, &lock);
    }
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_samsung_scrc_idi_server_INDIServerNativeLib_sleepINDIServer(JNIEnv *env, jclass cls) {
    return change_state(RUNNING, SLEEPING);
}

JNIEXPORT jboolean JNICALL
Java_com_samsung_scrc_idi_server_INDIServerNativeLib_wakeupINDIServer(JNIEnv *env, jclass cls) {
    return change_state(SLEEPING, RUNNING);
}

JNIEXPORT jint JNICALL
Java_com_samsung_scrc_idi_server_INDIServerNativeLib_getINDIServerStatus(JNIEnv *env, jclass cls) {
    int current;
    pthread_mutex_lock(&lock);
    current = state;
    pthread_mutex_unlock(&lock);
    return current;
}

JNIEXPORT jlong JNICALL
Java_com_samsung_scrc_idi_server_INDIServerNativeLib_getINDIServerVersionNumber(JNIEnv *env, jclass cls) {
    return SERVER_VERSION;
}
