package unnamed;

/**
 * A quality threshold with the statistic text for it (e.g. the share of bases at or above it).
 */
public class QualityThreshold {

    private final int threshold;
    private final String text;

    public QualityThreshold(int threshold, String text) {
        this.threshold = threshold;
        this.text = text;
    }

    public int getThreshold() {
        return threshold;
    }

    public String getText() {
        return text;
    }
}
