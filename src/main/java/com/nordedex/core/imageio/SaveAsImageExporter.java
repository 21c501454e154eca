/*
 * Turns one or more documents into an image file by opening them in a sequence viewer, having that
 * viewer print into the chosen ImageExporter, and then closing the viewer. getOptions and export
 * each build a fresh viewer through createSequenceViewer inside ThreadUtilities.invokeNowOrWait,
 * and each releases it in a finally block through closeViewer. getOptions wraps the viewer's own
 * print options in a SaveAsImageExporterOptions whose width and height start at the viewer's
 * preferred size. export reads the format, dimension and scale back from those options and hands a
 * Printable built by createPrintable to the exporter. Checked IOException and PrinterException are
 * rethrown as RuntimeDocumentOperationException because the overridden call and run methods
 * declare no checked exceptions.
 */
package com.nordedex.core.imageio;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.DimensionWithDoublePrecision;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

import jebl.util.ProgressListener;

/**
 * Exports a sequence to an image of a certain format.
 *
 *
 */
public class SaveAsImageExporter extends DocumentFileExporter {
    /**
     * Compared with each active plugin's name by exact, case-sensitive equals; viewer factories
     * are taken only from a plugin with this name.
     */
    public static final String SEQUENCE_VIEW_PLUGIN_NAME = "Sequence View";
    /**
     * Used both for the throwaway image a new viewer is painted into and for the bounds forced on
     * its inner scroll pane, so every fresh viewer is laid out at 1000 by 200 pixels.
     */
    private static final Dimension DEFAULT_DIMENSION = new Dimension(1000, 200);
    
    @Override
    public String getFileTypeDescription() {
        return "Image file";
    }

    @Override
    public String getDefaultExtension() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts any selection of at least one PluginDocument.
        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getOptions(final AnnotatedPluginDocument[] docs) {
        return ThreadUtilities.invokeNowOrWait(new Callable<Options>() {
            @Override
            public Options call() {
                DocumentViewer viewer;
                try {
                    viewer = createSequenceViewer(docs);
                } catch (IOException e) {
                    throw new RuntimeDocumentOperationException(new DocumentOperationException(e));
                }
                try {
                    // The viewer's print options become the "viewerPrintableOptions" child of the
                    // exporter options, so settings made there reach the print call through
                    // getViewerPrintableOptions.
                    Options result = viewer.getExtendedPrintable().getOptions(true);
                    final SaveAsImageExporterOptions options = new SaveAsImageExporterOptions(result);
                    // Read after createSequenceViewer has forced the inner scroll pane to
                    // DEFAULT_DIMENSION; it overwrites the 1000 by 200 defaults that the options
                    // constructor set.
                    Dimension preferredSize = viewer.getComponent().getPreferredSize();
                    options.getWidthOption().setValue((int) preferredSize.getWidth());
                    options.getHeightOption().setValue((int) preferredSize.getHeight());
                    return options;
                }
                finally {
                    // The viewer here only supplies print options and a size, so it is released
                    // even when building the options throws.
                    closeViewer(viewer);
                }
            }
        });
    }

    @Override
    public void export(final File file, final AnnotatedPluginDocument[] documents, final ProgressListener progressListener, final Options optionsUncast) throws IOException {
        // Assumes the options came from getOptions; any other Options subclass fails here with a
        // ClassCastException.
        SaveAsImageExporterOptions options = (SaveAsImageExporterOptions)optionsUncast;
        // Resolved once, before the callback, from the selected raster/vector radio value and that
        // format's combo box.
        final ImageExporter exporter = options.getExporterFormat();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                DocumentViewer viewer;
                try {
                    // This is a new viewer, separate from the one getOptions measured, so the
                    // output size comes from options.getDimension rather than from this viewer.
                    viewer = createSequenceViewer(documents);
                } catch (IOException e) {
                    throw new RuntimeDocumentOperationException(new DocumentOperationException(e));
                }
                try {
                    exporter.exportToFile(file, createPrintable(viewer.getExtendedPrintable(), options), options.getDimension(), options);
                } catch (PrinterException e) {
                    throw new RuntimeDocumentOperationException(new DocumentOperationException(e));
                } catch (IOException e) {
                    throw new RuntimeDocumentOperationException(new DocumentOperationException(e));
                }
                finally {
                    closeViewer(viewer);
                }
            }
        });
    }

    /**
     * Tells the viewer it is no longer viewed, passing false, but only if it registered a
     * NoLongerViewedListener; viewers without one are left as they are.
     */
    private void closeViewer(DocumentViewer viewer) {
        NoLongerViewedListener noLongerViewedListener = viewer.getNoLongerViewedListener();
        if(noLongerViewedListener != null) {
            noLongerViewedListener.noLongerViewed(false);
        }
    }

    /**
     * Scans the active plugins for the one named SEQUENCE_VIEW_PLUGIN_NAME. It then tries each of
     * that plugin's factories and each signature of a factory in turn, and returns the first
     * viewer created by a factory whose signature matches the whole document list. When a factory
     * returns null, the search moves on to the next signature.
     */
    private DocumentViewer createSequenceViewer(final AnnotatedPluginDocument[] documents) throws IOException {
        // The double cast converts the plugin list without a compile-time type check.
        for (GeneiousPlugin plugin : (List<GeneiousPlugin>) (List) PluginUtilities.getActiveGeneiousPlugins()) {
            if (plugin.getName().equals(SEQUENCE_VIEW_PLUGIN_NAME)) {
                for(DocumentViewerFactory factory : plugin.getDocumentViewerFactories()) {
                    for (DocumentSelectionSignature signature : factory.getSelectionSignatures()) {
                        if(signature.matches(Arrays.asList(documents))) {
                            // Creation, the first paint and resizing all touch Swing components,
                            // so they run inside invokeNowOrWait.
                            DocumentViewer viewer = ThreadUtilities.invokeNowOrWait(new Callable<DocumentViewer>() {
                                @Override
                                public DocumentViewer call() {
                                    DocumentViewer viewer = factory.createViewer(documents);
                                    if(viewer == null) {
                                        return null;
                                    }

                                    // Paint the viewer once before locating its inner component
                                    JComponent component = viewer.getComponent();
                                    // The image is dropped right after this call; only the effect
                                    // of painting on the component tree matters before it is
                                    // searched.
                                    component.paint(new BufferedImage(DEFAULT_DIMENSION.width, DEFAULT_DIMENSION.height, BufferedImage.TYPE_INT_RGB).getGraphics());

                                    // findComponent returns the first match in a depth-first walk;
                                    // the name test accepts only nested or anonymous classes of
                                    // SequenceViewerPanel.
                                    java.awt.Component component1 = findComponent(component, new Function<java.awt.Component, Boolean>() {
                                        @Override
                                        public Boolean apply(java.awt.Component component) {
                                            // The bounds are set on the viewer's internal scroll pane
                                            return component instanceof JScrollPane
                                                    && component.getClass().getName().contains("SequenceViewerPanel$");
                                        }
                                    });
                                    // This unchecked exception leaves createSequenceViewer
                                    // directly instead of the IOException at the end.
                                    if(component1 == null) {
                                        throw new RuntimeException("It looks like the structure of the sequence viewer changed and we can no longer find " +
                                                "the correct component to set bounds on.");
                                    }
                                    component1.setBounds(0, 0, DEFAULT_DIMENSION.width, DEFAULT_DIMENSION.height);
                                    return viewer;
                                }
                            });

                            // A null viewer falls through to the next signature or factory instead
                            // of ending the search.
                            if(viewer != null) {
                                return viewer;
                            }
                        }
                    }
                }
            }
        }
        // Also reached when the plugin is active but no signature matched, or when every matching
        // factory returned null.
        throw new IOException(new DocumentOperationException("Sequence viewer plugin doesn't seem to be active. It is required for this operation."));
    }

    @Nullable
    private static java.awt.Component findComponent(java.awt.Component base, Function<java.awt.Component, Boolean> condition) {
        if (condition.apply(base)) {
            return base;
        }
        if (base instanceof Container) {
            for (java.awt.Component child : ((Container)base).getComponents()) {
                java.awt.Component child2 = findComponent(child, condition);
                if (child2 != null) {
                    return child2;
                }
            }
        }
        return null;
    }

    /**
     * Adapts the viewer's ExtendedPrintable to a plain Printable; the delegate's return value,
     * including its page-exists answer, is passed through unchanged.
     */
    public static Printable createPrintable(final ExtendedPrintable printable, final SaveAsImageExporterOptions options) {
        return new Printable() {
            @Override
            public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
                // The imageable area of the page format becomes the size the viewer is asked to
                // fill.
                Dimension dimension =
                        new DimensionWithDoublePrecision(pageFormat.getImageableWidth(), pageFormat.getImageableHeight());
                Graphics2D g2d = (Graphics2D) g;
                // Moves the origin to the imageable area's corner, so the viewer draws from 0,0
                // inside it.
                g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
                Double scale = options.getScale();
                // getScale is null when the scale option is disabled (vector formats), so no
                // scaling happens then. Otherwise the area is shrunk by the same factor the
                // graphics are enlarged: at scale 2.0 a 1000 by 200 area makes the viewer lay out
                // 500 by 100 units, which are drawn back at 1000 by 200 pixels.
                if (scale != null) {
                    g2d.scale(scale, scale);
                    dimension = new DimensionWithDoublePrecision(dimension.getWidth() / scale, dimension.getHeight() / scale);
                }
                return printable.print(g2d, dimension, pageIndex, options.getViewerPrintableOptions());
            }
        };
    }
}
