/*
 * Checks PopupHelper: which popup class it picks for the screen size, where the popup is placed
 * relative to its anchor, the epicenter around the touch point, and touchability. It also checks
 * that dismissing the window reaches the helper, and that showing again builds a new popup.
 */
package popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PopupHelperTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final View anchor = new View(activity);
    private final AnchorHost host = new AnchorHost() {};
    /**
     * Counts how many times the helper's dismissListener has been called.
     */
    private int dismissals;

    /**
     * Puts the 100 by 40 anchor into a FrameLayout that fills the activity, then runs the looper
     * so the anchor is laid out before any popup is placed against it.
     */
    private PopupHelper helper() {
        FrameLayout root = new FrameLayout(activity);
        root.addView(anchor, new FrameLayout.LayoutParams(100, 40));
        activity.setContentView(root, new ViewGroup.LayoutParams(-1, -1));
        shadowOf(Looper.getMainLooper()).idle();
        PopupHelper helper = new PopupHelper(activity, host, anchor, false, 0, 0);
        helper.dismissListener = () -> dismissals++;
        return helper;
    }

    @Test
    public void popupShowsAtTheAnchorAndItsDismissalReachesTheHelper() {
        PopupHelper helper = helper();
        helper.showAt(40, 30, true, true);

        PopupBase popup = helper.getPopup();
        assertTrue(popup instanceof PopupCompat);
        assertTrue(helper.isShowing());
        assertTrue(popup.window.isTouchable());
        // The epicenter is a 48 by 48 square centred on the touch point (40, 30): 40 - 24 = 16, 30
        // - 24 = 6, 40 + 24 = 64 and 30 + 24 = 54.
        assertEquals(new Rect(16, 6, 64, 54), popup.window.getEpicenterBounds());
        int[] at = new int[2];
        anchor.getLocationInWindow(at);
        WindowManager.LayoutParams placed = (WindowManager.LayoutParams) popup.window.getContentView().getRootView().getLayoutParams();
        // The popup drops below the anchor. For example, x is the anchor's x plus 40, and y is the
        // anchor's y plus its height of 40 plus the offset of 30.
        assertEquals(at[0] + 40, placed.x);
        assertEquals(at[1] + 40 + 30, placed.y);

        // Dismissing the window directly must reach the helper, leaving it not showing and calling
        // its listener exactly once.
        popup.window.dismiss();
        assertFalse(helper.isShowing());
        assertEquals(1, dismissals);
        helper.showAt(40, 30, true, true);
        assertNotSame(popup, helper.getPopup());
        assertTrue(helper.isShowing());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void largeScreensGetAPopupLayout() {
        assertTrue(helper().getPopup() instanceof PopupLayout);
    }

    @Test
    public void gravityEndShiftsByTheAnchorWidthAndPlainStylesKeepThePopupsPlacement() {
        PopupHelper helper = helper();
        helper.gravity = Gravity.END;
        helper.showAt(40, 30, true, false);
        // With Gravity.END the centre moves left by the anchor's width: 40 - 100 = -60. Passing
        // false as the fourth argument leaves the window not touchable.
        assertEquals(-60, helper.getPopup().touchableArea.centerX());
        assertFalse(helper.getPopup().window.isTouchable());

        // A helper shown with false as the third argument still shows its popup, but with no
        // touchable area and no epicenter bounds.
        PopupHelper plain = new PopupHelper(activity, host, anchor, false, 0, 0);
        plain.showAt(40, 30, false, true);
        assertTrue(plain.isShowing());
        assertNull(plain.getPopup().touchableArea);
        assertNull(plain.getPopup().window.getEpicenterBounds());
    }
}
