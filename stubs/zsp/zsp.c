/*
 * Stand-in for the native library "zsp" (libzsp.so), which no registry serves. It is NOT the
 * packet engine: it reads and writes no packets and never touches the tunnel descriptor it is
 * given. It only keeps the contract the Java side relies on:
 *
 *  - TunPacketHandler.handleTun(fd) and UdpHookHandler.handleUDP(fd) block until stopServer() is
 *    called on the same handler object (a stop that comes before the handler starts is kept, so
 *    the handler then returns at once), and return normally.
 *  - TcpSocketCache.getCacheEntry(key) answers from this library's table of redirected
 *    connections: key = the app's source port, value = (IPv4 as a big-endian int) << 32 | port,
 *    0 when unknown. The table is empty, since here no tun device rewrites packets to fill it.
 *  - ErrorStorage.updateNativeCounters(counters) writes all 16384 counts this library holds
 *    (index = error type << 8 | errno) and starts counting again from zero. This library counts
 *    no errors, so they are all 0.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libzsp.so zsp.c -lpthread
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define NATIVE_COUNTERS 16384
#define CACHE_ENTRIES 65536

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t stopped_changed = PTHREAD_COND_INITIALIZER;

/* One entry per handler object that is running or has been told to stop. */
struct handler_state {
    jweak handler;
    int stopped;
    struct handler_state *next;
};

static struct handler_state *handlers = NULL;

static jlong cache_entries[CACHE_ENTRIES];
static jint native_counters[NATIVE_COUNTERS];

/* Finds the state of this handler object, adding one if there is none. Called with lock held. */
static struct handler_state *find_or_add(JNIEnv *env, jobject handler)
{
    struct handler_state *state;
    for (state = handlers; state != NULL; state = state->next) {
        if ((*env)->IsSameObject(env, state->handler, handler)) {
            return state;
        }
    }
    state = calloc(1, sizeof(*state));
    if (state == NULL) {
        return NULL;
    }
    state->handler = (*env)->NewWeakGlobalRef(env, handler);
    state->next = handlers;
    handlers = state;
    return state;
}

static void remove_state(JNIEnv *env, struct handler_state *target)
{
    struct handler_state **link;
    for (link = &handlers; *link != NULL; link = &(*link)->next) {
        if (*link == target) {
            *link = target->next;
            (*env)->DeleteWeakGlobalRef(env, target->handler);
            free(target);
            return;
        }
    }
}

/* Blocks until stop() is called for this handler object. */
static void run_until_stopped(JNIEnv *env, jobject handler)
{
    struct handler_state *state;
    pthread_mutex_lock(&lock);
    state = find_or_add(env, handler);
    if (state != NULL) {
        while (!state->stopped) {
            pthread_cond_wait(&stopped_changed, &lock);
        }
        remove_state(env, state);
    }
    pthread_mutex_unlock(&lock);
}

static void stop(JNIEnv *env, jobject handler)
{
    struct handler_state *state;
    pthread_mutex_lock(&lock);
    state = find_or_add(env, handler);
    if (state != NULL) {
        state->stopped = 1;
        pthread_cond_broadcast(&stopped_changed);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_meltelio_android_onavoid_service_vpn_TunPacketHandler_handleTun(JNIEnv *env, jobject self, jint fd)
{
    (void) fd;
    run_until_stopped(env, self);
}

JNIEXPORT void JNICALL
Java_com_meltelio_android_onavoid_service_vpn_TunPacketHandler_stopServer(JNIEnv *env, jobject self)
{
    stop(env, self);
}

JNIEXPORT void JNICALL
Java_com_meltelio_android_onavoid_service_vpn_UdpHookHandler_handleUDP(JNIEnv *env, jobject self, jint tunFd)
{
    (void) tunFd;
    run_until_stopped(env, self);
}

JNIEXPORT void JNICALL
Java_com_meltelio_android_onavoid_service_vpn_UdpHookHandler_stopServer(JNIEnv *env, jobject self)
{
    stop(env, self);
}

JNIEXPORT jlong JNICALL
Java_com_meltelio_android_onavoid_service_vpn_TcpSocketCache_getCacheEntry(JNIEnv *env, jclass cls, jint key)
{
    jlong entry = 0;
    (void) env;
    (void) cls;
    if (key < 0 || key >= CACHE_ENTRIES) {
        return 0;
    }
    pthread_mutex_lock(&lock);
    entry = cache_entries[key];
    pthread_mutex_unlock(&lock);
    return entry;
}

JNIEXPORT void JNICALL
Java_com_meltelio_android_onavoid_service_vpn_ErrorStorage_updateNativeCounters(JNIEnv *env, jclass cls, jintArray counters)
{
    jsize length;
    (void) cls;
    if (counters == NULL) {
        return;
    }
    length = (*env)->GetArrayLength(env, counters);
    if (length > NATIVE_COUNTERS) {
        length = NATIVE_COUNTERS;
    }
    pthread_mutex_lock(&lock);
    (*env)->SetIntArrayRegion(env, counters, 0, length, native_counters);
    memset(native_counters, 0, sizeof(native_counters));
    pthread_mutex_unlock(&lock);
}
