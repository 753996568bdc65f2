package popup;

/** Told by the popup's owner about what happens in the popup. */
public interface PopupCallback {
}
