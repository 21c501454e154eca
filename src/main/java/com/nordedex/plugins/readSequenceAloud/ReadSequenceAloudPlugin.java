/*
 * Registers a Sequence-menu action that plays one audio clip per residue of a selected sequence or
 * alignment, pausing between residues for a time set by the speed option. generateAnnotations
 * gathers the residues to read and calls readAloud. readAloud looks up a clip resource for each
 * character and plays it through playAudio. generateAnnotations then returns empty annotation
 * lists. getOptions builds speed, voice and preview-text settings, plus a button that plays the
 * preview text on a background thread. A flag shared between that button and a progress listener
 * lets a second click stop playback, because readAloud stops once the listener reports
 * cancellation.
 */
package com.nordedex.plugins.readSequenceAloud;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import javax.swing.SwingUtilities;

import jebl.math.Random;
import jebl.util.ProgressListener;

public class ReadSequenceAloudPlugin extends GeneiousPlugin {
    /**
     * Voice code that turns on an extra, randomly played clip after letters in readAloud.
     */
    private static final String LADYSMITH_VOICE = "l";

    public String getName() {
        return "Text to Speech Plugin";
    }

    public String getDescription() {
        return "Reads a sequence aloud";
    }

    public String getHelp() {
        return null;
    }

    public String getAuthors() {
        return "Nordedex";
    }

    public String getVersion() {
        return "1.0";
    }

    public String getMinimumApiVersion() {
        return "4.202510";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{
                new SequenceAnnotationGenerator() {
                    public String getUniqueId() {
                        return "readSequenceAloud";
                    }

                    public Options getGeneralOptions() throws DocumentOperationException {
                        // General options are built the same way as per-selection options, with no
                        // documents and no selection range.
                        return getOptions(new AnnotatedPluginDocument[0], null);
                    }

                    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange)
                            throws DocumentOperationException {

                        // Each call builds a fresh Options with its own playing flag and listener,
                        // so preview state is not shared between option panels.
                        final Options options = new Options(this.getClass());

                        // The first string of each value is the prefix of the clip resource names
                        // used in readAloud, and the first entry is the default voice.
                        Options.OptionValue[] voices = new Options.OptionValue[]{
                                new Options.OptionValue("j", "James Earl Jones"),
                                new Options.OptionValue("r", "Richard Pryor"),
                                new Options.OptionValue("s", "Susan Sarandon"),
                                new Options.OptionValue(LADYSMITH_VOICE, "Ladysmith Black Mambazo")
                        };

                        // Speed sets the per-letter pause in readAloud: a higher speed gives a
                        // shorter pause.
                        options.addCustomOption(new SliderOption("speed", "Voice Speed", 400, 100, 500));
                        options.addComboBoxOption("character", "Voice", voices, voices[0]);
                        options.addStringOption("previewText", "", "atgc").setSpanningComponent(true);
                        final ButtonOption optionsButton = new ButtonOption("preview", "Preview");
                        optionsButton.setSpanningComponent(true);
                        options.addCustomOption(optionsButton);
                        // The button's value is its label, which switches between Preview and Stop
                        // while a preview plays.
                        optionsButton.setValue("Preview");
                        // True only while a preview thread is reading; both the click handler and
                        // the listener below read it.
                        final AtomicBoolean playing = new AtomicBoolean(false);
                        final ProgressListener progressListener = new ProgressListener() {
                            @Override
                            protected void _setProgress(double fractionCompleted) {
                                // No progress displayed for this preview
                            }

                            @Override
                            protected void _setIndeterminateProgress() {
                                // No progress displayed for this preview
                            }

                            @Override
                            protected void _setMessage(String message) {
                                // No progress displayed for this preview
                            }

                            @Override
                            public boolean isCanceled() {
                                // readAloud breaks out when setProgress reports cancellation, so
                                // clearing the flag stops the preview before the next letter.
                                return !playing.get();
                            }
                        };
                        optionsButton.addListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                // The work runs off the event thread so the dialog stays
                                // responsive, and label changes are posted back with invokeLater.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        // A click during playback only clears the flag; the
                                        // running thread then stops, and its finally block
                                        // restores the label.
                                        if (playing.get()) {
                                            playing.set(false);
                                        } else {
                                            try {
                                                SwingUtilities.invokeLater(new Runnable() {
                                                    public void run() {
                                                        optionsButton.setValue("Stop");
                                                    }
                                                });
                                                playing.set(true);
                                                readAloud(options.getValueAsString("previewText"), progressListener, options);
                                            } catch (DocumentOperationException e1) {
                                                // The finally block still runs after this return, so
                                                // the flag and label are reset after a failure too.
                                                return;
                                            } finally {
                                                playing.set(false);
                                                SwingUtilities.invokeLater(new Runnable() {
                                                    public void run() {
                                                        optionsButton.setValue("Preview");
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }.start();
                            }
                        });
                        return options;
                    }

                    public GeneiousActionOptions getActionOptions() {
                        return new GeneiousActionOptions("Read Sequence Aloud...")
                                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence);
                    }

                    public String getHelp() {
                        return "Select a sequence or an alignment to read";
                    }

                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        // Exactly one sequence, or exactly one alignment, must be selected.
                        return new DocumentSelectionSignature[]{
                                new DocumentSelectionSignature(SequenceDocument.class, 1, 1),
                                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
                        };
                    }

                    // Plays the letters of sequence in order and blocks the calling thread until
                    // it finishes or is cancelled; any clip failure aborts with
                    // DocumentOperationException.
                    final void readAloud(CharSequence sequence, ProgressListener progressListener, Options options) throws DocumentOperationException {
                        // The pause per letter drops by 4 for each speed step: speed 100 gives
                        // 2100, the default 400 gives 2100 - 300*4 = 900, and 500 gives 500.
                        int timePerLetter = 2100 - (((Integer) options.getValue("speed")) - 100) * 4;
                        String character = options.getValueAsString("character");
                        boolean ladysmithVoice = options.getValueAsString("character").equals(LADYSMITH_VOICE);
                        double probabilityOfLadysmithR = 0.1;


                        final int length = sequence.length();
                        for (int i = 0; i < length; i++) {
                            int time = timePerLetter;
                            // Cancellation is checked before each letter, so it takes effect
                            // between letters, never partway through a clip.
                            if (progressListener.setProgress(i, length)) {
                                break;
                            }
                            try {
                                // Only the letter part is lowercased, and the resource is resolved
                                // relative to this class's package, so voice j and letter A give
                                // ja.wav. Letters with no clip are skipped but still get their
                                // pause.
                                URL url = getClass().getResource(character + (sequence.charAt(i) + ".wav").toLowerCase());

                                if (url != null) {
                                    playAudio(url);
                                }
                                // For the special voice, a letter is followed by an extra clip
                                // when the random draw is at most 0.1, so about one letter in ten.
                                if (ladysmithVoice && Random.nextDouble() <= probabilityOfLadysmithR) {
                                    url = getClass().getResource((character + "rrrrr.wav").toLowerCase());
                                    if (url != null) {
                                        playAudio(url);
                                    }
                                }
                            } catch (IOException | UnsupportedAudioFileException | LineUnavailableException
                                    e) {
                                e.printStackTrace();
                                throw new DocumentOperationException(e.getMessage(), e);
                            }

                            // The pause applies after every letter, whether or not a clip played.
                            ThreadUtilities.sleep(time);
                        }
                    }

                    // Plays one clip synchronously through a new output line opened in the clip's
                    // own audio format.
                    private void playAudio(URL url) throws IOException, UnsupportedAudioFileException, LineUnavailableException {
                        AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(url.openStream());
                        AudioFormat format = audioInputStream.getFormat();
                        SourceDataLine auline = AudioSystem.getSourceDataLine(format);
                        auline.open(format);
                        auline.start();

                        int b = 0;
                        byte[] tempBuffer = new byte[128000];

                        // Copies the decoded audio to the line in chunks of up to 128000 bytes
                        // until read returns -1 at the end of the stream; read errors are printed.
                        while (b != -1)
                        {
                            try {
                                b = audioInputStream.read(tempBuffer, 0, tempBuffer.length);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (b >= 0)
                            {
                                auline.write(tempBuffer, 0, b);
                            }
                        }
                        // drain blocks until the line has played all its buffered data, so the
                        // clip finishes before the line closes and the next clip starts.
                        auline.drain();
                        auline.close();
                    }

                    // Reads the chosen residues aloud, then returns one empty annotation list per
                    // sequence in the document, so no annotations are added.
                    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectedRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
                        PluginDocument document = annotatedDocuments[0].getDocument();
                        int numberOfResults = 0;
                        CharSequence sequence;
                        if (document instanceof SequenceDocument) {
                            numberOfResults = 1;
                            SequenceDocument sequenceDocument = (SequenceDocument) document;
                            sequence = sequenceDocument.getCharSequence();
                            if (selectedRange != null) {
                                // The end index of subSequence is exclusive, hence the +1:
                                // residues 2 to 4 give subSequence(2, 5), which is three letters.
                                sequence = sequence.subSequence(selectedRange.getFirstSelectedResidue(), selectedRange.getLastSelectedResidue() + 1);
                            }
                        } else {
                            SequenceAlignmentDocument sequenceDocument = (SequenceAlignmentDocument) document;
                            numberOfResults = sequenceDocument.getNumberOfSequences();
                            if (selectedRange != null) {
                                StringBuilder builder = new StringBuilder();
                                // Selected rows are read one after another, each cut to the same
                                // residue columns, so rows 0 to 1 with residues 0 to 2 read six
                                // letters.
                                for (int i = selectedRange.getFirstSelectedSequence(); i <= selectedRange.getLastSelectedSequence(); i++) {
                                    builder.append(sequenceDocument.getSequence(i).getSequenceString().substring(selectedRange.getFirstSelectedResidue(), selectedRange.getLastSelectedResidue() + 1));
                                }
                                sequence = builder.toString();
                            } else {
                                StringBuilder builder = new StringBuilder();
                                // Without a selection, every row is read in full, in row order.
                                for (int i = 0; i < sequenceDocument.getNumberOfSequences(); i++) {
                                    SequenceDocument seq = sequenceDocument.getSequence(i);
                                    builder.append(seq.getSequenceString());
                                }
                                sequence = builder.toString();
                            }
                        }

                        progressListener.setMessage("Reading \"" + document.getName() + "\"");
                        // Blocks here until reading ends; the progress listener passed in can stop
                        // it between letters.
                        readAloud(sequence, progressListener, options);
                        List<List<SequenceAnnotation>> results = new ArrayList<List<SequenceAnnotation>>();
                        for (int i = 0; i < numberOfResults; i++) {
                            results.add(new ArrayList<SequenceAnnotation>());
                        }
                        return results;
                    }
                }
        };
    }
}
