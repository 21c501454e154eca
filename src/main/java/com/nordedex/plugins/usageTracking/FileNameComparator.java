/*
 * Sorts File objects in descending name order by negating StringOrder.compare on their names.
 * Because it is a raw Comparator, any argument that is not a File causes a ClassCastException.
 */
package com.nordedex.plugins.usageTracking;

import com.text.sorting.StringOrder;

import java.io.File;
import java.util.Comparator;

class FileNameComparator implements Comparator {
    final UsageTrackingUploadTask timerTask;

    FileNameComparator(UsageTrackingUploadTask timerTask) {
        this.timerTask = timerTask;
    }


    public int compareByName(File o1, File o2) {
        return StringOrder.compare(o1.getName(), o2.getName()) * -1;
    }

    public int compare(Object obj1, Object obj2) {
        File o1 = (File) obj1;
        File o2 = (File) obj2;
        return compareByName(o1, o2);
    }
}
