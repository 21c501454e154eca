package unnamed;

import com.nordedex.geneious.publicapi.components.GComboBox;

/**
 * A frame choice for a translation.
 */
public class FrameChoice implements GComboBox.DescriptionProvider {
    private final int frame;
    private final String description;

    FrameChoice(int frame, String description) {
        this.frame = frame;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return the frame choice
     */
    int getFrame() {
        return frame;
    }

    /**
     * @return the frame choice, same as {@link #getFrame()}
     */
    int getValue() {
        return frame;
    }

    @Override
    public String toString() {
        // Integer.MAX_VALUE marks the all-frames choice. A negative frame is shown as reverse, so
        // -2 reads "2 reverse".
        if(frame == Integer.MAX_VALUE) {
            return "All six frames";
        }
        return Math.abs(frame) + (frame < 0 ? " reverse" : "");
    }
}
