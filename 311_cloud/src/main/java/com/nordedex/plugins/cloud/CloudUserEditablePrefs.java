/*
 * Builds the Cloud preferences page for the document cache. It shows current usage against a
 * maximum, lets the user choose that maximum with a slider, and offers a button that clears the
 * cache. The maximum is kept as a hidden integer option in gigabytes. The slider writes to it, and
 * change listeners keep the usage label and progress bar in step with it. When the options
 * validate, the maximum is copied in bytes into UserEditablePluginPreferences.cacheSizeBytes.
 */
package com.nordedex.plugins.cloud;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.cloud.client.DataCache;
import com.nordedex.plugins.cloud.client.DataCacheTracker;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;

public class CloudUserEditablePrefs extends Options {
    /**
     * Kept as a field because getMaxCacheSizeBytes and verifyOptionsAreValid read it after
     * construction.
     */
    private IntegerOption maxCacheSizeOption;

    public CloudUserEditablePrefs() {
        addCacheOptions();
        // Runs after the options are added, so a saved maxCacheSizeGb replaces the default of 10.
        restorePreferences();
    }

    private void addCacheOptions() {
        addDivider("Geneious Cloud Cache");
        addLabel("<html><font color=" + GuiUtilities.getColorAsHtml(UI.General.getTextSecondaryColor()) +
                ">The cache drastically improves load times for cloud documents that have been loaded in the current or previous sessions.<br/>" +
                "These options will not have any effect when not logged into Geneious cloud. </font></html>");

        // The current size is hidden and never saved, so each new page recomputes it from
        // DataCacheTracker. The clear button's listener writes to it, which updates the display.
        DoubleOption currentCacheSizeOption = addDoubleOption("currentCacheSize", "", currentCacheSize());
        currentCacheSizeOption.setHidden(true);
        currentCacheSizeOption.setShouldSaveValue(false);

        // Hidden because the slider below is its only editor; the default is 10 GB.
        maxCacheSizeOption = addIntegerOption("maxCacheSizeGb", "", 10);
        maxCacheSizeOption.setHidden(true);
        addCustomComponent(() -> {
            JPanel usagePanel = new JPanel();
            JLabel label = new JLabel(String.format("Currently used %.2f GB of %d GB ",
                    currentCacheSizeOption.getValue(),
                    maxCacheSizeOption.getValue()));
            usagePanel.add(label);
            // The bar counts whole gigabytes, so the used size is rounded: 3.6 GB used of a 10 GB
            // maximum shows as 4 out of 10.
            JProgressBar usageIndicator = new JProgressBar(0, maxCacheSizeOption.getValue());
            usageIndicator.setValue((int) Math.round(currentCacheSizeOption.getValue()));
            usagePanel.add(usageIndicator);
            // Both listeners rebuild the same text, so a change from either the slider or the
            // clear button refreshes the label.
            maxCacheSizeOption.addChangeListener(() -> {
                usageIndicator.setMaximum(maxCacheSizeOption.getValue());
                label.setText(String.format("Currently used %.2f GB of %d GB ",
                        currentCacheSizeOption.getValue(),
                        maxCacheSizeOption.getValue()));
            });
            currentCacheSizeOption.addChangeListener(() -> {
                usageIndicator.setValue((int) Math.round(currentCacheSizeOption.getValue()));
                label.setText(String.format("Currently used %.2f GB of %d GB ",
                        currentCacheSizeOption.getValue(),
                        maxCacheSizeOption.getValue()));
            });
            return usagePanel;
        });

        addCustomComponent(() -> {
            JPanel slidePanel = new JPanel();
            slidePanel.add(new JLabel("Maximum Cache Size (GB):"));
            // The slider allows 5 to 50 GB and snaps to steps of 5; it starts at the restored
            // option value.
            JSlider slider = new JSlider(5, 50, maxCacheSizeOption.getValue());
            slider.setSnapToTicks(true);
            slider.setMajorTickSpacing(5);
            slider.setMinorTickSpacing(5);
            slider.setPaintTicks(true);
            slider.setPaintLabels(true);
            slider.addChangeListener(event -> {
                // Setting the option fires its change listener in the usage panel, which resizes
                // the bar and rewrites the label.
                maxCacheSizeOption.setValue(slider.getValue());
            });
            slidePanel.add(slider);
            return slidePanel;
        });

        addLabel(" ");
        addLabel(" ");

        addButtonOption("clearCache", "", "Clear Cache Now")
                .addActionListener(event -> {
                    if (Dialogs.showContinueCancelDialog("<html><strong>Clearing the cache may take some time and cause reduced performance.</strong><br/><br/>We recommend logging out of the cloud before you clear the cache, are you sure you want to continue?</html>",
                            "Are you sure you want to continue",
                            null, Dialogs.DialogIcon.WARNING)) {
                        // The clear runs on its own thread so the preferences dialog is not held
                        // up while the cache is emptied.
                        new Thread(() -> DataCache.clear(true)).start();
                        currentCacheSizeOption.setValue(currentCacheSize());
                    }
                });
    }

    public long getMaxCacheSizeBytes() {
        // Long arithmetic avoids int overflow: 10 GB becomes 10,737,418,240 bytes, which is more
        // than an int can hold.
        return maxCacheSizeOption.getValue() * 1024L * 1024L * 1024L;
    }

    private double currentCacheSize() {
        long cacheBytes = DataCacheTracker.getTotalBytes();
        // Converts bytes to gigabytes of 1024^3 bytes each: 5,368,709,120 bytes gives 5.0.
        return cacheBytes / (1024.0 * 1024 * 1024);
    }

    @Override
    public String verifyOptionsAreValid() {
        String invalidMessage = super.verifyOptionsAreValid();
        // The shared byte limit only changes when the superclass finds no error, so invalid input
        // leaves the previous limit in place.
        if (invalidMessage == null) {
            UserEditablePluginPreferences.cacheSizeBytes = maxCacheSizeOption.getValue() * 1024L * 1024L * 1024L;
        }
        return invalidMessage;
    }
}
