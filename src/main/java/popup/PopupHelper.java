/*
 * Lazily builds one popup for an anchor view and shows it. getPopup picks PopupLayout when the
 * smaller side of the display's real size reaches a dimension resource, and PopupCompat otherwise,
 * then copies in the host, dismiss handler, anchor, touchListener, focusable and gravity. showAt
 * fetches that popup, applies touchability, optionally places it with a square touch area around
 * the point, and shows it. dismiss drops the cached popup so the next getPopup builds a new one.
 * Fields changed after the popup exists are not pushed into it, so set focusable, touchListener
 * and gravity before the first getPopup or showAt.
 */
package popup;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/* Builds a popup for an anchor view, picking its kind by the screen's smallest width, and shows it */
public class PopupHelper {
    public final AnchorHost host;
    public final boolean inline;
    public boolean focusable;
    public final Context context;
    public final int style;
    public PopupCallback touchListener;
    public final DismissHandler dismissHandler = new DismissHandler(this);
    
    public PopupBase popup;
    public PopupWindow.OnDismissListener dismissListener;
    public View anchorView;
    public int gravity = Gravity.START;

    /**
     * Only stores references; no popup exists until getPopup or showAt is called.
     */
    public PopupHelper(Context context, AnchorHost host, View view, boolean inline, int style, int contentHeight) {
        this.context = context;
        this.host = host;
        this.anchorView = view;
        this.inline = inline;
        this.style = style;
    }

    public final PopupBase getPopup() {
        if (popup == null) {
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);
            // The smaller of the two real dimensions, so rotation does not change the choice; a
            // 1080×2340 display gives 1080 either way.
            int sw = Math.min(point.x, point.y);
            
            // Smallest screen widths at or above this dimension get a PopupLayout
            PopupBase newPopup;
            if (sw >= context.getResources().getDimensionPixelSize(2131165206)) {
                newPopup = new PopupLayout(context, anchorView, style, inline);
            } else {
                newPopup = new PopupCompat(context, host, anchorView, style, inline);
            }
            // Settings are copied once here; the setters are not called again for a cached popup.
            newPopup.setHost(host);
            newPopup.setDismissHandler(dismissHandler);
            newPopup.setAnchorView(anchorView);
            newPopup.setCallback(touchListener);
            newPopup.setFocusable(focusable);
            newPopup.setGravity(gravity);
            popup = newPopup;
        }
        return popup;
    }

    public final boolean isShowing() {
        return (popup != null && popup.isShowing());
    }

    /**
     * Clears the cache without calling anything on the old popup, then notifies the listener if
     * one is set.
     */
    public void dismiss() {
        this.popup = null;
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }      
    }
    
    /**
     * The x and y values, and the touch rectangle, are applied only when useOffsets is true.
     * Otherwise the popup keeps its own placement.
     */
    public final void showAt(int x, int y, boolean useOffsets, boolean touchable) {
        PopupBase popup = getPopup();
        popup.setTouchable(touchable);
        
        if (useOffsets) {
            // When gravity resolves to RIGHT for the anchor's layout direction, for example START
            // under right-to-left, x moves left by the anchor's width: x 500 with a 120 px anchor
            // becomes 380.
            if ((Gravity.getAbsoluteGravity(gravity, anchorView.getLayoutDirection())
                    & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
                x -= anchorView.getWidth();
            }
            popup.setX(x);
            popup.setY(y);
            float density = context.getResources().getDisplayMetrics().density;
            // Half of 48 dp in pixels, truncated. At density 2.75, 48 × 2.75 = 132, so halfSide is
            // 66 and the touch area spans x−66 to x+66, centred on the already adjusted x.
            int halfSide = (int)((48f * density) / 2);
            popup.touchableArea =
                new Rect(x - halfSide, y - halfSide,
                x + halfSide, y + halfSide);
        }

        popup.show();
    }
}
