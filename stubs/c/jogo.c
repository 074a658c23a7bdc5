/* Stand-in da biblioteca nativa do jogo (libmain): esqueleto. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL Java_org_libsdl_app_SDLActivity_nativeRunMain(JNIEnv *env, jclass c, jstring lib, jstring fn, jobject args) {
    fprintf(stderr, "[jogo] main\n");
    return 0;
}
