/*
 * Callback contract a widget invokes when one of its soft-key buttons fires.
 */
package unnamed;

public interface ActionListener {
    void onAction(Button button, Object item);
}
