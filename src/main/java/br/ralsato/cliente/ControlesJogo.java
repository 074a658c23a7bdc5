/*
 * Builds an on-screen control overlay for a game that runs in an SDL activity: two vertical button
 * columns at the screen edges, a command panel of shortcut tiles, a settings panel, chat and
 * report input boxes and a row of character buttons. Every touch becomes either a key sent through
 * JogoActivity.tecla, a raw key down or up sent to SDLActivity, or an action code sent to
 * JogoActivity.acaoJogo. A main-looper Handler runs the vigia task every 500 ms. Each run polls
 * JogoActivity for world presence, a semicolon-separated state string, keyboard status and game
 * notices, then refreshes visibility, highlights and automatic code entry. Keys locked down are
 * tracked in travados so that every path that hides or leaves them (leaving the world, moving a
 * key out of the columns) can release them first. After root size changes, desviarDoRecorte scales
 * each column to fit the height and opens a gap around a display cutout.
 */
package br.ralsato.cliente;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.libsdl.app.SDLActivity;

/**
 * The constructor adds every view with RelativeLayout.LayoutParams and rules such as
 * ALIGN_PARENT_RIGHT, so the layout only holds when raiz is a RelativeLayout.
 */
final class ControlesJogo {
    /**
     * Action codes passed to JogoActivity.acaoJogo; ACAO_MINIMIZAR is the one value that usar
     * handles locally instead of forwarding, and pedido uses its own separate numbering 1 to 4.
     */
    static final int ACAO_LOJA = 1;
    static final int ACAO_MERCADO = 2;
    static final int ACAO_IA = 3;
    static final int ACAO_REPORTAR = 4;
    static final int ACAO_LIVE = 5;
    static final int ACAO_MIC = 6;
    static final int ACAO_SOM = 7;
    static final int ACAO_CANAL = 8;
    static final int ACAO_VOZ = 9;
    static final int ACAO_SKILL = 10;
    static final int ACAO_CRIAR_PERSONAGEM = 11;
    static final int ACAO_APAGAR_PERSONAGEM = 12;
    static final int ACAO_MINIMIZAR = 100;

    /**
     * Colors are ARGB ints with alpha in the top byte; for example 0xA6 in FUNDO is 166/255, about
     * 65% opacity, so the game shows through the column keys.
     */
    private static final int FUNDO = 0xA6060709;
    private static final int OURO = 0xFFDFB263;
    private static final int OURO_CLARO = 0xFFFBDE91;
    private static final int LADRILHO = 0xCC14161A;
    private static final int FOSCO = 0xFF8C8984;
    private static final int ACESO = 0xE68A5D22;
    private static final int VERMELHO = 0xE6A12A1E;

    /**
     * A touch on a hold key shorter than this counts as a tap that flips the lock; a longer one
     * acts as a momentary press (see tocarSegurar).
     */
    private static final long TOQUE_CURTO_MS = 280;
    /**
     * Interval between runs of vigia, which reposts itself after each run.
     */
    private static final long VIGIA_MS = 500;
    private static final int REDONDO_DP = 34;
    /**
     * Width of both side columns; alturaDe also uses it as the width limit when measuring a view
     * that has no size yet.
     */
    static final int FAIXA_DP = 58;
    private static final int MINIMIZAR_DP = 28;

    private final Activity atividade;
    private final ViewGroup raiz;
    private final float dp;
    private final Typeface fonte;
    private final Typeface fonteNegrito;
    /**
     * Bound to the main looper so the watcher and the delayed key and keyboard checks all run on
     * the UI thread, where views may be changed.
     */
    private final Handler relogio = new Handler(Looper.getMainLooper());

    private final List<View> soNoMundo = new ArrayList<>();
    /**
     * Last world-presence value seen by vigia; only a change of this value triggers the reset of
     * keys and overlays.
     */
    private boolean noMundo;

    // Medida de cada item das colunas (altura do conteudo, margem de baixo e
    // largura), usada para encolher a coluna e desviar do recorte da tela.
    private final Map<View, Medida> medidas = new WeakHashMap<>();

    /**
     * Shared "jogo" preferences; the static imersivo reads the same file and key without an
     * instance.
     */
    private final SharedPreferences prefs;
    /**
     * Stored as a comma-joined id list in column order, e.g. "mapa,fechar"; ids that no longer
     * match an ITENS entry are dropped on load.
     */
    private static final String PREF_LADO = "atalhos_lado"; // ids, separados por virgula
    private static final String PREF_LADO_DIREITO = "atalhos_lado_direito";
    private static final String PREF_MODO_BARRAS = "barras_modo"; // faixa (padrao) | imersivo
    private static final String MODO_FAIXA = "faixa";
    private static final String MODO_IMERSIVO = "imersivo";
    private static final String LADO_PADRAO = "fechar";
    private static final String LADO_DIREITO_PADRAO = "";
    // Valor gravado antes: vira o padrao novo ao carregar.
    private static final String LADO_ANTIGO = "shift,ctrl,alt,skill,fechar";
    private static final int MAX_LADO = 4; // teclas por lado

    /**
     * Lower bound for column scaling: a column that still overflows at this scale keeps this scale
     * and may run past the screen edge.
     */
    private static final float ESCALA_MINIMA = 0.55f;

    /**
     * String resource ids double as group keys, and GRUPOS fixes the order in which groups appear
     * in the command and settings panels.
     */
    private static final int GRUPO_JANELAS = R.string.grupo_janelas;
    private static final int GRUPO_JOGO = R.string.grupo_jogo;
    private static final int[] GRUPOS = {GRUPO_JANELAS, GRUPO_JOGO};

    // tipo do atalho: TECLA manda o codigo ao jogo, SEGURAR prende a tecla,
    // ACAO pede uma acao ao JogoActivity
    private static final int TECLA = 0;
    private static final int SEGURAR = 1;
    private static final int ACAO = 2;

    /**
     * Immutable description of one shortcut: codigo is an Android key code for TECLA and SEGURAR,
     * or an ACAO_ constant for ACAO.
     */
    private static final class Item {
        final String id;
        final int grupo;
        final int rotulo;
        final int tipo;
        final int codigo;
        final int dica; // texto fixo; 0 = nome da tecla

        Item(String id, int grupo, int rotulo, int tipo, int codigo, int dica) {
            this.id = id;
            this.grupo = grupo;
            this.rotulo = rotulo;
            this.tipo = tipo;
            this.codigo = codigo;
            this.dica = dica;
        }
    }

    /**
     * The array order is the display order inside each group, and the id strings are what gets
     * saved in preferences, so renaming an id silently removes it from saved columns.
     */
    private static final Item[] ITENS = {
        new Item("mapa", GRUPO_JANELAS, R.string.atalho_mapa, TECLA, KeyEvent.KEYCODE_M, 0),
        new Item("quest", GRUPO_JANELAS, R.string.atalho_quest, TECLA, KeyEvent.KEYCODE_T, 0),
        new Item("joias", GRUPO_JANELAS, R.string.atalho_joias, TECLA, KeyEvent.KEYCODE_J, 0),
        new Item("ajuda", GRUPO_JANELAS, R.string.atalho_ajuda, TECLA, KeyEvent.KEYCODE_F1, 0),
        new Item("fechar", GRUPO_JANELAS, R.string.atalho_fechar, TECLA, KeyEvent.KEYCODE_ESCAPE, 0),
        new Item("auto_esq", GRUPO_JOGO, R.string.atalho_auto_esq, TECLA, KeyEvent.KEYCODE_F7, 0),
        new Item("auto_dir", GRUPO_JOGO, R.string.atalho_auto_dir, TECLA, KeyEvent.KEYCODE_F8, 0),
        new Item("camera", GRUPO_JOGO, R.string.atalho_camera, TECLA, KeyEvent.KEYCODE_F10, 0),
    };

    /**
     * Tiles per row in the command panel; COLUNAS_AJUSTES is the same for the settings panel.
     */
    private static final int COLUNAS = 4;
    private static final int COLUNAS_AJUSTES = 3;
    /**
     * Column key size in dp (height 26, width 46); montarGrupo records the same values in Medida
     * for the scaling pass.
     */
    private static final int TECLA_A_DP = 26;
    private static final int TECLA_L_DP = 46;
    private static final int MARGEM_COLUNA_DP = 6;
    private static final int ESPACO_DP = 4;
    /**
     * Maximum chat length enforced by the LengthFilter on campoChat.
     */
    private static final int CHAT_MAXIMO = 80;
    private static final int FOLGA_RECORTE_DP = 6; // margem extra afastando do recorte

    /**
     * Flipped by the map shortcut, cleared by the close shortcut while it is set, and reset when
     * vigia sees the player leave the world.
     */
    private boolean mapaAberto;

    /**
     * Raw state string from JogoActivity.estadoJogo, kept between runs and parsed on demand by
     * partesEstado.
     */
    private String estado = "";
    /**
     * -1 means no notice has been read yet; avisos uses this so the first notice read only records
     * its serial.
     */
    private long ultimoAviso = -1; // serial do ultimo aviso do jogo

    /**
     * Last value of state field 8; a change of this value re-runs atualizarColunas just as a world
     * transition does.
     */
    private String cena = "";
    /** Cena (campo 8) da escolha de personagem, onde ficam os botoes de personagem. */
    private static final String CENA_PERSONAGEM = "personagem";
    /**
     * Order inside a run: read world flag and state, derive the scene, react to a world change or
     * a scene change, then refresh keyboard box, code entry, highlights and notices, and finally
     * reschedule.
     */
    private final Runnable vigia = new Runnable() {
        @Override
        public void run() {
            boolean mundoAgora = false;
            try {
                // If noMundo throws, mundoAgora stays false and the run treats the player as out
                // of the world; if estadoJogo throws, estado keeps its previous value.
                mundoAgora = JogoActivity.noMundo();
                estado = JogoActivity.estadoJogo();
            } catch (Throwable ignora) {
            }
            // cena: indice [8] do estado do jogo
            String[] p = partesEstado();
            // With fewer than 9 fields the scene is "", e.g. an 8-field state
            // "1;0;1;grupo;1;1;0;0" gives an empty scene.
            String cenaAgora = (p != null && p.length >= 9) ? p[8] : "";

            if (mundoAgora != noMundo) {
                noMundo = mundoAgora;
                // Leaving the world releases held keys before closing the overlays, so no key
                // stays down in the game with no button left to lift it.
                if (!noMundo) {
                    soltarTudo();
                    mapaAberto = false;
                    fecharPainel();
                    fecharAjustes();
                    fecharChat();
                    fecharReporte();
                }
                atualizarColunas();
            }
            if (!cenaAgora.equals(cena)) {
                cena = cenaAgora;
                atualizarColunas();
            }
            atualizarTeclado();
            atualizarPedidoDeCodigo();
            atualizarEstados();
            avisos();
            // Rescheduled only at the end of the run; parar removes this pending post to stop the
            // loop.
            relogio.postDelayed(this, VIGIA_MS);
        }
    };

    // Teclas presas; travadoAntes guarda se ja estavam presas ao comecar o toque
    private final Set<String> travados = new LinkedHashSet<>();
    /**
     * Per id: whether the key was already locked at ACTION_DOWN (travadoAntes) and when that touch
     * began (desde); tocarSegurar reads both at ACTION_UP.
     */
    private final Map<String, Boolean> travadoAntes = new HashMap<>();
    private final Map<String, Long> desde = new HashMap<>();

    // Atalhos de cada coluna, na ordem escolhida
    private final Set<String> lado = new LinkedHashSet<>();
    private final Set<String> ladoDireito = new LinkedHashSet<>();

    // Views de cada atalho (id -> views), pra pintar o estado
    private final Map<String, List<View>> vistas = new HashMap<>();
    // Texto embaixo do nome de cada ladrilho do painel
    private final Map<String, TextView> dicas = new HashMap<>();

    private final LinearLayout coluna; // coluna do lado direito
    private final Redondo botaoComandos;
    private final Redondo botaoDireito;
    private final Redondo botaoTeclado;
    private final LinearLayout colunaEsquerda; // coluna do lado esquerdo
    private final Redondo botaoAjustes;
    private final LinearLayout grupoTeclas; // atalhos escolhidos (lado esquerdo)
    private final LinearLayout grupoTeclasDireita; // atalhos escolhidos (lado direito)
    private final ScrollView painel; // lista completa dos atalhos
    private final LinearLayout gradePainel;
    private final ScrollView painelAjustes; // barras + quais teclas estao em cada coluna
    private final View caixaMapa;
    private final View caixaTeclado;
    private final EditText campoChat;
    private final LinearLayout caixaChat;
    private final EditText campoReporte;
    private final LinearLayout caixaReporte;
    private final LinearLayout botoesPersonagem;

    /**
     * Step order matters: preferences are read before montarLados builds the keys, each column
     * gets a generated id before a panel uses it in a LEFT_OF or RIGHT_OF rule, and campoChat and
     * campoReporte are created before montarChat and montarReporte configure them.
     */
    ControlesJogo(Activity atividade, ViewGroup raiz) {
        this.atividade = atividade;
        this.raiz = raiz;
        this.dp = atividade.getResources().getDisplayMetrics().density;
        this.prefs = atividade.getSharedPreferences("jogo", Activity.MODE_PRIVATE);
        Kit kit = new Kit(atividade);
        this.fonte = kit.titulo;
        this.fonteNegrito = kit.tituloNegrito;

        // Migration step: only the exact old default string is replaced, so a user's own list is
        // never rewritten.
        String salvos = prefs.getString(PREF_LADO, LADO_PADRAO);
        if (LADO_ANTIGO.equals(salvos)) {
            salvos = LADO_PADRAO;
        }
        // The left set loads first; carregarLado rejects ids already present in either set, so an
        // id saved on both sides ends up only on the left.
        carregarLado(salvos, lado);
        carregarLado(prefs.getString(PREF_LADO_DIREITO, LADO_DIREITO_PADRAO), ladoDireito);

        coluna = new LinearLayout(atividade);
        coluna.setOrientation(LinearLayout.VERTICAL);
        coluna.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        botaoComandos = new Redondo(Redondo.COMANDOS); // abre/fecha o painel
        botaoDireito = new Redondo(Redondo.DIREITO);
        botaoTeclado = new Redondo(Redondo.TECLADO);
        Redondo botaoChat = new Redondo(Redondo.CHAT); // abre o campo de digitar
        Redondo botaoFalar = new Redondo(Redondo.FALAR); // segura pra falar
        Redondo botaoMapa = new Redondo(Redondo.MAPA);
        // The map button is always drawn lit; its box shows only while the map is open.
        botaoMapa.ligado = true;
        // comRotulo wraps each round button with its label and records a Medida for it, which is
        // what ajustarColuna uses to scale the box.
        View comandos = comRotulo(botaoComandos, R.string.jogo_comandos, REDONDO_DP, 8);
        caixaMapa = comRotulo(botaoMapa, R.string.jogo_fechar_mapa, REDONDO_DP, 8);
        View direito = comRotulo(botaoDireito, R.string.jogo_direito, REDONDO_DP, 8);
        View voz = comRotulo(botaoFalar, R.string.jogo_falar, REDONDO_DP, 8);
        View chat = comRotulo(botaoChat, R.string.jogo_chat_curto, REDONDO_DP, 8);
        caixaTeclado = comRotulo(botaoTeclado, R.string.jogo_teclado, REDONDO_DP, 8);
        grupoTeclasDireita = grupoDeTeclas();
        coluna.addView(comandos);
        coluna.addView(caixaMapa);
        coluna.addView(direito);
        coluna.addView(voz);
        coluna.addView(chat);
        coluna.addView(grupoTeclasDireita);
        coluna.addView(caixaTeclado);
        soNoMundo.add(comandos);
        soNoMundo.add(direito);
        soNoMundo.add(voz);
        soNoMundo.add(chat);
        // Both boxes start hidden; atualizarTeclado shows caixaTeclado only while the game has a
        // text field open and the keyboard is down.
        caixaMapa.setVisibility(View.GONE);
        caixaTeclado.setVisibility(View.GONE);
        // Push to talk sends a raw key down on ACTION_DOWN and key up on both ACTION_UP and
        // ACTION_CANCEL, so an interrupted gesture does not leave the key held; returning true
        // keeps the rest of the gesture coming to this view.
        botaoFalar.setOnTouchListener((vz, ev) -> {
            int acao = ev.getActionMasked();
            if (acao == MotionEvent.ACTION_DOWN) {
                botaoFalar.ligado = true;
                botaoFalar.invalidate();
                SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_B);
            } else if (acao == MotionEvent.ACTION_UP || acao == MotionEvent.ACTION_CANCEL) {
                botaoFalar.ligado = false;
                botaoFalar.invalidate();
                SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_B);
            }
            return true;
        });
        botaoComandos.setOnClickListener(v -> alternarPainel());
        botaoDireito.setOnTouchListener((vz, ev) -> tocarDireito(ev));
        botaoChat.setOnClickListener(v -> {
            fecharPainel();
            abrirChat();
        });
        botaoMapa.setOnClickListener(v -> usar(item("mapa")));
        // The keyboard state is re-read 350 ms after the toggle so the button reflects it without
        // waiting up to 500 ms for the next watcher run.
        botaoTeclado.setOnClickListener(v -> {
            JogoActivity.alternarTeclado();
            relogio.postDelayed(this::atualizarTeclado, 350);
        });

        RelativeLayout.LayoutParams lc = new RelativeLayout.LayoutParams(px(FAIXA_DP), RelativeLayout.LayoutParams.MATCH_PARENT);
        lc.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The generated id is required for the command panel's LEFT_OF rule below.
        coluna.setId(View.generateViewId());
        raiz.addView(coluna, lc);

        colunaEsquerda = new LinearLayout(atividade);
        colunaEsquerda.setOrientation(LinearLayout.VERTICAL);
        colunaEsquerda.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        botaoAjustes = new Redondo(Redondo.AJUSTES);
        View ajustes = comRotulo(botaoAjustes, R.string.jogo_ajustes, REDONDO_DP, 8);
        botaoAjustes.setOnClickListener(v -> alternarAjustes());
        grupoTeclas = grupoDeTeclas();
        Redondo botaoMinimizar = new Redondo(Redondo.MINIMIZAR);
        View minimizar = comRotulo(botaoMinimizar, R.string.jogo_minimizar, MINIMIZAR_DP, 7);
        botaoMinimizar.setOnClickListener(v -> JogoActivity.minimizar());
        colunaEsquerda.addView(ajustes);
        colunaEsquerda.addView(grupoTeclas); // atalhos do lado esquerdo
        colunaEsquerda.addView(minimizar);
        RelativeLayout.LayoutParams le = new RelativeLayout.LayoutParams(px(FAIXA_DP), RelativeLayout.LayoutParams.MATCH_PARENT);
        le.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        colunaEsquerda.setId(View.generateViewId());
        raiz.addView(colunaEsquerda, le);

        gradePainel = new LinearLayout(atividade);
        gradePainel.setOrientation(LinearLayout.VERTICAL);
        gradePainel.setPadding(px(10), px(8), px(10), px(10));

        painel = new ScrollView(atividade);
        painel.setBackground(caixa(0xE6060709, 0xCCDFB263, px(8)));
        painel.setVerticalScrollBarEnabled(false);
        painel.addView(gradePainel);
        painel.setVisibility(View.GONE);
        // The command panel sits between the screen's left side and the right column, full height
        // minus 10 dp at top and bottom, and scrolls when its tiles overflow.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.LEFT_OF, coluna.getId());
        lp.topMargin = px(10);
        lp.bottomMargin = px(10);
        lp.rightMargin = px(8);
        raiz.addView(painel, lp);

        painelAjustes = new ScrollView(atividade);
        painelAjustes.setBackground(caixa(0xE6060709, 0xCCDFB263, px(8)));
        painelAjustes.setVerticalScrollBarEnabled(false);
        painelAjustes.addView(montarAjustes());
        painelAjustes.setVisibility(View.GONE);
        // The settings panel is a fixed 316 dp wide, placed right of the left column and centered
        // vertically.
        RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(
                px(316), RelativeLayout.LayoutParams.WRAP_CONTENT);
        pa.addRule(RelativeLayout.RIGHT_OF, colunaEsquerda.getId());
        pa.addRule(RelativeLayout.CENTER_VERTICAL);
        pa.leftMargin = px(6);
        pa.topMargin = px(10);
        pa.bottomMargin = px(10);
        raiz.addView(painelAjustes, pa);

        // Campo e caixa do chat sao montados uma vez e so mostrados/escondidos
        campoChat = new EditText(atividade);
        caixaChat = montarChat();
        caixaChat.setVisibility(View.GONE);
        // Chat and report boxes share the same 460 dp slot at the top center; the action paths
        // close one before opening the other.
        RelativeLayout.LayoutParams lcc = new RelativeLayout.LayoutParams(px(460), RelativeLayout.LayoutParams.WRAP_CONTENT);
        lcc.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lcc.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lcc.topMargin = px(12);
        raiz.addView(caixaChat, lcc);

        campoReporte = new EditText(atividade);
        caixaReporte = montarReporte();
        caixaReporte.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lcr = new RelativeLayout.LayoutParams(px(460), RelativeLayout.LayoutParams.WRAP_CONTENT);
        lcr.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lcr.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lcr.topMargin = px(12);
        raiz.addView(caixaReporte, lcr);

        // Botoes de criar/entrar/apagar personagem, centralizados embaixo
        botoesPersonagem = new LinearLayout(atividade);
        botoesPersonagem.setOrientation(LinearLayout.HORIZONTAL);
        botoesPersonagem.setGravity(Gravity.CENTER);
        botoesPersonagem.addView(botaoGrande(R.string.personagem_criar, v -> JogoActivity.acaoJogo(ACAO_CRIAR_PERSONAGEM)));
        // "Enter" sends the Enter key, the same key digitarCodigo uses to confirm a typed code.
        botoesPersonagem.addView(botaoGrande(R.string.personagem_entrar, v -> JogoActivity.tecla(KeyEvent.KEYCODE_ENTER)));
        botoesPersonagem.addView(botaoGrande(R.string.personagem_apagar, v -> JogoActivity.acaoJogo(ACAO_APAGAR_PERSONAGEM)));
        botoesPersonagem.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lbp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lbp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lbp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lbp.bottomMargin = px(10);
        raiz.addView(botoesPersonagem, lbp);

        // So reparte as colunas quando o tamanho da raiz muda
        raiz.addOnLayoutChangeListener((vz, l, t, r, b, ol, ot, or, ob) -> {
            // Without this size check every layout pass of raiz, including passes caused by the
            // margin and padding changes made in ajustarColuna, would post another adjustment
            // pass.
            if (b - t == ob - ot && r - l == or - ol) {
                return;
            }
            // Posted rather than called so the adjustment runs after the current layout finishes
            // and sees the new width and height.
            raiz.post(this::desviarDoRecorte);
        });

        // Keys are built before the panel so montarPainel's cleanup of untagged views does not
        // touch them; right-button mode is reset in the game at startup.
        montarLados();
        montarPainel();
        JogoActivity.modoDireito(false);

        atualizarColunas();

        // Starts the polling loop; the first run happens on the next main-loop turn.
        relogio.post(vigia);
    }

    // Estatico: pode ser lido antes de os controles existirem
    static boolean imersivo(Context context) {
        return MODO_IMERSIVO.equals(context.getSharedPreferences("jogo", Activity.MODE_PRIVATE)
                .getString(PREF_MODO_BARRAS, MODO_FAIXA));
    }

    /**
     * Stops only the watcher; a keyboard recheck or delayed Enter already queued on relogio still
     * runs.
     */
    void parar() {
        relogio.removeCallbacks(vigia);
    }

    /**
     * Releases each locked key in lock order by iterating over a copy, then clears the set, turns
     * off right-button mode if it is on, and repaints all highlights.
     */
    void soltarTudo() {
        for (String id : new ArrayList<>(travados)) {
            soltar(item(id));
        }
        travados.clear();
        if (botaoDireito.ligado) {
            mostrarDireito(false);
        }
        atualizarEstados();
    }

    /**
     * Keeps an id only if it is non-empty, known in ITENS, not already in either set, and the
     * target set has fewer than MAX_LADO entries; e.g. "fechar,,mapa,xyz" yields fechar then mapa.
     * An empty saved string splits to one empty id and gives an empty set.
     */
    private void carregarLado(String salvos, Set<String> destino) {
        for (String id : salvos.split(",")) {
            if (!id.isEmpty() && item(id) != null && destino.size() < MAX_LADO
                    && !lado.contains(id) && !ladoDireito.contains(id)) {
                destino.add(id);
            }
        }
    }

    // Aviso do jogo: "serial\ntexto". Um serial novo com o app em segundo plano
    // vira notificacao; o primeiro lido so marca o serial.
    private void avisos() {
        byte[] bruto;
        try {
            // Any failure reading the notice just skips this run's notice check.
            bruto = JogoActivity.avisoJogo();
        } catch (Throwable ignora) {
            return;
        }
        if (bruto == null || bruto.length == 0) {
            return;
        }
        String texto = textoDoJogo(bruto);
        int quebra = texto.indexOf('\n');
        // A newline at index 0 means an empty serial and -1 means no newline; both are ignored.
        if (quebra <= 0) {
            return;
        }
        long serial;
        try {
            // For "17\nBoss is up" the serial is 17 and the body is "Boss is up".
            serial = Long.parseLong(texto.substring(0, quebra));
        } catch (NumberFormatException ignora) {
            return;
        }
        // The first serial ever read only sets ultimoAviso; afterwards a notice counts as new
        // whenever its serial differs from the last one, and re-reading the same serial is
        // ignored.
        boolean novo = ultimoAviso >= 0 && serial != ultimoAviso;
        ultimoAviso = serial;
        String corpo = texto.substring(quebra + 1).trim();
        // A notification is raised only for a new, non-empty body while the activity is flagged as
        // in the background.
        if (novo && JogoActivity.emSegundoPlano && !corpo.isEmpty()) {
            ServicoJogo.avisar(atividade, corpo);
        }
    }

    // UTF-8 quando valido; senao windows-1252
    private static String textoDoJogo(byte[] bruto) {
        try {
            // The strict decoder throws on any invalid UTF-8 sequence instead of substituting
            // characters, which is what lets the catch switch to the single-byte decoding.
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bruto)).toString();
        } catch (CharacterCodingException e) {
            // This String constructor does not throw; bytes with no mapping become replacement
            // characters.
            return new String(bruto, Charset.forName("windows-1252"));
        }
    }

    /**
     * Shows the left column and every right-column box except the keyboard box only in the world
     * (the map box only while the map is open), and the character buttons only in the character
     * scene, then posts a cutout pass so the items still visible are re-scaled and re-centered.
     */
    private void atualizarColunas() {
        colunaEsquerda.setVisibility(noMundo ? View.VISIBLE : View.GONE);
        for (int k = 0; k < coluna.getChildCount(); k++) {
            View filho = coluna.getChildAt(k);
            if (filho != caixaTeclado) {
                filho.setVisibility(noMundo && (filho != caixaMapa || mapaAberto) ? View.VISIBLE : View.GONE);
            }
        }
        botoesPersonagem.setVisibility(!noMundo && CENA_PERSONAGEM.equals(cena) ? View.VISIBLE : View.GONE);
        raiz.post(this::desviarDoRecorte);
    }

    /**
     * Requests from outside use their own codes: 1 toggles the command panel, 2 opens chat, 3
     * minimizes, 4 opens the report box; any other value does nothing.
     */
    void pedido(int acao) {
        if (acao == 1) {
            alternarPainel();
            return;
        }
        if (acao == 2) {
            fecharPainel();
            abrirChat();
            return;
        }
        if (acao == 3) {
            fecharPainel();
            JogoActivity.minimizar();
            return;
        }
        if (acao == 4) {
            // The report box opens only after the panel and chat are closed, since chat and report
            // share the same screen slot.
            fecharPainel();
            fecharChat();
            abrirReporte();
        }
    }

    /**
     * Dims the view to 40% and enables or disables its direct children only; grandchildren and the
     * view's own enabled flag are left alone.
     */
    private static void habilitar(View v, boolean ativo) {
        v.setAlpha(ativo ? 1f : 0.4f);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int k = 0; k < g.getChildCount(); k++) {
                g.getChildAt(k).setEnabled(ativo);
            }
        }
    }

    // === Desvio das colunas do recorte da tela ===

    private void desviarDoRecorte() {
        DisplayCutout recorte = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets insets = raiz.getRootWindowInsets();
            if (insets != null) {
                recorte = insets.getDisplayCutout();
            }
        }
        int largura = raiz.getWidth();
        int altura = raiz.getHeight();
        // Before the first layout the height is 0, so nothing is computed; the layout listener
        // triggers another pass once a size exists.
        if (altura <= 0) {
            return;
        }
        ajustarColuna(colunaEsquerda, recorte, true, largura, altura);
        ajustarColuna(coluna, recorte, false, largura, altura);
    }

    // Itens visiveis da coluna; os grupos de teclas entram tecla por tecla
    private List<View> itensDaColuna(LinearLayout col) {
        List<View> itens = new ArrayList<>();
        for (int k = 0; k < col.getChildCount(); k++) {
            View filho = col.getChildAt(k);
            if (filho.getVisibility() == View.GONE) {
                continue;
            }
            if (filho != grupoTeclas && filho != grupoTeclasDireita) {
                itens.add(filho);
            } else {
                ViewGroup g = (ViewGroup) filho;
                for (int j = 0; j < g.getChildCount(); j++) {
                    if (g.getChildAt(j).getVisibility() != View.GONE) {
                        itens.add(g.getChildAt(j));
                    }
                }
            }
        }
        return itens;
    }

    // Encolhe a coluna pra caber na altura e, se o recorte cai no meio dela,
    // abre um vao entre os itens na posicao mais proxima do centro.
    private void ajustarColuna(LinearLayout col, DisplayCutout recorte, boolean esquerda, int largura, int altura) {
        List<View> itens = itensDaColuna(col);
        int total = 0;
        for (View v : itens) {
            total += alturaDe(v);
        }
        Rect furo = null;
        if (recorte != null) {
            for (Rect r : recorte.getBoundingRects()) {
                // Only cutout rectangles within 96 dp of this column's screen edge count; several
                // matches are merged with union into one bounding box.
                if (esquerda ? r.left < px(96) : r.right > largura - px(96)) {
                    if (furo == null) {
                        furo = new Rect(r);
                        continue;
                    }
                    furo.union(r);
                }
            }
        }
        // Usable height leaves MARGEM_COLUNA_DP at top and bottom; e.g. with density 1 and a 400
        // px screen, util is 388.
        int util = altura - px(MARGEM_COLUNA_DP) * 2;
        // Scale only shrinks: total 400 and util 300 give 0.75, while a total below util keeps 1.
        float escala = total > util && total > 0 ? (float) util / total : 1f;
        int vao = furo == null ? 0 : furo.height() + px(FOLGA_RECORTE_DP) * 2;
        if (furo != null && total > 0) {
            int encolhida = Math.round(total * escala);
            int inicio = (altura - encolhida) / 2;
            // Shrinks further when the centered column would overlap the cutout and cannot fit
            // together with the gap; e.g. util 388, total 380, cutout 180 to 220, vao 40 + 12 =
            // 52: 380 + 52 > 388, so escala becomes 336 / 380, about 0.884.
            if (furo.bottom > inicio && furo.top < inicio + encolhida && encolhida + vao > util) {
                escala = Math.min(escala, (util - vao) / (float) total);
            }
        }
        // The floor applies after the gap reduction, so on very short screens the column may no
        // longer fit.
        float escalaFinal = Math.max(ESCALA_MINIMA, escala);
        int[] alturas = new int[itens.size()];
        int soma = 0;
        for (int k = 0; k < itens.size(); k++) {
            alturas[k] = Math.round(alturaDe(itens.get(k)) * escalaFinal);
            soma += alturas[k];
        }
        // Default placement centers the scaled block vertically, never above 0.
        int topo = Math.max(0, (altura - soma) / 2);
        int pulo;
        int ondePular;
        // Tries every split k from 0 to n: k = 0 places the whole block below the cutout, k = n
        // places it entirely above, and any other k puts the first k items above and the rest
        // below, separated by the gap.
        if (furo != null && furo.bottom > topo && furo.top < topo + soma) {
            int acima = furo.top - px(FOLGA_RECORTE_DP);
            int abaixo = furo.bottom + px(FOLGA_RECORTE_DP);
            int melhor = Integer.MAX_VALUE;
            pulo = 0;
            int acumulado = 0;
            ondePular = -1;
            for (int k = 0; k <= itens.size(); k++) {
                if (k > 0) {
                    acumulado += alturas[k - 1];
                }
                int resto = soma - acumulado;
                // inicio is the block's top and fim its bottom for this split; e.g. for a middle
                // split, inicio = acima minus the height of the items above, fim = height of the
                // rest plus abaixo.
                int inicio = k > 0 ? acima - acumulado : abaixo;
                int fim = k < itens.size() ? resto + abaixo : acima;
                // Only splits that keep the block fully on screen are candidates; among them the
                // one whose midpoint is nearest the screen's midpoint wins.
                if (inicio >= 0 && fim <= altura) {
                    int desvio = Math.abs((inicio + fim) / 2 - altura / 2);
                    if (desvio < melhor) {
                        // Only a middle split needs a top margin on item k; for k = 0 or k = n the
                        // new topo alone moves the block clear of the cutout.
                        ondePular = k > 0 && k < itens.size() ? k : -1;
                        pulo = abaixo - acima;
                        melhor = desvio;
                        topo = inicio;
                    }
                }
            }
        } else {
            ondePular = -1;
            pulo = 0;
        }
        // If no candidate fits, topo stays centered and no gap is opened.
        for (int k = 0; k < itens.size(); k++) {
            View v = itens.get(k);
            if (!(v.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
                continue;
            }
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
            Medida medida = medidas.get(v);
            int cima = k == ondePular ? pulo : 0;
            // With the pivot at the top, an item's layout still takes its unscaled content height,
            // so the bottom margin becomes the scaled slot minus that height; e.g. content 26,
            // margin 4, scale 0.8: slot round(30 × 0.8) = 24, margin 24 − 26 = −2. Items with no
            // Medida keep their own margin.
            int baixo = medida == null ? lp.bottomMargin : alturas[k] - medida.conteudo;
            // Params are set only when a value changes, because each setLayoutParams requests a
            // new layout.
            if (lp.topMargin != cima || lp.bottomMargin != baixo) {
                lp.topMargin = cima;
                lp.bottomMargin = baixo;
                v.setLayoutParams(lp);
            }
            if (medida != null) {
                // Scaling around the top-center point keeps items centered in the column and
                // matches the negative bottom margin computed above.
                v.setPivotX(medida.largura / 2f);
                v.setPivotY(0f);
            }
            v.setScaleX(escalaFinal);
            v.setScaleY(escalaFinal);
        }
        // The top padding places the block; the bottom padding is always reset to 0.
        if (col.getPaddingTop() != topo) {
            col.setPadding(col.getPaddingLeft(), topo, col.getPaddingRight(), 0);
        }
    }

    /**
     * Items with a Medida use their recorded unscaled sizes, because ajustarColuna overwrites
     * those views' bottom margins and reading them back would feed the previous scale into the
     * next pass.
     */
    private int alturaDe(View v) {
        Medida medida = medidas.get(v);
        if (medida != null) {
            return medida.conteudo + medida.margem;
        }
        int altura = v.getHeight();
        // A view not laid out yet is measured with width at most FAIXA_DP and unbounded height.
        if (altura <= 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(px(FAIXA_DP), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            altura = v.getMeasuredHeight();
        }
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        return altura + (lp instanceof ViewGroup.MarginLayoutParams
                ? ((ViewGroup.MarginLayoutParams) lp).bottomMargin : 0);
    }

    /**
     * The keyboard box shows only while the game has a text field active and the soft keyboard is
     * hidden; a visibility change reposts the cutout pass because the column height changed.
     */
    private void atualizarTeclado() {
        boolean visivel = JogoActivity.campoDeTextoAtivo()
                && !JogoActivity.tecladoVisivel();
        if ((caixaTeclado.getVisibility() == View.VISIBLE) != visivel) {
            caixaTeclado.setVisibility(visivel ? View.VISIBLE : View.GONE);
            raiz.post(this::desviarDoRecorte);
        }
        // The keyboard button is lit exactly while the keyboard is visible; it is repainted only
        // when that value changes.
        boolean ligado = JogoActivity.tecladoVisivel();
        if (botaoTeclado.ligado != ligado) {
            botaoTeclado.ligado = ligado;
            botaoTeclado.invalidate();
        }
    }

    private void atualizarPedidoDeCodigo() {
        String[] p = partesEstado();
        // o jogo avisa com o 8o campo = "1" enquanto pede o codigo
        boolean pedindo = noMundo && p != null && p.length >= 8 && "1".equals(p[7]);

        // Renova o codigo com antecedencia enquanto esta no mundo
        if (noMundo && Mfa.codigoValido().isEmpty() && Mfa.vale() && Mfa.velho()) {
            Mfa.atualizar(atividade, null);
        }

        // Acts only when the request flag changes; resetting codigoDigitado lets a later request
        // type a code again.
        if (pedindo != pedindoCodigo) {
            pedindoCodigo = pedindo;
            codigoDigitado = false;
            // digita o codigo sozinho no campo e confirma
            if (pedindo && Mfa.vale()) {
                String codigo = Mfa.codigoValido();
                if (!codigo.isEmpty()) {
                    digitarCodigo(codigo);
                } else {
                    // When no code is ready, the refresh callback types one only if the request is
                    // still open, nothing was typed yet and the code it returns is non-empty.
                    Mfa.atualizar(atividade, (cod, sucesso, novo) -> {
                        if (pedindoCodigo && !codigoDigitado && !cod.isEmpty()) {
                            digitarCodigo(cod);
                        }
                    });
                }
            }
        }
    }

    /**
     * Types the code at most once per request, then sends Enter after 450 ms, but only if the
     * game is still asking at that moment.
     */
    private void digitarCodigo(String codigo) {
        if (codigoDigitado) {
            return;
        }
        codigoDigitado = true;
        JogoActivity.digitarTexto(codigo);
        relogio.postDelayed(() -> {
            if (pedindoCodigo) {
                JogoActivity.tecla(KeyEvent.KEYCODE_ENTER);
            }
        }, 450);
    }

    /**
     * Declared here but initialized before the constructor body runs, like all field initializers,
     * so vigia can read them from its first run.
     */
    private boolean codigoDigitado;
    private boolean pedindoCodigo;

    /**
     * Converts dp to pixels rounding to nearest; e.g. density 2.75 and 34 dp give 93.5 + 0.5,
     * truncated to 94.
     */
    private int px(float valorDp) {
        return (int) (valorDp * dp + 0.5f);
    }

    /**
     * Linear search over ITENS; returns null for an unknown id, which carregarLado, montarGrupo,
     * usar and soltar all check for.
     */
    private static Item item(String id) {
        for (Item i : ITENS) {
            if (i.id.equals(id)) {
                return i;
            }
        }
        return null;
    }

    // Botao redondo com o rotulo abaixo
    private View comRotulo(Redondo botao, int textoId, int tamanhoDp, int letraDp) {
        LinearLayout l = new LinearLayout(atividade);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setGravity(Gravity.CENTER_HORIZONTAL);
        l.addView(botao, new LinearLayout.LayoutParams(px(tamanhoDp), px(tamanhoDp)));
        TextView rotulo = new TextView(atividade);
        rotulo.setText(textoId);
        rotulo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, letraDp);
        rotulo.setTypeface(fonteNegrito);
        rotulo.setTextColor(OURO_CLARO);
        rotulo.setShadowLayer(3 * dp, 0, 0, 0xFF000000);
        rotulo.setGravity(Gravity.CENTER);
        rotulo.setSingleLine(true);
        rotulo.setIncludeFontPadding(false);
        rotulo.setAutoSizeTextTypeUniformWithConfiguration(5, letraDp, 1, 1);
        int alturaRotulo = letraDp + 4;
        l.addView(rotulo, new LinearLayout.LayoutParams(px(54), px(alturaRotulo)));
        botao.setContentDescription(atividade.getString(textoId));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = px(6);
        l.setLayoutParams(lp);
        medidas.put(l, new Medida(px(tamanhoDp) + px(alturaRotulo), px(6), px(54)));
        return l;
    }

    /**
     * Vertical holder for one column's chosen keys; child drawing is not clipped to the holder's
     * bounds.
     */
    private LinearLayout grupoDeTeclas() {
        LinearLayout g = new LinearLayout(atividade);
        g.setOrientation(LinearLayout.VERTICAL);
        g.setGravity(Gravity.CENTER_HORIZONTAL);
        g.setClipChildren(false);
        return g;
    }

    /**
     * Column key: text auto-sizes between 6 and 9 dp and is cut with an ellipsis; the rounded
     * background here is replaced by atualizarEstados on each state refresh.
     */
    private TextView tecla(int textoId) {
        TextView b = new TextView(atividade);
        b.setText(textoId);
        b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9); // teto do auto-size
        b.setIncludeFontPadding(false);
        b.setAutoSizeTextTypeUniformWithConfiguration(6, 9, 1, 1);
        b.setTypeface(fonteNegrito);
        b.setTextColor(OURO_CLARO);
        b.setGravity(Gravity.CENTER);
        b.setSingleLine(true);
        b.setEllipsize(TextUtils.TruncateAt.END);
        b.setPadding(px(3), 0, px(3), 0);
        b.setContentDescription(atividade.getString(textoId));
        b.setBackground(caixa(FUNDO, 0xCCDFB263, px(13)));
        return b;
    }

    // Botao cheio pros atalhos de criar/entrar/apagar personagem.
    private View botaoGrande(int textoId, View.OnClickListener clique) {
        TextView b = new TextView(atividade);
        b.setText(textoId);
        b.setTextSize(15);
        b.setTypeface(fonteNegrito);
        b.setTextColor(OURO_CLARO);
        b.setGravity(Gravity.CENTER);
        b.setBackground(caixa(0xE6060709, 0xCCDFB263, px(8)));
        b.setContentDescription(atividade.getString(textoId));
        b.setOnClickListener(clique);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px(124), px(48));
        lp.setMargins(px(6), 0, px(6), 0);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Rounded box with a fill and a border at least 1 px wide, so the border stays visible on
     * low-density screens.
     */
    private GradientDrawable caixa(int cor, int borda, float raio) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(cor);
        g.setStroke(Math.max(1, px(1.2f)), borda);
        g.setCornerRadius(raio);
        return g;
    }

    /**
     * Appends to the id's list, creating it the first time; one id can collect both a column key
     * and a panel tile.
     */
    private void registrar(String id, View v) {
        List<View> lista = vistas.get(id);
        if (lista == null) {
            lista = new ArrayList<>();
            vistas.put(id, lista);
        }
        lista.add(v);
    }

    // Tira dos registros as views que estao (direta ou indiretamente) no grupo
    private void esquecer(ViewGroup grupo) {
        // Matches keys placed directly in the group or one level below it; this must run before
        // removeAllViews, which clears the parents it relies on.
        for (List<View> lista : vistas.values()) {
            for (int k = lista.size() - 1; k >= 0; k--) {
                View v = lista.get(k);
                if (v.getParent() == grupo
                        || v.getParent() != null && v.getParent().getParent() == grupo) {
                    lista.remove(k);
                }
            }
        }
    }

    // === Montagem dos lados + do painel ===

    private void montarLados() {
        // Rebuilds both columns from the sets, then refreshes visibility and the lit state of the
        // new keys.
        montarGrupo(grupoTeclas, lado);
        montarGrupo(grupoTeclasDireita, ladoDireito);
        atualizarColunas();
        atualizarEstados();
    }

    /**
     * Clears registrations and views, then adds one key per id in set order; unknown ids are
     * skipped.
     */
    private void montarGrupo(LinearLayout g, Set<String> ids) {
        esquecer(g);
        g.removeAllViews();
        for (String id : ids) {
            Item i = item(id);
            if (i == null) {
                continue;
            }
            int nome;
            // skill and fechar use shorter label strings in the narrow columns; all other ids
            // reuse the panel label.
            if (i.id.equals("skill")) {
                nome = R.string.atalho_skill_curto;
            } else if (i.id.equals("fechar")) {
                nome = R.string.atalho_fechar_curto;
            } else {
                nome = i.rotulo;
            }
            TextView b = tecla(nome);
            // The tag marks a column key: montarPainel keeps tagged views when it clears panel
            // tiles, and atualizarEstados picks the style from it.
            b.setTag(Boolean.TRUE); // tecla de coluna, nao ladrilho do painel
            // Hold keys use the raw touch listener so press and release follow the finger; other
            // types act on click.
            if (i.tipo == SEGURAR) {
                b.setOnTouchListener((vz, ev) -> tocarSegurar(i, ev));
            } else {
                b.setOnClickListener(v -> usar(i));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px(TECLA_L_DP), px(TECLA_A_DP));
            lp.bottomMargin = px(ESPACO_DP);
            g.addView(b, lp);
            medidas.put(b, new Medida(px(TECLA_A_DP), px(ESPACO_DP), px(TECLA_L_DP)));
            registrar(i.id, b);
        }
    }

    // === Painel completo ===

    private void montarPainel() {
        // os ladrilhos antigos do painel saem dos registros; as teclas das colunas ficam
        for (List<View> lista : vistas.values()) {
            // Panel tiles carry no tag, so this drops only their stale registrations before the
            // grid is rebuilt; column keys keep theirs.
            lista.removeIf(v -> v.getTag() == null);
        }
        gradePainel.removeAllViews();
        dicas.clear();
        TextView titulo = new TextView(atividade);
        titulo.setText(R.string.jogo_comandos);
        titulo.setTypeface(fonteNegrito);
        titulo.setTextSize(13);
        titulo.setTextColor(OURO_CLARO);
        titulo.setGravity(Gravity.CENTER);
        gradePainel.addView(titulo);

        TextView dica = new TextView(atividade);
        dica.setText(R.string.atalhos_dica);
        dica.setTypeface(fonte);
        dica.setTextSize(10);
        dica.setTextColor(FOSCO);
        dica.setGravity(Gravity.CENTER);
        dica.setPadding(0, 0, 0, px(ESPACO_DP));
        gradePainel.addView(dica);

        // One labeled section per group in GRUPOS order, with rows of COLUNAS tiles; e.g. 5 window
        // shortcuts give a row of 4 and a row of 1.
        for (int grupo : GRUPOS) {
            gradePainel.addView(rotuloDeGrupo(grupo));
            LinearLayout linha = null;
            int n = 0;
            for (Item i : ITENS) {
                if (i.grupo != grupo) {
                    continue;
                }
                // n counts only the items of the current group, so every group starts a fresh row.
                if (n % COLUNAS == 0) {
                    linha = new LinearLayout(atividade);
                    linha.setOrientation(LinearLayout.HORIZONTAL);
                    gradePainel.addView(linha);
                }
                n++;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px(88), px(38));
                lp.setMargins(px(2), px(2), px(2), px(2));
                linha.addView(ladrilho(i), lp);
            }
        }
        atualizarEstados();
    }

    private TextView rotuloDeGrupo(int textoId) {
        TextView t = new TextView(atividade);
        t.setText(textoId);
        t.setTypeface(fonteNegrito);
        t.setTextSize(10);
        t.setTextColor(OURO);
        t.setPadding(px(3), px(6), 0, px(2));
        return t;
    }

    private TextView nota(CharSequence texto) {
        TextView t = new TextView(atividade);
        t.setText(texto);
        t.setTypeface(fonte);
        t.setTextSize(9);
        t.setTextColor(FOSCO);
        t.setPadding(px(3), px(2), 0, px(4));
        return t;
    }

    /**
     * Painel dos ajustes: modo das barras no topo + em que coluna fica cada tecla.
     */
    private View montarAjustes() {
        LinearLayout l = new LinearLayout(atividade);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(px(12), px(8), px(12), px(10));

        TextView titulo = new TextView(atividade);
        titulo.setText(R.string.jogo_ajustes);
        titulo.setTypeface(fonteNegrito);
        titulo.setTextSize(13);
        titulo.setTextColor(OURO_CLARO);
        titulo.setGravity(Gravity.CENTER);
        l.addView(titulo);

        l.addView(rotuloDeGrupo(R.string.ajustes_barras));
        LinearLayout modos = new LinearLayout(atividade);
        modos.setOrientation(LinearLayout.HORIZONTAL);
        modos.addView(ladrilhoBarras(R.string.ajustes_faixa, false));
        modos.addView(ladrilhoBarras(R.string.ajustes_imersivo, true));
        l.addView(modos);
        l.addView(nota(atividade.getString(R.string.ajustes_imersivo_dica)));
        l.addView(nota(atividade.getString(R.string.ajustes_vale_proxima)));

        l.addView(rotuloDeGrupo(R.string.ajustes_teclas));
        l.addView(nota(atividade.getString(R.string.ajustes_teclas_dica, MAX_LADO)));
        // Same grid as the panel with COLUNAS_AJUSTES per row; the count restarts for each group,
        // but no group label is added here.
        for (int grupo : GRUPOS) {
            LinearLayout linha = null;
            int n = 0;
            for (Item i : ITENS) {
                if (i.grupo != grupo) {
                    continue;
                }
                if (n % COLUNAS_AJUSTES == 0) {
                    linha = new LinearLayout(atividade);
                    linha.setOrientation(LinearLayout.HORIZONTAL);
                    l.addView(linha);
                }
                n++;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, px(REDONDO_DP), 1);
                lp.setMargins(px(2), px(2), px(2), px(2));
                linha.addView(ladrilhoLado(i), lp);
            }
            // completa a ultima linha com espacos pra manter a largura dos ladrilhos
            int r = n % COLUNAS_AJUSTES;
            while (linha != null && r > 0 && r < COLUNAS_AJUSTES) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, px(REDONDO_DP), 1);
                lp.setMargins(px(2), px(2), px(2), px(2));
                linha.addView(new View(atividade), lp);
                r++;
            }
        }

        // Both refreshes depend on the tile lists and maps filled during this build;
        // ladrilhosBarras already exists because field initializers run before the constructor
        // body.
        atualizarBarras();
        atualizarLadrilhosLado();
        return l;
    }

    /**
     * Ladrilho de escolha de modo das barras: so grava a preferencia, que vale
     * a partir da proxima vez.
     */
    private View ladrilhoBarras(int textoId, boolean este) {
        TextView b = new TextView(atividade);
        b.setText(textoId);
        b.setTypeface(fonteNegrito);
        b.setTextSize(10);
        b.setTextColor(OURO_CLARO);
        b.setGravity(Gravity.CENTER);
        // The Boolean tag records which mode this tile stands for, and atualizarBarras compares it
        // with the stored mode.
        b.setTag(este);
        b.setOnClickListener(v -> {
            // The preference is written asynchronously with apply; the running layout does not
            // change.
            prefs.edit().putString(PREF_MODO_BARRAS, este ? MODO_IMERSIVO : MODO_FAIXA).apply();
            atualizarBarras();
            Toast.makeText(atividade, R.string.ajustes_vale_proxima, Toast.LENGTH_SHORT).show();
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, px(REDONDO_DP + 6), 1);
        lp.setMargins(px(2), px(2), px(2), px(2));
        b.setLayoutParams(lp);
        ladrilhosBarras.add(b);
        return b;
    }

    private final List<View> ladrilhosBarras = new ArrayList<>();

    /**
     * Reads the stored mode each time and lights exactly the tile whose tag matches it.
     */
    private void atualizarBarras() {
        boolean salvo = imersivo(atividade);
        for (View v : ladrilhosBarras) {
            boolean sou = Boolean.TRUE.equals(v.getTag());
            v.setBackground(caixa(sou == salvo ? ACESO : LADRILHO, sou == salvo ? OURO_CLARO : 0x66DFB263, px(5)));
        }
    }

    // Ladrilho do painel de ajustes: o nome no centro, a coluna no canto
    private final Map<String, TextView> marcasLado = new HashMap<>();
    private final Map<String, View> ladrilhosLado = new HashMap<>();

    /**
     * Settings tile: the name fills the frame and a small mark in the top-end corner shows the
     * column; tiles and marks are indexed by id for atualizarLadrilhosLado.
     */
    private View ladrilhoLado(Item i) {
        FrameLayout f = new FrameLayout(atividade);
        TextView nome = new TextView(atividade);
        nome.setText(i.rotulo);
        nome.setTypeface(fonteNegrito);
        nome.setTextSize(9);
        nome.setTextColor(OURO_CLARO);
        nome.setSingleLine(true);
        nome.setEllipsize(TextUtils.TruncateAt.END);
        nome.setGravity(Gravity.CENTER);
        nome.setPadding(px(4), 0, px(4), 0);
        f.addView(nome, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        TextView marca = new TextView(atividade);
        marca.setTypeface(fonteNegrito);
        marca.setTextSize(7);
        marca.setTextColor(0xFFFFFFFF);
        marca.setIncludeFontPadding(false);
        marca.setPadding(px(2), px(1), px(3), 0);
        f.addView(marca, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        f.setContentDescription(atividade.getString(i.rotulo));
        f.setOnClickListener(v -> trocarLado(i));
        marcasLado.put(i.id, marca);
        ladrilhosLado.put(i.id, f);
        return f;
    }

    /**
     * Marks each tile with the left or right label, or clears it, and lights tiles that are in
     * either column.
     */
    private void atualizarLadrilhosLado() {
        for (Item i : ITENS) {
            View f = ladrilhosLado.get(i.id);
            TextView marca = marcasLado.get(i.id);
            if (f == null || marca == null) {
                continue;
            }
            boolean esq = lado.contains(i.id), dir = ladoDireito.contains(i.id);
            if (esq) {
                marca.setText(R.string.lado_esquerda_curto);
            } else if (dir) {
                marca.setText(R.string.lado_direita_curto);
            } else {
                marca.setText("");
            }
            f.setBackground(caixa(esq || dir ? ACESO : LADRILHO, esq || dir ? OURO_CLARO : 0x66DFB263, px(5)));
        }
    }

    // Esquerda -> direita -> nenhuma -> esquerda, um clique por passo
    private void trocarLado(Item i) {
        // From the left, an item moves to the right if there is room; if the right side is full it
        // drops out entirely and is released if locked.
        if (lado.contains(i.id)) {
            lado.remove(i.id);
            if (ladoDireito.size() < MAX_LADO) {
                ladoDireito.add(i.id);
            } else {
                soltarSeTravado(i);
            }
        } else if (ladoDireito.contains(i.id)) {
            ladoDireito.remove(i.id);
            soltarSeTravado(i);
        } else if (lado.size() < MAX_LADO) {
            lado.add(i.id);
        } else if (ladoDireito.size() < MAX_LADO) {
            ladoDireito.add(i.id);
        } else {
            Toast.makeText(atividade,
                    atividade.getString(R.string.teclas_maximo, MAX_LADO),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        salvarLados();
    }

    /**
     * Removing a locked key from every column would leave its key down with no button to lift it,
     * so it is released here.
     */
    private void soltarSeTravado(Item i) {
        if (travados.remove(i.id)) {
            soltar(i);
        }
    }

    /**
     * Saves both lists, then rebuilds columns, the command panel and the settings marks so all
     * three views show the new assignment.
     */
    private void salvarLados() {
        prefs.edit()
                .putString(PREF_LADO, TextUtils.join(",", lado))
                .putString(PREF_LADO_DIREITO, TextUtils.join(",", ladoDireito))
                .apply();
        montarLados();
        montarPainel();
        atualizarLadrilhosLado();
    }

    // Ladrilho do painel: o nome em destaque, a dica embaixo
    private View ladrilho(Item i) {
        FrameLayout f = new FrameLayout(atividade);

        LinearLayout l = new LinearLayout(atividade);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setGravity(Gravity.CENTER);

        TextView nome = new TextView(atividade);
        nome.setText(i.rotulo);
        nome.setTypeface(fonteNegrito);
        nome.setTextSize(10);
        nome.setTextColor(OURO_CLARO);
        nome.setSingleLine(true);
        nome.setEllipsize(TextUtils.TruncateAt.END);
        nome.setGravity(Gravity.CENTER);

        TextView dica = new TextView(atividade);
        dica.setTypeface(fonte);
        dica.setTextSize(8);
        dica.setTextColor(FOSCO);
        dica.setSingleLine(true);
        dica.setEllipsize(TextUtils.TruncateAt.END);
        dica.setGravity(Gravity.CENTER);

        dica.setText(dicaFixa(i));
        l.addView(nome);
        l.addView(dica);
        f.addView(l, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        f.setContentDescription(atividade.getString(i.rotulo));
        // Hold keys toggle their lock and leave the panel open; any other shortcut closes the
        // panel first and then acts.
        f.setOnClickListener(v -> {
            if (i.tipo == SEGURAR) {
                alternarTrava(i);
            } else {
                fecharPainel();
                usar(i);
            }
        });

        registrar(i.id, f);
        dicas.put(i.id, dica);
        return f;
    }

    // Dica do ladrilho que nao depende do estado: o texto fixo ou a tecla
    private String dicaFixa(Item i) {
        if (i.dica != 0) {
            return atividade.getString(i.dica);
        }
        return i.tipo == TECLA ? nomeDaTecla(i.codigo) : "";
    }

    // === Acao dos atalhos ===

    private void usar(Item i) {
        if (i == null) {
            return;
        }
        // The map shortcut flips mapaAberto and still sends its key below, so the game's own map
        // toggles at the same time.
        if (i.id.equals("mapa")) {
            mapaAberto = !mapaAberto;
            atualizarColunas();
        } else if (i.id.equals("fechar") && mapaAberto) {
            // ESC tambem fecha o mapa
            mapaAberto = false;
            atualizarColunas();
        }
        if (i.tipo == TECLA) {
            JogoActivity.tecla(i.codigo);
        } else if (i.tipo == ACAO && i.codigo == ACAO_MINIMIZAR) {
            fecharPainel();
            JogoActivity.minimizar();
        } else if (i.tipo == ACAO) {
            JogoActivity.acaoJogo(i.codigo);
        }
    }

    /**
     * Hold keys go straight to SDL as raw key down and up, unlike TECLA items, which use
     * JogoActivity.tecla.
     */
    private void apertar(Item i) {
        SDLActivity.onNativeKeyDown(i.codigo);
    }

    private void soltar(Item i) {
        if (i != null) {
            SDLActivity.onNativeKeyUp(i.codigo);
        }
    }

    /**
     * A click flips the lock: a locked key is released and unlocked, an unlocked one is locked and
     * pressed.
     */
    private void alternarTrava(Item i) {
        if (travados.remove(i.id)) {
            soltar(i);
        } else {
            travados.add(i.id);
            apertar(i);
        }
        atualizarEstados();
    }

    // Toque curto = liga/desliga; toque longo = segura enquanto o dedo estiver
    // na tecla.
    private boolean tocarSegurar(Item i, MotionEvent ev) {
        int acao = ev.getActionMasked();
        // On touch down an unlocked key is pressed and locked at once; the prior lock state and
        // start time are saved for the decision at release.
        if (acao == MotionEvent.ACTION_DOWN) {
            boolean jaTravado = travados.contains(i.id);
            travadoAntes.put(i.id, jaTravado);
            desde.put(i.id, SystemClock.uptimeMillis());
            if (!jaTravado) {
                travados.add(i.id);
                apertar(i);
            }
            atualizarEstados();
        } else if (acao == MotionEvent.ACTION_UP || acao == MotionEvent.ACTION_CANCEL) {
            Long dado = desde.get(i.id);
            boolean manter = Boolean.TRUE.equals(travadoAntes.get(i.id));
            // Tap under 280 ms on an unlocked key: manter goes from false to true and the key
            // stays locked. Long press: manter stays false and the key is released. Tap on a
            // locked key: true becomes false and it is released. Long press on a locked key keeps
            // it locked. CANCEL never counts as a tap.
            if (acao == MotionEvent.ACTION_UP
                    && dado != null && SystemClock.uptimeMillis() - dado < TOQUE_CURTO_MS) {
                manter = !manter;
            }
            if (!manter && travados.remove(i.id)) {
                soltar(i);
            }
            atualizarEstados();
        }
        return true;
    }

    // Estado do jogo: 0 mic, 1 som, 2 canal ligado, 3 canal, 4-6 servicos
    // (ia, loja, live), 7 pedindo codigo, 8 cena. Menos de 7 campos = sem estado.
    private String[] partesEstado() {
        String bruto = this.estado == null ? "" : this.estado;
        // The -1 limit keeps trailing empty fields, so "1;0;;;;;" still counts as 7 fields; fewer
        // than 7 gives null and all state-driven overrides are skipped.
        String[] p = bruto.split(";", -1);
        return p.length >= 7 ? p : null;
    }

    /**
     * Default lit state comes from travados; when state fields exist, some ids take lit or enabled
     * status from them instead, and services reported off are dimmed to 40% and disabled.
     */
    private void atualizarEstados() {
        String[] p = partesEstado();
        for (Item i : ITENS) {
            List<View> frames = vistas.get(i.id);
            if (frames == null) {
                continue;
            }
            boolean on = travados.contains(i.id);
            boolean ativo = true;
            if (p != null) {
                if (i.id.equals("mic")) {
                    on = "1".equals(p[0]);
                    ativo = true;
                } else if (i.id.equals("som")) {
                    on = "1".equals(p[1]);
                    ativo = true;
                } else if (i.id.equals("ia")) {
                    ativo = "1".equals(p[4]);
                } else if (i.id.equals("loja")) {
                    ativo = "1".equals(p[5]);
                } else if (i.id.equals("live")) {
                    ativo = "1".equals(p[6]);
                }
            }
            // The ctrl key uses red instead of the usual lit color.
            int aceso = i.id.equals("ctrl") ? VERMELHO : ACESO;
            for (View v : frames) {
                // tag != null: tecla das colunas; tag == null: ladrilho do painel
                boolean daColuna = v.getTag() != null;
                // Column keys use the translucent fill with a 16 dp radius, panel tiles the tile
                // fill with 5 dp; when lit, both use the lit color and a light border.
                v.setBackground(caixa(on ? aceso : daColuna ? FUNDO : LADRILHO,
                        on ? OURO_CLARO : daColuna ? 0xCCDFB263 : 0x66DFB263,
                        daColuna ? px(16) : px(5)));
                v.setAlpha(ativo ? 1f : 0.4f);
                v.setEnabled(ativo);
            }
            TextView dica = dicas.get(i.id);
            // Panel hints change only when state fields exist; otherwise the fixed hint from
            // dicaFixa remains.
            if (dica != null && p != null) {
                if (i.id.equals("mic") || i.id.equals("som")) {
                    dica.setText(on ? R.string.estado_ligado : R.string.estado_desligado);
                } else if (i.id.equals("canal")) {
                    dica.setText(nomeCanal(p[3], "1".equals(p[2])));
                }
            }
        }
    }

    /**
     * An off channel always shows "off"; codes other than "grupo" and "guild", including an empty
     * one, fall back to the open-channel text.
     */
    private String nomeCanal(String codigo, boolean ligado) {
        if (!ligado) {
            return atividade.getString(R.string.estado_desligado);
        }
        if ("grupo".equals(codigo)) {
            return atividade.getString(R.string.canal_grupo);
        }
        if ("guild".equals(codigo)) {
            return atividade.getString(R.string.canal_guild);
        }
        return atividade.getString(R.string.canal_livre);
    }

    // Nome curto da tecla a partir do codigo de tecla do Android
    private static String nomeDaTecla(int codigo) {
        // Key codes map by offset: e.g. 137 − 130 gives F7, and 41 + 36 = 77 gives 'M'; codes
        // outside these ranges yield an empty hint.
        if (codigo >= KeyEvent.KEYCODE_F1 && codigo <= KeyEvent.KEYCODE_F12) {
            return "F" + (codigo - 130); // F1..F12 = 131..142
        }
        if (codigo == KeyEvent.KEYCODE_MOVE_HOME) {
            return "Home";
        }
        if (codigo == KeyEvent.KEYCODE_ESCAPE) {
            return "Esc";
        }
        if (codigo >= KeyEvent.KEYCODE_A && codigo <= KeyEvent.KEYCODE_Z) {
            return String.valueOf((char) (codigo + 36)); // 29..54 = A..Z
        }
        return "";
    }

    // === Comportamento dos redondos e do chat ===

    private void alternarPainel() {
        // Opening the command panel closes the settings panel so both are never open together, and
        // refreshes highlights so tiles show the current state.
        boolean abrir = painel.getVisibility() != View.VISIBLE;
        if (abrir) {
            fecharAjustes();
        }
        painel.setVisibility(abrir ? View.VISIBLE : View.GONE);
        botaoComandos.ligado = abrir;
        botaoComandos.invalidate();
        if (abrir) {
            atualizarEstados();
        }
    }

    /**
     * No-op when already closed, so callers can use it freely before other actions.
     */
    private void fecharPainel() {
        if (painel.getVisibility() != View.VISIBLE) {
            return;
        }
        painel.setVisibility(View.GONE);
        botaoComandos.ligado = false;
        botaoComandos.invalidate();
    }

    /**
     * Same toggle for the settings panel; opening it refreshes the mode tiles and column marks.
     */
    private void alternarAjustes() {
        boolean abrir = painelAjustes.getVisibility() != View.VISIBLE;
        if (abrir) {
            fecharPainel(); // os dois paineis nunca abertos ao mesmo tempo
        }
        painelAjustes.setVisibility(abrir ? View.VISIBLE : View.GONE);
        botaoAjustes.ligado = abrir;
        botaoAjustes.invalidate();
        if (abrir) {
            atualizarBarras();
            atualizarLadrilhosLado();
        }
    }

    private void fecharAjustes() {
        painelAjustes.setVisibility(View.GONE);
        botaoAjustes.ligado = false;
        botaoAjustes.invalidate();
    }

    // Modo direito ligado enquanto o dedo estiver no botao
    private boolean tocarDireito(MotionEvent ev) {
        // Only down, up and cancel change the mode; moves and other actions are still consumed so
        // the gesture stays with this button.
        boolean on;
        int acao = ev.getActionMasked();
        if (acao == MotionEvent.ACTION_DOWN) {
            on = true;
        } else if (acao == MotionEvent.ACTION_UP || acao == MotionEvent.ACTION_CANCEL) {
            on = false;
        } else {
            return true;
        }
        mostrarDireito(on);
        return true;
    }

    /**
     * Keeps the button's look and the game's right-button mode in step; soltarTudo calls it to
     * turn the mode off.
     */
    private void mostrarDireito(boolean on) {
        botaoDireito.ligado = on;
        botaoDireito.invalidate();
        JogoActivity.modoDireito(on);
    }

    // === Caixa do chat ===

    private LinearLayout montarChat() {
        LinearLayout l = new LinearLayout(atividade);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        l.setBackground(caixa(0xEE060709, 0xCCDFB263, px(8)));
        l.setPadding(px(10), px(4), px(6), px(4));
        // clicavel: toques na caixa nao passam pro jogo
        l.setClickable(true);

        campoChat.setSingleLine(true);
        campoChat.setHint(R.string.jogo_chat_dica);
        campoChat.setHintTextColor(FOSCO);
        campoChat.setTextColor(0xFFFFFFFF);
        campoChat.setTextSize(15);
        campoChat.setBackground(null);
        campoChat.setPadding(px(4), px(6), px(4), px(6));
        campoChat.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CHAT_MAXIMO)});
        campoChat.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        campoChat.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        campoChat.setOnEditorActionListener((vz, acao, ev) -> {
            // Sends on the keyboard's send or done action, or on a hardware Enter key down; any
            // other action returns false and gets the default handling.
            boolean enterFisico = ev != null && ev.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && ev.getAction() == KeyEvent.ACTION_DOWN;
            boolean alvo = acao == EditorInfo.IME_ACTION_SEND
                    || acao == EditorInfo.IME_ACTION_DONE || enterFisico;
            if (!alvo) {
                return false;
            }
            enviarChat();
            return true;
        });
        l.addView(campoChat, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        l.addView(acaoChat(R.string.jogo_chat_enviar, OURO_CLARO, v -> enviarChat()));
        l.addView(acaoChat(R.string.jogo_chat_fechar, FOSCO, v -> fecharChat()));
        return l;
    }

    /**
     * Text-only button shared by the chat and report boxes.
     */
    private TextView acaoChat(int textoId, int cor, View.OnClickListener clique) {
        TextView b = new TextView(atividade);
        b.setText(textoId);
        b.setTypeface(fonteNegrito);
        b.setTextSize(13);
        b.setTextColor(cor);
        b.setGravity(Gravity.CENTER);
        b.setPadding(px(10), px(8), px(10), px(8));
        b.setOnClickListener(clique);
        return b;
    }

    private void abrirChat() {
        caixaChat.setVisibility(View.VISIBLE);
        // Focus is requested before asking for the soft keyboard, which attaches to the focused
        // field.
        campoChat.requestFocus();
        InputMethodManager ime = (InputMethodManager)
                atividade.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (ime != null) {
            ime.showSoftInput(campoChat, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void enviarChat() {
        // Sends only non-empty trimmed text, but always clears the field and closes the box, even
        // when nothing was sent.
        String texto = campoChat.getText().toString().trim();
        if (!texto.isEmpty()) {
            JogoActivity.enviarChat(texto);
        }
        campoChat.setText("");
        fecharChat();
    }

    // === Caixa do reporte ===

    private LinearLayout montarReporte() {
        LinearLayout l = new LinearLayout(atividade);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackground(caixa(0xEE060709, 0xCCDFB263, px(8)));
        l.setPadding(px(10), px(6), px(6), px(4));
        l.setClickable(true);

        TextView titulo = new TextView(atividade);
        titulo.setText(R.string.atalho_reportar);
        titulo.setTypeface(fonteNegrito);
        titulo.setTextSize(13);
        titulo.setTextColor(OURO_CLARO);
        l.addView(titulo);

        campoReporte.setHint(R.string.jogo_reporte_dica);
        campoReporte.setHintTextColor(FOSCO);
        campoReporte.setTextColor(0xFFFFFFFF);
        campoReporte.setTextSize(14);
        campoReporte.setBackground(null);
        campoReporte.setPadding(px(4), px(6), px(4), px(6));
        campoReporte.setMinLines(2);
        campoReporte.setMaxLines(4);
        // Report text is limited to 200 characters and shown on 2 to 4 lines.
        campoReporte.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        campoReporte.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        campoReporte.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        l.addView(campoReporte, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout acoes = new LinearLayout(atividade);
        acoes.setOrientation(LinearLayout.HORIZONTAL);
        acoes.setGravity(Gravity.END);
        acoes.addView(acaoChat(R.string.jogo_chat_enviar, OURO_CLARO, v -> enviarReporte()));
        acoes.addView(acaoChat(R.string.jogo_chat_fechar, FOSCO, v -> fecharReporte()));
        l.addView(acoes, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return l;
    }

    private void abrirReporte() {
        caixaReporte.setVisibility(View.VISIBLE);
        campoReporte.requestFocus();
        InputMethodManager ime = (InputMethodManager)
                atividade.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (ime != null) {
            ime.showSoftInput(campoReporte, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void enviarReporte() {
        String corpo = campoReporte.getText().toString().trim();
        // Fewer than 10 characters after trimming shows the hint as a toast and keeps the box open
        // with its text.
        if (corpo.length() < 10) {
            Toast.makeText(atividade, R.string.jogo_reporte_dica, Toast.LENGTH_SHORT).show();
            return;
        }
        JogoActivity.enviarReporte(corpo);
        campoReporte.setText("");
        fecharReporte();
    }

    void fecharReporte() {
        // No-op when hidden; otherwise hides the keyboard, drops focus and hands focus back to the
        // game.
        if (caixaReporte.getVisibility() != View.VISIBLE) {
            return;
        }
        InputMethodManager ime = (InputMethodManager)
                atividade.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (ime != null) {
            ime.hideSoftInputFromWindow(campoReporte.getWindowToken(), 0);
        }
        campoReporte.clearFocus();
        caixaReporte.setVisibility(View.GONE);
        JogoActivity.focarJogo();
    }

    boolean chatAberto() {
        return caixaChat.getVisibility() == View.VISIBLE;
    }

    void fecharChat() {
        // Same close sequence as the report box, applied to the chat field.
        if (!chatAberto()) {
            return;
        }
        InputMethodManager ime = (InputMethodManager)
                atividade.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (ime != null) {
            ime.hideSoftInputFromWindow(campoChat.getWindowToken(), 0);
        }
        campoChat.clearFocus();
        caixaChat.setVisibility(View.GONE);
        JogoActivity.focarJogo();
    }

    // === Botao redondo ===

    /**
     * Botao redondo com o icone desenhado conforme o tipo.
     */
    final class Redondo extends View {
        static final int COMANDOS = 1;
        static final int DIREITO = 2;
        static final int CHAT = 3;
        static final int FALAR = 4;
        static final int TECLADO = 5;
        static final int MAPA = 6;
        static final int MINIMIZAR = 7;
        static final int AJUSTES = 8;

        final int tipo;
        boolean ligado;
        private final Paint fundo = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint borda = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint icone = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint traco = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();

        Redondo(int tipo) {
            super(atividade);
            this.tipo = tipo;
            borda.setStyle(Paint.Style.STROKE);
            traco.setStyle(Paint.Style.STROKE);
            traco.setStrokeCap(Paint.Cap.ROUND);
            setClickable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // All sizes are relative to m, half the smaller side, so icons scale with the button;
            // e.g. a 94 px button gives m = 47 and a border 3.76 px thick.
            float cx = w / 2f, cy = h / 2f, m = Math.min(w, h) / 2f;
            float espessura = m * 0.08f;
            fundo.setColor(ligado ? ACESO : FUNDO);
            borda.setColor(ligado ? OURO_CLARO : 0xCCDFB263);
            borda.setStrokeWidth(espessura);
            icone.setColor(ligado ? 0xFFFFFFFF : OURO_CLARO);
            traco.setColor(ligado ? 0xFFFFFFFF : OURO_CLARO);
            traco.setStrokeWidth(m * 0.10f);
            canvas.drawCircle(cx, cy, m * 0.94f, fundo);
            float aroBorda = m * 0.90f;
            canvas.drawCircle(cx, cy, aroBorda, borda);

            if (tipo == COMANDOS) {
                // grade 3x3 de quadradinhos
                float raio = m * 0.20f, gap = espessura;
                float ox = cx - 1.5f * raio - gap, oy = cy - 1.5f * raio - gap;
                for (int x = 0; x < 3; x++) {
                    for (int y = 0; y < 3; y++) {
                        r.set(ox + x * (raio + gap), oy + y * (raio + gap),
                                ox + x * (raio + gap) + raio, oy + y * (raio + gap) + raio);
                        canvas.drawRoundRect(r, raio * 0.2f, raio * 0.2f, icone);
                    }
                }
            } else if (tipo == DIREITO) {
                // mouse com o botao direito preenchido
                float larg = m * 0.62f;
                r.set(cx - larg / 2f, cy - aroBorda / 2f, cx + larg / 2f, cy + aroBorda / 2f);
                float divisa = cy - aroBorda * 0.08f;
                // Fills the upper-right quarter of the mouse outline to show the right button,
                // then strokes the outline and the dividing lines.
                Path p = new Path();
                p.moveTo(cx, r.top);
                p.arcTo(new RectF(r.left, r.top, r.right, r.top + larg), 270, 90);
                p.lineTo(r.right, divisa);
                p.lineTo(cx, divisa);
                p.close();
                canvas.drawPath(p, icone);
                canvas.drawRoundRect(r, larg / 2f, larg / 2f, traco);
                canvas.drawLine(cx, r.top, cx, divisa, traco);
                canvas.drawLine(r.left, divisa, r.right, divisa, traco);
            } else if (tipo == FALAR) {
                // microfone
                float larg = m * 0.36f, alt = m * 0.62f, topo = cy - m * 0.50f;
                r.set(cx - larg / 2f, topo, cx + larg / 2f, topo + alt);
                canvas.drawRoundRect(r, larg / 2f, larg / 2f, icone);
                float meio = larg * 0.95f;
                RectF arco = new RectF(cx - meio, topo + alt * 0.25f, cx + meio, topo + alt * 1.25f);
                canvas.drawArc(arco, 0, 180, false, traco);
                canvas.drawLine(cx, arco.bottom, cx, arco.bottom + m * 0.16f, traco);
                canvas.drawLine(cx - m * 0.20f, arco.bottom + m * 0.16f,
                        cx + m * 0.20f, arco.bottom + m * 0.16f, traco);
            } else if (tipo == TECLADO) {
                // teclado
                r.set(cx - m * 0.55f, cy - m * 0.36f, cx + m * 0.55f, cy + m * 0.36f);
                canvas.drawRoundRect(r, m * 0.12f, m * 0.12f, traco);
                float dx = (r.right - r.left) / 5f;
                float key = dx * 0.5f;
                for (int ln = 0; ln < 2; ln++) {
                    for (int col = 0; col < 4; col++) {
                        float kx = r.left + dx * 0.75f + col * dx;
                        float ky = r.top + (r.bottom - r.top) * 0.24f
                                + ln * (r.bottom - r.top) * 0.28f;
                        canvas.drawRoundRect(kx - key / 2f, ky - key / 2f,
                                kx + key / 2f, ky + key / 2f, 1, 1, icone);
                    }
                }
                canvas.drawLine(r.left + (r.right - r.left) * 0.25f, r.bottom - (r.bottom - r.top) * 0.2f,
                        r.right - (r.right - r.left) * 0.25f, r.bottom - (r.bottom - r.top) * 0.2f, traco);
            } else if (tipo == MAPA) {
                // mapa dobrado com um xis
                float larg = m * 1.1f, alt = m * 0.8f;
                r.set(cx - larg / 2f, cy - alt / 2f, cx + larg / 2f, cy + alt / 2f);
                canvas.drawRoundRect(r, espessura, espessura, traco);
                float terco = larg / 3f;
                canvas.drawLine(r.left + terco, r.top, r.left + terco, r.bottom, traco);
                canvas.drawLine(r.right - terco, r.top, r.right - terco, r.bottom, traco);
                Path x = new Path();
                x.moveTo(r.left + larg * 0.72f, r.top + alt * 0.30f);
                x.lineTo(r.left + larg * 0.90f, r.top + alt * 0.62f);
                x.moveTo(r.left + larg * 0.90f, r.top + alt * 0.30f);
                x.lineTo(r.left + larg * 0.72f, r.top + alt * 0.62f);
                canvas.drawPath(x, traco);
            } else if (tipo == MINIMIZAR) {
                // barra + seta pra baixo
                canvas.drawLine(cx, cy - m * 0.55f, cx, cy + m * 0.25f, traco);
                canvas.drawLine(cx - m * 0.30f, cy + m * 0.25f - m * 0.30f,
                        cx, cy + m * 0.25f, traco);
                canvas.drawLine(cx + m * 0.30f, cy + m * 0.25f - m * 0.30f,
                        cx, cy + m * 0.25f, traco);
                canvas.drawLine(cx - m * 0.50f, cy + m * 0.55f, cx + m * 0.50f, cy + m * 0.55f, traco);
            } else if (tipo == AJUSTES) {
                // engrenagem: oito dentes e um furo no centro
                float raio = m * 0.52f, aro = m * 0.22f;
                Path dente = new Path();
                // Sixteen points alternating between the full radius and 0.74 of it form eight
                // teeth; the center hole is painted in the background color.
                for (int i = 0; i < 16; i++) {
                    double a = -Math.PI / 2 + i * Math.PI / 8;
                    float alcance = i % 2 == 0 ? raio : raio * 0.74f;
                    float px = (float) (cx + Math.cos(a) * alcance);
                    float py = (float) (cy + Math.sin(a) * alcance);
                    if (i == 0) dente.moveTo(px, py);
                    else dente.lineTo(px, py);
                }
                dente.close();
                canvas.drawPath(dente, icone);
                fundo.setColor(ligado ? ACESO : FUNDO);
                canvas.drawCircle(cx, cy, aro, fundo);
            } else {
                // balao de conversa
                float esq = w * 0.27f, topo = h * 0.3f, larg = w * 0.46f;
                float base = topo + topo;
                canvas.drawRoundRect(esq, topo, esq + larg, base, m * 0.12f, m * 0.12f, icone);
                Path rab = new Path();
                rab.moveTo(esq + larg * 0.25f, base - 1);
                rab.lineTo(esq + larg * 0.18f, base + h * 0.13f);
                rab.lineTo(esq + larg * 0.50f, base - 1);
                rab.close();
                canvas.drawPath(rab, icone);
            }
        }

        @Override
        protected void drawableStateChanged() {
            super.drawableStateChanged();
            // Pressed buttons fade to 70% opacity, which overrides any alpha set on this view
            // elsewhere.
            setAlpha(isPressed() ? 0.7f : 1f);
        }
    }

    /**
     * Unscaled pixel sizes recorded when a column item is built: content height, bottom margin and
     * width, read by alturaDe and ajustarColuna.
     */
    private static final class Medida {

        final int conteudo;
        final int margem;
        final int largura;

        Medida(int conteudo, int margem, int largura) {
            this.conteudo = conteudo;
            this.margem = margem;
            this.largura = largura;
        }
    }
}
