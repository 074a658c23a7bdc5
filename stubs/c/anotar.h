/* Stand-in: registro das chamadas que as bibliotecas nativas de faz de conta (jogo.c, voz.c)
 * recebem. Cada linha sai no stderr com o prefixo da biblioteca e, quando a variavel JOGO_LOG
 * aponta um arquivo, e acrescentada a ele sem o prefixo (os testes leem dali). */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void anotar(const char *prefixo, const char *formato, ...) {
    char linha[2048];
    va_list args;
    va_start(args, formato);
    vsnprintf(linha, sizeof linha, formato, args);
    va_end(args);
    fprintf(stderr, "[%s] %s\n", prefixo, linha);
    const char *caminho = getenv("JOGO_LOG");
    FILE *arquivo = caminho && *caminho ? fopen(caminho, "a") : NULL;
    if (arquivo) {
        fprintf(arquivo, "%s\n", linha);
        fclose(arquivo);
    }
}
