/*
 * Shows a translucent black bar, 40 scaled units tall, that holds an icon and one line of white
 * text. A negative top margin parks it above its parent's top edge. showMessage slides it down
 * into view, waits, slides it back up and then removes its parent from the grandparent. Each slide
 * is animated first and then made permanent by adjusting topMargin.
 */
package com.fenranix.lib.provision.account;

import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenranix.lib.BaseMethod;

public class TopToastView extends RelativeLayout {
    private TextView messageView;
    private Context context;

    public TopToastView(Context context) {
        super(context);
        this.context = context;
        LayoutParams params = new LayoutParams(-1, BaseMethod.getScaleSize(40));
        // Starts fully hidden; adding +40 scaled later brings the margin to 0, which is visible.
        params.topMargin = -BaseMethod.getScaleSize(40);
        this.setLayoutParams(params);
        ImageView icon = new ImageView(context);
        icon.setImageResource(BaseMethod.getDrawable("icon_top"));
        icon.setLayoutParams(new LayoutParams(BaseMethod.getScaleSize(20), BaseMethod.getScaleSize(20)));
        this.setPadding(BaseMethod.getScaleSize(10), BaseMethod.getScaleSize(10), 0, 0);
        this.setBackgroundColor(BaseMethod.colorWithAlpha(0, 0, 0, 0.8F));
        this.addView(icon);
        this.messageView = new TextView(context);
        this.messageView.setTextColor(-1);
        // The width leaves room for the icon: 10 units of padding plus 20 units of icon, with the
        // 40-unit left margin leaving a 10-unit gap.
        LayoutParams params2 = new LayoutParams(BaseMethod.getScreenSize().x - BaseMethod.getScaleSize(40), BaseMethod.getScaleSize(20));
        params2.leftMargin = BaseMethod.getScaleSize(40);
        this.messageView.setLayoutParams(params2);
        this.addView(this.messageView);
    }

    /**
     * fillAfter keeps the bar at its final position until onAnimationEnd clears the animation and
     * shifts topMargin by the same amount, so the bar does not jump back.
     */
    private void slideBy(int pixels, int duration) {
        TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F, 0.0F, pixels);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation finished) {
                TopToastView.this.clearAnimation();

                // move the view for real once the animation ends; the parent may be a RelativeLayout or a FrameLayout
                try {
                    // The unqualified LayoutParams here is RelativeLayout.LayoutParams; if the
                    // parent gave FrameLayout params, the cast throws and the catch applies the
                    // same shift through FrameLayout.LayoutParams.
                    LayoutParams params = (LayoutParams) TopToastView.this.getLayoutParams();
                    params.topMargin += pixels;
                    TopToastView.this.setLayoutParams(params);
                    ((ViewGroup) TopToastView.this.getParent()).updateViewLayout(TopToastView.this, params);
                } catch (Exception e) {
                    FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) TopToastView.this.getLayoutParams();
                    frameParams.topMargin += pixels;
                    TopToastView.this.setLayoutParams(frameParams);
                    ((ViewGroup) TopToastView.this.getParent()).updateViewLayout(TopToastView.this, frameParams);
                }

            }

            @Override
            public void onAnimationRepeat(Animation repeated) {}

            @Override
            public void onAnimationStart(Animation started) {}
        });
        this.startAnimation(animation);
    }

    /**
     * The timing is a 300 ms slide down, then at 3000 ms after the call a 300 ms slide up, then
     * removal 300 ms later, so the bar is fully shown for about 2.7 s.
     */
    public void showMessage(String message) {
        this.messageView.setText(message);
        this.slideBy(BaseMethod.getScaleSize(40), 300);
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                TopToastView.this.slideBy(-BaseMethod.getScaleSize(40), 300);
                TopToastView.this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This requires the bar to have both a parent and a grandparent. The whole
                        // parent container is removed, not just this view.
                        ViewGroup parent = (ViewGroup) TopToastView.this.getParent();
                        ViewGroup grandParent = (ViewGroup) parent.getParent();
                        grandParent.removeView(parent);
                    }
                }, 300L);
            }
        }, 3000L);
    }
}
