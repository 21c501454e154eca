/*
 * Builds a modal dialog that previews a printable document before it is printed on paper or saved
 * as an image, and keeps the settings the dialog needs afterwards. In print mode it offers page,
 * orientation, zoom, size-on-page and header controls; in save mode it offers pixel width and
 * height spinners, a format choice and a resolution factor. Every control change funnels into
 * scheduleUpdate, then updatePreview, which clamps the spinners, resizes the preview panel and
 * calls renderPreviewAsync to draw one page into an image. The same zoom and header rules are
 * applied again by getPrintable, getPageFormat and getPagesRequired, so output matches the
 * preview. Choices, dialog size and options are stored in user preferences when the dialog closes.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.HorizontalLayoutPanel;
import com.nordedex.components.LayoutPanel;
import com.nordedex.components.PageChooser;
import com.nordedex.components.VerticalLayoutPanel;
import com.nordedex.components.ZoomPanel;
import com.nordedex.core.imageio.ImageFormat;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.DimensionWithDoublePrecision;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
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
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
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
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;

/**
 * Holds the dialog's controls and settings for one document; showDialog must run before the
 * getters, because they read the controls it creates and the option set it fetches.
 */
public class PrintPreview {
    private JFrame frame;
    private final ExtendedPrintable document;
    private boolean saveMode;
    /**
     * Formats offered in save mode; their extensions also form the preference key, so each
     * distinct list of formats remembers its own last choice.
     */
    private List<ImageFormat> formats;
    /**
     * Options supplied by the document for this mode; may be null, and every use checks for that.
     */
    private Options options;

    private JRadioButton landscapeButton;
    private PageChooser pageChooser;
    private ZoomPanel zoomPanel;
    /**
     * On-screen magnification of the preview only; it never affects printed or saved output.
     */
    private ZoomPanel previewZoomPanel = new ZoomPanel(true,false,null, 10);
    private JPanel previewPanel;
    private JScrollPane scrollPane;
    private JLabel resolutionLabel;
    private GComboBox formatComboBox;
    private ZoomPanel resolutionZoomPanel;
    private HorizontalLayoutPanel resolutionPanel;
    private JSpinner widthSpinner;
    private JSpinner heightSpinner;
    private ZoomPanel sizeZoomPanel;
    private JCheckBox documentNameCheckBox;

    /**
     * One preference node shared by all instances, holding the chosen format, the dialog size and
     * the header checkbox state.
     */
    private static Preferences preferences = Preferences.userNodeForPackage(PrintPreview.class);
    private String preferenceKey;

    private ImageFormat selectedFormat;
    /**
     * Last finished rendering of the current page, or null while a new one is in progress;
     * paintPreview shows a loading message while it is null.
     */
    private BufferedImage previewImage;
    /**
     * Only set in print mode; in save mode getPageFormat builds its own page from the spinners, so
     * this stays null.
     */
    private PageFormat defaultPageFormat;
    /**
     * Set when the pixel size would overflow an int or the image would exceed available memory;
     * paintPreview then sizes the page from the placeholder image.
     */
    private boolean previewTooLarge = false;

    public PrintPreview(JFrame frame, ExtendedPrintable document, boolean saveMode, List<ImageFormat> formats, ImageFormat defaultFormat) {
        this.frame = frame;
        this.document = document;
        this.saveMode = saveMode;
        this.formats = formats;
        // Key is "filter" followed by every default extension in list order, so two formats with
        // extensions "png" and "jpg" give "filterpngjpg".
        StringBuilder sb = new StringBuilder("filter");
        for(ImageFormat format : formats) {
            sb.append(format.getDefaultExtension());
        }
        preferenceKey = sb.toString();
        String preferredFormat = preferences.get(preferenceKey, defaultFormat.getDefaultExtension());
        selectedFormat = defaultFormat;
        // The loop does not stop at a match, so if several formats share the stored extension the
        // last one wins; with no match the passed default remains selected.
        for(ImageFormat format : formats) {
            if(format.getDefaultExtension().equals(preferredFormat)) {
                selectedFormat = format;
            }
        }
        if(!saveMode) {
            defaultPageFormat = PrinterJob.getPrinterJob().defaultPage();
        }
    }

    /**
     * Shared by spinners, zoom panels, the checkbox and options; every change only schedules a
     * refresh and never redraws directly.
     */
    private ChangeListener changeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            scheduleUpdate();
        }
    };
    private ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            scheduleUpdate();
        }
    };

    /**
     * Reading the format also stores its extension as the preference, so each call persists the
     * current choice; formatComboBox exists only in save mode, so callers must not reach this in
     * print mode.
     */
    public ImageFormat getSelectedFormat() {
        ImageFormat format = (ImageFormat)formatComboBox.getSelectedItem();
        preferences.put(preferenceKey, format.getDefaultExtension());
        return format;
    }

    private boolean isRasterFormat() {
        // saveMode is tested first so getSelectedFormat is never called in print mode, where no
        // format combo box exists.
        return saveMode && !getSelectedFormat().isVector();
    }

    /**
     * Clamps both spinners to the limits the document reports for the current options, settling
     * width first because the height limits depend on the chosen width.
     */
    private void updateSpinners(boolean resetWidth, boolean resetHeight) {
        if(!saveMode) {
            return;
        }
        int minWidth = document.getMinimumWidth(options);
        int maxWidth = document.getMaximumWidth(options);
        int defaultWidth = document.getDefaultWidth(options);
        // The document's default must lie inside its own range; otherwise the dialog fails fast
        // with the three values in the message.
        if(defaultWidth < minWidth || defaultWidth > maxWidth) {
            throw new IllegalStateException("MinWidth="+minWidth+" maxWidth="+maxWidth+" defaultWidth="+defaultWidth);
        }
        // A spinner is disabled when its range collapses to a single value, for example when
        // minimum and maximum width are both 800.
        widthSpinner.setEnabled(maxWidth > minWidth);
        // Example: limits 100 to 2000 with 50 typed in gives 100 after the two clamps below; 5000
        // gives 2000.
        int width = resetWidth ? defaultWidth : getWidthSpinnerValue();
        if(width < minWidth) {
            width = minWidth;
        }
        if(width > maxWidth) {
            width = maxWidth;
        }
        // The spinner is only written when the clamped value differs from what it already shows.
        if(!widthSpinner.getValue().equals(width)) {
            widthSpinner.setValue(width);
        }
        int minHeight = document.getMinimumHeight(width, options);
        int maxHeight = document.getMaximumHeight(width, options);
        int defaultHeight = document.getDefaultHeight(width, options);
        if(defaultHeight < minHeight || defaultHeight > maxHeight) {
            throw new IllegalStateException("minHeight="+minHeight+" maxHeight="+maxHeight+" defaultHeight="+defaultHeight);
        }
        // Same rules as for width, for example a width of 400 may allow heights of 200 to 1200
        // while a width of 800 allows other limits.
        heightSpinner.setEnabled(maxHeight > minHeight);
        int height = resetHeight ? defaultHeight : getHeightSpinnerValue();
        if(height < minHeight) {
            height = minHeight;
        }
        if(height > maxHeight) {
            height = maxHeight;
        }
        if(!heightSpinner.getValue().equals(height)) {
            heightSpinner.setValue(height);
        }
    }

    Runnable updateRunnable = new Runnable() {
        public void run() {
            updatePreview();
        }
    };

    /**
     * Every listener goes through this one path, handing the same updateRunnable instance to
     * CallSoon rather than calling updatePreview directly.
     */
    private void scheduleUpdate() {
        CallSoon.add(updateRunnable);
    }

    /**
     * Recomputes all derived state in order: spinner limits, preview panel size, zoom range, OK
     * button, resolution text, then a new rendering.
     */
    private void updatePreview() {
        // A spinner that is missing or disabled is reset to the document default, because its only
        // permitted value may have moved with the new options.
        updateSpinners(widthSpinner == null || !widthSpinner.isEnabled(), heightSpinner == null || !heightSpinner.isEnabled());

        updatePreviewSize();
        updateZoomRange();
        // OK stays enabled for printing and for any format that is not pro-only; a pro-only format
        // needs the pro licence.
        okAction.setEnabled(!saveMode || License.isProVersion() || !getSelectedFormat().isProOnly());
        if(saveMode) {
            resolutionPanel.setVisible(isRasterFormat());
            Dimension pixelDimension = getPixelDimension();
            String text;
            if(isRasterFormat()) {
                // Example: 600 by 400 at resolution 2.5 shows "(1500 by 1000 pixels)".
                text = "("+pixelDimension.width+" by "+pixelDimension.height+" pixels)";
            }
            else {
                text = "";
            }
            resolutionLabel.setText(text);
        }
        renderPreviewAsync();
    }

    /**
     * Refuses to close the dialog in save mode when the pixel count exceeds 16,000,000; 4000 by
     * 4000 equals the limit and is accepted, 4001 by 4000 is refused.
     */
    private Dialogs.DialogAction okAction = new Dialogs.DialogAction("OK") {
        public boolean performed(GDialog dialog) {
            if(saveMode) {
                Dimension pixelDimensions = getPixelDimension();
                if(pixelDimensions.width*pixelDimensions.height > 16000000) {
                    Dialogs.showMessageDialog("The resolution of the image is too high, please choose a resolution with fewer than 16 million pixels (eg. 4000 x 4000 or smaller).", "Resolution Too High", frame, Dialogs.DialogIcon.INFORMATION);
                    return false;
                }
            }
            return true;
        }
    };

    /**
     * Builds the controls for the current mode, shows the dialog and blocks until it returns, then
     * saves preferences whether or not OK was chosen; returns true only when OK closed it.
     */
    public boolean showDialog() {

        JPanel mainPanel = new JPanel(new BorderLayout());

        VerticalLayoutPanel controlPanel = new VerticalLayoutPanel(true, true);
        // Options are fetched and restored from preferences before any control is built, because
        // updateSpinners and rendering read them.
        options = document.getOptions(saveMode);
        if(options != null) {
            options.restorePreferences();
        }
        LayoutPanel rotationPanel = new HorizontalLayoutPanel(false, false);
        if(!saveMode) {
            pageChooser = new PageChooser();
            pageChooser.addChangeListener(actionListener);
            rotationPanel.addComponent(pageChooser);
        }
        rotationPanel.addComponent(previewZoomPanel);
        // Print mode adds orientation, zoom, size-on-page and header controls; save mode adds size
        // and format controls instead, so fields for the other mode stay null.
        if(!saveMode) {
            LayoutPanel topPanel = new VerticalLayoutPanel(true, true);
            topPanel.setBorder(new TitledBorder("Print options"));

            addOrientationControls(topPanel);

            HorizontalLayoutPanel bottomPanel = new HorizontalLayoutPanel(true, false);
            addZoomControls(bottomPanel);
            addPhysicalSizeControls(bottomPanel);
            documentNameCheckBox = new JCheckBox("Print document name, date and page number", preferences.getBoolean("printDocumentName", false));
            documentNameCheckBox.addChangeListener(changeListener);
            bottomPanel.addComponent(documentNameCheckBox);

            topPanel.addComponent(bottomPanel);

            controlPanel.addComponent(topPanel);
        }
        if(saveMode) {
            addSizeControls(controlPanel);
            addFormatControls(controlPanel);
        }

        SimpleListener optionsOkListener = null;
        if(options != null && options.getPanel() != null) {
            JPanel optionsPanelContainer = new JPanel(new BorderLayout());
            JPanel optionsPanel = options.getPanel();
            optionsPanelContainer.setBorder(new TitledBorder("More Options"));
            // Any change in the document's own options triggers the same refresh as a built-in
            // control; the listener is kept so it can be removed after the dialog closes.
            optionsOkListener = new SimpleListener() {
                public void objectChanged() {
                    changeListener.stateChanged(null);
                }
            };
            options.addChangeListener(optionsOkListener);
            optionsPanelContainer.add(optionsPanel, BorderLayout.WEST);
            // The Advanced button is enabled only when at least one advanced option is enabled;
            // after the advanced dialog closes the preview is refreshed.
            if(options.getAdvancedPanel() != null) {
                final List<Options.Option> optionList = options.getOptions();
                boolean advancedValueExists = false;
                for(Options.Option entry : optionList) {
                    if(entry.isAdvanced()) {
                        if(entry.isEnabled()) {
                            advancedValueExists = true;
                            break;
                        }
                    }
                }
                JPanel topRightPanel = new JPanel();
                final JButton advancedButton = new JButton("Advanced");
                advancedButton.setEnabled(advancedValueExists);
                topRightPanel.add(advancedButton);
                optionsPanelContainer.add(topRightPanel, BorderLayout.EAST);

                advancedButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Done"}, "Advanced Options"), options.getAdvancedPanel());
                        changeListener.stateChanged(null);
                    }
                });
            }

            controlPanel.addComponent(optionsPanelContainer);
        }

        // Spinners start from the document defaults before the dialog is shown; in print mode this
        // returns at once.
        updateSpinners(true, true);

        mainPanel.add(rotationPanel, BorderLayout.NORTH);
        // The preview panel paints by delegating to paintPreview with its current size, so the
        // drawing follows whatever size updatePreviewSize assigned.
        previewPanel = new JPanel(){
            @Override
            public void paint(Graphics g) {
                paintPreview(g, PrintPreview.this.previewPanel.getWidth(), previewPanel.getHeight());
            }
        };


        scrollPane = new JScrollPane(previewPanel);
        // Resizing or hiding the scroll pane changes the viewport, which changes the smallest
        // allowed preview zoom, so both schedule an update.
        scrollPane.addComponentListener(new ComponentListener() {
            public void componentResized(ComponentEvent e) {
                scheduleUpdate();
            }

            public void componentMoved(ComponentEvent e) {
            }

            public void componentShown(ComponentEvent e) {
            }

            public void componentHidden(ComponentEvent e) {
                scheduleUpdate();
            }
        });

        mainPanel.add(scrollPane, BorderLayout.CENTER);
        mainPanel.setBorder(new TitledBorder("Preview"));
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(controlPanel, BorderLayout.NORTH);
        contentPanel.add(mainPanel, BorderLayout.CENTER);

        // The dialog reopens at the size it was last closed at, 900 by 900 the first time.
        int previewWidth = preferences.getInt("printPreviewWidth", 900);
        int previewHeight = preferences.getInt("printPreviewHeight", 900);
        contentPanel.setSize(previewWidth, previewHeight);
        contentPanel.setMinimumSize(new Dimension(previewWidth, previewHeight));
        contentPanel.setPreferredSize(new Dimension(previewWidth, previewHeight));

        previewZoomPanel.addChangeListener(changeListener);

        Dialogs.DialogAction[] actions = new Dialogs.DialogAction[]{okAction, Dialogs.CANCEL};
        Dialogs.DialogOptions dialogOptions1 = new Dialogs.DialogOptions(actions, saveMode ? "Save options" : "Print options", frame);
        // The dialog is capped to the monitor that mostly contains the main frame so it cannot
        // open larger than that screen.
        Rectangle availableMonitor = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(GuiUtilities.getMainFrame().getBounds());
        dialogOptions1.setMaxWidth(availableMonitor.width);
        dialogOptions1.setMaxHeight(availableMonitor.height);
        Object action = Dialogs.showDialog(dialogOptions1, contentPanel);
        preferences.putInt("printPreviewWidth", contentPanel.getWidth());
        preferences.putInt("printPreviewHeight", contentPanel.getHeight());
        if(documentNameCheckBox != null) {
            preferences.putBoolean("printDocumentName", isPrintDocumentName());
        }

        // Options are saved, and the change listener detached, whether the user pressed OK or
        // cancelled.
        if(options != null) {
            options.savePreferences();
            if(optionsOkListener != null) {
                options.removeChangeListener(optionsOkListener);
            }
        }

        if(action != okAction) {
            return false;
        }

        return true;
    }

    /**
     * Portrait is selected initially; the button group makes the two choices exclusive, and only
     * the landscape button is kept, since isLandscape reads just that one.
     */
    private void addOrientationControls(LayoutPanel panel) {
        landscapeButton = new JRadioButton("Landscape");
        JRadioButton portraitButton = new JRadioButton("Portrait");
        HorizontalLayoutPanel orientationSwitchPanel = new HorizontalLayoutPanel(true, false);
        orientationSwitchPanel.addComponent(new JLabel("Orientation:"));
        portraitButton.setSelected(true);
        orientationSwitchPanel.addComponent(portraitButton);
        orientationSwitchPanel.addComponent(landscapeButton);
        ButtonGroup orientationButtonGroup = new ButtonGroup();
        orientationButtonGroup.add(landscapeButton);
        orientationButtonGroup.add(portraitButton);
        panel.addComponent(orientationSwitchPanel);
        landscapeButton.addActionListener(actionListener);
        portraitButton.addActionListener(actionListener);
    }

    /**
     * Builds the format choice plus the resolution factor, a multiplier from 0.1 to 10 starting at
     * 1 that turns the spinner size into a pixel size for raster formats.
     */
    private void addFormatControls(LayoutPanel controlPanel) {
        formatComboBox = new GComboBox(formats.toArray());
        formatComboBox.setSelectedItem(selectedFormat);
        formatComboBox.addActionListener(actionListener);
        HorizontalLayoutPanel formatLayoutPanel = new HorizontalLayoutPanel(true, false);
        formatLayoutPanel.setBorder(new TitledBorder("Format"));
        formatLayoutPanel.addComponent(formatComboBox);

        resolutionPanel = new HorizontalLayoutPanel(true, false);
        resolutionZoomPanel = new ZoomPanel(false,false,null, 10);
        resolutionZoomPanel.setMinimumAndMaximumAndCurrentZoomLevels(0.1, 10, 1, false);
        resolutionZoomPanel.addChangeListener(changeListener);
        resolutionPanel.addComponent(new JLabel("Resolution:"));

        resolutionPanel.addComponent(resolutionZoomPanel);
        resolutionLabel = new JLabel();
        resolutionPanel.addComponent(resolutionLabel);
        formatLayoutPanel.addComponent(resolutionPanel);
        // Gives the combo box the resolution row's height so both sit level in the format row.
        formatComboBox.setPreferredSize(new Dimension(formatComboBox.getPreferredSize().width, resolutionPanel.getPreferredSize().height));
        controlPanel.addComponent(formatLayoutPanel);
    }

    private boolean zoomRangeInitialized = false;
    /**
     * Keeps the print zoom range at 0.1 to 10; the first call starts at 1, and later calls keep
     * whatever level the user chose.
     */
    private void updateZoomRange() {
        if(zoomPanel == null) {
            return;
        }
        double maxZoom = 10;
        double currentZoom = 1;
        if(zoomRangeInitialized) {
            currentZoom = zoomPanel.getZoomLevel();
        }
        zoomRangeInitialized = true;
        zoomPanel.setMinimumAndMaximumAndCurrentZoomLevels(0.1, maxZoom, currentZoom, false);
    }

    /**
     * Spinner models only enforce a floor of 10 and a step of 10; the real limits come from the
     * document in updateSpinners.
     */
    private void addSizeControls(VerticalLayoutPanel controlPanel) {
        HorizontalLayoutPanel sizePanel = new HorizontalLayoutPanel(true, false);
        sizePanel.setBorder(new TitledBorder("Size"));
        sizePanel.addComponent(new JLabel("Width:"));
        widthSpinner = new JSpinner(new SpinnerNumberModel(defaultWidth, 10, null, 10));
        widthSpinner.setPreferredSize(new Dimension(60, widthSpinner.getPreferredSize().height));
        sizePanel.addComponent(widthSpinner);
        sizePanel.addComponent(new JLabel("Height:"));
        heightSpinner = new JSpinner(new SpinnerNumberModel(defaultHeight, 10, null, 10));
        heightSpinner.setPreferredSize(new Dimension(60, heightSpinner.getPreferredSize().height));
        sizePanel.addComponent(heightSpinner);
        widthSpinner.addChangeListener(changeListener);
        heightSpinner.addChangeListener(changeListener);
        controlPanel.addComponent(sizePanel);
    }

    /**
     * The size factor may go from 0.1 up to the point where the imageable area fills the paper on
     * its tighter side.
     */
    private void addPhysicalSizeControls(LayoutPanel layoutPanel) {
        HorizontalLayoutPanel zoomLayoutPanel = new HorizontalLayoutPanel(true, false);
        JLabel sizeLabel = new JLabel("Size:");
        sizeLabel.setToolTipText("Changes the size of the document on the page");
        zoomLayoutPanel.addComponent(sizeLabel);
        PageFormat pageFormat = PrinterJob.getPrinterJob().defaultPage();
        //noinspection SuspiciousNameCombination
        double maxSize = Math.min(pageFormat.getWidth()/pageFormat.getImageableWidth(), pageFormat.getHeight()/pageFormat.getImageableHeight());
        sizeZoomPanel = new ZoomPanel(false,false,null,10);
        sizeZoomPanel.setMinimumAndMaximumAndCurrentZoomLevels(0.1, maxSize, 1, false);
        sizeZoomPanel.addChangeListener(changeListener);
        zoomLayoutPanel.addComponent(sizeZoomPanel);
        layoutPanel.addComponent(zoomLayoutPanel);
    }


    /**
     * The print zoom panel is created in both modes, but only added to the layout when printing;
     * in save mode addZoomControls is never called, so zoomPanel stays null.
     */
    private void addZoomControls(LayoutPanel layoutPanel) {
        HorizontalLayoutPanel zoomLayoutPanel = new HorizontalLayoutPanel(true, false);
        JLabel zoomLabel = new JLabel("Zoom:");
        zoomLabel.setToolTipText("Adjusts the magnification of the document");
        zoomLayoutPanel.addComponent(zoomLabel);
        zoomPanel = new ZoomPanel(false,false,null, 10);
        zoomLayoutPanel.addComponent(zoomPanel);
        zoomPanel.addChangeListener(changeListener);
        updateZoomRange();

        if(!saveMode) {
            layoutPanel.addComponent(zoomLayoutPanel);
        }
    }


    public boolean isLandscape() {
        return !saveMode && landscapeButton.isSelected();
    }

    /**
     * Returns the printable handed to the print system; each call to print lays out and draws one
     * page using the current dialog settings.
     */
    public Printable getPrintable() {
        return new Printable() {
            public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
                double sizeZoom = zoomPanel == null ? 1 : zoomPanel.getZoomLevel();
                // Zooming in shrinks the logical page the document lays out on: imageable width
                // 500 at zoom 2 gives a 250-unit page that is scaled back up when drawn.
                Dimension pageSize = new DimensionWithDoublePrecision(pageFormat.getImageableWidth() / sizeZoom, pageFormat.getImageableHeight() / sizeZoom);

                int pagesRequired = document.getPagesRequired(pageSize, options);
                Graphics2D graphics = (Graphics2D) g;
                // Content is drawn relative to the imageable corner, and applyZoom then centres
                // and scales it.
                graphics.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
                applyZoom(pageFormat, graphics, true, true);
                if(saveMode && isRasterFormat()) {
                    double resolutionZoom = resolutionZoomPanel.getZoomLevel();
                    graphics.scale(resolutionZoom, resolutionZoom);
                    // For raster output the drawing is scaled by the resolution factor and the
                    // logical page divided by it, so content keeps its layout at a higher pixel
                    // count.
                    pageSize = new DimensionWithDoublePrecision(pageSize.getWidth()/resolutionZoom, pageSize.getHeight()/resolutionZoom);
                }
                int result = printPage(pageSize, pageIndex, pagesRequired, graphics);
                return result;
            }
        };
    }


    private int defaultWidth = 600;
    private int defaultHeight = 600;

    /**
     * Spinners hold Integer values, since their models were created from int defaults.
     */
    private int getWidthSpinnerValue() {
        return (Integer)widthSpinner.getValue();
    }

    private int getHeightSpinnerValue() {
        return (Integer)heightSpinner.getValue();
    }

    /**
     * With includeResolution in raster save mode, multiplies the spinner size by the resolution
     * factor and rounds up; otherwise returns the spinner size unchanged.
     */
    public Dimension getImageDimension(boolean includeResolution) {
        if(includeResolution && isRasterFormat()) {
            double resolutionZoom = resolutionZoomPanel.getZoomLevel();
            // Example: 600 at factor 1.25 is 750, and 601 at factor 1.25 is 751.25, rounded up to
            // 752.
            long pixelWidth = (long)Math.ceil(getWidthSpinnerValue()*resolutionZoom);
            long pixelHeight = (long)Math.ceil(getHeightSpinnerValue()*resolutionZoom);
            // Products are done in long so an overflow can be detected; the flag is set but the
            // truncated int sizes are still returned.
            if(pixelWidth >= Integer.MAX_VALUE || pixelHeight >= Integer.MAX_VALUE || pixelWidth*pixelHeight > Integer.MAX_VALUE) {
                previewTooLarge = true;
            }
            return new Dimension((int)pixelWidth, (int)pixelHeight);
        }
        else {
            return new Dimension(getWidthSpinnerValue(), getHeightSpinnerValue());
        }
    }

    public Dimension getPixelDimension() {
        return getImageDimension(true);
    }

    /**
     * In save mode the paper is exactly the spinner size with the whole sheet imageable from the
     * origin; in print mode the printer's default page is reused, and orientation is set on each
     * call.
     */
    public PageFormat getPageFormat() {
        PageFormat result;
        if(saveMode) {
            Dimension imageDimension = getImageDimension(false);
            double originX = 0;
            double originY = 0;
            double drawableWidth = imageDimension.width;
            double drawableHeight = imageDimension.height;
            double pageWidth = imageDimension.width;
            double pageHeight = imageDimension.height;

            result = new PageFormat();
            Paper paper = result.getPaper();
            paper.setSize(pageWidth, pageHeight);
            paper.setImageableArea(originX, originY, drawableWidth, drawableHeight);
            result.setPaper(paper);
        } else {
            //noinspection UnnecessaryLocalVariable
            result = defaultPageFormat;
        }
        result.setOrientation(isLandscape() ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
        return result;
    }

    /**
     * Sizes the preview panel for the current preview zoom and keeps the same point centred in the
     * scroll pane when the size changes.
     */
    private void updatePreviewSize() {
        PageFormat pageFormat = getPageFormat();
        int pageWidth = (int)pageFormat.getWidth();
        int pageHeight = (int)pageFormat.getHeight();
        int viewportWidth = scrollPane.getViewport().getWidth();
        int viewportHeight = scrollPane.getViewport().getHeight();
        // The smallest zoom fits the whole page in the viewport less the margins, but never above
        // 1; example: viewport 408 by 308 and page 400 by 600 gives min(1, 0.5) = 0.5.
        double minZoom = Math.min(((double)viewportWidth-margin*2) / pageWidth, ((double)viewportHeight-margin*2) / pageHeight);
        if(minZoom > 1) {
            minZoom = 1;
        }
        double maxZoom = 5;
        double currentZoom = previewZoomPanel.getZoomLevel();
        // When the preview sits at its minimum zoom, 0 is passed as the current level instead of
        // the old value.
        if(previewZoomPanel.isAtMinimumZoom()) {
            currentZoom = 0;
        }
        previewZoomPanel.setMinimumAndMaximumAndCurrentZoomLevels(minZoom, maxZoom, currentZoom, false);
        double zoomLevel = previewZoomPanel.getZoomLevel();
        int panelWidth = (int) (zoomLevel * pageWidth);
        int panelHeight = (int) (zoomLevel * pageHeight);
        // The panel never shrinks below the viewport, so a small page is centred on a grey
        // background rather than leaving empty space.
        if(panelWidth < viewportWidth) {
            panelWidth = viewportWidth;
        }
        if(panelHeight < viewportHeight) {
            panelHeight = viewportHeight;
        }
        double xCenterFraction = 0;
        double yCenterFraction = 0;
        JScrollBar hBar = scrollPane.getHorizontalScrollBar();
        JScrollBar vBar = scrollPane.getVerticalScrollBar();
        // Centre of the visible area as a fraction of the scroll range; example: value 100,
        // visible 200, maximum 800 gives (100 + 100) / 800 = 0.25.
        if(hBar.getMaximum() > 0 && vBar.getMaximum() > 0) {
            xCenterFraction = (double)((double)hBar.getValue()+hBar.getVisibleAmount()/2)/hBar.getMaximum();
            yCenterFraction = (double)((double)vBar.getValue()+vBar.getVisibleAmount()/2)/vBar.getMaximum();
        }
        previewPanel.setPreferredSize(new Dimension(panelWidth, panelHeight));
        previewPanel.setSize(panelWidth, panelHeight);
        // The scroll pane is laid out before the scroll bars are set so their ranges reflect the
        // new panel size; example: fraction 0.25 on a 1600-wide panel centres the view on x = 400.
        scrollPane.doLayout();
        double xCenter = xCenterFraction * panelWidth;
        double yCenter = yCenterFraction*panelHeight;
        int newViewPortX = (int) xCenter - scrollPane.getWidth()/2;
        scrollPane.getHorizontalScrollBar().setValue(newViewPortX);
        int newViewPortY = (int) yCenter - scrollPane.getHeight()/2;
        scrollPane.getVerticalScrollBar().setValue(newViewPortY);

    }

    /**
     * Gap in pixels between the preview panel's edge and the drawn page, used both here and in
     * updatePreviewSize.
     */
    private int margin = 4;
    /**
     * Draws the grey backdrop, a shadowed white page at preview zoom, and then either a loading
     * message or the rendered image centred on the imageable area.
     */
    public void paintPreview(Graphics g, int panelWidth, int panelHeight) {
        Graphics2D g2 = (Graphics2D)g;
        PageFormat pageFormat = getPageFormat();
        int pageWidth = (int)pageFormat.getWidth();
        int pageHeight = (int)pageFormat.getHeight();
        // When the rendering was replaced by the memory warning, the page outline is sized to that
        // small image instead of the real page.
        if(previewTooLarge) {
            pageWidth = previewImage.getWidth()+margin*2;
            pageHeight = previewImage.getHeight()+margin*2;
        }
        Dimension pageSize = new Dimension(pageWidth, pageHeight);
        int availableWidth = panelWidth-margin*2;
        int availableHeight = panelHeight-margin*2;
        double previewZoom = previewZoomPanel.getZoomLevel();
        int previewWidth = (int) (pageSize.width*previewZoom);
        int previewHeight = (int) (pageSize.height*previewZoom);
        // Centres the page: available width 800 and preview width 600 give an x offset of 100.
        int previewX = (availableWidth - previewWidth)/2;
        int previewY = (availableHeight - previewHeight)/2;

        g2.setColor(Color.GRAY);
        g2.fillRect(0, 0, panelWidth, panelHeight);

        // A zero preview zoom leaves only the grey background.
        if(previewZoom == 0) {
            return;
        }
        double scale = previewWidth / pageFormat.getWidth();
        g2.setColor(Color.DARK_GRAY);
        // The dark rectangle is offset by three pixels from the white page to give a drop shadow,
        // and the black outline is drawn over the white page.
        g2.fillRect(margin +2+ previewX, margin +2+previewY, previewWidth+2, previewHeight+2);
        g2.setColor(Color.WHITE);
        g2.fillRect(margin -1+ previewX, margin -1+previewY, previewWidth+2, previewHeight+2);
        g2.setColor(Color.BLACK);
        g2.drawRect(margin -1+ previewX, margin -1+previewY, previewWidth+2, previewHeight+2);

        if(previewImage == null) {
            String text = "Loading Preview...";
            FontMetrics fontMetrics = g2.getFontMetrics();
            Rectangle2D stringBounds = fontMetrics.getStringBounds(text, g2);
            int width = (int)stringBounds.getWidth();
            // The message is centred on the visible scroll pane, not on the page, so it stays in
            // view when the page is larger than the window.
            g2.drawString(text, (scrollPane.getWidth()/2-width/2), scrollPane.getHeight()/2);
            return;
        }

        // Moves the origin to the centre of the imageable area in preview coordinates, because the
        // image below is drawn centred on the origin.
        g2.translate(margin + previewX + pageFormat.getImageableX() * scale + pageFormat.getImageableWidth() * scale / 2, margin + previewY + pageFormat.getImageableY() * scale + pageFormat.getImageableHeight() * scale / 2);

        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        // A raster image is drawn at pixel size, so it is scaled down by the resolution factor and
        // up by the preview zoom; example: 1200 pixels at factor 2 and zoom 0.5 shows 300 pixels,
        // which is 600 units at 0.5.
        if(isRasterFormat() && !previewTooLarge) {
            double resolutionZoom = resolutionZoomPanel.getZoomLevel();
            g2.scale(1/resolutionZoom, 1/resolutionZoom);
            double sizeZoom = previewZoomPanel.getZoomLevel();
            g2.scale(sizeZoom, sizeZoom);
            g2.drawImage(previewImage, -previewImage.getWidth()/2,  -previewImage.getHeight()/2, null);
        }
        else {
            // Images rendered for vector or print output already include the preview zoom, so they
            // are drawn one to one.
            g2.drawImage(previewImage, -previewImage.getWidth()/2,  -previewImage.getHeight()/2, null);
        }

    }

    /**
     * Counts started renderings; a rendering whose number is no longer current discards its
     * result.
     */
    private int previewGeneration = 0;

    /**
     * Renders the selected page into previewImage through ThreadUtilities, first clearing the old
     * image and repainting so the loading message appears.
     */
    private void renderPreviewAsync() {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                previewTooLarge = false;
                // The generation is taken before any rendering work, so a later call makes this
                // one obsolete.
                final int generation = ++previewGeneration;
                previewImage = null;
                Runnable repaintPreview = new Runnable() {
                    public void run() {
                        previewPanel.repaint();
                    }
                };
                ThreadUtilities.invokeNowOrLater(repaintPreview);
                PageFormat pageFormat = getPageFormat();

                Dimension pageSize;
                // The page size follows the output mode: the image size for vector saving, the
                // pixel size for raster saving, and the imageable area divided by zoom for
                // printing.
                if(saveMode) {
                    pageSize = new DimensionWithDoublePrecision(pageFormat.getImageableWidth(), pageFormat.getImageableHeight());
                    if(!getSelectedFormat().isVector()) {
                        pageSize = getImageDimension(true);
                    }
                }
                else {
                    pageSize = new DimensionWithDoublePrecision(pageFormat.getImageableWidth() / zoomPanel.getZoomLevel(), pageFormat.getImageableHeight() / zoomPanel.getZoomLevel());
                }

                int pageNumber = 0;
                int pagesRequired;
                // The page count is based on the space left after the header and footer lines,
                // matching what printPage gives the document.
                Dimension contentSize = isPrintDocumentName() ? reduceForHeader(pageSize) : pageSize;
                pagesRequired = document.getPagesRequired(contentSize, options);
                if(pageChooser != null) {
                    pageChooser.setMaximumPage(pagesRequired);
                    // The chooser's maximum follows the current page count.
                    pageNumber = pageChooser.getPage()-1; // Page chooser is indexed from 1
                }

                double previewZoom = previewZoomPanel.getZoomLevel();
                double sizeZoom = 1;
                if (sizeZoomPanel != null) {
                    sizeZoom = sizeZoomPanel.getZoomLevel();
                }
                // 4 bytes per pixel
                long pageArea = 4L*pageSize.width*pageSize.height;
                // Example: 2000 by 1500 pixels needs 4 × 3,000,000 = 12,000,000 bytes; if that
                // exceeds available memory, or the size overflowed, a 320 by 240 warning image
                // replaces the preview.
                if(pageArea > SystemUtilities.getAvailableMemory() || previewTooLarge) {
                    BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
                    Graphics2D graphics = image.createGraphics();
                    graphics.setColor(Color.white);
                    graphics.fillRect(0, 0, 320, 240);
                    graphics.setColor(Color.black);
                    graphics.drawString("Not enough memory!", 5, 25);
                    graphics.drawString("Try zooming out before printing.", 5, 45);
                    previewImage = image;
                    previewTooLarge = true;
                    return;
                }

                BufferedImage image;
                Graphics2D graphics;
                // Raster rendering draws into an image of the final pixel size, exactly as the
                // saved file will be produced.
                if(isRasterFormat()) {
                    double resolutionZoom = resolutionZoomPanel.getZoomLevel();
                    image = new BufferedImage((int) (pageSize.getWidth()), (int) (pageSize.getHeight()), BufferedImage.TYPE_INT_RGB);
                    graphics = image.createGraphics();
                    graphics.setColor(Color.white);
                    graphics.fillRect(0, 0, (int) (pageSize.getWidth()), (int) (pageSize.getHeight()));
                    graphics.clipRect(0, 0, (int) (pageSize.getWidth()), (int) (pageSize.getHeight()));
                    graphics.scale(resolutionZoom, resolutionZoom); // content is drawn at the unscaled size and scaled to the pixel resolution
                    // After scaling, the document is given the unscaled spinner size so it lays
                    // out in the same units as the saved image.
                    pageSize = getImageDimension(false);
                }
                else {
                    // For other output the image covers only the imageable area at preview zoom
                    // times size factor; a zero or negative size leaves a 1 by 1 image.
                    int imageWidth = (int) (pageFormat.getImageableWidth() * previewZoom*sizeZoom);
                    int imageHeight = (int) (pageFormat.getImageableHeight() * previewZoom*sizeZoom);
                    if(imageWidth <= 0 || imageHeight <= 0) {
                        previewImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
                        return;
                    }
                    image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
                    graphics = image.createGraphics();
                    graphics.setColor(Color.white);
                    graphics.fillRect(0, 0, imageWidth, imageHeight);
                    graphics.scale(previewZoom, previewZoom);
                    // Drawing is limited to the page at preview scale so content outside the paper
                    // is not shown.
                    graphics.clipRect(0,0,(int)pageFormat.getWidth(), (int)pageFormat.getHeight());
                }

                // Only the scale part of applyZoom is used here, not the centring translation
                // applied when printing.
                applyZoom(pageFormat, graphics, false, true);
                try {
                    // Rendering holds the document's lock, so two renderings never draw the
                    // document at once, and the generation is checked again after waiting for the
                    // lock.
                    synchronized(document) {
                        if(generation != previewGeneration) {
                            return;
                        }
                        printPage(pageSize, pageNumber, pagesRequired, graphics);
                        // A rendering that finished after a newer one started is dropped instead
                        // of overwriting the newer image.
                        if(generation == previewGeneration) {
                            previewImage = image;
                            ThreadUtilities.invokeNowOrLater(repaintPreview);
                        }
                    }
                } catch(PrinterException ex) {
                    ex.printStackTrace();
                }
                finally {
                    // The graphics is disposed on every path after creation, including the early
                    // returns and a printer failure.
                    graphics.dispose();
                }
            }
        });
    }

    /**
     * Draws one page; with the header enabled, two text lines are taken from the height, the
     * header and footer are drawn, and content is shifted down one line and clipped.
     */
    private int printPage(Dimension drawableArea, int pageNumber, int pagesRequired, Graphics2D graphics) throws PrinterException {

        int lineHeight = PrintManager.getLineHeight(graphics.getFontRenderContext());
        Dimension contentSize;
        if(isPrintDocumentName()) {
            // Example: drawable height 800 and line height 14 leave 772 for content.
            contentSize = new Dimension(drawableArea.width, drawableArea.height - 2 * lineHeight);
            PrintManager.drawHeaderFooter(graphics, drawableArea, document.getDocumentName(), pageNumber, pagesRequired);
            graphics.translate(0, lineHeight);
            graphics.clipRect(0, 0, drawableArea.width, drawableArea.height - 2 * lineHeight);
        }
        else {
            contentSize = drawableArea;
        }
        return document.print(graphics, contentSize, pageNumber, options);
    }

    /**
     * Always false in save mode, since the checkbox is created only for printing.
     */
    private boolean isPrintDocumentName() {
        return documentNameCheckBox != null && documentNameCheckBox.isSelected();
    }

    /**
     * Counts the pages for the current settings using the same page size rules as the preview,
     * including the space lost to the header.
     */
    public int getPagesRequired() {
        PageFormat pageFormat = getPageFormat();
        Dimension pageSize;

        if(saveMode) {
            pageSize = new DimensionWithDoublePrecision(pageFormat.getImageableWidth(), pageFormat.getImageableHeight());
        }
        else {
            pageSize = new DimensionWithDoublePrecision(pageFormat.getImageableWidth() / zoomPanel.getZoomLevel(), pageFormat.getImageableHeight() / zoomPanel.getZoomLevel());
        }

        if(isPrintDocumentName()) {
            pageSize = reduceForHeader(pageSize);
        }
        return document.getPagesRequired(pageSize, options);
    }

    /**
     * Uses an identity transform with antialiasing and fractional metrics so the header height
     * does not depend on any particular graphics context; subtracts two line heights, as printPage
     * does.
     */
    private Dimension reduceForHeader(Dimension pageSize) {
        FontRenderContext context = new FontRenderContext(new AffineTransform(), true, true);
        int headerHeight = PrintManager.getLineHeight(context);
        return new DimensionWithDoublePrecision(pageSize.width, pageSize.height - (2 * headerHeight));
    }


    /**
     * Applies the size factor and print zoom; in save mode zoomPanel is null and nothing changes,
     * while in print mode sizeZoomPanel always exists alongside it.
     */
    private void applyZoom(PageFormat pageFormat, Graphics2D graphics, boolean translate, boolean scale) {
        if(zoomPanel == null) {
            return;
        }
        double sizeZoom = sizeZoomPanel.getZoomLevel();
        if(sizeZoom != 1) {
            final double zoomWidth = pageFormat.getImageableWidth() * sizeZoom;
            final double zoomHeight = pageFormat.getImageableHeight() * sizeZoom;
            // Centres the resized content: imageable width 500 at factor 0.5 gives 250, so a shift
            // of 250 - 125 = 125 puts it in the middle.
            final double zoomTranslateX = pageFormat.getImageableWidth() / 2 - zoomWidth / 2;
            final double zoomTranslateY = pageFormat.getImageableHeight() / 2 - zoomHeight / 2;

            if(translate) {
                graphics.translate(zoomTranslateX, zoomTranslateY);
            }
            if(scale) {
                graphics.scale(sizeZoom, sizeZoom);
            }
        }
        // The print zoom is applied last, after the size factor, so both multiply together.
        double previewZoom = zoomPanel.getZoomLevel();
        graphics.scale(previewZoom, previewZoom);
    }
}
