/*
 * Draws a small draggable button that rests in one of four screen corners and opens the member
 * centre when tapped. The constructor reads the saved corner through updateCorners and places the
 * button there using its margins. onTouch moves the button with the finger. On release, a release
 * near the dock point is treated as a tap; otherwise the corner nearest the button's centre is
 * chosen, animated to and saved. dragging stops updateCorners and applyLayoutParams from moving
 * the button mid-drag, and animating stops a release from starting a second snap.
 */
package com.fenranix.lib.provision.account;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenranix.lib.AccountStore;
import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.ProductCatalog;
import com.fenranix.lib.provision.login.SlidingPanelView;

public class FloatingButton extends SlidingPanelView implements View.OnTouchListener {

    private Context context;

    int buttonSize;
    RelativeLayout.LayoutParams layoutParams;

    Point topLeftCorner;

    Point topRightCorner;

    Point bottomRightCorner;

    Point bottomLeftCorner;

    Point dockPoint;

    /**
     * The values are 1 top-left, 2 top-right, 3 bottom-right and 4 bottom-left. AccountStore reads
     * and writes the same numbering.
     */
    int dockIndex;

    /**
     * The touch position inside the button at ACTION_DOWN. While moving, it is subtracted from the
     * raw screen coordinates so the button keeps the same offset under the finger.
     */
    private float touchX;
    private float touchY;

    private float dragOffsetX;
    private float dragOffsetY;

    boolean dragging = false;

    private boolean animating;

    public FloatingButton(Context context) {
        super(context, true);
        this.context = context;
        createOrientationListener();
        orientationListener.enable();
        buttonSize = BaseMethod.getScaleSize(32);
        updateCorners();

        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        setOnTouchListener(this);

        layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);

        ImageView iv = new ImageView(context);
        iv.setImageResource(BaseMethod.getDrawable("ic_float_window_normal"));
        iv.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(32), BaseMethod.getScaleSize(32)));
        addView(iv);

        layoutParams.topMargin = dockPoint.y;
        layoutParams.leftMargin = dockPoint.x;
    }

    /**
     * Each corner point is the top-left margin pair that puts the button flush in that corner, so
     * the right and bottom points subtract buttonSize. dockPoint is replaced only for saved values
     * 1 to 4.
     */
    private void updateCorners() {
        if ( dragging) {
            return;
        }
        topLeftCorner = new Point(0, 0);
        topRightCorner = new Point(screenWidth - buttonSize, 0);
        bottomRightCorner = new Point(screenWidth - buttonSize, screenHeight - buttonSize);
        bottomLeftCorner = new Point(0, screenHeight - buttonSize);

        dockIndex = AccountStore.getInstance(context).getDockCorner();
        if ( dockIndex == 1 ) {
            dockPoint = topLeftCorner;
        }
        if ( dockIndex == 2 ) {
            dockPoint = topRightCorner;
        }
        if ( dockIndex == 3 ) {
            dockPoint = bottomRightCorner;
        }
        if ( dockIndex == 4 ) {
            dockPoint = bottomLeftCorner;
        }
    }

    /**
     * This empty override means the superclass pushToStack logic does not run for this button.
     */
    @Override
    protected void pushToStack() {
    }

    /**
     * Does nothing during a drag. Otherwise, after a 300 ms delay on the main handler, it
     * recomputes the corners from screenWidth and screenHeight as they are then and moves the
     * button to its saved corner.
     */
    @Override
    public void applyLayoutParams() {
        if ( dragging) {
            return;
        }
        super.applyLayoutParams();
        BaseMethod.getMainUiHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateCorners();
                layoutParams.topMargin = dockPoint.y;
                layoutParams.leftMargin = dockPoint.x;
                setLayoutParams(layoutParams);
            }
        }, 300);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // While the SDK UI is open, touches are ignored and not consumed.
        if (GameProxy.isSDKOpened) {
            return false;
        }

        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        // ACTION_MASK strips the pointer index, so the pointer-specific variants of these actions
        // still match.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();

                dragOffsetX = 0 - touchX;
                dragOffsetY = 0 - touchY;
                break;

            // dragging is cleared first, so corner updates work again even when an earlier snap is
            // still animating and this release returns early.
            case MotionEvent.ACTION_UP:
                dragging = false;
                if (animating) {
                    return false;
                }
                animating = true;
                int centerY = layoutParams.topMargin + buttonSize / 2;
                int centerX = layoutParams.leftMargin + buttonSize / 2;
                // The distance from the dock point decides between a tap and a drag. If both
                // differences are under the scaled 10, the button is put back on the dock point
                // and the member centre opens, with no snap animation.
                int xDiff = Math.abs(dockPoint.x - layoutParams.leftMargin);
                int yDiff = Math.abs(dockPoint.y - layoutParams.topMargin);

                // 点击事件 打开用户中心
                if (xDiff < BaseMethod.getScaleSize(10) && yDiff < BaseMethod.getScaleSize(10)) {
                    layoutParams.leftMargin = dockPoint.x;
                    layoutParams.topMargin = dockPoint.y;
                    setLayoutParams(layoutParams);
                    setOnClickListener(null);
                    GameProxy.openMemberCenterAct(getContext(), ProductCatalog.getServerId());
                    animating = false;
                    return false;
                }

                // The corner is chosen by which quarter of the screen holds the button's centre.
                // For example, with screenWidth 1080, buttonSize 64 and leftMargin 600, centerX is
                // 632. That is at least 540, so a right-hand corner is taken.
                if (centerX < screenWidth / 2 && centerY < screenHeight / 2) {
                    dockPoint = topLeftCorner;
                    dockIndex = 1;
                } else if (centerX >= screenWidth / 2 && centerY < screenHeight / 2) {
                    dockPoint = topRightCorner;
                    dockIndex = 2;
                } else if (centerX >= screenWidth / 2 && centerY >= screenHeight / 2) {
                    dockPoint = bottomRightCorner;
                    dockIndex = 3;
                } else if (centerX < screenWidth / 2 && centerY >= screenHeight / 2) {
                    dockPoint = bottomLeftCorner;
                    dockIndex = 4;
                }
                // Animates by the margin difference. The callback then writes the dock point into
                // the margins and clears animating, and until it runs further releases return
                // early. The corner is saved to AccountStore straight away, before the animation
                // finishes.
                BaseMethod.applyAnimationWithCallback(this, dockPoint.x - layoutParams.leftMargin, dockPoint.y - layoutParams.topMargin, 300, new ApiCallBack() {
                    @Override
                    public void run() {
                        animating = false;
                        layoutParams.leftMargin = dockPoint.x;
                        layoutParams.topMargin = dockPoint.y;
                        setLayoutParams(layoutParams);
                    }
                });
                // 记录button停靠角落
                AccountStore.getInstance(context).setDockCorner(dockIndex);

                break;

            case MotionEvent.ACTION_MOVE:
                dragging = true;
                float movePointX = event.getRawX();
                float movePointY = event.getRawY();

                // New layout params are built from the margins on each move. The ACTION_UP branch
                // later reads these margins back through getLayoutParams.
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(view.getLayoutParams());

                // Raw x minus the touch offset is the new left edge, clamped so the button stays
                // on screen. For example, a touch 10 px into the button at raw x 110 puts the left
                // edge at 100.
                float totalOffsetX = movePointX - touchX;
                if (totalOffsetX < 0) {
                    totalOffsetX = 0;
                }
                if (totalOffsetX > screenWidth - buttonSize) {
                    totalOffsetX = screenWidth - buttonSize;
                }

                float totalOffsetY = movePointY - touchY;
                if (totalOffsetY < 0) {
                    totalOffsetY = 0;
                }
                if (totalOffsetY > screenHeight - buttonSize) {
                    totalOffsetY = screenHeight - buttonSize;
                }

                params.setMargins((int) totalOffsetX, (int) totalOffsetY, 0, 0);
                view.setLayoutParams(new RelativeLayout.LayoutParams(params));
                break;
        }

        // Always returns false, so this listener does not consume the event.
        return false;
    }
}
