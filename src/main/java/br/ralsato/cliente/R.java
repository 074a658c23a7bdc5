package br.ralsato.cliente;

public final class R {

  private R() {}

  public static final class drawable {
    public static int abertura = 2131230839;
    public static int fundo = 2131231015;
    public static int ic_jogo_notificacao = 2131231027;
    public static int logo_horizontal = 2131231042;

    private drawable() {}
  }

  public static final class string {
    public static int ajustes_barras = 2131886109;
    public static int ajustes_faixa = 2131886110;
    public static int ajustes_imersivo = 2131886111;
    public static int ajustes_imersivo_dica = 2131886112;
    public static int ajustes_teclas = 2131886113;
    public static int ajustes_teclas_dica = 2131886114;
    public static int ajustes_vale_proxima = 2131886115;
    public static int atalho_ajuda = 2131886122;
    public static int atalho_alt = 2131886123;
    public static int atalho_auto_dir = 2131886124;
    public static int atalho_auto_esq = 2131886125;
    public static int atalho_camera = 2131886126;
    public static int atalho_canal = 2131886127;
    public static int atalho_comandos = 2131886128;
    public static int atalho_ctrl = 2131886129;
    public static int atalho_espaco = 2131886130;
    public static int atalho_fechar = 2131886131;
    public static int atalho_fechar_curto = 2131886132;
    public static int atalho_guild = 2131886133;
    public static int atalho_ia = 2131886134;
    public static int atalho_inventario = 2131886135;
    public static int atalho_joias = 2131886136;
    public static int atalho_live = 2131886137;
    public static int atalho_loja = 2131886138;
    public static int atalho_mapa = 2131886139;
    public static int atalho_mercado = 2131886140;
    public static int atalho_mic = 2131886141;
    public static int atalho_party = 2131886142;
    public static int atalho_personagem = 2131886143;
    public static int atalho_quest = 2131886144;
    public static int atalho_reportar = 2131886145;
    public static int atalho_shift = 2131886146;
    public static int atalho_skill = 2131886147;
    public static int atalho_skill_curto = 2131886148;
    public static int atalho_som = 2131886149;
    public static int atalho_up = 2131886150;
    public static int atalho_up_liga = 2131886151;
    public static int atalho_voz_config = 2131886152;
    public static int atalho_voz_guild = 2131886153;
    public static int atalhos_dica = 2131886154;
    public static int canal_grupo = 2131886167;
    public static int canal_guild = 2131886168;
    public static int canal_livre = 2131886169;
    public static int carregando = 2131886170;
    public static int dica_alt = 2131886218;
    public static int dica_ctrl = 2131886219;
    public static int dica_espaco = 2131886220;
    public static int dica_segurar = 2131886221;
    public static int dica_shift = 2131886222;
    public static int dica_skill = 2131886223;
    public static int estado_desligado = 2131886244;
    public static int estado_ligado = 2131886245;
    public static int grupo_janelas = 2131886304;
    public static int grupo_jogo = 2131886305;
    public static int grupo_loja = 2131886306;
    public static int grupo_teclas = 2131886307;
    public static int grupo_voz = 2131886308;
    public static int instalacao_falha = 2131886316;
    public static int jogo_ajustes = 2131886318;
    public static int jogo_atalhos = 2131886319;
    public static int jogo_chat_curto = 2131886320;
    public static int jogo_chat_dica = 2131886321;
    public static int jogo_chat_enviar = 2131886322;
    public static int jogo_chat_fechar = 2131886323;
    public static int jogo_comandos = 2131886324;
    public static int jogo_direito = 2131886325;
    public static int jogo_falar = 2131886326;
    public static int jogo_fechar_mapa = 2131886327;
    public static int jogo_minimizar = 2131886328;
    public static int jogo_reporte_dica = 2131886329;
    public static int jogo_teclado = 2131886330;
    public static int jogo_teclas = 2131886331;
    public static int lado_direita_curto = 2131886332;
    public static int lado_esquerda_curto = 2131886333;
    public static int notificacao_aviso_titulo = 2131886524;
    public static int notificacao_avisos_canal = 2131886525;
    public static int notificacao_canal = 2131886526;
    public static int notificacao_texto = 2131886527;
    public static int notificacao_titulo = 2131886528;
    public static int personagem_apagar = 2131886534;
    public static int personagem_criar = 2131886535;
    public static int personagem_entrar = 2131886536;
    public static int teclas_maximo = 2131886568;
    public static int token_rotulo = 2131886571;
    public static int token_sem_aparelho = 2131886572;
    public static int token_sem_token = 2131886573;

    private string() {}
  }

  public static final class style {
    public static int TemaJogo = 2131952111;

    private style() {}
  }
}
