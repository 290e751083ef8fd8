package yo.lib.skyeraser.ui.crop;

/**
 * Boolean flags returned to the editor's caller with the result.
 */
public interface FlagStore {
    void setFlag(String paramName, boolean value);

    boolean getFlag(String paramName, boolean defValue);
}
