/*
 * Builds the options for a UCSC annotation download from three child groups: genome, chromosome
 * and track. They are wired so that a genome change resets the track list and reloads the
 * chromosomes. A chromosome change refreshes the tracks only when the genome differs from the one
 * last seen. The dialog's OK button follows the enabled state of the track options, and validation
 * rejects an empty track selection. Callers read the results through getSelectedTracks,
 * getGenomeName and getSelectedChromosome.
 */
package com.nordedex.plugins.ucscAnnotation.options;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.ucscAnnotation.AnnotationConfig;
import com.nordedex.plugins.ucscAnnotation.genome.Genome;
import com.nordedex.plugins.ucscAnnotation.genome.GenomeOptions;
import com.nordedex.plugins.ucscAnnotation.options.trackselectionoption.TrackInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextPane;

import org.virion.jam.html.SimpleLinkListener;
import org.virion.jam.util.SimpleListener;

/**
 * Options for choosing the genome, chromosome and tracks to download.
 */

public class UCSCAnnotationOptions extends Options {

    private GenomeOptions genomeOptions;
    private DownloadOptionsWithGettableValue<Chromosome> chromosomeOptions;
    private TrackOptions trackOptions;

    public List<TrackInfo> getSelectedTracks() {
        return trackOptions.getTracks();
    }

    public String getGenomeName() {
        return genomeOptions.getValue().getName();
    }

    public UCSCAnnotationOptions(Class c, AnnotationConfig config) throws DocumentOperationException {
        super(c);

        setInScrollPane(false);

        genomeOptions = new GenomeOptions();
        addChildOptions("genome","","", genomeOptions);

        // Mode 1 gets the full ChromosomeOptions and every other mode gets the placeholder; both
        // read the same genomeOptions and config.
        chromosomeOptions = (config.getMode() == 1) ? new ChromosomeOptions(genomeOptions, config) : new ChromosomeOptionsPlaceholder(genomeOptions, config);

        addChildOptions("chromosome","","",chromosomeOptions);

        trackOptions = new TrackOptions(genomeOptions);
        addChildOptions("track","","",trackOptions);

        // Tracks are reset on every genome change, but the chromosome reload is skipped while the
        // chosen genome isNone.
        genomeOptions.addListener(new SimpleListener() {
            public void objectChanged() {
                trackOptions.resetTracks();
                if(!genomeOptions.getValue().isNone()) {
                    chromosomeOptions.reload();
                }
            }
        });

        chromosomeOptions.addListener(new SimpleListener() {
            // Compared by reference and starting as null, so the first custom-value change
            // refreshes the tracks for any non-null genome.
            private Genome previousGenome = null;
            public void objectChanged() {
                // Changes that are not a custom value leave the tracks untouched.
                if(chromosomeOptions.isCustomValue()) {
                    // Only refresh the tracks when the genome actually changed
                    Genome genome = genomeOptions.getValue();
                    if(genome != previousGenome) {
                        previousGenome = genome;
                        trackOptions.refreshTracks();
                    }
                }
            }
        });

        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                setOkButtonEnabled(trackOptions.isEnabled());
            }
        };
        trackOptions.addChangeListener(listener);
        // Called once by hand so the button matches the initial track state rather than waiting
        // for the first change event.
        listener.objectChanged();

        // Reloaded last, after all listeners are registered, so the change events it fires reach
        // them.
        genomeOptions.reload();
    }

    private void setOkButtonEnabled(boolean enabled){
        // The root pane is null until the panel is placed in a window, and then the call has no
        // effect.
        JRootPane rootPane = trackOptions.getPanel().getRootPane();
        if(rootPane != null){
            JButton defaultButton = rootPane.getDefaultButton();
            if(defaultButton != null){
                defaultButton.setEnabled(enabled);
            }
        }
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = new GPanel(new BorderLayout(4,4)){
            @Override
            public Dimension getPreferredSize() {
                // The width is fixed at 420 pixels, while the height still comes from the layout.
                return new Dimension(420, super.getPreferredSize().height);
            }
        };
        // The standard child option rows go at the top, the track panel fills the centre and the
        // footer sits at the bottom.
        panel.add(super.createPanel(), BorderLayout.NORTH);
        panel.add(trackOptions.getPanel(), BorderLayout.CENTER);
        panel.add(createFooter(), BorderLayout.SOUTH);
        return panel;
    }

    private JTextPane createFooter() {
        JTextPane pane = new GTextPane();
        pane.setContentType("text/html");
        pane.setOpaque(false);
        pane.setEditable(false);
        // Uses the application's HTML head so the credit line matches the surrounding font
        // styling.
        String html = "<html>"+ GuiUtilities.getHtmlHead()+"<center><i>Data served by <a href=\"http://www.broadinstitute.org/\">Broad Institute</a></i></center></html>";
        pane.setText(html);
        pane.addHyperlinkListener(new SimpleLinkListener());
        return pane;
    }

    @Override
    public String verifyOptionsAreValid() {
        // An empty selection fails here, before the parent's checks run, and its message is
        // returned to the caller.
        if(getSelectedTracks().isEmpty()) {
            return "Please select at least one track to download";
        }
        return super.verifyOptionsAreValid();
    }

    /**
     * Returns the chromosome set in these options.
     *
     * @return the chromosome set in these options
     */
    public Chromosome getSelectedChromosome() {
        return chromosomeOptions.getValue();
    }

}
