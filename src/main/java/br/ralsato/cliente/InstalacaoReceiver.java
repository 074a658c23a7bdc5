package br.ralsato.cliente;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/**
 * Resultado da sessão do PackageInstaller que o Atualizador.instalar confirma: abre a tela de
 * confirmação que o instalador entrega ou avisa a falha; o sucesso não pede nada.
 */
public final class InstalacaoReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context contexto, Intent intencao) {
        int estado = intencao.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (estado == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmar = intencao.getParcelableExtra(Intent.EXTRA_INTENT);
            // O receiver não é uma atividade: a tela do instalador abre numa tarefa nova.
            if (confirmar != null) contexto.startActivity(confirmar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (estado != PackageInstaller.STATUS_SUCCESS) {
            Toast.makeText(contexto, R.string.instalacao_falha, Toast.LENGTH_LONG).show();
        }
    }
}
