// Stand-in for the Flutter engine's PlatformViewsController: keeps the registered factories, creates
// a view when the Dart side asks for one by type and disposes it when the platform lets it go.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController {
    private final Context context;
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private int nextViewId;

    public PlatformViewsController(Context context) {
        this.context = context;
    }

    public PlatformViewRegistry getRegistry() {
        return (viewTypeId, factory) -> factories.putIfAbsent(viewTypeId, factory) == null;
    }

    /** Creates a view of the registered type with the given creation args and returns its id. */
    public int createView(String viewType, Object args) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) throw new IllegalStateException("No factory for view type " + viewType);
        // Ids count up from zero here; in Flutter the Dart side picks each view's id.
        int viewId = nextViewId++;
        views.put(viewId, factory.create(context, viewId, args));
        return viewId;
    }

    public PlatformView getView(int viewId) {
        return views.get(viewId);
    }

    /** The platform's dispose: the view is let go and disposed. */
    public void disposeView(int viewId) {
        PlatformView view = views.remove(viewId);
        if (view != null) view.dispose();
    }
}
