/*
 * A PopupBase built from the context, anchor and style alone. No host is set by this constructor.
 */
package popup;

import android.content.Context;
import android.view.View;

/** The popup for screens whose smallest width reaches the layout threshold. */
public final class PopupLayout extends PopupBase {
    public PopupLayout(Context context, View anchorView, int style, boolean inline) {
        super(context, anchorView, style);
    }
}
