/*
 * Wraps a PopupWindow whose content view is an empty FrameLayout. The setters only store the
 * anchor, gravity, offsets, host and callback, and these take effect when show() next runs.
 * Focusable and touchable, by contrast, are passed straight to the window.
 */
package popup;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/** A popup window shown below its anchor view, with the gravity and offsets that it was given. */
public abstract class PopupBase {
    /** The rectangle that the popup's transitions start from, around the touch point. */
    public Rect touchableArea;
    public final PopupWindow window;
    public AnchorHost host;
    public PopupCallback callback;
    private View anchorView;
    private int gravity;
    private int x;
    private int y;

    protected PopupBase(Context context, View anchorView, int style) {
        this.anchorView = anchorView;
        // The style argument goes to the window as its default style resource, with no attributes
        // and no style attribute.
        window = new PopupWindow(context, null, 0, style);
        window.setContentView(new FrameLayout(context));
    }

    public void setHost(AnchorHost host) {
        this.host = host;
    }

    public void setDismissHandler(DismissHandler dismissHandler) {
        window.setOnDismissListener(dismissHandler);
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    public void setCallback(PopupCallback callback) {
        this.callback = callback;
    }

    public void setFocusable(boolean focusable) {
        window.setFocusable(focusable);
    }

    public void setTouchable(boolean touchable) {
        window.setTouchable(touchable);
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    public void show() {
        // The epicenter is set before the window is shown so the show can use it. A null
        // touchableArea leaves the window with no epicenter bounds.
        window.setEpicenterBounds(touchableArea);
        window.showAsDropDown(anchorView, x, y, gravity);
    }
}
