/* Stand-in da biblioteca de voz (libvoz): so anota com o que Voz.iniciar a ligou
 * ("voz porta=44520 ... alias=127.0.0.5"; alias vazio = sem ponte). */
#include <jni.h>
#include "anotar.h"

static const char *texto(JNIEnv *env, jstring s) {
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
}

JNIEXPORT void JNICALL Java_br_ralsato_cliente_Voz_iniciar(JNIEnv *env, jclass c, jobject contexto,
        jint porta, jstring base, jstring chave, jstring pasta, jstring login, jstring token,
        jstring idioma, jstring alias) {
    anotar("voz", "voz porta=%d base=%s chave=%s pasta=%s login=%s token=%s idioma=%s alias=%s",
           porta, texto(env, base), texto(env, chave), texto(env, pasta), texto(env, login),
           texto(env, token), texto(env, idioma), texto(env, alias));
}
