/*
 * Option panel that lists the annotation tracks available for the selected genome and loads that
 * list in the background. download gathers two sources and merges them when both exist. One is an
 * XML track list found through the genome's data-server registry. The other is a single track at
 * the genome's own URL, used when its format is supported. The chosen source is applied to the
 * track selection on the event thread; if that fails, it falls back to the genome track alone,
 * then to an empty track option. The last genome loaded successfully is remembered, so a repeat
 * download for it only re-enables the panel.
 */
package com.nordedex.plugins.ucscAnnotation.options;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ucscAnnotation.genome.Genome;
import com.nordedex.plugins.ucscAnnotation.genome.GenomeOptions;
import com.nordedex.plugins.ucscAnnotation.importers.ImportUtilities;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.TrackSelectionOption;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.TrackItem;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.RemoteTrackSource;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.XmlTrackSource;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.AnnotationOption;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.NoAnnotationTracksOption;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.CombinedTrackSource;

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

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

class TrackOptions extends DownloadOptions {

    private TrackSelectionOption trackSelection;
    private GenomeOptions genomeOptions;

    /**
     * Genome whose tracks are currently shown; null whenever the list must be fetched again.
     */
    private Genome lastGenome = null;
    private boolean panelCreated = false;

    static final private String BASE_URL = "http://www.broadinstitute.org/igvdata/";

    TrackOptions(GenomeOptions genomeOptions) {
        super("track");
        this.genomeOptions = genomeOptions;

        trackSelection = new TrackSelectionOption("trackSelection", "");

        addCustomOption(trackSelection);
        addCustomOption(getProgressOption());

        // Stays disabled until a track list has been applied.
        setEnabled(false);
    }


    /**
     * May be called form a non-EDT thread.
     */
    @Override
    protected void download(final ProgressListener listener) throws DownloadException {
        final Genome g = (Genome)genomeOptions.getValue();
        // Same genome as the last completed load: the list is already in place, so only re-enable
        // the options.
        if(g.equals(lastGenome)) {
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    setEnabled(true);
                }
            });
            return;
        }
        // Cleared first so a load that fails or is cancelled part way is not treated as cached
        // next time.
        lastGenome = null;
        try {
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    setEnabled(false);
                }
            });
            AnnotationOption track = resolveTrackSource(listener, openRegistry());
            boolean success = applySelection(trackSelection, track, listener);

            // When the resolved source is registry XML that could not be applied, retry with the
            // genome's own track without progress reporting, or fall back to an empty track option
            // if there is none.
            if(!success && track instanceof XmlTrackSource) {
                RemoteTrackSource track2 = fetchGenomeTrack(ProgressListener.EMPTY);
                if(track2 == null) {
                    success = applySelection(trackSelection, new NoAnnotationTracksOption(), listener);
                }else {
                    success = applySelection(trackSelection, track2, listener);
                }
            }
            if(!success) {
                applySelection(trackSelection, new NoAnnotationTracksOption(), listener);
            }
        }catch(ProgressInputStream.ProgressInterruptedIOException e) {
            // An interrupted progress stream ends the run quietly instead of reporting an error.
            getProgressOption().completeProgress();
        }catch(IOException e) {
            getProgressOption().showError("Download failed", e);
            // Rethrown so runDownload reports it too; lastGenome stays null, so the next download
            // tries again.
            throw new DownloadException(e.getMessage(), e);
        } catch (JDOMException e) {
            getProgressOption().showError("Parse failed", e);
        } finally {
            getProgressOption().completeProgress();
        }
        // Only a run that was not cancelled marks this genome as loaded.
        if(!listener.isCanceled()) {
            lastGenome = g;
        }
    }

    /**
     * Applies a track source to the selection on the event thread and blocks until that finishes,
     * returning whether apply succeeded. A listener already cancelled before apply counts as
     * success, so callers skip their fallbacks. The options are enabled only when apply succeeded
     * and the listener is still not cancelled.
     */
    private boolean applySelection(final TrackSelectionOption selection, final AnnotationOption track, final Cancelable listener) {
        final AtomicBoolean done = new AtomicBoolean(false);
        try {
            ThreadUtilities.invokeAndWait(new Runnable() {

                public void run() {
                    if(listener.isCanceled()) {
                        done.set(true);
                        return;
                    }
                    boolean applied = selection.apply(
                            track,
                            listener
                    );
                    if(applied && !listener.isCanceled()) {
                        setEnabled(true);
                    }
                    done.set(applied);
                }
            });
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        return done.get();
    }

    /**
     * Returns the merge of both sources, whichever one exists alone, or an empty track option when
     * neither does; a null registry stream just means no XML source. For example, registry XML
     * present but an unsupported genome URL gives the XmlTrackSource alone.
     */
    private AnnotationOption resolveTrackSource(ProgressListener listener, InputStream stream) throws IOException, JDOMException {
        XmlTrackSource track1 = null;
        if(stream != null) {
            Element element = readAnnotations(stream, listener);
            if(element != null) {
                track1 = new XmlTrackSource(element);
            }
        }
        RemoteTrackSource track2 = fetchGenomeTrack(listener);

        if(track1 == null) {
            return track2 == null ? new NoAnnotationTracksOption() : track2;
        }
        if(track2 == null) {
            return track1;
        }
        return new CombinedTrackSource(track1, track2);
    }

    /**
     * Null when the genome has no URL or ImportUtilities does not support its format.
     */
    private RemoteTrackSource fetchGenomeTrack(ProgressListener listener) throws IOException {
        String url = ((Genome)genomeOptions.getValue()).getProperties(listener).getUrl();
        if(url != null && ImportUtilities.isSupported(url)) {
            return new RemoteTrackSource(((Genome)genomeOptions.getValue()).getName(), url);
        }else {
            return null;
        }
    }

    static InputStream openRegistryStream(GenomeOptions genomeOptions) {
        try {
            // Registry file named after the genome under BASE_URL; any failure to open it yields
            // null rather than an error.
            return new URL(BASE_URL + ((Genome)genomeOptions.getValue()).getName() + "_dataServerRegistry.txt").openConnection().getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    private InputStream openRegistry() {
        return openRegistryStream(genomeOptions);
    }

    List<TrackItem> getTracks() {
        return trackSelection.getValue();
    }

    public void setTracks(List<TrackItem> tracks) {
        trackSelection.setValue(tracks);
    }

    @Override
    protected JPanel createPanel() {
        GPanel fullPanel = new GPanel(new BorderLayout(3, 3));
        fullPanel.add(getProgressOption().getComponent(), BorderLayout.NORTH);
        fullPanel.add(trackSelection.getComponent(), BorderLayout.CENTER);
        // Recorded so updateDownloadButton only reaches for the panel once it has been built.
        panelCreated = true;
        return fullPanel;

    }

    boolean isPanelCreated() {
        return panelCreated;
    }

    /**
     * Finds the annotations XML URL in the registry stream, downloads that file with progress and
     * parses it. Returns the detached root element, or null when the registry names no such file.
     */
    static Element readAnnotations(InputStream is, ProgressListener listener) throws IOException, JDOMException {
        URL url = findAnnotationUrl(is);
        if(url == null) {
            return null;
        }
        HttpURLConnection c = (HttpURLConnection)url.openConnection();
        int length = c.getContentLength();
        // Initial buffer is the content length capped at 65536, or 8192 when the length is
        // unknown; the buffer still grows past it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(length > 0 ? Math.min(length, 65536) : 8192);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new ProgressInputStream(listener, c.getInputStream(), length)));
            // With a known length, reads exactly that many characters and fails if the stream ends
            // sooner, e.g. length 100 ending after 60 throws; with length -1 it reads until end of
            // stream.
            for(int i = 0; length < 0 || i < length; i++) {
                int next = reader.read();
                if(next < 0) {
                    if(length < 0) {
                        break;
                    }
                    throw new IOException("End of file reached prematurely");
                }
                bytes.write((byte)next);
            }

            // the document comes from the network, so external entities and DTDs are not resolved
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // The root is detached so the returned element no longer belongs to the parsed
            // document.
            return builder.build(new StringReader(new String(bytes.toByteArray()))).detachRootElement();
        } finally{
            GeneralUtilities.attemptClose(reader);
        }
    }

    /**
     * Returns the first registry line containing "_annotations.xml" parsed as a URL, or null;
     * closing the reader also closes the registry stream passed in.
     */
    private static URL findAnnotationUrl(InputStream connection) throws IOException {
        BufferedReader reader = null;
        try {
            InputStreamReader reader1 = new InputStreamReader(connection);
            reader = new BufferedReader(reader1);
            String line;
            while((line = reader.readLine()) != null) {
                if(line.contains("_annotations.xml")) {
                    reader.close();
                    return new URL(line);
                }
            }
            return null;
        }finally {
            if(reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Shows the given text through an empty track option and clears lastGenome so the next
     * download fetches the tracks again.
     */
    public void setTracksFromString(String tracks) {
        lastGenome = null;
        applySelection(trackSelection, new NoAnnotationTracksOption(tracks), ProgressListener.EMPTY);
    }
}
