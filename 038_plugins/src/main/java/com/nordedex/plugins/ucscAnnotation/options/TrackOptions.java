/*
 * Presents the annotation tracks that can be imported for the selected genome. download runs on
 * the DownloadOptions worker thread and skips reloading when the genome has not changed. Otherwise
 * it builds a track source from an optional per-genome registry that points to an annotations XML,
 * from the genome's own data-source URL, or from both, falling back to a default source. Tracks
 * are loaded into the TrackSelectionOption on the event thread, and the options are enabled only
 * when loading succeeds. getTracks returns the current selection.
 */
package com.nordedex.plugins.ucscAnnotation.options;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.plugins.ucscAnnotation.genome.Genome;
import com.nordedex.plugins.ucscAnnotation.genome.GenomeOptions;
import com.nordedex.plugins.ucscAnnotation.importers.AnnotationFormats;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.TrackSelectionOption;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.Track;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.UrlTrackSource;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.FileTrackSource;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.TrackSource;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.DefaultTrackSource;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.CompositeTrackSource;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

class TrackOptions extends DownloadOptions {

    private TrackSelectionOption trackSelection;
    private GenomeOptions genomeOptions;

    /**
     * The genome whose tracks are loaded. It is set when download returns normally. An
     * IOException, rethrown as a DownloadException, skips that step, so the next call tries again.
     */
    private Genome lastGenome = null;

    TrackOptions(GenomeOptions genomeOptions) {
        super("track");
        this.genomeOptions = genomeOptions;
        trackSelection = new TrackSelectionOption("trackSelection", "");
        addCustomOption(trackSelection);

        addCustomOption(getProgressOption());

        // Stays disabled until a track source has been loaded successfully.
        setEnabled(false);
    }

    @Override
    protected void download(ProgressListener cancelable) throws DownloadException, InterruptedException, InvocationTargetException {
        final Genome genome = (Genome) genomeOptions.getValue();
        // Compared with equals, so selecting an equal genome again only re-enables the options
        // without downloading.
        if (genome.equals(lastGenome)) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    setEnabled(true);
                }
            });
            return;
        }
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    setEnabled(false);
                }
            });
            TrackSource trackSource = chooseTrackSource(cancelable, getRegistryStream());

            // Fallback order: first the chosen source. If that was registry-only and failed, the
            // genome URL source, or the default when there is none. If all of that fails, the
            // default source.
            boolean applied = applySelection(trackSelection, trackSource, cancelable);
            if (!applied && trackSource instanceof FileTrackSource) {
                // Uses ProgressListener.EMPTY, so this second lookup neither reports progress nor
                // can be canceled.
                UrlTrackSource urlTrackSource = loadGenomeTrackSource(ProgressListener.EMPTY);
                if (urlTrackSource == null) {
                    applied = applySelection(trackSelection, new DefaultTrackSource(), cancelable);
                } else {
                    applied = applySelection(trackSelection, urlTrackSource, cancelable);
                }
            }
            if (!applied) {
                applySelection(trackSelection, new DefaultTrackSource(), cancelable);
                // ignore return value
            }
        } catch (ProgressInputStream.ProgressInterruptedIOException e) {
            // Cancellation ends quietly, without an error display.
            getProgressOption().completeProgress(); // download was cancelled
        } catch (IOException e) {
            getProgressOption().showError("Download failed", e);
            throw new DownloadException(e.getMessage(), e);
        } catch (JDOMException e) {
            getProgressOption().showError("Parse failed", e);
        } finally {
            getProgressOption().completeProgress();
        }
        lastGenome = genome;
    }

    private boolean applySelection(final TrackSelectionOption trackSelection, final TrackSource trackSource, final Cancelable cancelable) {
        // An AtomicBoolean carries the result out of the event-thread Runnable, which can only
        // capture final variables.
        final AtomicBoolean result = new AtomicBoolean(false);
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    boolean applied = trackSelection.loadTracks(trackSource, cancelable);
                    // Enables only if loading worked and the run was not superseded while it ran.
                    if (applied && !cancelable.isCanceled()) setEnabled(true);
                    result.set(applied);
                }
            });
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        return result.get();
    }

    /**
     * Both sources give a composite, one source gives that source alone, and neither gives the
     * default.
     */
    private TrackSource chooseTrackSource(final ProgressListener cancelable, final InputStream stream) throws IOException, JDOMException {
        Element customRegistry = null;
        if (stream != null) {
            // The stream is null when the registry could not be opened, meaning there are no
            // custom tracks.
            customRegistry = parseRegistryXml(stream, cancelable);
        }
        FileTrackSource customTracks = customRegistry == null ? null : new FileTrackSource(customRegistry);

        final UrlTrackSource genomeTracks = loadGenomeTrackSource(cancelable);

        if (customTracks == null) {
            return genomeTracks == null ? new DefaultTrackSource() : genomeTracks;
        }
        if (genomeTracks == null) {
            return customTracks;
        }
        return new CompositeTrackSource(customTracks, genomeTracks);
    }

    private UrlTrackSource loadGenomeTrackSource(ProgressListener progressListener) throws IOException {
        String annotationUrl = ((Genome) genomeOptions.getValue()).getDataSource(progressListener).getUrl();
        // Returns null when the genome has no URL or AnnotationFormats does not support its
        // format.
        return annotationUrl == null || !AnnotationFormats.isSupported(annotationUrl) ? null : new UrlTrackSource(((Genome) genomeOptions.getValue()).getName(), annotationUrl);
    }

    static InputStream openRegistryStream(GenomeOptions genomeOptions) {
        InputStream stream;
        try {
            // The registry text file is named after the genome. Any IOException while opening it
            // gives null instead of failing the download.
            stream = new URL("http://www.broadinstitute.org/igvdata/" + ((Genome) genomeOptions.getValue()).getName() + "_dataServerRegistry.txt").openConnection().getInputStream();
        } catch (IOException e) {
            return null;
        }
        return stream;
    }

    private InputStream getRegistryStream() {
        return openRegistryStream(genomeOptions);
    }

    List<Track> getTracks() {
        // Unchecked cast of the selection's value to a list of tracks.
        return (List) trackSelection.getValue();
    }

    @Override
    protected JPanel createPanel() {
        // Progress indicator above the track list.
        GPanel panel = new GPanel(new BorderLayout(3, 3));
        panel.add(getProgressOption().getComponent(), BorderLayout.NORTH);
        panel.add(trackSelection.getComponent(), BorderLayout.CENTER);
        return panel;
    }

    static Element parseRegistryXml(InputStream is, ProgressListener cancelable) throws IOException, JDOMException {
        // The registry only points to the XML. With no "_annotations.xml" line there is nothing to
        // parse.
        URL annotationUrl = findAnnotationUrl(is);
        if (annotationUrl == null) return null;

        HttpURLConnection connection = (HttpURLConnection) annotationUrl.openConnection();
        int length = connection.getContentLength();
        // The initial buffer is limited to 8192 bytes and grows as needed. A length of 100 gives
        // 100, and an unknown length (-1) gives 8192.
        ByteArrayOutputStream xmlBytes = new ByteArrayOutputStream(length > 0 ? Math.min(length, 8192) : 8192);

        InputStream inputStream = connection.getInputStream();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new ProgressInputStream(cancelable, inputStream, length)));
            // With a known length, the loop reads exactly that many times, and an early end of
            // input is an error. With unknown length it reads until end of input.
            // ProgressInputStream lets the cancelable stop the read.
            for (int i = 0; length < 0 || i < length; i++) {
                int c = reader.read();
                if (c < 0) {
                    if (length < 0) {
                        break;
                    }
                    throw new IOException("End of file reached prematurely");
                }
                xmlBytes.write((byte) c);
            }
            SAXBuilder builder = new SAXBuilder();
            // the XML comes from a remote server, so external entities and DTDs are not loaded
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // The root is detached so it can be used on its own, apart from its document.
            return builder.build(new StringReader(new String(xmlBytes.toByteArray()))).detachRootElement();
        } finally {
            // Closes the connection stream whether parsing succeeded or threw.
            inputStream.close();
        }
    }

    /**
     * Uses the first line that contains "_annotations.xml" as the whole URL. A malformed line
     * throws MalformedURLException. The reader, and so the given stream, is closed on every path.
     */
    private static URL findAnnotationUrl(InputStream is) throws IOException {
        BufferedReader reader = null;
        try {
            InputStreamReader in = new InputStreamReader(is);
            reader = new BufferedReader(in);
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("_annotations.xml")) {
                    reader.close();
                    return new URL(line);
                }
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return null;
    }

}
