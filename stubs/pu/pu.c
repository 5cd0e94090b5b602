/*
 * Stand-in for the native pu runtime (libpu): a plain engine that keeps its begin, start, stop,
 * status, connection result, last error and cache action as state computed from the arguments it
 * was given. It opens no tunnel and carries no traffic. Built by the Maven build into libpu.so.
 */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

enum { STATUS_IDLE = 0, STATUS_STARTING = 1, STATUS_RUNNING = 2 };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int status = STATUS_IDLE;
static int tun_fd = -1;
static int cache_action = 3;
static jlong current_handle = 0;
static jlong handle_counter = 0;
static char last_error[512] = "";
static char connection_result[2048] = "";

static jstring new_string(JNIEnv *env, const char *text) {
    return (*env)->NewStringUTF(env, text);
}

/* Copies a Java string into buf as a JSON string body (quotes and backslashes escaped). */
static void json_text(JNIEnv *env, jstring value, char *buf, size_t size) {
    size_t n = 0;
    buf[0] = 0;
    if (value == NULL) return;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    for (const char *p = chars; *p && n + 2 < size; p++) {
        if (*p == '"' || *p == '\\') buf[n++] = '\\';
        buf[n++] = *p;
    }
    buf[n] = 0;
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static int fd_open(int fd) {
    return fd >= 0 && fcntl(fd, F_GETFD) != -1;
}

JNIEXPORT jstring JNICALL Java_com_obtetro_gote_MainActivity_nativeExportRuntime(JNIEnv *env, jobject self) {
    char buf[64];
    snprintf(buf, sizeof buf, "{\"runtime\":\"pu\",\"pid\":%d}", (int) getpid());
    return new_string(env, buf);
}

/* The runtime would call back into protect for its own sockets; this one opens none. */
JNIEXPORT void JNICALL Java_com_obtetro_gote_MainProtector_nativeRegisterProtect(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_obtetro_gote_PuVpnService_nativeRegisterProtect(JNIEnv *env, jobject self) {
}

/* Opens a start: a new handle, and the cache action the cached revision calls for. */
JNIEXPORT jlong JNICALL Java_com_obtetro_gote_PuVpnService_nativeBeginStart(
        JNIEnv *env, jobject self, jstring operation_json, jlong cached_revision) {
    pthread_mutex_lock(&lock);
    current_handle = ++handle_counter;
    status = STATUS_STARTING;
    /* 1: the cached node list of that revision is reused; 2: it is fetched again. */
    cache_action = cached_revision > 0 ? 1 : 2;
    last_error[0] = 0;
    jlong handle = current_handle;
    pthread_mutex_unlock(&lock);
    return handle;
}

/* The arguments of PuVpnService.nativeStartV3, as NativeStartTask passes them. */
JNIEXPORT jint JNICALL Java_com_obtetro_gote_PuVpnService_nativeStartV3(
        JNIEnv *env, jobject self, jstring node_id, jint fd, jstring sid, jstring runtime_transfer,
        jstring mode, jstring rule_directory, jstring geo_file, jstring site_file,
        jstring reject_geo_file, jstring reject_site_file, jboolean fake_dns, jlong handle) {
    char node[256], session[256], mode_text[64], transfer[256], rules[1024];
    json_text(env, node_id, node, sizeof node);
    json_text(env, sid, session, sizeof session);
    json_text(env, mode, mode_text, sizeof mode_text);
    json_text(env, runtime_transfer, transfer, sizeof transfer);
    json_text(env, rule_directory, rules, sizeof rules);
    struct stat info;
    int rc = 0;
    pthread_mutex_lock(&lock);
    if (handle != current_handle || status != STATUS_STARTING) {
        rc = 2;
        snprintf(last_error, sizeof last_error, "start handle %lld is not current", (long long) handle);
    } else if (!fd_open(fd)) {
        rc = 3;
        snprintf(last_error, sizeof last_error, "tun descriptor %d is not open", (int) fd);
    } else if (transfer[0] == 0) {
        rc = 4;
        snprintf(last_error, sizeof last_error, "runtime transfer is missing");
    } else if (stat(rules, &info) != 0 || !S_ISDIR(info.st_mode)) {
        rc = 5;
        snprintf(last_error, sizeof last_error, "rule directory %s does not exist", rules);
    }
    if (rc == 0) {
        status = STATUS_RUNNING;
        tun_fd = fd;
        snprintf(connection_result, sizeof connection_result,
                 "{\"node_id\":\"%s\",\"sid\":\"%s\",\"mode\":\"%s\",\"fake_dns\":%s,\"connected\":true}",
                 node, session, mode_text, fake_dns ? "true" : "false");
    } else if (handle == current_handle) {
        status = STATUS_IDLE;
        snprintf(connection_result, sizeof connection_result,
                 "{\"node_id\":\"%s\",\"sid\":\"%s\",\"connected\":false,\"code\":%d}", node, session, rc);
    }
    pthread_mutex_unlock(&lock);
    return rc;
}

/*
 * Stops the engine, which owns the tun descriptor of a started tunnel and closes it; a tunnel whose
 * descriptor was closed under it fails with EBADF.
 */
JNIEXPORT jint JNICALL Java_com_obtetro_gote_PuVpnService_nativeStop(JNIEnv *env, jobject self) {
    int rc = 0;
    pthread_mutex_lock(&lock);
    if (status == STATUS_RUNNING && !fd_open(tun_fd)) {
        rc = 9;
        snprintf(last_error, sizeof last_error, "tun descriptor %d was closed before stop", tun_fd);
    } else if (status == STATUS_RUNNING) {
        close(tun_fd);
    }
    status = STATUS_IDLE;
    tun_fd = -1;
    current_handle = 0;
    pthread_mutex_unlock(&lock);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_obtetro_gote_PuVpnService_nativeStatus(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int value = status;
    pthread_mutex_unlock(&lock);
    return value;
}

JNIEXPORT jint JNICALL Java_com_obtetro_gote_PuVpnService_nativeCacheAction(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int value = cache_action;
    pthread_mutex_unlock(&lock);
    return value;
}

JNIEXPORT jstring JNICALL Java_com_obtetro_gote_PuVpnService_nativeLastError(JNIEnv *env, jobject self) {
    char copy[sizeof last_error];
    pthread_mutex_lock(&lock);
    memcpy(copy, last_error, sizeof copy);
    pthread_mutex_unlock(&lock);
    return new_string(env, copy);
}

JNIEXPORT jstring JNICALL Java_com_obtetro_gote_PuVpnService_nativeConnectionResult(JNIEnv *env, jobject self) {
    char copy[sizeof connection_result];
    pthread_mutex_lock(&lock);
    memcpy(copy, connection_result, sizeof copy);
    pthread_mutex_unlock(&lock);
    return copy[0] ? new_string(env, copy) : NULL;
}
