/*
 * Exports each selected document as an image file into the chosen directory by building an
 * off-screen sequence viewer for it and rendering that viewer's printable. export first counts one
 * subtask per sequence inside a sequence list, or one per other document, to size a composite
 * progress listener. It then walks the documents again, splitting sequence lists into their
 * amino-acid and then nucleotide sequences, and hands each to exportDocument. exportDocument finds
 * and sizes a viewer through findViewer and prepareViewer, picks an unused file name, writes the
 * image and releases the viewer. A viewer factory cache is shared across all documents of one
 * export call.
 */
package com.nordedex.plugins.sequenceviewer.imageexporter;

import com.nordedex.geneious.common.imageio.ImageFormat;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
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
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;
import com.nordedex.utilities.DimensionWithDoublePrecision;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SaveAsImageExporter extends DocumentFileExporter {

    /**
     * Only viewer factories from an active plugin whose name equals this exact string are searched
     * in findViewer.
     */
    public static final String SEQUENCE_VIEW_PLUGIN_NAME = "Sequence View";

    @Override
    public String getFileTypeDescription() {
        return "Image file";
    }

    @Override
    public String getDefaultExtension() {
        // Empty because the target is treated as a directory; each written file gets the extension
        // of the chosen image format instead.
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more documents of any plugin document type.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] exportDocuments) {
        // Options are built through ThreadUtilities.invokeNowOrWait, as every viewer step below
        // is.
        return ThreadUtilities.invokeNowOrWait(SaveAsImageExporterOptions::new);
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, final Options optionsUncast) throws IOException {
        final SaveAsImageExporterOptions options = (SaveAsImageExporterOptions) optionsUncast;
        ImageFormat exporter = options.getImageFormat();
        String name = options.getNewName();

        // Subtask count must equal the number of exportDocument calls, since each call begins one
        // subtask; e.g. a list of 3 nucleotide and 2 amino-acid sequences plus one other document
        // gives 6.
        int sum = 0;
        for (AnnotatedPluginDocument doc : annotatedDocuments) {
            try {
                Object untypedDoc = doc.getDocument();
                if (untypedDoc instanceof SequenceListDocument) {
                    SequenceListDocument seqListDoc = (SequenceListDocument) untypedDoc;
                    sum += seqListDoc.getNucleotideSequences().size() + seqListDoc.getAminoAcidSequences().size();
                } else {
                    sum += 1;
                }
            } catch (DocumentOperationException e) {
                // A load failure during counting aborts the whole export before any file is
                // written.
                throw new RuntimeException(e);
            }
        }
        CompositeProgressListener withChildProgress = new CompositeProgressListener(progressListener, sum);

        // Maps a matched signature to the factory that produced a usable viewer, so later
        // documents skip the plugin search.
        final Map<DocumentSelectionSignature, DocumentViewerFactory> cachedSignatures = new HashMap<>();
        List<String> failed = new ArrayList<>();
        // Only the most recent error message is kept for the final report, while every failed
        // document name is listed.
        String lastError = "";
        for (AnnotatedPluginDocument doc : annotatedDocuments) {
            try {
                Object untypedDoc = doc.getDocument();
                if (untypedDoc instanceof SequenceListDocument) {
                    SequenceListDocument seqListDoc = (SequenceListDocument) untypedDoc;
                    // Amino-acid sequences are exported before nucleotide ones, which decides
                    // which duplicate names get the numbered suffixes.
                    for (SequenceDocument subDoc : seqListDoc.getAminoAcidSequences()) {
                        exportDocument(DocumentUtilities.createAnnotatedPluginDocument(subDoc), name, cachedSignatures, options, file, exporter, withChildProgress);
                    }
                    for (SequenceDocument subDoc : seqListDoc.getNucleotideSequences()) {
                        exportDocument(DocumentUtilities.createAnnotatedPluginDocument(subDoc), name, cachedSignatures, options, file, exporter, withChildProgress);
                    }
                } else {
                    exportDocument(doc, name, cachedSignatures, options, file, exporter, withChildProgress);
                }
            } catch (DocumentOperationException e) {
                lastError = e.getMessage();
                failed.add(doc.getName());
            }
        }
        // Failures are gathered so one bad document does not stop the rest, then reported together
        // at the end.
        if (!failed.isEmpty()) {
            throw new RuntimeException(String.format("The following documents were not exported: %s\nThe latest error was %s", String.join(", ", failed), lastError));
        }
    }

    private void exportDocument(AnnotatedPluginDocument annotatedDoc, String newName, final Map<DocumentSelectionSignature, DocumentViewerFactory> cachedSignatures, SaveAsImageExporterOptions options, File file, ImageFormat exporter, CompositeProgressListener withChildProgress) {
        // The subtask starts before the viewer lookup, so documents with no viewer still advance
        // progress.
        withChildProgress.beginSubtask();
        Dimension dimension = options.getImageSize();
        ThreadUtilities.invokeNowOrWait(() -> {
            DocumentViewer sequenceViewer = findViewer(annotatedDoc, newName, cachedSignatures, dimension);
            // A document without a matching viewer is skipped without writing a file and without
            // being added to the failure list.
            if (sequenceViewer == null) {
                return;
            }
            try {
                String fileName = FileUtilities.getLegalFileName(annotatedDoc.getName(), "_");
                // The target path is used as a directory. If "Seq1.png" already exists the loop
                // tries "Seq1(1).png", then "Seq1(2).png", until a name is free.
                String defaultFileName = file.getAbsolutePath() + File.separator + fileName;
                File outFile = new File(defaultFileName + options.getImageFormat().getDefaultExtension());
                for (int i = 1; FileUtilities.exists(outFile); i++) {
                    outFile = new File(defaultFileName + "(" + i + ")" + options.getImageFormat().getDefaultExtension());
                }
                // Print options come from the viewer itself and are then forced to render the
                // whole sequence rather than only the on-screen region.
                options.setPrintOptions(sequenceViewer.getExtendedPrintable().getOptions(true));
                options.getPrintOptions().setValue("printVisibleRegionOnly", false);
                SequenceViewerModel model = ((SequenceViewer) sequenceViewer).getModel();
                // Sets the visible range to span from the first wrapped sequence through all of
                // them, so the printable covers the full layout.
                int numWrappedSequences = model.layout.getWrappedSequenceCount(0);
                model.visibleRange.setRange(0, 0, numWrappedSequences);
                exporter.writeImage(outFile, createPrintable(sequenceViewer.getExtendedPrintable(), options), dimension, exporter.getDefaultImageOptions());
            } catch (PrinterException | IOException e) {
                // Wrapped in a runtime exception so it can leave the lambda passed to
                // invokeNowOrWait.
                throw new RuntimeDocumentOperationException(new DocumentOperationException(e));
            } finally {
                // Runs on success and failure alike, so every created viewer is told it is no
                // longer viewed.
                closeViewer(sequenceViewer);
            }
        });
    }

    private void closeViewer(DocumentViewer sequenceViewer) {
        // The listener may be absent, in which case there is nothing to notify.
        NoLongerViewedListener noLongerViewedListener = sequenceViewer.getNoLongerViewedListener();
        if (noLongerViewedListener != null) {
            noLongerViewedListener.noLongerViewed(false);
        }
    }

    private DocumentViewer findViewer(AnnotatedPluginDocument annotatedDoc, String newName, Map<DocumentSelectionSignature, DocumentViewerFactory> cachedSignatures, Dimension dimension) {
        // A cached signature match reuses its factory directly; its result is returned even if
        // prepareViewer yields null.
        for (DocumentSelectionSignature signature : cachedSignatures.keySet()) {
            if (signature.matches(Collections.singletonList(annotatedDoc))) {
                return prepareViewer(cachedSignatures.get(signature).createViewer(new AnnotatedPluginDocument[]{annotatedDoc}), newName, dimension);
            }
        }

        // Only signatures of the named plugin's factories are tried, in the order the plugin
        // returns them.
        for (GeneiousPlugin plugin : PluginUtilities.getActiveGeneiousPlugins()) {
            if (plugin.getName().equals(SEQUENCE_VIEW_PLUGIN_NAME)) {
                for (DocumentViewerFactory factory : plugin.getDocumentViewerFactories()) {
                    for (DocumentSelectionSignature signature : factory.getSelectionSignatures()) {
                        if (signature.matches(Collections.singletonList(annotatedDoc))) {
                            DocumentViewer docViewer = prepareViewer(factory.createViewer(new AnnotatedPluginDocument[]{annotatedDoc}), newName, dimension);
                            if (docViewer != null) {
                                // The factory is cached only after it produced a viewer, so a
                                // factory that returned null is retried for later documents.
                                cachedSignatures.put(signature, factory);
                                return docViewer;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the factory gave no viewer; otherwise applies the name override and sizes
     * the viewer's scroll pane to the requested image size.
     */
    private DocumentViewer prepareViewer(DocumentViewer viewer, String name, Dimension size) {
        return ThreadUtilities.invokeNowOrWait(() -> {
            if (viewer == null) {
                return null;
            }
            if (name != null) {
                // A non-null name assumes the viewer is a SequenceViewer; other viewer types would
                // fail this cast.
                SequenceViewer sv = (SequenceViewer) viewer;
                sv.getModel().nameOverride.setName(name);
            }
            JComponent component = viewer.getComponent();
            // The component is drawn once onto a throwaway image of the target size before its
            // child components are searched.
            component.paint(new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB).getGraphics());

            // The scroll pane is recognised by a class name containing "SequenceViewerPanel$", so
            // renaming that class makes this lookup fail with the exception below.
            JScrollPane scrollPane = (JScrollPane) findComponent(component, component1 ->
                    component1 instanceof JScrollPane && component1.getClass().getName().contains("SequenceViewerPanel$")
            );
            if (scrollPane == null) {
                throw new RuntimeException("It looks like the structure of the sequence viewer changed and we can no longer find the correct component to set bounds on.");
            }
            // Setting the bounds to the requested size makes the later render cover exactly the
            // output image area.
            scrollPane.setBounds(0, 0, size.width, size.height);
            return viewer;
        });
    }

    /**
     * Depth-first, pre-order search that returns the first component, the root included, for which
     * the predicate is true, or null when none matches.
     */
    private static @Nullable Component findComponent(Component container, Function<Component, Boolean> predicate) {
        if (predicate.apply(container)) {
            return container;
        }
        if (container instanceof Container) {
            Component[] components = ((Container) container).getComponents();
            for (Component child : components) {
                Component comp = findComponent(child, predicate);
                if (comp != null) {
                    return comp;
                }
            }
        }
        return null;
    }

    /**
     * The returned Printable reads the scale and print options at print time, so setPrintOptions
     * in exportDocument must run before writeImage invokes it.
     */
    public static Printable createPrintable(final ExtendedPrintable sequenceImagePainter,
                                      final SaveAsImageExporterOptions options) {
        return (g, pageFormat, pageIndex) -> {
            Dimension imageDimension = new DimensionWithDoublePrecision(pageFormat.getImageableWidth(), pageFormat.getImageableHeight());
            Graphics2D g2 = (Graphics2D) g;
            // Moves the origin to the imageable area so drawing starts inside the page margins.
            g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
            Double scale = options.getScale();
            // With no scale set, drawing uses the imageable size unchanged. Example: a 1000x500
            // area with scale 2 draws twice as large while telling the painter the area is
            // 500x250, so the output still fills 1000x500.
            if (scale != null) {
                g2.scale(scale, scale);
                // We scale the dimensions so as not to change the size of the image
                imageDimension = new DimensionWithDoublePrecision(
                        imageDimension.getWidth() / scale,
                        imageDimension.getHeight() / scale
                );
            }

            // The painter receives the possibly reduced dimension, the page index and the print
            // options stored in the options object.
            return sequenceImagePainter.print(g2, imageDimension, pageIndex, options.getPrintOptions());
        };
    }


}
