/*
 * Loads the annotation tracks available for the genome chosen in a GenomeOptions and shows them in
 * a TrackSelectionOption below a progress bar. download reads a registry text file for the genome
 * and follows its line naming an annotations XML file, which it parses into one track source. It
 * adds a second source from the genome's own annotation URL when that format is supported, and
 * applies the result on the UI thread. If applying fails, it falls back to a remote source and
 * finally to an empty one. The last genome loaded is remembered, so a repeat download for that
 * genome only re-enables the option.
 */
package com.nordedex.plugins.ucscAnnotation.options;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ucscAnnotation.genome.Genome;
import com.nordedex.plugins.ucscAnnotation.genome.GenomeOptions;
import com.nordedex.plugins.ucscAnnotation.importers.AnnotationFormats;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.CombinedTrackSource;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.EmptyTrackSource;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.RemoteTrackRegistry;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.TrackInfo;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.TrackSelectionOption;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.TrackSource;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.XmlTrackRegistry;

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
     * Genome whose tracks are currently shown; compared with equals at the start of download.
     */
    private Genome lastGenome = null;

    private static final String BASE_URL = "http://www.broadinstitute.org/igvdata/";

    TrackOptions(GenomeOptions genomeOptions) {
        super("track");
        this.genomeOptions = genomeOptions;
        trackSelection = new TrackSelectionOption("trackSelection", "");
        addCustomOption(trackSelection);
        addCustomOption(getProgressOption());
        // Disabled until a selection has been applied successfully.
        setEnabled(false);
    }

    @Override
    protected void download(ProgressListener listener) throws DownloadException {
        Genome currentGenome = genomeOptions.getValue();
        // Same genome as the last load: keep the tracks already shown and just re-enable the
        // option.
        if(currentGenome.equals(lastGenome)) {
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    setEnabled(true);
                }
            });
            return;
        }
        try {
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    setEnabled(false);
                }
            });
            
            
            // registryStream gives null when the registry can't be opened, and then only the
            // remote source is considered.
            TrackSource selection = buildSelection(listener, registryStream());            

            boolean success = applySelection(trackSelection, selection, listener);
            // Only a pure XML source gets the remote retry; a combined source that fails goes
            // straight to the empty one. The retry passes an empty listener, so its progress isn't
            // shown.
            if (!success && selection instanceof XmlTrackRegistry) {
                RemoteTrackRegistry remote = fetchRegistryEntry(ProgressListener.EMPTY);
                if (remote == null) {
                    success = applySelection(trackSelection, new EmptyTrackSource(), listener);
                } else {
                    success = applySelection(trackSelection, remote, listener);
                }
            }
            if (!success) {
                // Final fallback; its result is not checked.
                applySelection(trackSelection, new EmptyTrackSource(), listener);
            }

        } catch (ProgressInputStream.ProgressInterruptedIOException e) {
            // An interrupted stream means the download was cancelled, so no error is shown.
            getProgressOption().finishProgress();
        } catch (IOException e) {
            getProgressOption().showError("Download failed", e);
            // Shown here and then rethrown, so runDownload also reports it through its own
            // handler.
            throw new DownloadException(e.getMessage(), e);
        } catch (JDOMException e) {
            // Parse errors are only shown, not rethrown.
            getProgressOption().showError("Parse failed", e);
        } finally {
            getProgressOption().finishProgress();
        }
        // Also reached after a cancel or a parse error, so a later download for the same genome
        // skips the reload; an IOException leaves it unchanged, so the next attempt retries.
        lastGenome = currentGenome;
    }

    private boolean applySelection(final TrackSelectionOption trackSelection, final TrackSource selection, final Cancelable listener) {
        // Carries the result out of the UI-thread Runnable, which cannot assign a local variable.
        final AtomicBoolean result = new AtomicBoolean(false);
        try {
            // invokeAndWait blocks the download thread until the selection is applied, so the
            // result is ready when it is read below.
            ThreadUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    boolean success = trackSelection.apply(selection, listener);
                    // Not enabled if the user cancelled while the selection was being applied.
                    if (success && !listener.isCanceled()) {
                        setEnabled(true);
                    }
                    result.set(success);
                }
            });
        } catch (InterruptedException e) {
            // Checked exceptions from the UI call are rethrown unchecked, so they pass through
            // download's IOException and JDOMException handlers.
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        return result.get();
    }

    private TrackSource buildSelection(ProgressListener listener, InputStream in) throws IOException, JDOMException {
        XmlTrackRegistry xmlSelection = null;
        if (in != null) {
            Element element = downloadRegistryXml(in, listener);
            if (element != null) {
               xmlSelection = new XmlTrackRegistry(element);
            }
        }
        // Fetched whether or not the XML source exists; e.g. XML present and remote null gives the
        // XML source alone, both null gives an empty source, and both present are combined.
        RemoteTrackRegistry remoteSelection = fetchRegistryEntry(listener);
        if (xmlSelection == null) {
            if (remoteSelection == null) {
                return new EmptyTrackSource();
            }
            return remoteSelection;
        }
        if (remoteSelection == null) {
            return xmlSelection;
        }
        return new CombinedTrackSource(xmlSelection, remoteSelection);
    }

    private RemoteTrackRegistry fetchRegistryEntry(ProgressListener listener) throws IOException {
        // A remote source is made only for a non-null URL whose format AnnotationFormats supports;
        // otherwise this returns null.
        String link = genomeOptions.getValue().getAnnotationInfo(listener).getUrl();
        if(link != null && AnnotationFormats.isSupported(link)) {
            return new RemoteTrackRegistry(genomeOptions.getValue().getName(), link);
        }
        return null;
    }

    static InputStream openRegistryStream(GenomeOptions genomeOptions) {
        try {
            // The file name is the genome name followed by _dataServerRegistry.txt under BASE_URL;
            // any IOException while opening it gives null.
            return new URL(BASE_URL+genomeOptions.getValue().getName()+"_dataServerRegistry.txt").openConnection().getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    private InputStream registryStream() {
        return openRegistryStream(genomeOptions);
    }

    List<TrackInfo> getTracks() {
        // Tracks currently chosen in the selection component.
        return trackSelection.getValue();
    }

    @Override
    protected JPanel createPanel() {
        // Progress bar on top and the track list filling the rest, with 3-pixel gaps.
        GPanel mainPanel = new GPanel(new BorderLayout(3,3));
        mainPanel.add(getProgressOption().getComponent(), BorderLayout.NORTH);
        mainPanel.add(trackSelection.getComponent(), BorderLayout.CENTER);
        return mainPanel;
    }

    static Element downloadRegistryXml(InputStream inputStream, ProgressListener listener) throws IOException, JDOMException {
        // Consumes and closes the registry stream; null means it named no annotations XML file.
        URL annotationUrl = findAnnotationUrl(inputStream);
        if(annotationUrl == null) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) annotationUrl.openConnection();
        // getContentLength gives -1 when the server sends no length, and the loop below then reads
        // to the end of the stream.
        int length = connection.getContentLength();
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();

        try {
            BufferedReader annotationReader = new BufferedReader(new InputStreamReader(new ProgressInputStream(listener, in, length)));
            // With a known length, reading stops after that many characters, and an early end of
            // stream is an error; e.g. length 500 with the stream ending after 300 throws.
            while(length < 0 || contents.size() < length) {
                int read = annotationReader.read();
                if(read < 0) {
                    if(length < 0) {
                        break;
                    }
                    throw new IOException("End of file reached prematurely");
                }
                contents.write((byte)read);
            }
            // The XML comes from the network, so external entities are not resolved
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Only the root element is kept, detached from its document.
            return builder.build(new StringReader(new String(contents.toByteArray()))).detachRootElement();
        } finally {
            // Closes the connection's stream even if reading or parsing fails.
            in.close();
        }
    }

    /**
     * Scans line by line and uses the first line containing _annotations.xml, whole, as the URL;
     * returns null if no line does. Closing the reader also closes the given stream.
     */
    private static URL findAnnotationUrl(InputStream inputStream) throws IOException {
        BufferedReader annotationReader = null;
        try {
            InputStreamReader reader = new InputStreamReader(inputStream);
            annotationReader = new BufferedReader(reader);
            String line;
            do {
                if ((line = annotationReader.readLine()) == null) {
                    return null;
                }
            } while(!line.contains("_annotations.xml"));

            annotationReader.close();
            return new URL(line);
        }
        finally {
            if (annotationReader != null) {
                annotationReader.close();
            }
        }
    }
}
