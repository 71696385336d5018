/*
 * Checks the floating shortcut button and the floating top message, both added to the game
 * activity's content. The button's RelativeLayout margins are its position. The first test drags
 * it to each quarter point of the screen and checks that it snaps to that quadrant's corner and
 * that the corner is saved. It then shows a fresh button, which starts in the saved corner and
 * opens the member centre activity on a tap. The second test follows the message from above the
 * screen into view and out again across settle calls.
 */
package com.fenranix.lib.provision.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenranix.lib.AccountStore;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.MemberCenterAct;
import com.fenranix.lib.provision.login.account.MemberCenterView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FloatingButtonTest extends AccountTestCase {

    /**
     * The button and the toast are placed by margins in RelativeLayout params, so these give their
     * on-screen position.
     */
    private static RelativeLayout.LayoutParams place(View view) {
        return (RelativeLayout.LayoutParams) view.getLayoutParams();
    }

    @Test
    public void floatingButtonIsDraggedSnapsToItsQuadrantsCornerKeepsItAndATapOpensTheMemberCentre() {
        loginMember(newName(), "secret1");
        GameProxy.showShortCut(activity, "6");
        settle();
        FloatingButton button = BaseMethod.floatView;
        assertNotNull(button);
        GameProxy.showShortCut(activity, "6");
        // A second show keeps the existing button instead of adding another.
        assertSame(button, BaseMethod.floatView);
        assertEquals(0, place(button).leftMargin);
        assertEquals(0, place(button).topMargin);

        // Width and height are taken as the shorter and longer screen sides, whichever way round
        // getScreenSize reports them.
        int width = Math.min(BaseMethod.getScreenSize().x, BaseMethod.getScreenSize().y);
        int height = Math.max(BaseMethod.getScreenSize().x, BaseMethod.getScreenSize().y);
        int size = button.buttonSize;
        // dropped at quarter x, quarter y: snaps to corner
        for (int[] drop : new int[][]{{3, 3, 3}, {1, 3, 4}, {1, 1, 1}, {3, 1, 2}}) {
            // Each drop holds the quarter of width, the quarter of height and the corner number
            // expected to be stored: right-bottom 3, left-bottom 4, left-top 1, right-top 2.
            touch(button, MotionEvent.ACTION_DOWN, 5, 5);
            touch(button, MotionEvent.ACTION_MOVE, width * drop[0] / 4, height * drop[1] / 4);
            // While moving, the button keeps the 5-pixel grab offset, so a move to x puts its left
            // margin at x minus 5.
            assertEquals(width * drop[0] / 4 - 5, place(button).leftMargin);
            touch(button, MotionEvent.ACTION_UP, width * drop[0] / 4, height * drop[1] / 4);
            settle();
            // A drop at 3/4 of the width goes to the right edge, width minus size, and a drop at
            // 1/4 goes to 0; the top margin follows the same rule with height.
            assertEquals(drop[0] == 3 ? width - size : 0, place(button).leftMargin);
            assertEquals(drop[1] == 3 ? height - size : 0, place(button).topMargin);
            assertEquals(drop[2], AccountStore.getInstance(activity).getDockCorner());
        }

        // Clearing the static reference lets showShortCut build a new button, which reads the last
        // stored corner, 2, and starts at the top right.
        BaseMethod.floatView = null;
        GameProxy.showShortCut(activity, "6");
        FloatingButton next = BaseMethod.floatView;
        assertEquals(width - size, place(next).leftMargin);
        assertEquals(0, place(next).topMargin);

        touch(next, MotionEvent.ACTION_DOWN, 5, 5);
        // Down and up at the same point with no move count as a tap, which starts the member
        // centre activity with the server id given to showShortCut.
        touch(next, MotionEvent.ACTION_UP, 5, 5);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("6", intent.getStringExtra("serverId"));
        Robolectric.buildActivity(MemberCenterAct.class, intent).setup();
        settle();
        assertTrue(topPanel() instanceof MemberCenterView);
    }

    @Test
    public void floatingMessageSlidesInAndIsRemovedAfterThreeSeconds() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        int before = content.getChildCount();
        GameProxy.showFloatingMessage("hello there");
        // The message is added as a new child of content at the old child count, and the toast is
        // that child's first view.
        TopToastView toast = (TopToastView) ((ViewGroup) content.getChildAt(before)).getChildAt(0);
        // It starts one scaled 40 units above the top and sits at 0 after one settle.
        assertEquals(-BaseMethod.getScaleSize(40), place(toast).topMargin);
        settle();
        assertEquals(0, place(toast).topMargin);
        assertEquals("hello there", ((TextView) toast.getChildAt(1)).getText().toString());
        settle();
        // It is still shown after the second settle and gone only after two more.
        assertEquals(before + 1, content.getChildCount());
        settle();
        settle();
        assertEquals(before, content.getChildCount());
    }
}
