package B;

import java.util.WeakHashMap;

public final class LayoutCompat {
    public static final WeakHashMap viewMap = new WeakHashMap();
}
