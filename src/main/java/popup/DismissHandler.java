/*
 * Relays a PopupWindow's onDismiss to its PopupHelper's dismiss(). PopupBase.setDismissHandler
 * installs it as the window's dismiss listener.
 */
package popup;

import android.widget.PopupWindow;

/** Passes the popup window's dismissal on to its helper. */
public final class DismissHandler implements PopupWindow.OnDismissListener {
    public final PopupHelper helper;

    public DismissHandler(PopupHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onDismiss() {
        helper.dismiss();
    }
}
