/*
 * Wraps the thresholds in a read-only view, so callers can't change them through the getter.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * The quality thresholds reported in the statistics.
 */
public class QualityThresholds {

    private final List<QualityThreshold> thresholds;

    public QualityThresholds(List<QualityThreshold> thresholds) {
        // A null list makes this throw NullPointerException.
        this.thresholds = Collections.unmodifiableList(thresholds);
    }

    public List<QualityThreshold> getThresholds() {
        return thresholds;
    }
}
