/*
 * Builds the options panel for the cloud document cache. Two hidden options hold the state. The
 * current usage in GB is read from DataCacheTracker and never saved. The maximum size in whole GB
 * defaults to 10 and is saved. Custom Swing components show and edit these values and redraw
 * through change listeners. A button clears the cache on a background thread.
 * verifyOptionsAreValid turns the chosen maximum into bytes and publishes it to
 * UserEditablePluginPreferences.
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

    private IntegerOption cacheSizeOption;

    public CloudUserEditablePrefs() {
        // The options must exist before restorePreferences runs, so the saved maximum has an
        // option to overwrite the default of 10.
        addOptions();
        restorePreferences();
    }

    private void addOptions() {
        addDivider("Geneious Cloud Cache");
        addLabel("<html><font color=" + GuiUtilities.getColorAsHtml(UI.General.getTextSecondaryColor()) + ">" +
                "The cache drastically improves load times for cloud documents that have been loaded in the current or previous sessions.<br/>" +
                "These options will not have any effect when not logged into Geneious cloud. " +
                "</font></html>");
        // This is a snapshot taken when the panel is built. Only the Clear Cache button refreshes
        // it afterwards, and it is excluded from saving.
        DoubleOption currentCacheSizeOption = addDoubleOption("currentCacheSize", "", getCurrentCacheSizeGb());
        currentCacheSizeOption.setHidden(true);
        currentCacheSizeOption.setShouldSaveValue(false);
        // Hidden because the slider below is its visible editor. The value is in whole GB.
        cacheSizeOption = addIntegerOption("maxCacheSizeGb", "", 10);
        cacheSizeOption.setHidden(true);

        addCustomComponent(() -> {
            JPanel panel = new JPanel();
            JLabel label = new JLabel(String.format("Currently used %.2f GB of %d GB ", currentCacheSizeOption.getValue(), cacheSizeOption.getValue()));
            panel.add(label);
            // The bar works in whole GB, so usage is rounded before display; 3.6 GB shows as 4 of
            // a maximum of 10.
            JProgressBar bar = new JProgressBar(0, cacheSizeOption.getValue());
            bar.setValue((int)Math.round(currentCacheSizeOption.getValue()));
            panel.add(bar);
            // Keeps the bar maximum and the label in step when the slider changes the maximum
            // size.
            cacheSizeOption.addChangeListener(() -> {
                bar.setMaximum(cacheSizeOption.getValue());
                label.setText(String.format("Currently used %.2f GB of %d GB ", currentCacheSizeOption.getValue(), cacheSizeOption.getValue()));
            });
            currentCacheSizeOption.addChangeListener(() -> {
                bar.setValue((int) Math.round(currentCacheSizeOption.getValue()));
                label.setText(String.format("Currently used %.2f GB of %d GB ", currentCacheSizeOption.getValue(), cacheSizeOption.getValue()));
            });
            return panel;
        });

        addCustomComponent(() -> {
            JPanel panel = new JPanel();
            JLabel label = new JLabel(String.format("Maximum " + "Cache Size (%d GB):", cacheSizeOption.getValue()));
            panel.add(label);
            // The range is 10 to 50 GB with snapping enabled. With a minor tick spacing of 5, the
            // selectable values are 10, 15, and so on up to 50.
            JSlider slider = new JSlider(10, 50, cacheSizeOption.getValue());
            slider.setSnapToTicks(true);
            slider.setMajorTickSpacing(10);
            slider.setMinorTickSpacing(5);
            slider.setPaintTicks(true);
            slider.setPaintLabels(true);
            // Each slider move writes the option, and that write fires the listeners that relabel
            // both panels.
            slider.addChangeListener(event -> cacheSizeOption.setValue(slider.getValue()));
            panel.add(slider);
            cacheSizeOption.addChangeListener(()->label.setText(String.format("Maximum Cache Size (%d GB):", cacheSizeOption.getValue())));
            return panel;
        });
        addLabel(" ");
        addLabel(" ");
        addButtonOption("clearCache", "", "Clear Cache Now").addActionListener(event -> {
            if (Dialogs.showContinueCancelDialog("<html><strong>Clearing the cache may take some time and cause reduced performance.</strong>" +
                    "<br/><br/>We recommend logging out of the cloud before you clear the cache, are you sure you want to continue?</html>",
                    "Are you sure you want to continue", null, Dialogs.DialogIcon.WARNING)) {
                // Clearing runs on a separate thread so the dialog stays responsive. The displayed
                // usage is then re-read from the tracker.
                new Thread(() -> DataCache.clearCache(true)).start();
                currentCacheSizeOption.setValue(getCurrentCacheSizeGb());
            }
        });
    }

    public long getMaxCacheSizeBytes() {
        // The 1024L factors make the multiplication use long, so 50 GB becomes 53,687,091,200
        // bytes instead of overflowing int.
        return cacheSizeOption.getValue() * 1024L * 1024L * 1024L;
    }

    private double getCurrentCacheSizeGb() {
        // Converts the tracker's stored byte total to GB; 5,368,709,120 bytes gives 5.0.
        return DataCacheTracker.readStoredTotalSize() / 1024d / 1024d / 1024d;
    }

    @Override
    public String verifyOptionsAreValid() {
        String error = super.verifyOptionsAreValid();
        // The new maximum is published only when the superclass validation reports no error.
        if (error == null) {
            UserEditablePluginPreferences.maxCacheSizeBytes = cacheSizeOption.getValue() * 1024L * 1024L * 1024L;
        }
        return error;
    }

}
