/*
 * Shows a full-screen guide with three animated hint images and closes on a tap anywhere in its
 * container. onCreate binds the views, starts one animation on each image and registers the
 * activity as the container's click listener, and onDestroy undoes that wiring.
 */
package com.garmeria.irib.activities;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garmeria.irib.R;

public class GuideActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout container;
    private ImageView swipeDownImage;
    private ImageView swipeSideImage;
    private ImageView menuImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        container = findViewById(R.id.guide_container);
        swipeDownImage = findViewById(R.id.guide_swipe_image_down);
        swipeSideImage = findViewById(R.id.guide_swipe_image_side);
        menuImage = findViewById(R.id.guide_menu_image);

        // Each image gets its own Animation loaded from resources, so the three run independently
        // and start together as soon as the layout is set.
        Animation rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_guide);
        menuImage.startAnimation(rotateAnim);
        Animation slideRightAnim = AnimationUtils.loadAnimation(this, R.anim.slide_right);
        swipeSideImage.startAnimation(slideRightAnim);
        Animation slideDownAnim = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        swipeDownImage.startAnimation(slideDownAnim);
        // The click listener is attached only after the animations start, and any tap on the
        // container ends the guide through onClick.
        container.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the listener drops the view's reference back to this activity, and the image
        // fields are nulled.
        container.setOnClickListener(null);
        swipeDownImage = null;
        swipeSideImage = null;
        menuImage = null;
    }
}
