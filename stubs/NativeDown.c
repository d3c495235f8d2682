/* Stand-in for the device's native upgrade library libNativeDown: it reads each listed file instead of writing it to a device. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jboolean *results;
static int count, ended, failed;

static void report(JNIEnv *env, jobject self, const char *text)
{
    jmethodID callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "callback", "(Ljava/lang/String;)I");
    (*env)->CallIntMethod(env, self, callback, (*env)->NewStringUTF(env, text));
}

static jstring run(JNIEnv *env, jobject self, jstring filelist, jbyteArray retList)
{
    const char *chars = (*env)->GetStringUTFChars(env, filelist, NULL);
    char *list = strdup(chars), *rest = list, *path, text[4096];
    int total = 1;
    jsize room = (*env)->GetArrayLength(env, retList);
    (*env)->ReleaseStringUTFChars(env, filelist, chars);
    for (char *c = list; *c; c++) total += *c == ';';
    results = realloc(results, total);
    count = ended = failed = 0;
    while ((path = strsep(&rest, ";")) != NULL) {
        FILE *file = fopen(path, "rb");
        jbyte ok = file != NULL;
        if (file) {
            while (fread(text, 1, sizeof text, file) > 0);
            ok = !ferror(file);
            fclose(file);
        }
        results[count] = ok;
        failed += !ok;
        if (count < room) (*env)->SetByteArrayRegion(env, retList, count, 1, &ok);
        snprintf(text, sizeof text, "%s: %s", path, ok ? "done" : "failed");
        report(env, self, text);
        snprintf(text, sizeof text, "3@%d", ++count * 100 / total);
        report(env, self, text);
    }
    free(list);
    ended = 1;
    return (*env)->NewStringUTF(env, failed ? "upgrade failed" : "upgrade done");
}

JNIEXPORT jstring JNICALL Java_com_vellerel_upgrade_jni_JNIInvoker_upgrade(JNIEnv *env, jobject self, jstring filelist, jbyteArray retList)
{
    return run(env, self, filelist, retList);
}

JNIEXPORT jstring JNICALL Java_com_vellerel_upgrade_jni_JNIInvoker_upgradeLV2(JNIEnv *env, jobject self, jint period, jstring filelist, jbyteArray retList)
{
    return run(env, self, filelist, retList);
}

JNIEXPORT jstring JNICALL Java_com_vellerel_upgrade_jni_JNIInvoker_getLibVersion(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "NativeDown stand-in 1.0");
}

JNIEXPORT jboolean JNICALL Java_com_vellerel_upgrade_jni_JNIInvoker_getUpgradeResult(JNIEnv *env, jobject self, jbooleanArray retValues, jbooleanArray retNotify)
{
    jsize room = (*env)->GetArrayLength(env, retValues);
    jboolean notify = ended;
    (*env)->SetBooleanArrayRegion(env, retValues, 0, count < room ? count : room, results);
    (*env)->SetBooleanArrayRegion(env, retNotify, 0, 1, &notify);
    return ended && !failed;
}
