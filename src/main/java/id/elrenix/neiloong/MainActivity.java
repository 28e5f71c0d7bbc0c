/*
 * Shows one full-screen GameView and forwards lifecycle events, the back key and teardown to it.
 */
package id.elrenix.neiloong;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends Activity {

    private GameView view;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        view = new GameView(this);
        setContentView(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (view != null) {
            view.sfx.resume();
            view.keResume();
        }
        // Reapplied on every resume; the sticky flag hides the bars again after the user swipes
        // them in.
        int ui = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(
                ui | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onPause() {
        if (view != null) {
            // Pausing runs in the reverse order of resuming: the game first, then sound.
            view.kePause();
            view.sfx.pause();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The view consumes the back key when it returns true; otherwise the default handling
        // runs.
        if (view != null && view.onBack()) return;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (view != null) {
            view.multi.leave(true);
            view.sfx.release();
        }
        super.onDestroy();
    }
}
