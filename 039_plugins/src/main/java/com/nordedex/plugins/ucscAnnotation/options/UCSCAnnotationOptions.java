/*
 * Top-level options that chain three background-loaded child options: genome, chromosome and track
 * list. Loading starts with the genome list; each genome change cancels any track load and starts
 * the chromosome download unless the genome has no source. When chromosomes become selectable for
 * a new genome, the track download starts; when they don't, the chromosome error text is shown in
 * the track list. The track options' enabled state is copied onto the dialog's default button, and
 * validation requires at least one selected track.
 */
package com.nordedex.plugins.ucscAnnotation.options;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ucscAnnotation.AnnotationSettings;
import com.nordedex.plugins.ucscAnnotation.genome.Genome;
import com.nordedex.plugins.ucscAnnotation.genome.GenomeOptions;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.TrackItem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRootPane;

import org.virion.jam.util.SimpleListener;

public class UCSCAnnotationOptions extends Options {
    private GenomeOptions genomeOptions;

    private DownloadOptionsWithGettableValue<Chromosome> chromosomeOptions;

    private TrackOptions trackOptions;

    public List<TrackItem> getTracks() {
       return trackOptions.getTracks();
    }

    public void setTracks(List<TrackItem> trackItems) {
        trackOptions.setTracks(trackItems);
    }

    public String getGenomeName() {
        return ((Genome)genomeOptions.getValue()).getName();
    }

    public UCSCAnnotationOptions(Class c, AnnotationSettings settings) throws DocumentOperationException {
        super(c);
        setInScrollPane(false);


        genomeOptions = new GenomeOptions();
        addChildOptions("genome", "", "", genomeOptions);

        // Chromosome mode 1 uses the full chromosome options and any other mode uses the
        // placeholder; both are held through the shared download-options base type.
        chromosomeOptions = settings.getChromosomeMode() == 1 ? new ChromosomeOptions(genomeOptions, settings) : new ChromosomeOptionsPlaceholder(genomeOptions, settings);

        addChildOptions("chromosome", "", "", chromosomeOptions);

        trackOptions = new TrackOptions(genomeOptions);
        addChildOptions("track", "", "", trackOptions);


        genomeOptions.addListener(new SimpleListener() {
            public void objectChanged() {
                trackOptions.cancelDownload();
                if(!((Genome)genomeOptions.getValue()).hasNoSource()) {
                    chromosomeOptions.startDownload();
                }
            }
        });

        chromosomeOptions.addListener(new SimpleListener() {
            // Compared by identity so repeated change events for the same genome start only one
            // track download; reset to null on failure so the next success for any genome reloads.
            private Genome previousGenome = null;
            public void objectChanged() {
                if(chromosomeOptions.isChromosomeSelectable()) {
                    Genome genome = (Genome)genomeOptions.getValue();
                    if(genome != previousGenome) {
                        previousGenome = genome;
                        trackOptions.startDownload();
                    }
                }else {
                    previousGenome = null;
                    String msg = chromosomeOptions.getProgressOption().getErrorMessage();
                    if(msg != null) {
                        // Puts the chromosome error into the track list in place of tracks.
                        trackOptions.setTracksFromString(msg);
                    }
                }
            }
        });
        SimpleListener simpleListener = new SimpleListener() {
            public void objectChanged() {
                updateDownloadButton(trackOptions.isEnabled());
            }
        };
        trackOptions.addChangeListener(simpleListener);
        // Run once so the button matches the initially disabled track options.
        simpleListener.objectChanged();

        genomeOptions.startDownload();
    }

    /**
     * Changes nothing until the track panel exists, sits inside a root pane and that pane has a
     * default button.
     */
    private void updateDownloadButton(boolean enabled) {
        if(trackOptions.isPanelCreated()) {
            JRootPane rootPane = trackOptions.getPanel().getRootPane();
            if(rootPane != null) {
                JButton defaultButton = rootPane.getDefaultButton();
                if(defaultButton != null) {
                    defaultButton.setEnabled(enabled);
                }
            }
        }
    }

    @Override
    protected JPanel createPanel() {
        JPanel fullPanel =  new GPanel(new BorderLayout(4,4)){
            @Override
            public Dimension getPreferredSize() {
                // Fixed preferred width of 420, with whatever height the layout asks for.
                return new Dimension(420, super.getPreferredSize().height);
            }
        };
        fullPanel.add(super.createPanel(), BorderLayout.NORTH);
        fullPanel.add(trackOptions.getPanel(), BorderLayout.CENTER);
        fullPanel.add(GTextPane.createHtmlPane(
                "<center><i>Data served by <a href=\"http://www.broadinstitute.org/\">Broad Institute</a></i></center>"
        ), BorderLayout.SOUTH);
        return fullPanel;
    }

    @Override
    public String verifyOptionsAreValid() {
        // An empty track selection is rejected before the inherited checks run.
        if(trackOptions.getTracks().isEmpty()) {
            return "Please select at least one track to download";
        }
        return super.verifyOptionsAreValid();
    }

    public Chromosome getChromosome() {
        return chromosomeOptions.getValue();
    }
}
