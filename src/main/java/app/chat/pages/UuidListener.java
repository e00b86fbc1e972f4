package app.chat.pages;

/**
 * Told when the cached conversation uuid changes; null means it was cleared.
 */
public interface UuidListener {
    void onUuidChanged(String uuid);
}
