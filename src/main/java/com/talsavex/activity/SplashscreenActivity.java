/*
 * On the first creation in a process, shows a splash layout for one second, then opens
 * MainActivity with a fade and finishes itself. Later creations go straight to MainActivity.
 */
package com.talsavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.RelativeLayout;

import com.talsavex.R;

public class SplashscreenActivity extends Activity {

    private RelativeLayout rl;
    private Handler endAnimationHandler;
    private Runnable endAnimationRunnable;
    /**
     * Static, so it resets only when the process starts again; the first onCreate sets it to
     * false, and later ones skip the splash.
     */
    public static boolean IS_FIREST_RUN = true; 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!IS_FIREST_RUN) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            IS_FIREST_RUN = false;
            // requestWindowFeature has to run before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.splashscreen);
            rl = (RelativeLayout) findViewById(R.id.splashlayout);
            endAnimationHandler = new Handler();
            // Calling finish after starting MainActivity keeps the splash off the back stack; the
            // fade is set right after both calls.
            endAnimationRunnable = new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(SplashscreenActivity.this, MainActivity.class));
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            };
    
            endAnimationHandler.postDelayed(endAnimationRunnable, 1000);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash closed within the delay opens nothing.
        if (endAnimationHandler != null)
            endAnimationHandler.removeCallbacks(endAnimationRunnable);
    }





}
