/* Stand-in for the crash library's native part libflow_crash_log: keeps the record folder and app id, writes a record on dieNative. */
#include <jni.h>
#include <stdio.h>
#include <time.h>

static char path[4096];

JNIEXPORT void JNICALL Java_com_valrorel_nativecrashcatching_flowcrash_CrashCatching_initNative(JNIEnv *env, jclass cls, jstring cachePath, jstring appId) {
    const char *dir = (*env)->GetStringUTFChars(env, cachePath, NULL);
    const char *id = (*env)->GetStringUTFChars(env, appId, NULL);
    snprintf(path, sizeof path, "%s/native_%s.log", dir, id);
    (*env)->ReleaseStringUTFChars(env, cachePath, dir);
    (*env)->ReleaseStringUTFChars(env, appId, id);
}

/* Appends one record in the layout the Java side splits on, as a native crash would leave it. */
JNIEXPORT void JNICALL Java_com_valrorel_nativecrashcatching_flowcrash_CrashCatching_dieNative(JNIEnv *env, jclass cls) {
    FILE *f;
    char now[32];
    time_t t = time(NULL);
    if (!path[0] || !(f = fopen(path, "a"))) return;
    strftime(now, sizeof now, "%Y-%m-%d %H:%M:%S", localtime(&t));
    fprintf(f, "@#$---\nTime:%s\nnative crash: dieNative\n@#--\n--@#\n---@#$\n", now);
    fclose(f);
}
