/*
 * The native library "download-file": CallNativeDownloadH5Files.downloadFromJNI(url, targetPath)
 * fetches the H5 bundle's config at url, then each file it lists, relative to the config's URL, into
 * targetPath, and reports through onJNICallback(status, now, max, path). The config is XML:
 *   <files><file path="index.html" size="1234"/>...</files>
 */
#include <jni.h>
#include <curl/curl.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* CallNativeDownloadH5Files.DownloadStatus codes */
enum { FAILED = 0, COMPLETED = 1, PROGRESS = 2 };

typedef struct { char *data; size_t len; } buffer;

typedef struct { char *path; long long size; } entry;

static size_t to_buffer(char *chunk, size_t size, size_t count, void *target) {
    buffer *b = target;
    size_t n = size * count;
    char *grown = realloc(b->data, b->len + n + 1);
    if (!grown) return 0;
    memcpy(grown + b->len, chunk, n);
    b->data = grown;
    b->len += n;
    b->data[b->len] = 0;
    return n;
}

static size_t to_file(char *chunk, size_t size, size_t count, void *target) {
    return fwrite(chunk, size, count, target) * size;
}

static int fetch(const char *url, curl_write_callback write, void *target) {
    CURL *curl = curl_easy_init();
    if (!curl) return 0;
    curl_easy_setopt(curl, CURLOPT_URL, url);
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, write);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, target);
    curl_easy_setopt(curl, CURLOPT_FOLLOWLOCATION, 1L);
    curl_easy_setopt(curl, CURLOPT_FAILONERROR, 1L);
    curl_easy_setopt(curl, CURLOPT_CONNECTTIMEOUT, 10L);
    /* As with the curl tool, CURL_CA_BUNDLE names the certificates to trust instead of the system's. */
    const char *ca = getenv("CURL_CA_BUNDLE");
    if (ca) curl_easy_setopt(curl, CURLOPT_CAINFO, ca);
    CURLcode rc = curl_easy_perform(curl);
    curl_easy_cleanup(curl);
    return rc == CURLE_OK;
}

/* Makes every folder above the file at path. */
static int make_parents(char *path) {
    for (char *p = path + 1; *p; p++) {
        if (*p != '/') continue;
        *p = 0;
        int ok = mkdir(path, 0755) == 0 || errno == EEXIST;
        *p = '/';
        if (!ok) return 0;
    }
    return 1;
}

/* Copies the value of name="..." inside the tag [tag, end) into a new string. */
static char *attribute(const char *tag, const char *end, const char *name) {
    char key[16];
    snprintf(key, sizeof key, " %s=\"", name);
    const char *start = strstr(tag, key);
    if (!start || start >= end) return NULL;
    start += strlen(key);
    const char *stop = strchr(start, '"');
    if (!stop || stop > end) return NULL;
    return strndup(start, stop - start);
}

/* Reads the <file path size/> entries; returns their count, or -1 when the config can't be read. */
static int parse(const char *xml, entry **out) {
    int count = 0;
    entry *entries = NULL;
    for (const char *tag = strstr(xml, "<file "); tag; tag = strstr(tag + 1, "<file ")) {
        const char *end = strchr(tag, '>');
        char *path = end ? attribute(tag, end, "path") : NULL;
        char *size = end ? attribute(tag, end, "size") : NULL;
        entry *grown = path && size ? realloc(entries, (count + 1) * sizeof(entry)) : NULL;
        if (!grown) {
            free(path);
            free(size);
            for (int i = 0; i < count; i++) free(entries[i].path);
            free(entries);
            return -1;
        }
        entries = grown;
        entries[count].path = path;
        entries[count].size = atoll(size);
        free(size);
        count++;
    }
    *out = entries;
    return count > 0 ? count : -1;
}

static void report(JNIEnv *env, jobject thiz, jbyte status, jlong now, jlong max, const char *path) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID callback = (*env)->GetMethodID(env, cls, "onJNICallback", "(BJJLjava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, path);
    (*env)->CallVoidMethod(env, thiz, callback, status, now, max, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, cls);
}

static int download(JNIEnv *env, jobject thiz, const char *url, const char *target) {
    buffer config = {NULL, 0};
    entry *entries = NULL;
    int count = fetch(url, to_buffer, &config) && config.data ? parse(config.data, &entries) : -1;
    free(config.data);
    if (count < 0) {
        report(env, thiz, FAILED, 0, 0, url);
        return 0;
    }
    long long total = 0, done = 0;
    for (int i = 0; i < count; i++) total += entries[i].size;
    if (total <= 0) total = 1;

    size_t base = strrchr(url, '/') - url + 1;
    int ok = 1;
    for (int i = 0; i < count && ok; i++) {
        char *fileUrl = malloc(base + strlen(entries[i].path) + 1);
        char *filePath = malloc(strlen(target) + strlen(entries[i].path) + 2);
        sprintf(fileUrl, "%.*s%s", (int) base, url, entries[i].path);
        sprintf(filePath, "%s/%s", target, entries[i].path);
        FILE *file = make_parents(filePath) ? fopen(filePath, "wb") : NULL;
        ok = file != NULL && fetch(fileUrl, to_file, file);
        if (file && fclose(file) != 0) ok = 0;
        if (ok) {
            done += entries[i].size;
            report(env, thiz, PROGRESS, done, total, filePath);
        } else {
            report(env, thiz, FAILED, done, total, fileUrl);
        }
        free(fileUrl);
        free(filePath);
    }
    for (int i = 0; i < count; i++) free(entries[i].path);
    free(entries);
    return ok;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    curl_global_init(CURL_GLOBAL_DEFAULT);
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_com_company_h5container_update_h5_CallNativeDownloadH5Files_downloadFromJNI(
        JNIEnv *env, jobject thiz, jstring url, jstring targetPath) {
    const char *urlChars = (*env)->GetStringUTFChars(env, url, NULL);
    const char *targetChars = (*env)->GetStringUTFChars(env, targetPath, NULL);
    if (download(env, thiz, urlChars, targetChars)) {
        report(env, thiz, COMPLETED, 0, 0, targetChars);
    }
    (*env)->ReleaseStringUTFChars(env, url, urlChars);
    (*env)->ReleaseStringUTFChars(env, targetPath, targetChars);
}
