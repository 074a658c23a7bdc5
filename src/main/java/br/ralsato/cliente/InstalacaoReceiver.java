package br.ralsato.cliente;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Resultado da sessão do PackageInstaller (esqueleto). */
public final class InstalacaoReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context contexto, Intent intencao) {
    }
}
