/*
 * Shows a logo screen briefly, then opens MainActivity. Two chained AlphaAnimations run from alpha
 * 1 to 1, so the logo stays fully opaque for 1000 ms and then 500 ms. The end of the second
 * launches MainActivity with a fade transition and finishes this screen.
 */
package com.ralvitor.fogonera;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class splashScreen extends AppCompatActivity {
    ImageView imagenlogo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags (WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        imagenlogo=findViewById(R.id.imagenlogo);
    }

    /**
     * The chain is rebuilt on every resume, so the roughly 1.5 s delay starts over each time the
     * screen comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Animation FadeIN = new AlphaAnimation(1,1);
        FadeIN.setDuration(1000);
        FadeIN.setStartOffset(0);
        // Keeps the end alpha applied after the animation stops.
        FadeIN.setFillAfter(true);
        imagenlogo.startAnimation(FadeIN);

        FadeIN.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                Animation FadeOUT = new AlphaAnimation(1,1);
                FadeOUT.setDuration(500);
                FadeOUT.setStartOffset(0);
                FadeOUT.setFillAfter(true);
                imagenlogo.startAnimation(FadeOUT);

                FadeOUT.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {}
                    public void onAnimationRepeat(Animation animation) {}
                    public void onAnimationEnd(Animation animation) {
                        Intent intent = new Intent(splashScreen.this, MainActivity.class);
                        startActivity(intent);
                        // Applied right after startActivity so these animations replace the
                        // default transition.
                        overridePendingTransition(R.anim.fadein,R.anim.fadeout);
                        // Removes the splash from the back stack, so Back in MainActivity does not
                        // return here.
                        finish();
                    }
                });
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });
    }
}
