/*
 * Builds the preferences page for the cloud disk cache: a usage readout against the chosen
 * maximum, a slider for that maximum in GB, and a button that clears the cache. The maximum is a
 * hidden but saved integer option restored after the options exist, while the current usage is a
 * hidden, unsaved double read from CloudDiskCacheTracker when the page is built. The custom Swing
 * components listen to option changes so their labels and bar follow the slider. When validation
 * passes, the chosen maximum is copied in bytes into
 * UserEditablePluginPreferences.maxCacheSizeBytes.
 */
package com.nordedex.plugins.cloud;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.cloud.client.CloudDiskCache;
import com.nordedex.plugins.cloud.client.CloudDiskCacheTracker;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;

import org.virion.jam.util.SimpleListener;

public class CloudUserEditablePrefs extends Options {
    private IntegerOption maxCacheSizeOption;

    public CloudUserEditablePrefs() {
        // Options must exist before restorePreferences runs, otherwise saved values would have
        // nowhere to be loaded into.
        buildOptions();
        restorePreferences();
    }

    private void buildOptions() {

        addDivider("Geneious Cloud Cache");
        addLabel("<html><font color=" + GuiUtilities.getColorAsHtml(UI.General.getTextSecondaryColor()) + ">" +
                "The cache drastically improves load times for cloud documents that have been loaded in the " +
                "current or previous sessions.<br/>These options will not have any effect when not logged into Geneious cloud. </font></html>");

        // Hidden and not saved; holds the current cache size for the display below
        DoubleOption currentCacheSizeOption = addDoubleOption("currentCacheSize", "", getCurrentCacheSizeGb());
        currentCacheSizeOption.setHidden(true);
        currentCacheSizeOption.setShouldSaveValue(false);

        // Defaults to 10 GB; hidden because the slider below is the visible editor, yet still
        // saved between sessions.
        maxCacheSizeOption =  addIntegerOption("maxCacheSizeGb", "", 10);
        maxCacheSizeOption.setHidden(true);

        addCustomComponent(() -> {
            JPanel panel = new JPanel();
            // For example, 2.347 GB used with a 10 GB limit reads "Currently used 2.35 GB of 10
            // GB".
            final JLabel label = new JLabel(String.format("Currently used %.2f GB of %d GB ", currentCacheSizeOption.getValue(), maxCacheSizeOption.getValue()));
            panel.add(label);
            JProgressBar bar = new JProgressBar(0, maxCacheSizeOption.getValue());
            // The bar works in whole GB, so usage is rounded, e.g. 2.6 GB shows as 3.
            bar.setValue((int) Math.round(currentCacheSizeOption.getValue()));
            panel.add(bar);
            // Moving the slider changes this option, which rescales the bar and rewrites the usage
            // label.
            maxCacheSizeOption.addChangeListener(() -> {
                bar.setMaximum(maxCacheSizeOption.getValue());
                label.setText(String.format("Currently used %.2f GB of %d GB ", currentCacheSizeOption.getValue(), maxCacheSizeOption.getValue()));
            });

            currentCacheSizeOption.addChangeListener(() -> {
                bar.setMinimum((int) Math.round(currentCacheSizeOption.getValue()));
                label.setText(String.format("Currently used %.2f GB of %d GB ", currentCacheSizeOption.getValue(), maxCacheSizeOption.getValue()));
            });

            return panel;
        });

        addCustomComponent(() -> {
            JPanel panel = new JPanel();
            final JLabel label = new JLabel(String.format("Maximum Cache Size (%d GB):", maxCacheSizeOption.getValue()));
            panel.add(label);

            // Release builds cannot go below 10 GB, while other builds may pick 0, which the label
            // and getMaxCacheSizeBytes treat as 10 MB.
            int minimum = PrivateApiUtilities.isRunningFromAReleaseDistribution() ? 10 : 0;
            int maximum = 50;
            // Only the slider's starting position is clamped: a saved 60 starts at 50 and, in a
            // release build, a saved 5 starts at 10, while the option keeps its value until the
            // slider moves.
            int clipped = Math.max(minimum, Math.min(maximum, maxCacheSizeOption.getValue()));
            JSlider slider = new JSlider(
                    minimum,
                    maximum,
                    clipped);

            // With minor ticks every 5 and snapping on, selectable sizes are multiples of 5 from
            // the minimum up to 50.
            slider.setSnapToTicks(true);
            slider.setMajorTickSpacing(10);
            slider.setMinorTickSpacing(5);
            slider.setPaintTicks(true);
            slider.setPaintLabels(true);
            slider.addChangeListener(event -> maxCacheSizeOption.setValue(slider.getValue()));
            panel.add(slider);

            // Also covers the 0 case, where the label shows the 10 MB fallback instead of "0 GB".
            SimpleListener listener = () -> {
                String text = String.format("Maximum Cache Size (%d GB):", maxCacheSizeOption.getValue());
                if (maxCacheSizeOption.getValue() == 0) {
                    text = "Maximum Cache Size (10 MB)";
                }
                label.setText(text);
            };
            maxCacheSizeOption.addChangeListener(listener);
            // Called once by hand so the label is correct before any change event fires.
            listener.objectChanged();
            return panel;
        });

        addLabel(" ");
        addLabel(" ");

        ButtonOption clearCacheButton = addButtonOption("clearCache", "", "Clear Cache Now");
        clearCacheButton.addActionListener(e -> {
            if (Dialogs.showContinueCancelDialog("<html><strong>Clearing the cache may take some time and cause reduced performance.</strong><br/><br/>" +
                            "We recommend logging out of the cloud before you clear the cache, are you sure you want to continue?</html>", "Are you sure you want to continue",
                    null, Dialogs.DialogIcon.WARNING)) {
                // clearing the cache may take some time and will cause reduced performance
                new Thread(() -> CloudDiskCache.clearCache(true)).start();

                // Re-reads the tracked cache size so the usage label and bar refresh through the
                // option's listener.
                currentCacheSizeOption.setValue(getCurrentCacheSizeGb());
            }
        });

        // Outside release builds, a note explains that the slider's lower limit is 0, meaning 10
        // MB.
        if(!PrivateApiUtilities.isRunningFromAReleaseDistribution()) {
            addLabel(" ");
            addLabel("<html><strong>Dev Only:</strong> The Minimum Cache Size has been set to 10mb, this is normally 10gb</html>", true, true);
        }
    }


    /**
     * Returns the limit in bytes, e.g. 10 GB gives 10 × 1024³ = 10737418240; the long literals
     * keep the product in long arithmetic, since 50 GB would overflow an int.
     */
    public long getMaxCacheSizeBytes() {
        // Gigabytes to bytes
        long bytes = maxCacheSizeOption.getValue() * 1024L * 1024L * 1024L;
        if (bytes == 0) {
            // a cache size of 0 means 10MB
            bytes = 10 * 1024 * 1024;
        }
        return bytes;
    }

    private double getCurrentCacheSizeGb() {
        // Divides tracked bytes by 1073741824 (which still fits in an int) after casting to
        // double, so fractions of a GB survive, e.g. 536870912 bytes gives 0.5.
        return ((double) CloudDiskCacheTracker.getCacheSizeBytes()) / (1024 * 1024 * 1024);
    }

    @Override
    public String verifyOptionsAreValid() {
        // The shared setting is updated only when the base validation returns null, i.e. no error.
        String error = super.verifyOptionsAreValid();
        if(error == null) {
            UserEditablePluginPreferences.maxCacheSizeBytes = maxCacheSizeOption.getValue() * 1024L * 1024L * 1024L;
        }
        return error;
    }
}
