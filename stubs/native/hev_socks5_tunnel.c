/*
 * Stand-in for libhev-socks5-tunnel.so, the native tun2socks library (hev-socks5-tunnel) that
 * hev.htproxy.TProxyService loads with System.loadLibrary; no registry serves it built for this
 * JVM. The JNI functions of the Kotlin object hev.htproxy.TProxyService act on the library's own
 * state: TProxyStartService reads the YAML config (the socks5 port and address the service
 * writes) and takes the TUN descriptor, TProxyStopService ends the session, TProxyIsRunning tells
 * whether one runs, TProxyGetStats gives its counters (tx packets, tx bytes, rx packets, rx bytes).
 * It moves no packets, so the counters stay as the session started them.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int running;
static int tun_fd = -1;
static int socks_port;
static char socks_address[64];
static jlong counters[4];

/* Reads "port:" and "address:" of the socks5 section; 0 when the file or the port is missing. */
static int read_config(const char *path)
{
    FILE *f = fopen(path, "r");
    char line[256];
    int in_socks = 0;
    if (!f)
        return 0;
    socks_port = 0;
    socks_address[0] = 0;
    while (fgets(line, sizeof line, f)) {
        if (line[0] != ' ' && line[0] != '\t')
            in_socks = strncmp(line, "socks5:", 7) == 0;
        else if (in_socks) {
            char *p = line + strspn(line, " \t");
            if (strncmp(p, "port:", 5) == 0)
                socks_port = atoi(p + 5);
            else if (strncmp(p, "address:", 8) == 0)
                sscanf(p + 8, " %63s", socks_address);
        }
    }
    fclose(f);
    return socks_port > 0 && socks_address[0] != 0;
}

JNIEXPORT jboolean JNICALL
Java_hev_htproxy_TProxyService_TProxyStartService(JNIEnv *env, jobject thiz, jstring config_path, jint fd)
{
    const char *path;
    int ok;
    if (config_path == NULL || fd < 0)
        return JNI_FALSE;
    path = (*env)->GetStringUTFChars(env, config_path, NULL);
    pthread_mutex_lock(&lock);
    ok = !running && read_config(path);
    if (ok) {
        running = 1;
        tun_fd = fd;
        memset(counters, 0, sizeof counters);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, config_path, path);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_hev_htproxy_TProxyService_TProxyStopService(JNIEnv *env, jobject thiz)
{
    int was;
    pthread_mutex_lock(&lock);
    was = running;
    running = 0;
    tun_fd = -1;
    pthread_mutex_unlock(&lock);
    return was ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_hev_htproxy_TProxyService_TProxyIsRunning(JNIEnv *env, jobject thiz)
{
    int r;
    pthread_mutex_lock(&lock);
    r = running;
    pthread_mutex_unlock(&lock);
    return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlongArray JNICALL
Java_hev_htproxy_TProxyService_TProxyGetStats(JNIEnv *env, jobject thiz)
{
    jlongArray out;
    jlong copy[4];
    int r;
    pthread_mutex_lock(&lock);
    r = running;
    memcpy(copy, counters, sizeof copy);
    pthread_mutex_unlock(&lock);
    if (!r)
        return NULL;
    out = (*env)->NewLongArray(env, 4);
    if (out != NULL)
        (*env)->SetLongArrayRegion(env, out, 0, 4, copy);
    return out;
}
