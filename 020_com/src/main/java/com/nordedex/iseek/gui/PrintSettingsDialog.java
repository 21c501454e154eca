/*
 * Builds and runs the dialog that configures printing, or saving as an image, of an
 * ExtendedPrintable, and keeps a live preview of the result. The saving flag chooses the controls:
 * orientation, page chooser, zoom, size zoom and a document name header when printing; pixel size,
 * format, resolution and format options when saving. Every control change reaches
 * requestPreviewUpdate, which defers updatePreview; that clamps the size spinners, fits the
 * preview zoom, refreshes the format widgets and starts a PreviewRenderTask. The task writes
 * previewImage, and paintPreview draws it. showDialog must run first, since it creates the
 * controls the other methods read. After OK, createPrintable, getPageFormat, getPageCount and
 * getOutputSize apply the same transforms the preview used.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.HorizontalLayoutPanel;
import com.nordedex.components.LayoutPanel;
import com.nordedex.components.PageChooser;
import com.nordedex.components.VerticalLayoutPanel;
import com.nordedex.core.imageio.ImageExportFilter;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.ReleaseInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.DimensionWithDoublePrecision;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.html.SimpleLinkListener;
import org.virion.jam.util.SimpleListener;

/**
 * A dialog for setting the print options for a particular document.
 */
public class PrintSettingsDialog {

    private JFrame owner;
    final ExtendedPrintable printable;
    /**
     * True when the dialog configures an image export rather than a printer job; it decides which
     * controls exist and which of several fields stay null.
     */
    boolean saving;
    private List<ImageExportFilter> filters;
    Options options;

    private JRadioButton landscapeButton;
    PageChooser pageChooser;

    ZoomPanel previewZoom = new ZoomPanel(true, false, false, 10);
    JPanel previewPanel;
    private JScrollPane previewScroll;
    private JLabel sizeLabel;
    private GComboBox formatCombo;
    ZoomPanel zoomPanel;
    ZoomPanel resolutionZoom;
    private HorizontalLayoutPanel resolutionPanel;
    private JPanel optionsPanel;

    private JSpinner widthSpinner;
    private JSpinner heightSpinner;
    ZoomPanel sizeZoom;
    private JCheckBox documentNameCheckBox;

    /**
     * One node shared by every instance, storing the chosen filter, the dialog size and the header
     * checkbox.
     */
    private static Preferences preferences = Preferences.userNodeForPackage(PrintSettingsDialog.class);
    /**
     * Built in the constructor from all filter names, so each distinct list of filters remembers
     * its own choice: filters named A and B give "filterAB".
     */
    private String preferenceKey;

    private ImageExportFilter selectedFilter;
    /**
     * Written by PreviewRenderTask and read by paintPreview; null means a render is still in
     * progress.
     */
    BufferedImage previewImage;

    /**
     * Set only when printing; when saving, getPageFormat builds a fresh page from the size
     * spinners instead.
     */
    private PageFormat defaultPageFormat;
    /**
     * Set by getPreviewSize when the output size exceeds the int range, and by PreviewRenderTask
     * when the bitmap would not fit in memory; paintPreview then sizes the page around the message
     * image.
     */
    boolean previewOverflow = false;
    private Options formatOptions;

    /**
     * Only saves are checked: output above 16 million pixels shows a message and returns false
     * instead of true. 4000 by 4000 is exactly 16,000,000 and passes, while 4001 by 4000 does not.
     */
    private Dialogs.DialogAction okAction = new Dialogs.DialogAction("OK") {
        @Override
        public boolean performed(GDialog dialog) {
            if (saving) {
                Dimension dims = getOutputSize();
                if(dims.width*dims.height > 16e6) {
                    Dialogs.showMessageDialog("The resolution of the image is too high. Please choose a resolution with fewer than 16 million pixels (eg. 4000 x 4000 or smaller).", "Resolution Too High", owner, Dialogs.DialogIcon.INFORMATION);
                    return false;
                }
            }
            return true;
        }
    };

    /**
     * Both listeners only defer a refresh, so a burst of control changes each queues an update
     * rather than rendering inside the event handler.
     */
    private ChangeListener changeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            requestPreviewUpdate();
        }
    };

    private ActionListener actionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            requestPreviewUpdate();
        }
    };

    
    Runnable refreshRunnable = new Runnable() {
        public void run() {
            updatePreview();
        }
    };

    /**
     * False until updateZoomLimits first runs, so the first call sets the print zoom to 1.0 and
     * later calls keep the user's level.
     */
    private boolean zoomInitialized = false;
    /**
     * Starting spinner values; updateSizeSpinners replaces them with the printable's own defaults
     * before the dialog is shown.
     */
    private int defaultWidth = 600;
    private int defaultHeight = 600;
    /**
     * Gap in pixels kept around the preview page, used by both layoutPreview and paintPreview.
     */
    private int margin = 4;
    /**
     * Incremented by each PreviewRenderTask.run; a task whose number is no longer current drops
     * its image.
     */
    int renderGeneration = 0;

    public PrintSettingsDialog(
            JFrame owner,
            ExtendedPrintable printable,
            boolean saving,
            List<ImageExportFilter> filters,
            ImageExportFilter defaultFilter) {
        this.owner = owner;
        this.printable = printable;
        this.saving = saving;
        this.filters = filters;
        StringBuilder key = new StringBuilder("filter");
        for (ImageExportFilter filter : filters) {
            key.append(filter.getName());
        }
        preferenceKey = key.toString();
        // Falls back to the default filter when nothing was stored or the stored name is not in
        // this list; if names repeat, the last match wins.
        String selectedFilterName = preferences.get(preferenceKey, defaultFilter.getName());
        selectedFilter = defaultFilter;
        for (ImageExportFilter filter : filters) {
            if(filter.getName().equals(selectedFilterName)) {
                selectedFilter = filter;
            }
        }

        // Printing starts from the platform's default page; when saving, this stays null.
        if(!saving) {
            PrinterJob job = PrinterJob.getPrinterJob();
            defaultPageFormat = job.defaultPage();
        }
    }

    /**
     * Saves the selected filter to preferences
     *
     * @return The selected filter
     */
    public ImageExportFilter saveSelectedFilter() {
        // Reads the format combo, which exists only after showDialog has built the saving
        // controls. The choice is stored on every call, including each call from
        // isScaledByResolution.
        ImageExportFilter filter = (ImageExportFilter)formatCombo.getSelectedItem();
        preferences.put(preferenceKey, filter.getName());
        return filter;
    }

    /**
     * @return Any options that are specific to the format of the document being printed
     */
    public Options getFormatOptions() {
        return formatOptions;
    }

    /**
     * @return If the output is a bitmap than it will be scaled by the resolution.
     */
    final boolean isScaledByResolution() {
        // Only a save in a non-vector format is a bitmap whose pixel size scales with resolution.
        if (saving) {
            return !saveSelectedFilter().isVectorFormat();
        } else {
            return false;
        }
    }

    /**
     * Keeps the save size spinners within the limits the printable reports. A true flag resets
     * that dimension to the printable's default; false keeps the user's value, clamped. For
     * example, with limits 100 to 800 a width of 900 becomes 800.
     */
    private void updateSizeSpinners(boolean width, boolean height) {
        if(!saving) {
            return;
        }
        int minWidth = printable.getMinimumWidth(options);
        int maxWidth = printable.getMaximumWidth(options);
        int defaultWidth = printable.getDefaultWidth(options);
        // A default outside its own limits is treated as a broken printable and fails at once.
        if(defaultWidth < minWidth || defaultWidth > maxWidth) {
            throw new IllegalStateException("MinWidth="+minWidth+" maxWidth="+maxWidth+" defaultWidth="+defaultWidth);
        }
        // When minimum equals maximum the width is fixed, so the spinner is disabled.
        widthSpinner.setEnabled(maxWidth > minWidth);
        int w;
        if(width) {
            w = defaultWidth;
        } else {
            w = getWidthSetting();
        }
        if(w < minWidth) {
            w = minWidth;
        }
        if(w > maxWidth) {
            w = maxWidth;
        }
        // Setting the spinner fires its change listener and queues another refresh, so an
        // unchanged value is not set again; this keeps updates from repeating endlessly.
        if(!widthSpinner.getValue().equals(w)) {
            widthSpinner.setValue(w);
        }

        // Height limits depend on the width, so they are asked for only after the final width w
        // has been settled.
        int minHeight = printable.getMinimumHeight(w, options);
        int maxHeight = printable.getMaximumHeight(w, options);
        int defaultHeight = printable.getDefaultHeight(w, options);
        if(defaultHeight < minHeight || defaultHeight > maxHeight) {
            throw new IllegalStateException("minHeight="+minHeight+" maxHeight="+maxHeight+" defaultHeight="+defaultHeight);
        }
        heightSpinner.setEnabled(maxHeight > minHeight);
        int h;
        if(height) {
            h = defaultHeight;
        } else {
            h = getHeightSetting();
        }
        if(h < minHeight) {
            h = minHeight;
        }
        if(h > maxHeight) {
            h = maxHeight;
        }
        if(!heightSpinner.getValue().equals(h)) {
            heightSpinner.setValue(h);
        }
    }

    private void requestPreviewUpdate() {
        Utils.invokeLaterReal(refreshRunnable);
    }

    private void updatePreview() {
        // A dimension whose spinner is missing or disabled always follows the printable's default;
        // an enabled spinner keeps what the user typed.
        updateSizeSpinners(widthSpinner == null || !widthSpinner.isEnabled(), heightSpinner == null || !heightSpinner.isEnabled());
        layoutPreview();
        updateZoomLimits();
        // OK stays enabled for any print, any save on a pro licence, and a save to a format not
        // marked pro-only.
        okAction.setEnabled(!saving || License.isProVersion() || !saveSelectedFilter().isProOnly());
        if(this.saving) {
            resolutionPanel.setVisible(isScaledByResolution());
            // The panel is emptied and refilled with the current format's options each time, so
            // switching formats never leaves the old format's panel showing; it is hidden when the
            // format has no options.
            optionsPanel.removeAll();
            optionsPanel.setVisible(false);
            if(formatOptions != null) {
                optionsPanel.add(formatOptions.getPanel());
            }
            optionsPanel.setVisible(formatOptions != null);
            Dimension size = getOutputSize();
            // A pixel count is shown only for bitmap output, where it differs from the spinners by
            // the resolution factor.
            String sizeLabelText = isScaledByResolution() ? "(" + size.width + " by " + size.height + " pixels)" : "";
            sizeLabel.setText(sizeLabelText);
        }
        schedulePreviewRender();
    }

    /**
     * Shows the print settings dialog
     *
     * @return true if the dialog's ok button was selected
     */
    public boolean showDialog() {
        final JPanel previewBox = new JPanel(new BorderLayout());

        VerticalLayoutPanel mainSettingsPanel = new VerticalLayoutPanel(true, true);

        // The printable's options are fetched and restored before any control is built, because
        // the size limits and page counts below depend on them.
        options = printable.getOptions(saving);
        if(options != null) {
            options.restorePreferences();
        }

        LayoutPanel previewTopPane = new HorizontalLayoutPanel(false, false);

        // The page chooser exists only when printing; a save always previews page 0.
        if(!saving) {
            pageChooser = new PageChooser();
            pageChooser.addChangeListener(actionListener);
            previewTopPane.addComponent(pageChooser);
        }
        previewTopPane.addComponent(previewZoom);

        if (!saving) {
            LayoutPanel printSettingsPanel = new VerticalLayoutPanel(true, true);
            printSettingsPanel.setBorder(new TitledBorder("Print options"));

            addOrientationControls(printSettingsPanel);

            HorizontalLayoutPanel zoomPanel = new HorizontalLayoutPanel(true, false);
            addZoomControls(zoomPanel);
            addSizeZoomControls(zoomPanel);
            documentNameCheckBox = new JCheckBox("Print document name, date and page number",
                    preferences.getBoolean("printDocumentName", false));
            documentNameCheckBox.addChangeListener(changeListener);
            zoomPanel.addComponent(documentNameCheckBox);

            printSettingsPanel.addComponent(zoomPanel);
            mainSettingsPanel.addComponent(printSettingsPanel);
        }

        if (saving) {
            addSizeControls(mainSettingsPanel);
            addFormatControls(mainSettingsPanel);
        }

        SimpleListener optionListener = null;
        if (options != null && options.getPanel() != null) {
            final JPanel settingsPanelsPanel = new JPanel(new BorderLayout());
            final JPanel optionsPanel = options.getPanel();
            settingsPanelsPanel.setBorder(new TitledBorder("More Options"));
            // Forwards any option change into the same deferred refresh path as the other
            // controls; it is kept in a variable so it can be detached once the dialog closes.
            optionListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    changeListener.stateChanged(null);
                }
            };
            options.addChangeListener(optionListener);
            settingsPanelsPanel.add(optionsPanel, BorderLayout.WEST);
            if(options.getAdvancedPanel() != null) {
                // The Advanced button is enabled only when at least one option is both advanced
                // and enabled.
                List<Options.Option> allOptions = options.getOptions();
                boolean hasVisibleOption = false;
                for(Options.Option option : allOptions) {
                    if(option.isAdvanced() && option.isEnabled()) {
                        hasVisibleOption = true;
                        break;
                    }
                }
                final JPanel advancedPanel = new JPanel();
                JButton advancedButton = new JButton("Advanced");
                advancedButton.setEnabled(hasVisibleOption);
                advancedPanel.add(advancedButton);
                settingsPanelsPanel.add(advancedPanel, BorderLayout.EAST);
                advancedButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Done"}, "Advanced Options"), options.getAdvancedPanel());
                        // A refresh is requested after the advanced dialog closes, since options
                        // may have changed inside it.
                        changeListener.stateChanged(null);
                    }
                });
            }
            mainSettingsPanel.addComponent(settingsPanelsPanel);
        }

        // Sets both spinners to the printable's defaults before the first render; it does nothing
        // when printing.
        updateSizeSpinners(true, true);

        previewBox.add(previewTopPane, BorderLayout.NORTH);

        // The panel paints only through paintPreview, which draws the page outline and the
        // rendered image at the panel's current size.
        previewPanel = new JPanel() {
            @Override
            public void paint(Graphics g) {
                paintPreview(g, previewPanel.getWidth(), previewPanel.getHeight());
            }
        };


        previewScroll = new JScrollPane(previewPanel);
        // A resize or hide refits the preview zoom and repositions the page through the usual
        // deferred refresh.
        previewScroll.addComponentListener(new ComponentListener() {
            @Override
            public void componentResized(ComponentEvent e) {
                requestPreviewUpdate();
            }

            @Override
            public void componentMoved(ComponentEvent e) {
            }

            @Override
            public void componentShown(ComponentEvent e) {
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                requestPreviewUpdate();
            }
        });
        previewBox.add(previewScroll, BorderLayout.CENTER);
        previewBox.setBorder(new TitledBorder("Preview"));


        JPanel content = new JPanel(new BorderLayout());

        content.add(mainSettingsPanel, BorderLayout.NORTH);
        content.add(previewBox, BorderLayout.CENTER);

        if (saving) {
            GEditorPane citeGeneiousLabel = new GEditorPane("text/html", "<html><center>" +
                    "<i>" +
                    "Please remember to cite Geneious when using this image for publication:<br>" +
                    "Alder B, Birch C, Cedar D, Dogwood E, Elm F, Fir G, " +
                    "Hazel H, Holly J, Juniper K, Larch L, Maple M, Oakwood-Pine N,<br>" +
                    "Rowan P, Spruce R, Willow S (" + getCopyrightYear() + ") " +
                    "Geneious v" + ApplicationInfo.getVersion() + ", Available from <a href=\"http://www.software.example\">http://www.software.example</a>" +
                    "</i></center></html>"
            );
            citeGeneiousLabel.setEditable(false);
            citeGeneiousLabel.setOpaque(false);
            citeGeneiousLabel.addHyperlinkListener(new SimpleLinkListener());
            citeGeneiousLabel.setBorder(new EmptyBorder(1, 0, 0, 0));
            content.add(citeGeneiousLabel, BorderLayout.SOUTH);
        }

        // The dialog opens at the size it had when last closed, or 900 by 900 the first time.
        int width = preferences.getInt("printPreviewWidth", 900);
        int height = preferences.getInt("printPreviewHeight", 900);

        content.setSize(width, height);
        content.setMinimumSize(new Dimension(width, height));
        content.setPreferredSize(new Dimension(width, height));


        previewZoom.addChangeListener(changeListener);
        Dialogs.DialogAction[] actions = new Dialogs.DialogAction[]{
                okAction, Dialogs.CANCEL
        };
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(
                actions, saving ? "Save options" : "Print options", owner
        );
        // The dialog may grow at most to the monitor that holds most of the main window.
        Rectangle rectangle = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(GuiUtilities.getMainFrame().getBounds());
        dialogOptions.setMaxWidth(rectangle.width);
        dialogOptions.setMaxHeight(rectangle.height);
        Object result = Dialogs.showDialog(dialogOptions, content);

        // State is saved whatever button closed the dialog, and the option listener is removed so
        // the options no longer call back into this dialog.
        preferences.putInt("printPreviewWidth", content.getWidth());
        preferences.putInt("printPreviewHeight", content.getHeight());
        if (documentNameCheckBox != null) {
            preferences.putBoolean("printDocumentName", isDocumentNameIncluded());
        }
        if(options != null) {
            options.savePreferences();
            if(optionListener != null) {
                options.removeChangeListener(optionListener);
            }
        }

        // Only the OK action counts; Cancel or closing the window return false.
        if (result != okAction) {
            return false;
        }
        return true;
    }

    /**
     * Year from the release date, or the current year when that date cannot be parsed, since the
     * calendar starts at the current time.
     */
    private static String getCopyrightYear() {
        Calendar c = new GregorianCalendar();
        try {
            c.setTime(ReleaseInfo.getReleaseDate());
        } catch (ParseException e) {
            // If the date is malformed return the current year
        }
        return c.get(Calendar.YEAR) + "";
    }

    private void addOrientationControls(LayoutPanel settings) {

        // Only the landscape button is kept as a field, because isLandscape reads just that; the
        // ButtonGroup makes the two buttons exclusive.
        landscapeButton = new JRadioButton("Landscape");
        JRadioButton portraitButton = new JRadioButton("Portrait");

        HorizontalLayoutPanel selector = new HorizontalLayoutPanel(true, false);
        selector.addComponent(new JLabel("Orientation:"));
        portraitButton.setSelected(true);
        selector.addComponent(portraitButton);
        selector.addComponent(landscapeButton);

        ButtonGroup orientationGroup = new ButtonGroup();
        orientationGroup.add(landscapeButton);
        orientationGroup.add(portraitButton);

        settings.addComponent(selector);

        landscapeButton.addActionListener(actionListener);
        portraitButton.addActionListener(actionListener);
    }

    private void addFormatControls(LayoutPanel mainPanel) {
        // The combo holds the same filters in the same order, so its selected index also indexes
        // filters.
        formatCombo = new GComboBox(filters.toArray());
        formatCombo.setSelectedItem(selectedFilter);

        // Refreshes straight away rather than deferred, whenever the current format's options
        // change.
        final SimpleListener refresher = new SimpleListener() {
            public void objectChanged() {
                updatePreview();
            }
        };

        // Saves and detaches the previous format's options, attaches the new format's, then
        // forwards the event to the shared listener so the preview follows.
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if(formatOptions != null) {
                    formatOptions.savePreferences();
                    formatOptions.removeChangeListener(refresher);
                }
                formatOptions = filters.get(formatCombo.getSelectedIndex()).getOptions();
                if(formatOptions != null) {
                    formatOptions.addChangeListener(refresher);
                }
                PrintSettingsDialog.this.actionListener.actionPerformed(e);
            }
        };
        formatCombo.addActionListener(actionListener);
        // Called once with a null event so that formatOptions and its listener match the initial
        // selection before any user action.
        actionListener.actionPerformed(null);

        HorizontalLayoutPanel formatPanel = new HorizontalLayoutPanel(true, false);
        formatPanel.setBorder(new TitledBorder("Format"));
        formatPanel.addComponent(formatCombo);


        resolutionPanel = new HorizontalLayoutPanel(true, false);
        resolutionZoom = new ZoomPanel(false, false, false, 10);
        // Resolution runs from 0.1 to 10 times the size in the spinners, starting at 1.
        resolutionZoom.setMinimumAndMaximumAndCurrentZoomLevels(0.1, 10.00, 1.00, false);
        resolutionZoom.addChangeListener(changeListener);
        resolutionPanel.addComponent(new JLabel("Resolution:"));
        resolutionPanel.addComponent(resolutionZoom);
        sizeLabel = new JLabel();
        resolutionPanel.addComponent(sizeLabel);
        formatPanel.addComponent(resolutionPanel);

        optionsPanel = new JPanel(new BorderLayout());
        optionsPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        // Placeholder only; updatePreview empties this panel before adding the real format
        // options.
        optionsPanel.add(new JLabel("test"));
        formatPanel.addComponent(optionsPanel);

        // Matches the combo's height to the resolution row so the format panel lines up.
        formatCombo.setPreferredSize(new Dimension(
                formatCombo.getPreferredSize().width,
                resolutionPanel.getPreferredSize().height
        ));

        mainPanel.addComponent(formatPanel);
    }

    /**
     * The print zoom always ranges from 0.1 to 10; only the current level changes between the
     * first call and later ones.
     */
    private void updateZoomLimits() {
        if (zoomPanel == null) {
            return;
        }
        double min = 0.1;
        double max = 10.0;
        double current = 1.0;
        if (zoomInitialized) {
            current = zoomPanel.getZoomLevel();
        }
        zoomInitialized = true;
        zoomPanel.setMinimumAndMaximumAndCurrentZoomLevels(min, max, current, false);
    }

    private void addSizeControls(VerticalLayoutPanel mainPanel) {
        HorizontalLayoutPanel sizePanel = new HorizontalLayoutPanel(true, false);
        sizePanel.setBorder(new TitledBorder("Size"));

        sizePanel.addComponent(new JLabel("Width:"));
        // Spinners start at 600 with a minimum of 10, no maximum and steps of 10; the printable's
        // own limits are applied later by updateSizeSpinners.
        widthSpinner = new JSpinner(new SpinnerNumberModel(defaultWidth, 10, null, 10));
        widthSpinner.setPreferredSize(new Dimension(60, widthSpinner.getPreferredSize().height));
        sizePanel.addComponent(widthSpinner);

        sizePanel.addComponent(new JLabel("Height:"));
        heightSpinner = new JSpinner(new SpinnerNumberModel(defaultHeight, 10, null, 10));
        heightSpinner.setPreferredSize(new Dimension(60, heightSpinner.getPreferredSize().height));
        sizePanel.addComponent(heightSpinner);

        widthSpinner.addChangeListener(changeListener);
        heightSpinner.addChangeListener(changeListener);

        mainPanel.addComponent(sizePanel);
    }

    private void addSizeZoomControls(LayoutPanel settings) {
        HorizontalLayoutPanel zoomPanel = new HorizontalLayoutPanel(true, false);
        JLabel label = new JLabel("Size:");
        label.setToolTipText("Changes the size of the document on the page");
        zoomPanel.addComponent(label);
        PrinterJob printerJob = PrinterJob.getPrinterJob();
        PageFormat def = printerJob.defaultPage();
        // The largest size zoom lets the imageable area grow only until it fills the paper in its
        // tighter direction. For a 612 by 792 page with a 468 by 648 imageable area, 612/468 is
        // about 1.31 and 792/648 about 1.22, so the maximum is 1.22.
        double max = Math.min(def.getWidth() / def.getImageableWidth(), def.getHeight() / def.getImageableHeight());
        sizeZoom = new ZoomPanel(false, false, false, 10);
        sizeZoom.setMinimumAndMaximumAndCurrentZoomLevels(0.1, max, 1.0, false);
        sizeZoom.addChangeListener(changeListener);
        zoomPanel.addComponent(sizeZoom);
        settings.addComponent(zoomPanel);
    }

    /**
     * Adds controls for setting the zoom level when printing.
     *
     * @param settings The UI to add the controls to
     */
    private void addZoomControls(LayoutPanel settings) {
        // This local panel hides the zoomPanel field, which is set below to the ZoomPanel itself.
        HorizontalLayoutPanel zoomPanel = new HorizontalLayoutPanel(true, false);
        JLabel label = new JLabel("Zoom:");
        label.setToolTipText("Adjusts the magnification of the document");
        zoomPanel.addComponent(label);
        this.zoomPanel = new ZoomPanel(false, false, false, 10);
        zoomPanel.addComponent(this.zoomPanel);
        this.zoomPanel.addChangeListener(changeListener);
        updateZoomLimits();
        if (!saving) {
            settings.addComponent(zoomPanel);
        }
    }

    /**
     * @return True if printing should be done in landscape mode, false if it should be done in portrait mode.
     */
    public boolean isLandscape() {
        // Always false when saving, and the short-circuit means the missing landscape button is
        // never read then.
        return !saving && landscapeButton.isSelected();
    }

    /**
     * Returns a Printable which will print using the settings selected in this PrintSettingsDialog.
     *
     * @return A Printable which will print using the settings selected in this PrintSettingsDialog
     */
    public Printable createPrintable() {
        return new Printable() {
            @Override
            public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
                // Each page's content area is the imageable area divided by the print zoom; with
                // no zoom panel, as when saving, zoom is 1.
                double zoom = zoomPanel == null ? 1.00 : zoomPanel.getZoomLevel();
                Dimension size = new DimensionWithDoublePrecision(pageFormat.getImageableWidth() / zoom, pageFormat.getImageableHeight() / zoom);
                int pagesRequired = printable.getPagesRequired(size, options);
                Graphics2D g2d = (Graphics2D) g;

                // Moves the origin to the imageable area, then applies the size-zoom centring and
                // both zoom scales that the preview also uses.
                g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
                applyTransform(pageFormat, g2d, true, true);

                // For a bitmap save the drawing is enlarged by the resolution, and the content
                // size shrinks by the same factor so the layout fits the scaled area.
                if (saving && isScaledByResolution()) {
                    double resolution = resolutionZoom.getZoomLevel();
                    g2d.scale(resolution, resolution);
                    size = new DimensionWithDoublePrecision(size.getWidth() / resolution, size.getHeight() / resolution);
                }
                return printPage(size, pageIndex, pagesRequired, g2d);
            }
        };
    }

    private int getWidthSetting() {
        return (Integer) widthSpinner.getValue();
    }

    private int getHeightSetting() {
        return (Integer) heightSpinner.getValue();
    }

    /**
     * Returns the size the preview will be.
     *
     * @param includeResolution - If true then the actual size will be returned i.e. eg. if 500*500 is selected as the
     *                          size but the resolution is 200% then 1000*1000 will be returned. If false the the size
     *                          selected by the user regardless of resolution will be returned.
     * @return The preview size
     */
    public Dimension getPreviewSize(boolean includeResolution) {
        if (includeResolution && isScaledByResolution()) {
            final double resolution = resolutionZoom.getZoomLevel();
            // Rounded up and held in longs so that a large size times a high resolution cannot
            // wrap before the overflow check; 500 at resolution 2 gives 1000.
            long w = (long) Math.ceil(getWidthSetting() * resolution);
            long h = (long) Math.ceil(getHeightSetting() * resolution);
            // The flag makes PreviewRenderTask show the memory message instead of trying to
            // allocate an image of this size.
            if(w >= Integer.MAX_VALUE || h >= Integer.MAX_VALUE || w*h > Integer.MAX_VALUE) {
                previewOverflow = true;
            }
            return new Dimension((int) w, (int) h);
        } else {
            return new Dimension(getWidthSetting(), getHeightSetting());
        }
    }

    /**
     * @return The actual size of the document as saved including resolution
     */
    public Dimension getOutputSize() {
        return getPreviewSize(true);
    }

    /**
     * @return The PageFormat that this PrintSettingsDialog will use
     */
    public PageFormat getPageFormat() {
        PageFormat pageFormat;
        if (saving) {
            // A save page is exactly the spinner size in points with no margins, so the imageable
            // area is the whole paper.
            Dimension size = getPreviewSize(false);
            double imageableX = 0, imageableY = 0,
                    imageableWidth = size.width, imageableHeight = size.height,
                    paperWidth = size.width, paperHeight = size.height;

            pageFormat = new PageFormat();
            Paper paper = pageFormat.getPaper();
            paper.setSize(paperWidth, paperHeight);
            paper.setImageableArea(imageableX, imageableY, imageableWidth, imageableHeight);
            pageFormat.setPaper(paper);
        } else {
            // Printing reuses the one default page, so the orientation set below changes that
            // shared object on every call.
            pageFormat = defaultPageFormat;
        }
        pageFormat.setOrientation(isLandscape() ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
        return pageFormat;
    }

    /**
     * Fits the preview zoom to the viewport and sizes the preview panel, keeping the same part of
     * the page centred in view.
     */
    private void layoutPreview() {
        PageFormat pageFormat = getPageFormat();
        int pageWidth = (int) pageFormat.getWidth();
        int pageHeight = (int) pageFormat.getHeight();

        int sw = previewScroll.getViewport().getWidth();
        int sh = previewScroll.getViewport().getHeight();

        // The smallest zoom shows the whole page inside the viewport minus the margins. For a 500
        // by 700 viewport and a 612 by 792 page, 492/612 is about 0.80 and 692/792 about 0.87, so
        // 0.80 is used.
        double widthZoom = (sw - margin * 2d) / (pageWidth);
        double heightZoom = (sh - margin * 2d) / (pageHeight);
        double minZoom = Math.min(widthZoom, heightZoom);

        // Capped at 1, so a large viewport never sets the minimum above actual size.
        if (minZoom > 1) {
            minZoom = 1;
        }

        double defaultMaxZoom = 5.0;
        double oldZoom = previewZoom.getZoomLevel();

        // A preview at its minimum zoom passes 0 as the wanted level instead of the old one, so it
        // does not keep the fit level from the previous viewport size.
        if (previewZoom.isAtMinimumZoom()) {
            oldZoom = 0;
        }
        previewZoom.setMinimumAndMaximumAndCurrentZoomLevels(minZoom, defaultMaxZoom, oldZoom, false);

        double zoom = previewZoom.getZoomLevel();

        int w = (int) (zoom * pageWidth);
        int h = (int) (zoom * pageHeight);
        // The panel is never smaller than the viewport, so the grey background fills it when the
        // page is small.
        if (w < sw) {
            w = sw;
        }
        if (h < sh) {
            h = sh;
        }

        double horizontalCentre = 0;
        double verticalCentre = 0;

        JScrollBar horizontalScrollBar = previewScroll.getHorizontalScrollBar();
        JScrollBar verticalScrollBar = previewScroll.getVerticalScrollBar();

        // The view centre is stored as a fraction of the scroll range before resizing. For value
        // 100, visible 200 and maximum 1000, that is 0.2, and on a 2000 pixel panel the centre
        // becomes 400.
        if (horizontalScrollBar.getMaximum() > 0 && verticalScrollBar.getMaximum() > 0) {
            horizontalCentre = (horizontalScrollBar.getValue() + horizontalScrollBar.getVisibleAmount() / 2) * 1.0 / horizontalScrollBar.getMaximum();
            verticalCentre = (verticalScrollBar.getValue() + verticalScrollBar.getVisibleAmount() / 2) * 1.0 / verticalScrollBar.getMaximum();
        }

        previewPanel.setPreferredSize(new Dimension(w, h));
        previewPanel.setSize(w, h);
        previewScroll.doLayout();

        horizontalCentre = horizontalCentre * w;
        verticalCentre = verticalCentre * h;

        // Scrolls so the saved centre point sits in the middle of the scroll pane.
        previewScroll.getHorizontalScrollBar().setValue((int) horizontalCentre - previewScroll.getWidth() / 2);
        previewScroll.getVerticalScrollBar().setValue((int) verticalCentre - previewScroll.getHeight() / 2);
    }

    /**
     * Renders the print preview to a particular graphics context.
     *
     * @param g The Graphics context to render to
     * @param w Width, in pixels, of the area to render to on the specified Graphics context
     * @param h Height, in pixels, of the area to render to on the specified Graphics context
     */
    public void paintPreview(Graphics g, int w, int h) {
        Graphics2D g2d = (Graphics2D) g;
        PageFormat pageFormat = getPageFormat();
        int pageWidth = (int) pageFormat.getWidth();
        int pageHeight = (int) pageFormat.getHeight();
        // When overflowing, the page is sized around the message image plus margins, so the
        // message sits on a page of its own size.
        if (previewOverflow) {
            pageWidth = margin * 2 + previewImage.getWidth();
            pageHeight = margin * 2 + previewImage.getHeight();
        }
        Dimension pageSize = new Dimension(pageWidth, pageHeight);
        int paperWidth = w - margin * 2;
        int paperHeight = h - margin * 2;
        double zoom = previewZoom.getZoomLevel();
        int pageWidthPixels = (int) (pageSize.width * zoom);
        int pageHeightPixels = (int) (pageSize.height * zoom);
        // Offsets centre the zoomed page in the panel; they go negative when the page is larger
        // than the panel.
        int offsetX = (paperWidth - pageWidthPixels) / 2;
        int offsetY = (paperHeight - pageHeightPixels) / 2;
        g2d.setColor(Color.GRAY);
        g2d.fillRect(0, 0, w, h);
        // Returns after the grey background when the zoom is 0.
        if (zoom == 0) {
            return;
        }
        // Screen pixels per page point, used to place the imageable area inside the drawn page.
        double pixelsPerPoint = pageWidthPixels / pageFormat.getWidth();
        g2d.setColor(Color.DARK_GRAY);
        // A dark grey shadow offset by 3 pixels, then the white page and its black border on top.
        g2d.fillRect(margin + 2 + offsetX, margin + 2 + offsetY, pageWidthPixels + 2, pageHeightPixels + 2);
        g2d.setColor(Color.WHITE);
        g2d.fillRect(margin - 1 + offsetX, margin - 1 + offsetY, pageWidthPixels + 2, pageHeightPixels + 2);
        g2d.setColor(Color.BLACK);
        g2d.drawRect(margin - 1 + offsetX, margin - 1 + offsetY, pageWidthPixels + 2, pageHeightPixels + 2);
        // Drawn while a render is in progress, centred in the scroll pane.
        if (previewImage == null) {
            String text = "Loading Preview...";
            int textWidth = (int)g2d.getFontMetrics().getStringBounds(text, g2d).getWidth();
            g2d.drawString(
                    text,
                    previewScroll.getWidth() / 2 - textWidth / 2,
                    previewScroll.getHeight() / 2);
            return;
        }
        // The origin moves to the centre of the imageable area, so the image drawn at minus half
        // its size is centred there.
        g2d.translate(
                margin + offsetX + pageFormat.getImageableX() * pixelsPerPoint + pageFormat.getImageableWidth() * pixelsPerPoint / 2.0,
                margin + offsetY + pageFormat.getImageableY() * pixelsPerPoint + pageFormat.getImageableHeight() * pixelsPerPoint / 2.0
        );
        g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        // A bitmap save image holds output pixels, so it is shrunk by the resolution and then
        // enlarged by the preview zoom. For example, 1000 pixels at resolution 2 and preview zoom
        // 0.8 show as 400 screen pixels.
        if(isScaledByResolution() && !previewOverflow) {
            double resolution = resolutionZoom.getZoomLevel();
            g2d.scale(1 / resolution, 1 / resolution);
            double previewZoomLevel = previewZoom.getZoomLevel();
            g2d.scale(previewZoomLevel, previewZoomLevel);
            g2d.drawImage(
                previewImage,
                -previewImage.getWidth() / 2,
                -previewImage.getHeight() / 2,
                null
            );
        } else {
            // Print and vector-format images were already rendered at preview zoom, so they are
            // drawn at 1:1.
            g2d.drawImage(
                previewImage,
                -previewImage.getWidth() / 2,
                -previewImage.getHeight() / 2,
                null
            );
        }
    }

    private void schedulePreviewRender() {
        ThreadUtilities.invokeNowOrLater(new PreviewRenderTask(this));
    }


    /**
     * Draws one page into size and returns the printable's result. With the name header on, the
     * content loses two line heights: the header and footer are drawn, then the origin moves down
     * one line and the drawing is clipped to what is left. For example, height 648 with 12-pixel
     * lines leaves 624.
     */
    int printPage(Dimension size, int pageIndex, int pagesRequired, Graphics2D g2d) throws PrinterException {
        int lineHeight = PrintHelper.getLineHeight(g2d.getFontRenderContext());
        Dimension contentSize = size;
        if (isDocumentNameIncluded()) {
            contentSize = new Dimension(size.width, size.height - 2 * lineHeight);
            String name = printable.getDocumentName();
            name = name != null ? name : "Untitled";
            PrintHelper.drawPageHeaderFooter(g2d, size, name, pageIndex, pagesRequired);
            g2d.translate(0, lineHeight);
            g2d.clipRect(0, 0, size.width, size.height - 2 * lineHeight);
        }
        return printable.print(g2d, contentSize, pageIndex, options);
    }

    final boolean isDocumentNameIncluded() {
        // Always false when saving, since the checkbox is created only for printing.
        return documentNameCheckBox != null && documentNameCheckBox.isSelected();
    }

    /**
     * @return The number of pages this print setting will spit out
     */
    public int getPageCount() {
        // Uses the same sizes as the preview task, so the page count here matches the range shown
        // in the page chooser; print zoom is read only when printing, where zoomPanel exists.
        PageFormat pageFormat = getPageFormat();
        Dimension size;
        if (saving) {
            size = new DimensionWithDoublePrecision(pageFormat.getImageableWidth(), pageFormat.getImageableHeight());
        } else {
            double zoom = zoomPanel.getZoomLevel();
            size = new DimensionWithDoublePrecision(pageFormat.getImageableWidth() / zoom, pageFormat.getImageableHeight() / zoom);
        }
        if (isDocumentNameIncluded()) {
            size = reduceForHeader(size);
        }
        return printable.getPagesRequired(size, options);
    }

    /**
     * Line height is measured with an identity transform and antialiased, fractional metrics, so
     * it does not depend on any screen or printer context.
     */
    Dimension reduceForHeader(Dimension size) {
        // If we are printing the document name then that takes up two lines so we need to reduce size by that much.
        return new DimensionWithDoublePrecision(size.width, size.height - (2 * PrintHelper.getLineHeight(new FontRenderContext(new AffineTransform(), true, true))));
    }

    /**
     * Applies the size zoom and then the print zoom. When saving, zoomPanel is null and nothing
     * changes, which also keeps the null sizeZoom from being read.
     */
    void applyTransform(PageFormat pageFormat, Graphics2D g2d, boolean translation, boolean magnification) {
        if (zoomPanel == null) {
            return;
        }

        double extraZoom = sizeZoom.getZoomLevel();
        // The translation keeps enlarged content centred in the imageable area. For a 468-point
        // width at size zoom 1.2, the scaled width is 561.6 and the shift is 234 minus 280.8,
        // which is -46.8.
        if (extraZoom != 1) {
            double scaledWidth = pageFormat.getImageableWidth() * extraZoom;
            double scaledHeight = pageFormat.getImageableHeight() * extraZoom;
            double translateX = pageFormat.getImageableWidth() / 2 - scaledWidth / 2;
            double translateY = pageFormat.getImageableHeight() / 2 - scaledHeight / 2;
            if (translation) {
                g2d.translate(translateX, translateY);
            }
            if (magnification) {
                g2d.scale(extraZoom, extraZoom);
            }
        }

        // The print zoom is always applied last, on top of any size-zoom scale.
        double zoom = zoomPanel.getZoomLevel();
        g2d.scale(zoom, zoom);
    }

}
