/*
 * Shows a portrait splash layout; after SPLASH_SCREEN_DELAY a Timer thread opens LoginActivity and
 * finishes the splash, unless the splash was paused and finished first.
 */
package notetable.hopto.org.notetable;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class imagen_splash_inicio extends Activity {
    /**
     * Milliseconds, the unit Timer.schedule expects.
     */
    private static final long SPLASH_SCREEN_DELAY = 3000;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_imagen_splash_inicio);

        TimerTask task = new TimerTask() {
            @Override
            public void run() {

                Intent mainIntent = new Intent().setClass(
                        imagen_splash_inicio.this, LoginActivity.class);
                startActivity(mainIntent);
                finish();
            }
        };

        timer = new Timer();
        timer.schedule(task, SPLASH_SCREEN_DELAY);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause, such as pressing Home, ends the splash instead of letting it resume later.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //Si se sale antes de tiempo, el login ya no se abre
        timer.cancel();
    }
}
