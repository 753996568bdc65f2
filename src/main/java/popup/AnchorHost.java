package popup;

/** What a popup is built for: it goes with the anchor view to the popup. */
public interface AnchorHost {
}
