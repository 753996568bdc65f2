/*
 * A PopupBase that stores the given host as soon as it is built. The context, anchor and style go
 * straight to PopupBase.
 */
package popup;

import android.content.Context;
import android.view.View;

/** The popup for smaller screens; it knows its host from the start. */
public final class PopupCompat extends PopupBase {
    public PopupCompat(Context context, AnchorHost host, View anchorView, int style, boolean inline) {
        super(context, anchorView, style);
        setHost(host);
    }
}
