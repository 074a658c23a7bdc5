// Stand-in da camada Java do SDL (org.libsdl.app): so os membros que o jogo chama ou sobrescreve.
// Como o SDL, carrega as bibliotecas de getLibraries(), monta mLayout com a superficie de
// createSDLSurface e entrega getArguments() ao main do jogo (nativeRunMain, na libmain).
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    protected static SDLActivity mSingleton;
    protected static SDLSurface mSurface;
    protected static ViewGroup mLayout;

    protected String[] getLibraries() {
        return new String[] {"main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String biblioteca : getLibraries()) {
            System.loadLibrary(biblioteca);
        }
        mSingleton = this;
        mSurface = createSDLSurface(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
        nativeRunMain("libmain.so", "SDL_main", getArguments());
    }

    public static native int nativeRunMain(String library, String function, Object arguments);

    public static native void onNativeKeyDown(int keycode);

    public static native void onNativeKeyUp(int keycode);
}
