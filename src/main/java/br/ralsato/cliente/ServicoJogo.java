/*
 * Keeps the game's process in the foreground while it runs, and shows game alerts as a separate
 * notification. onStartCommand creates a quiet channel, builds an ongoing notification that
 * reopens JogoActivity when tapped, and calls startForeground with a type chosen by Android
 * version. The static avisar and limparAviso methods post and cancel an alert on a second,
 * high-importance channel under a different id. Because the ids differ, an alert never replaces
 * the foreground notification. Both notifications get their large icon from logoDoApp and use the
 * same accent color.
 */
package br.ralsato.cliente;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

/**
 * Serviço de primeiro plano que mantém o processo do jogo vivo enquanto ele
 * roda, e mostra os avisos do jogo como notificação.
 */
public final class ServicoJogo extends Service {
    /**
     * Channel of the ongoing notification; alerts go to CANAL_AVISOS so that each channel can have
     * its own importance.
     */
    static final String CANAL = "jogo";
    static final String CANAL_AVISOS = "avisos";
    /**
     * ID and ID_AVISO must differ, otherwise posting or cancelling an alert would hit the
     * foreground notification.
     */
    static final int ID = 7001;
    static final int ID_AVISO = 7002;
    // Cor de destaque das notificações.
    static final int COR = 0xFFDFB263;

    /**
     * Ícone do app como bitmap para o largeIcon da notificação. Se o ícone não
     * for um bitmap, é rasterizado num quadrado de até 192 pixels.
     */
    private static android.graphics.Bitmap logoDoApp(Context contexto) {
        // Any failure, including a missing package or a drawing error, falls to the catch and
        // returns null, and callers then just skip setLargeIcon.
        try {
            android.graphics.drawable.Drawable icone = contexto.getPackageManager().getApplicationIcon(contexto.getPackageName());
            if (icone instanceof android.graphics.drawable.BitmapDrawable) {
                android.graphics.Bitmap bruto = ((android.graphics.drawable.BitmapDrawable) icone).getBitmap();
                if (bruto != null) return bruto;
            }
            // Side is the larger intrinsic dimension clamped to 1..192: a 108x108 icon gives 108,
            // a 432x432 one gives 192, and an icon with no intrinsic size (-1) gives 1.
            int lado = Math.max(1, Math.min(192, Math.max(icone.getIntrinsicWidth(), icone.getIntrinsicHeight())));
            android.graphics.Bitmap pronto = android.graphics.Bitmap.createBitmap(lado, lado, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas tela = new android.graphics.Canvas(pronto);
            // Bounds must cover the square before draw, or the drawable is drawn at whatever
            // bounds it already had.
            icone.setBounds(0, 0, lado, lado);
            icone.draw(tela);
            return pronto;
        } catch (Throwable tudo) {
            return null;
        }
    }

    /** Toque no aviso abre o jogo; o aviso some da barra ao ser tocado. */
    static void avisar(Context contexto, String texto) {
        android.app.NotificationManager gerente = (android.app.NotificationManager) contexto.getSystemService(NOTIFICATION_SERVICE);
        if (gerente == null) return;
        // Called on every alert; creating a channel whose id already exists does not reset the
        // settings the user chose for it.
        gerente.createNotificationChannel(new android.app.NotificationChannel(CANAL_AVISOS,
                contexto.getString(R.string.notificacao_avisos_canal),
                android.app.NotificationManager.IMPORTANCE_HIGH));
        Intent volta = new Intent(contexto, JogoActivity.class);
        volta.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1 keeps this PendingIntent apart from the one in onStartCommand, which uses
        // 0.
        android.app.PendingIntent aoClicar = android.app.PendingIntent.getActivity(contexto, 1, volta, android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder aviso = new Notification.Builder(contexto, CANAL_AVISOS);
        aviso.setContentTitle(contexto.getString(R.string.notificacao_aviso_titulo))
                .setContentText(texto)
                .setStyle(new Notification.BigTextStyle().bigText(texto))
                .setSmallIcon(R.drawable.ic_jogo_notificacao)
                .setContentIntent(aoClicar)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_EVENT);
        aviso.setColor(COR);
        android.graphics.Bitmap logo = logoDoApp(contexto);
        if (logo != null) aviso.setLargeIcon(logo);
        try {
            // Reusing ID_AVISO makes a new alert replace the previous one instead of stacking.
            gerente.notify(ID_AVISO, aviso.build());
        } catch (SecurityException semPermissao) {
            // Usuário negou a notificação: o jogo segue, o aviso só não chega.
        }
    }

    /**
     * Cancels only the alert; the foreground notification under ID stays.
     */
    static void limparAviso(Context contexto) {
        android.app.NotificationManager gerente = (android.app.NotificationManager) contexto.getSystemService(NOTIFICATION_SERVICE);
        if (gerente != null) gerente.cancel(ID_AVISO);
    }

    @Override
    public IBinder onBind(Intent intencao) {
        // Returning null means the service cannot be bound; it is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intencao, int sinalizadores, int idInicio) {
        // The channel is created on every start; IMPORTANCE_LOW keeps the ongoing notification
        // silent, and the badge is turned off.
        android.app.NotificationManager gerente = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (gerente != null) {
            android.app.NotificationChannel canal = new android.app.NotificationChannel(
                    CANAL,
                    getString(R.string.notificacao_canal),
                    android.app.NotificationManager.IMPORTANCE_LOW);
            canal.setShowBadge(false);
            gerente.createNotificationChannel(canal);
        }
        Intent volta = new Intent(this, JogoActivity.class);
        volta.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        android.app.PendingIntent aoClicar = android.app.PendingIntent.getActivity(this, 0, volta, android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder construtor = new Notification.Builder(this, CANAL);
        construtor.setContentTitle(getString(R.string.notificacao_titulo))
                .setContentText(getString(R.string.notificacao_texto))
                .setSmallIcon(R.drawable.ic_jogo_notificacao)
                .setContentIntent(aoClicar)
                .setOngoing(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_SERVICE);
        construtor.setColor(COR);
        android.graphics.Bitmap logo = logoDoApp(this);
        if (logo != null) construtor.setLargeIcon(logo);
        Notification notificacao = construtor.build();
        // Em Android 14+ o serviço entra em primeiro plano com o tipo specialUse,
        // que tem de estar declarado no manifesto. Em 10-13 usa o tipo do manifesto.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(ID, notificacao, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            startForeground(ID, notificacao, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
        } else {
            // Below Android 10 only the overload without a service type exists.
            startForeground(ID, notificacao);
        }
        // If the system kills the process, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }
}
