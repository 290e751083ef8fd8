package yo.lib.skyeraser.ui.crop;

/**
 * The editor activity as the edit screens see it: a screen reports it is accepted (with a step
 * code), cancelled, or that editing is finished.
 */
public interface BackPressHandler {
    void onAccept(int src);

    void onCancel(int src);

    void onEditingFinished();
}
