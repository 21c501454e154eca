package com.nordedex.plugins.cloud.client.nucleus;

/**
 * Told whether the current access token marks the session as restricted.
 */
public interface RestrictedModeListener {
    /**
     * Called when restricted mode is updated
     */
    void updateRestrictedMode(boolean restrictedMode);
}
