package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.GeneticCode;

import org.virion.jam.util.SimpleListener;

/**
 * Options for translating nucleotides: the genetic code and the frame to translate in.
 */
public class TranslationOptions extends Options {

    /**
     * A translation frame: one of the three forward or three reverse frames, all six frames at once, or the
     * frame given by each annotation's codon start.
     */
    public static class FrameOptionValue extends Options.OptionValue {
        /** Frame 1 to 3 forwards, -1 to -3 on the reverse strand, 0 for the other choices. */
        private final int frame;

        private FrameOptionValue(int frame, String name, String label) {
            super(name, label);
            this.frame = frame;
        }

        /**
         * A choice that is not a single frame.
         */
        public FrameOptionValue(String name, String label, String description) {
            super(name, label, description);
            this.frame = 0;
        }

        private static FrameOptionValue forward(int frame) {
            return new FrameOptionValue(frame, "frame" + frame, Integer.toString(frame));
        }

        private static FrameOptionValue reverse(int frame) {
            return new FrameOptionValue(-frame, "reverseFrame" + frame, frame + " (reverse)");
        }

        /** Frames 1, 2 and 3 on the forward strand. */
        public static final List<FrameOptionValue> FORWARD_FRAMES = Collections.unmodifiableList(Arrays.asList(forward(1), forward(2), forward(3)));
        /** Frames 1, 2 and 3 on the reverse strand. */
        public static final List<FrameOptionValue> REVERSE_FRAMES = Collections.unmodifiableList(Arrays.asList(reverse(1), reverse(2), reverse(3)));
        public static final FrameOptionValue ALL_SIX = new FrameOptionValue("allSix", "All six frames", "Translates in all three frames of both strands");
        public static final FrameOptionValue BY_ANNOTATION = new FrameOptionValue("byAnnotation", "By annotation", "Translates in the frame given by each annotation's codon start");
        /** The frame is chosen for the user, from the annotations of the extracted region. */
        public static final FrameOptionValue AUTOMATIC = new FrameOptionValue("automatic", "Automatic", "Chooses the frame from the annotations of the extracted region");
        /** Every choice: the forward frames, the reverse frames, all six and by annotation. */
        public static final List<Options.OptionValue> VALUES;

        static {
            List<Options.OptionValue> values = new ArrayList<Options.OptionValue>(FORWARD_FRAMES);
            values.addAll(REVERSE_FRAMES);
            values.add(ALL_SIX);
            values.add(BY_ANNOTATION);
            VALUES = Collections.unmodifiableList(values);
        }

        /**
         * @return the frames on the chosen strands, and all six frames when both are chosen
         */
        public static List<FrameOptionValue> getValues(boolean forward, boolean reverse) {
            List<FrameOptionValue> values = new ArrayList<FrameOptionValue>();
            if (forward) {
                values.addAll(FORWARD_FRAMES);
            }
            if (reverse) {
                values.addAll(REVERSE_FRAMES);
            }
            if (forward && reverse) {
                values.add(ALL_SIX);
            }
            return values;
        }

        /**
         * @return frames 1 to 3 on the reverse strand if reverse, otherwise on the forward strand
         */
        public static List<FrameOptionValue> getFrameValues(boolean reverse) {
            return reverse ? REVERSE_FRAMES : FORWARD_FRAMES;
        }

        public static List<FrameOptionValue> getFramesInDirection(boolean reverse) {
            return getFrameValues(reverse);
        }

        /**
         * @return 1 to 3 for the forward frames, -1 to -3 for the reverse frames, 0 for the other choices
         */
        public int getFrame() {
            return frame;
        }

        public boolean isReverse() {
            return frame < 0;
        }

        /** @return true for frames 1 to 3 on the forward strand */
        public boolean isForward() {
            return frame > 0;
        }

        /**
         * @return how many bases the frame skips at the start of its strand: 0, 1 or 2; 0 for the other choices
         */
        public int getFrameBetweenZeroAndTwo() {
            return frame == 0 ? 0 : Math.abs(frame) - 1;
        }

        /**
         * @return a number telling the choices apart: 0 to 2 for the forward frames, 3 to 5 for the reverse
         * frames, 6 for all six, 7 for by annotation and -1 for any other choice
         */
        public int getFrameIndex() {
            if (frame > 0) {
                return frame - 1;
            }
            if (frame < 0) {
                return 2 - frame;
            }
            return this == ALL_SIX ? 6 : this == BY_ANNOTATION ? 7 : -1;
        }
    }

    private final ComboBoxOption<Options.OptionValue> geneticCodeOption;
    private final ComboBoxOption<FrameOptionValue> frameOption;

    /**
     * @param geneticCode the genetic code chosen at first; null for the standard code
     * @param frames      the frames offered, the first chosen at first; none to leave out the frame choice
     */
    public TranslationOptions(GeneticCode geneticCode, List<FrameOptionValue> frames) {
        this(geneticCode, frames, true);
    }

    /**
     * @param geneticCodeChoosable whether the genetic code can be changed
     */
    public TranslationOptions(GeneticCode geneticCode, List<FrameOptionValue> frames, boolean geneticCodeChoosable) {
        super(TranslationOptions.class);
        List<Options.OptionValue> codes = new ArrayList<Options.OptionValue>();
        Options.OptionValue chosen = null;
        GeneticCode initial = geneticCode == null ? GeneticCode.UNIVERSAL : geneticCode;
        for (GeneticCode code : GeneticCode.getGeneticCodes()) {
            Options.OptionValue value = new Options.OptionValue(code.getName(), code.getDescription());
            codes.add(value);
            if (code == initial) {
                chosen = value;
            }
        }
        geneticCodeOption = addComboBoxOption("geneticCode", "Genetic code:", codes, chosen != null ? chosen : codes.get(0));
        geneticCodeOption.setEnabled(geneticCodeChoosable);
        frameOption = frames.isEmpty() ? null : addComboBoxOption("frame", "Translation frame:", frames, frames.get(0));
    }

    public GeneticCode getGeneticCode() {
        String name = geneticCodeOption.getValue().getName();
        for (GeneticCode code : GeneticCode.getGeneticCodes()) {
            if (code.getName().equals(name)) {
                return code;
            }
        }
        return GeneticCode.UNIVERSAL;
    }

    /**
     * @return the chosen frame, or null if no frames are offered
     */
    public FrameOptionValue getFrame() {
        return frameOption == null ? null : frameOption.getValue();
    }

    /**
     * Chooses the frame, if frames are offered.
     */
    public void setFrame(FrameOptionValue frame) {
        if (frameOption != null) {
            frameOption.setValue(frame);
        }
    }

    /**
     * Has the listener told when the chosen frame changes.
     */
    public void addFrameChangeListener(SimpleListener listener) {
        if (frameOption != null) {
            frameOption.addChangeListener(listener);
        }
    }
}
