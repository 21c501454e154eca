/*
 * Writes one image file per document into a chosen directory, and splits each sequence list
 * document into one image per amino acid sequence and one per nucleotide sequence. export counts
 * the images to size a composite progress listener, then passes each document to exportDocument.
 * On the ThreadUtilities thread, exportDocument builds a viewer through createViewer2, picks an
 * unused file name, rewinds the viewer and has the chosen image format render it through the
 * Printable from createPrintable. Viewer factories that matched earlier documents are cached in a
 * map that lives for one export call, keyed by selection signature.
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
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.utilities.DimensionWithDoublePrecision;

import java.awt.Component;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SaveAsImageExporter extends DocumentFileExporter {

    /**
     * Display name that createViewer2 compares against each active plugin's name to find the
     * viewer factories to search.
     */
    public static final String SEQUENCE_VIEW_PLUGIN_NAME = "Sequence View";

    @Override
    public String getFileTypeDescription() {
        return "Image file";
    }

    @Override
    public String getDefaultExtension() {
        // Empty because the export target is used as a directory, and each file takes its
        // extension from the chosen ImageFormat in exportDocument.
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts any plugin document, one or more at a time, with no upper limit in practice.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(
                        PluginDocument.class,
                        1,
                        Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documentsToExport) {
        // Builds the options through invokeNowOrWait, the same way every viewer step in this class
        // is run.
        return ThreadUtilities.invokeNowOrWait(new Callable<Options>() {
            @Override
            public Options call() {
                return new SaveAsImageExporterOptions();
            }
        });
    }

    @Override
    public void export(File fileToWriteTo, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options optionsUncast) throws IOException {
        SaveAsImageExporterOptions options = (SaveAsImageExporterOptions)optionsUncast;

        ImageFormat imageWriter = options.getImageFormat();

        String overrideSequenceTitle = options.getOverrideSequenceTitle();
        // Counts the images to write: one per plain document and one per sequence in a list. For
        // example, a list with 3 nucleotide and 2 amino acid sequences plus one standalone
        // sequence gives 6.
        int total = 0;
        for (AnnotatedPluginDocument document : documents) {
            try {
                PluginDocument pluginDocument = document.getDocument();
                if(!(pluginDocument instanceof SequenceListDocument)) {
                    total += 1;
                }
                else {
                    total += ((SequenceListDocument)pluginDocument).getNucleotideSequences().size() + ((SequenceListDocument)pluginDocument).getAminoAcidSequences().size();
                }
            } catch (DocumentOperationException e) {
                // A load failure while counting aborts the whole export before any file is
                // written, unlike the second loop, which collects failures.
                throw new RuntimeException(e);
            }
        }

        // One subtask per counted image; each exportDocument call begins exactly one, and the
        // casts below rely on this reassignment.
        progressListener = new CompositeProgressListener(progressListener, total);

        Map<DocumentSelectionSignature, DocumentViewerFactory> viewerFactoryCache = new HashMap<DocumentSelectionSignature, DocumentViewerFactory>();
        List<String> failedDocumentNames = new ArrayList<String>();
        // Only the most recent message is kept, while every failed name is kept.
        String lastError = "";

        for(AnnotatedPluginDocument document : documents) {
            try {
                PluginDocument pluginDocument = document.getDocument();
                if(!(pluginDocument instanceof SequenceListDocument)) {
                    exportDocument(document, overrideSequenceTitle, viewerFactoryCache, options, fileToWriteTo, imageWriter, (CompositeProgressListener)progressListener);
                }
                else {
                    SequenceListDocument sequenceListDocument = (SequenceListDocument)pluginDocument;
                    // Amino acid sequences are written before nucleotide ones. If a protein and a
                    // nucleotide sequence share a name, the protein gets the plain file name and
                    // the nucleotide gets the "(1)" suffix.
                    for(SequenceDocument protein : sequenceListDocument.getAminoAcidSequences()) {
                        // Each sequence is wrapped in its own annotated document, so its own name
                        // drives the file name and viewer matching.
                        exportDocument(DocumentUtilities.createAnnotatedPluginDocument(protein), overrideSequenceTitle, viewerFactoryCache, options, fileToWriteTo, imageWriter, (CompositeProgressListener)progressListener);
                    }
                    for(SequenceDocument nucSequence : sequenceListDocument.getNucleotideSequences()) {
                        exportDocument(DocumentUtilities.createAnnotatedPluginDocument(nucSequence), overrideSequenceTitle, viewerFactoryCache, options, fileToWriteTo, imageWriter, (CompositeProgressListener)progressListener);
                    }

                }
            } catch (DocumentOperationException e) {
                lastError = e.getMessage();
                failedDocumentNames.add(document.getName());
            }
        }

        // Reported only after every document has been tried, so one failure doesn't stop the
        // others.
        if(!failedDocumentNames.isEmpty()) {
            throw new RuntimeException(String.format("The following documents were not exported: %s\n" +
                    "The latest error was %s", String.join(", ", failedDocumentNames), lastError));
        }
    }

    private void exportDocument(final AnnotatedPluginDocument document, final String overrideSequenceTitle, final Map<DocumentSelectionSignature, DocumentViewerFactory> viewerFactoryCache, final SaveAsImageExporterOptions saveAsImageExporterOptions, final File fileToWriteTo, final ImageFormat imageWriter, final CompositeProgressListener progressListener) {
        // Begins the subtask before anything can fail, so progress advances even when no viewer is
        // found and the document is skipped.
        progressListener.beginSubtask();
        final Dimension dimensions = saveAsImageExporterOptions.getImageSize();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                DocumentViewer viewer = createViewer2(document, overrideSequenceTitle, viewerFactoryCache, dimensions);
                // No matching Sequence View factory means the document is skipped silently, with
                // no file and no error.
                if (viewer == null) {
                    return;
                }
                try {
                    // Characters that are illegal in file names are replaced with "_".
                    String sequenceName = FileUtilities.getLegalFileName(document.getName(), "_");
                    String prefix = fileToWriteTo.getAbsolutePath() + File.separator + sequenceName;
                    File currentFile = new File(prefix + saveAsImageExporterOptions.getImageFormat().getDefaultExtension());
                    // Tries numbered names until one is free. If name plus extension and name(1)
                    // plus extension both exist, the loop stops at counter 2 and writes name(2)
                    // plus extension.
                    int counter = 0;
                    while (currentFile.exists()) {
                        counter++;
                        currentFile = new File(prefix + "(" + counter + ")" + saveAsImageExporterOptions.getImageFormat().getDefaultExtension());
                    }

                    // The printable options are stored on the shared options object because
                    // createPrintable reads them at print time, so they must be set before write
                    // is called.
                    saveAsImageExporterOptions.setPrintableOptions(viewer.getExtendedPrintable().getOptions(true));
                    // Forces the whole sequence to be rendered rather than only the part currently
                    // visible in the viewer.
                    saveAsImageExporterOptions.getPrintableOptions().setValue("printVisibleRegionOnly", false);

                    // Move the first displayed base back to the start of the sequence before printing.
                    SequenceViewer sequenceViewer = (SequenceViewer) viewer;
                    // The cast above throws ClassCastException if the factory produced a viewer
                    // other than a SequenceViewer.
                    SequenceViewerManager sequenceViewerManager = sequenceViewer.getSequenceViewerManager();
                    int firstBase = sequenceViewerManager.sequenceLayout.getFirstBase(0);
                    sequenceViewerManager.firstDisplayedBase.setPosition(0, 0, firstBase);
                    // Output pixel size comes from the options, and the format's default settings
                    // are used unchanged.
                    imageWriter.write(currentFile, createPrintable(viewer.getExtendedPrintable(), saveAsImageExporterOptions), dimensions, imageWriter.getDefaultSettings());
                } catch (PrinterException e1) {
                    // Checked exceptions are wrapped as unchecked ones so they can leave the
                    // Runnable passed to invokeNowOrWait.
                    throw new RuntimeDocumentOperationException(new DocumentOperationException(e1));
                } catch (IOException e2) {
                    throw new RuntimeDocumentOperationException(new DocumentOperationException(e2));
                } finally {
                    // Releases the viewer whether writing succeeded or threw.
                    disposeViewer(viewer);
                }
            }
        });
    }

    private void disposeViewer(DocumentViewer viewer) {
        NoLongerViewedListener noLongerViewedListener = viewer.getNoLongerViewedListener();
        // Viewers without a listener need no notification.
        if (noLongerViewedListener != null) {
            noLongerViewedListener.noLongerViewed(false);
        }
    }

    /**
     * Finds a viewer for one document. It tries factories cached from earlier matches first, then
     * scans the Sequence View plugin's factories and their signatures in order, and returns the
     * first viewer that configures successfully. It returns null when nothing matches.
     */
    private DocumentViewer createViewer2(AnnotatedPluginDocument document, String overrideSequenceTitle, Map<DocumentSelectionSignature, DocumentViewerFactory> viewerFactoryCache, Dimension size) {
        // Reuse a factory that already matched an earlier document
        for(DocumentSelectionSignature signature : viewerFactoryCache.keySet()) {
            // A cached match returns whatever configureViewer gives, null included, without
            // falling through to the plugin search.
            if(signature.matches(Collections.singletonList(document))) {
                DocumentViewerFactory factory = viewerFactoryCache.get(signature);
                DocumentViewer viewer = factory.createViewer(new AnnotatedPluginDocument[]{document});

                return configureViewer(viewer, overrideSequenceTitle, size);
            }
        }
        // Otherwise search the Sequence View plugin's viewer factories
        for(GeneiousPlugin plugin : PluginUtilities.getActiveGeneiousPlugins()) {
            if(plugin.getName().equals(SEQUENCE_VIEW_PLUGIN_NAME)) {
                for(DocumentViewerFactory factory : plugin.getDocumentViewerFactories()) {
                    for(DocumentSelectionSignature signature : factory.getSelectionSignatures()) {
                        if(signature.matches(Collections.singletonList(document))) {
                            DocumentViewer newViewer = factory.createViewer(new AnnotatedPluginDocument[]{document});
                            DocumentViewer configuredViewer = configureViewer(newViewer, overrideSequenceTitle, size);

                            // Only a factory that yielded a viewer is cached. A null result lets
                            // the search continue with the next signature or factory.
                            if(configuredViewer != null) {
                                viewerFactoryCache.put(signature, factory);
                                return configuredViewer;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private DocumentViewer configureViewer(final DocumentViewer viewer, final String overrideSequenceTitle, final Dimension size) {
        //noinspection ConstantConditions
        return ThreadUtilities.invokeNowOrWait(new Callable<DocumentViewer>() {
            @Override
            public DocumentViewer call() {
                // A null viewer from the factory is passed back as null, which callers treat as no
                // match.
                if (viewer == null) {
                    return null;
                }
                // Applying a title override assumes the viewer is a SequenceViewer.
                if (overrideSequenceTitle != null) {
                    ((SequenceViewer) viewer).getSequenceViewerManager().titleOverride.setTitle(overrideSequenceTitle);
                }
                JComponent component = viewer.getComponent();
                // The component is painted once into a scratch image of the output size before the
                // scroll pane is looked up; the image itself is not kept.
                BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
                Graphics graphics = image.getGraphics();
                component.paint(graphics);

                JScrollPane scrollPane = (JScrollPane) findComponent(component, new Function<Component, Boolean>() {
                    @Override
                    public Boolean apply(Component component) {
                        // Matches a scroll pane whose class is nested in a class named
                        // SequenceViewerPanel, since nested class names contain that name followed
                        // by "$".
                        return component instanceof JScrollPane && component.getClass().getName().contains("SequenceViewerPanel$");
                    }
                });

                if (scrollPane == null) {
                    // Thrown inside invokeNowOrWait, so it reaches whichever of exportDocument or
                    // createViewer2 called this.
                    throw new RuntimeException("It looks like the structure of the sequence viewer changed and we can no longer find the correct component to set bounds on.");
                }

                // Sizes the scroll pane to the full output image so the whole output area is
                // covered.
                scrollPane.setBounds(0, 0, size.width, size.height);
                return viewer;
            }
        });
    }

    /**
     * Do a depth first search for a component matching the given matcher function
     *
     * @param rootComponent The component to start at
     * @param matcher       The function to use to test if a component is a match. Returns true if the component is a match, false otherwise.
     * @return The first component matching the matcher function which was found using a depth first search starting at the
     * given rootComponent or null if a match could not be found.
     */
    @Nullable
    private static Component findComponent(Component rootComponent, Function<Component, Boolean> matcher) {
        // The root is tested before its children, giving the first match in pre-order.
        if (matcher.apply(rootComponent)) {
            return rootComponent;
        }
        // Components that aren't containers have no children, so the search stops here.
        if (!(rootComponent instanceof Container)) {
            return null;
        }
        for (Component child : ((Container) rootComponent).getComponents()) {
            Component tmp = findComponent(child, matcher);
            if (tmp != null) {
                return tmp;
            }
        }
        return null;
    }

    public static java.awt.print.Printable createPrintable(final ExtendedPrintable extendedPrintable, final SaveAsImageExporterOptions saveAsImageExporterOptions) {
        return new Printable() {
            public int print(Graphics g, PageFormat pageFormat, int page) throws PrinterException {
                // Starts from the page's imageable area, and the drawing origin is moved to that
                // area's corner.
                Dimension size = new DimensionWithDoublePrecision(pageFormat.getImageableWidth(), pageFormat.getImageableHeight());
                Graphics2D g2 = (Graphics2D) g;
                g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

                // A null scale leaves drawing unscaled. With scale 2 and an 800 by 600 area, the
                // graphics are doubled and the printable is told 400 by 300, so content fills the
                // same pixels at twice the size.
                Double scale = saveAsImageExporterOptions.getScale();
                if(scale != null) {
                    g2.scale(scale, scale);
                    size = new DimensionWithDoublePrecision(size.getWidth() / scale, size.getHeight() / scale);
                }

                // Printable options are read at each print call, so they reflect what
                // exportDocument stored just before writing.
                return extendedPrintable.print(g2, size, page, saveAsImageExporterOptions.getPrintableOptions());
            }
        };
    }
}
