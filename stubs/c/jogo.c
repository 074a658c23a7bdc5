/* Stand-in da biblioteca nativa do jogo (libmain), que o stand-in do SDL carrega como o SDL
 * carrega o jogo. Guarda um estado minimo e anota cada chamada que recebe (anotar.h):
 *   - o main comeca na escolha de personagem (fora do mundo, cena "personagem");
 *   - Enter (tecla 66) ali entra no mundo (cena "mundo"); no mundo o jogo pede uma vez o codigo de
 *     seguranca (campo 7 = "1", campo de texto ativo) ate um codigo ser digitado (digitarTexto) e
 *     Enter apertado;
 *   - uma mensagem do chat volta como aviso do jogo ("serial\ntexto") com serial novo; a mensagem
 *     "/sair" volta para a escolha de personagem.
 * Linhas: "main login=.. bilhete=.. ...", "tecla_down 66", "tecla_up 66", "toque id acao x y",
 * "acaoJogo n", "modoDireito 0|1", "digitarTexto t", "enviarChat t", "enviarReporte t",
 * "faixas largura faixa", "codigo aceito t" e "estadoJogo e" quando o estado muda. */
#include <jni.h>
#include <string.h>
#include "anotar.h"

static int mundo, pedindo, aceito;
static long serial;
static char codigo[64], aviso[512], ultimoEstado[128];

JNIEXPORT jint JNICALL Java_org_libsdl_app_SDLActivity_nativeRunMain(JNIEnv *env, jclass c,
        jstring biblioteca, jstring funcao, jobject argumentos) {
    mundo = pedindo = aceito = 0;
    serial = 0;
    codigo[0] = aviso[0] = ultimoEstado[0] = 0;
    char linha[1024] = "main";
    jsize n = argumentos ? (*env)->GetArrayLength(env, argumentos) : 0;
    for (jsize i = 0; i < n; i++) {
        jstring arg = (*env)->GetObjectArrayElement(env, argumentos, i);
        const char *t = (*env)->GetStringUTFChars(env, arg, NULL);
        strncat(linha, " ", sizeof linha - strlen(linha) - 1);
        strncat(linha, t, sizeof linha - strlen(linha) - 1);
        (*env)->ReleaseStringUTFChars(env, arg, t);
    }
    anotar("jogo", "%s", linha);
    return 0;
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeKeyDown(JNIEnv *env, jclass c, jint tecla) {
    anotar("jogo", "tecla_down %d", tecla);
    if (tecla != 66) return;
    if (!mundo) {
        mundo = 1;
        pedindo = !aceito;
        codigo[0] = 0;
    } else if (pedindo && codigo[0]) {
        pedindo = 0;
        aceito = 1;
        anotar("jogo", "codigo aceito %s", codigo);
    }
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeKeyUp(JNIEnv *env, jclass c, jint tecla) {
    anotar("jogo", "tecla_up %d", tecla);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLSurface_onNativeTouch(JNIEnv *env, jclass c,
        jint dedo, jint acao, jfloat x, jfloat y) {
    anotar("jogo", "toque %d %d %.1f %.1f", dedo, acao, x, y);
}

JNIEXPORT jboolean JNICALL Java_br_ralsato_cliente_JogoActivity_noMundo(JNIEnv *env, jclass c) {
    return mundo;
}

JNIEXPORT jboolean JNICALL Java_br_ralsato_cliente_JogoActivity_campoDeTextoAtivo(JNIEnv *env, jclass c) {
    return pedindo;
}

/* Campos: 0 mic, 1 som, 2 canal ligado, 3 canal, 4-6 ia/loja/live, 7 pedindo codigo, 8 cena. */
JNIEXPORT jstring JNICALL Java_br_ralsato_cliente_JogoActivity_estadoJogo(JNIEnv *env, jclass c) {
    char estado[128];
    snprintf(estado, sizeof estado, "0;1;0;;1;1;1;%d;%s", pedindo, mundo ? "mundo" : "personagem");
    if (strcmp(estado, ultimoEstado) != 0) {
        strcpy(ultimoEstado, estado);
        anotar("jogo", "estadoJogo %s", estado);
    }
    return (*env)->NewStringUTF(env, estado);
}

JNIEXPORT jbyteArray JNICALL Java_br_ralsato_cliente_JogoActivity_avisoJogo(JNIEnv *env, jclass c) {
    jsize n = (jsize) strlen(aviso);
    jbyteArray bytes = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) aviso);
    return bytes;
}

JNIEXPORT void JNICALL Java_br_ralsato_cliente_JogoActivity_acaoJogo(JNIEnv *env, jclass c, jint acao) {
    anotar("jogo", "acaoJogo %d", acao);
}

JNIEXPORT void JNICALL Java_br_ralsato_cliente_JogoActivity_modoDireito(JNIEnv *env, jclass c, jboolean ligado) {
    anotar("jogo", "modoDireito %d", ligado);
}

JNIEXPORT void JNICALL Java_br_ralsato_cliente_JogoActivity_faixasJogo(JNIEnv *env, jclass c,
        jint largura, jint faixa) {
    anotar("jogo", "faixas %d %d", largura, faixa);
}

JNIEXPORT void JNICALL Java_br_ralsato_cliente_JogoActivity_digitarTexto(JNIEnv *env, jclass c, jstring texto) {
    const char *t = (*env)->GetStringUTFChars(env, texto, NULL);
    anotar("jogo", "digitarTexto %s", t);
    if (pedindo) snprintf(codigo, sizeof codigo, "%s", t);
    (*env)->ReleaseStringUTFChars(env, texto, t);
}

JNIEXPORT void JNICALL Java_br_ralsato_cliente_JogoActivity_enviarChat(JNIEnv *env, jclass c, jstring texto) {
    const char *t = (*env)->GetStringUTFChars(env, texto, NULL);
    anotar("jogo", "enviarChat %s", t);
    if (strcmp(t, "/sair") == 0) {
        mundo = pedindo = 0;
    } else {
        snprintf(aviso, sizeof aviso, "%ld\n%s", ++serial, t);
    }
    (*env)->ReleaseStringUTFChars(env, texto, t);
}

JNIEXPORT void JNICALL Java_br_ralsato_cliente_JogoActivity_enviarReporte(JNIEnv *env, jclass c, jstring texto) {
    const char *t = (*env)->GetStringUTFChars(env, texto, NULL);
    anotar("jogo", "enviarReporte %s", t);
    (*env)->ReleaseStringUTFChars(env, texto, t);
}
