/*
 * Runs the EMBOSS tool marscan with -filter on each non-empty nucleotide sequence in the selection
 * and returns one annotation list per extracted sequence, in the order EmbossUtils returns them.
 * Progress is split into one subtask per sequence, cancellation returns null, and a non-zero exit
 * code fails the whole run. When no list ends up non-empty, a message dialog is posted to the
 * Swing event thread after the results are returned.
 */
package com.nordedex.plugins.emboss;

import com.nordedex.geneious.privateApi.emboss.EmbossApplicationRunner;
import com.nordedex.geneious.privateApi.emboss.EmbossUtils;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class MarscanAnnotationGenerator extends SequenceAnnotationGenerator {
   /**
    * Name of the EMBOSS program passed to EmbossApplicationRunner.execute for every sequence.
    */
   private String toolName="marscan";

    @Override
    public GeneiousActionOptions getActionOptions() {

        return null;
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(new DocumentSelectionSignature.DocumentSelectionSignatureAtom(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)),
        };
    }
    
    @Override
    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] sequences, SelectionRange selectionRange, final ProgressListener progressListener, Options options) throws DocumentOperationException {
        List<List<SequenceAnnotation>> toReturn = new ArrayList<List<SequenceAnnotation>>();
        boolean foundSome = false;
        // The same argument list is reused for every run.
        List<String> arguments = new ArrayList<String>();
        arguments.add("-filter");

        // An empty ambiguity list is passed to EmbossUtils.extractSequenceStrings.
        List<Character> ambiguityCodes = new ArrayList<Character>();
        Map<SequenceDocument, String> sequenceStrings = EmbossUtils.extractSequenceStrings(sequences, ambiguityCodes);

        CompositeProgressListener childProgressListener = new CompositeProgressListener(progressListener, sequenceStrings.size());
        int i = 0;
        for(String sequenceString : sequenceStrings.values()) {
            childProgressListener.beginSubtask();
            // The progress message names the input document by a counter that advances once per
            // extracted string.
            childProgressListener.setMessage("Predicting signal cleavage sites of " + sequences[i++].getName());
            final List<SequenceAnnotation> sequenceAnnotations = new ArrayList<SequenceAnnotation>();
            if(sequenceString.length() > 0) {
                final StringBuilder errors = new StringBuilder();
                // Lines the tool writes to stdout are received here and discarded.
                EmbossApplicationRunner.OutputListener outputHandler = new EmbossApplicationRunner.OutputListener() {
                    public void stdoutWritten(String line) {
                    }
                };
                int toReturnCode = EmbossApplicationRunner.execute(EmbossToolsPlugin.class,toolName, arguments, sequenceString, options, outputHandler, childProgressListener, true);
                // Cancellation is checked on the child listener after each run, and it abandons
                // all results by returning null.
                if(childProgressListener.isCanceled()) {
                    return null;
                }
                String errorsString = errors.toString();
                // A non-zero exit reports the collected error text when there is any, and a
                // generic message otherwise.
                if(toReturnCode != 0) {
                    if(errorsString.length() > 0) {
                        throw new DocumentOperationException(errorsString);
                    }
                    else {
                        throw new DocumentOperationException("Operation failed, sigcleave encountered an unknown error");
                    }
                }
                
                if(!sequenceAnnotations.isEmpty()) {
                    foundSome = true;
                }
                toReturn.add(sequenceAnnotations);
            }
            else {
                // An empty sequence still gets an empty list, so the result keeps one entry per
                // extracted sequence.
                toReturn.add(Collections.<SequenceAnnotation>emptyList());
            }
        }
        if(!foundSome) {
            // invokeLater shows the dialog on the Swing event thread, so the method returns
            // without waiting for it.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(null, "No signal cleavage sites were found");
                }
            });
        }
        return toReturn;
    }

}
