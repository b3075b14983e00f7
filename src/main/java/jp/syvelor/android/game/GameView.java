/*
 * Game surface that copies every touch into GameState2 statics. It stores raw screen coordinates
 * on each event, sets touchButton and clears eventFlag on ACTION_DOWN (0), and clears touchButton
 * on ACTION_UP (1) or ACTION_CANCEL (3).
 */
package jp.syvelor.android.game;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public final class GameView extends GLSurfaceView {

    public GameView(Context context) {
        super(context);
        setFocusable(true);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        GameState2.pointerX = (int) event.getRawX();
        GameState2.pointerY = (int) event.getRawY();
        if (action == 0) {
            GameState2.touchButton = true;
            GameState2.eventFlag = false;
        } else if (action == 1 || action == 3) {
            GameState2.touchButton = false;
        }
        // Returning true keeps the later events of each gesture coming to this view.
        return true;
    }
}
