/* Stand-in for libGlKedIFl, the native hooks of com.belvolia.NativeBridge: each hook logs the value it gets. */
#include <jni.h>
#include <stdio.h>

#define HOOK(name) \
    JNIEXPORT void JNICALL Java_com_belvolia_NativeBridge_##name(JNIEnv *env, jclass cls, jint param) { \
        fprintf(stderr, "GlKedIFl " #name "(%d)\n", param); \
    }

HOOK(classesab0)
HOOK(classes2ab0)
HOOK(classes3ab0)
HOOK(classes4ab0)
HOOK(classes5ab0)
HOOK(classes6ab0)
HOOK(classes7ab0)
HOOK(classes8ab0)
HOOK(classes9ab0)
