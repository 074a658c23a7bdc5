// Stand-in da camada Java do SDL (org.libsdl.app): a superficie em que o jogo desenha; os toques
// chegam ao jogo por onTouch.
package org.libsdl.app;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

public class SDLSurface extends SurfaceView implements View.OnTouchListener {

    public SDLSurface(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        onNativeTouch(event.getPointerId(event.getActionIndex()), event.getActionMasked(),
                event.getX(event.getActionIndex()), event.getY(event.getActionIndex()));
        return true;
    }

    public static native void onNativeTouch(int pointerId, int action, float x, float y);
}
