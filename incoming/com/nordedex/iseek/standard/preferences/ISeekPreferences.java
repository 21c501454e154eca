package com.nordedex.iseek.standard.preferences;

/**
 * The application's own preferences about checking for new versions. Stored by {@link ISeekPreferencesStore}.
 */
public class ISeekPreferences {
    private boolean checkForUpgrades;
    private boolean checkForBetaVersions;

    public boolean isCheckForUpgrades() {
        return checkForUpgrades;
    }

    public void setCheckForUpgrades(boolean checkForUpgrades) {
        this.checkForUpgrades = checkForUpgrades;
    }

    public boolean isCheckForBetaVersions() {
        return checkForBetaVersions;
    }

    public void setCheckForBetaVersions(boolean checkForBetaVersions) {
        this.checkForBetaVersions = checkForBetaVersions;
    }
}
