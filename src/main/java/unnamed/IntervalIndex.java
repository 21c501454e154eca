package unnamed;

/**
 * Contains the SequenceSource for every sequence to be extracted.
 * The source for each sequence may be retrieved using the original sequence index.
 */
public class IntervalIndex {
    private final int[] indexByKey;  // position in items for each sequence index; the last slot is for index -1
    private final SequenceSource[] items; // sources in the order they were added
    private int count=0;

    /**
     * entryCount limits the number of put calls. Index -1 uses the extra last slot, so capacity is
     * maxSequenceIndex.
     */
    IntervalIndex(int maxSequenceIndex, int entryCount) {
        indexByKey=new int[maxSequenceIndex+1];
        items=new SequenceSource[entryCount];
    }

    void put(int sequenceIndex, SequenceSource source) {
        // Putting the same index twice points it to the newer source, but the older one still
        // counts in size.
        indexByKey[toSlot(sequenceIndex)]=count;
        items[count++]=source;
    }

    SequenceSource get(int sequenceIndex) {
        // An index that was never put reads slot 0, returning the first source added.
        return items[indexByKey[toSlot(sequenceIndex)]];
    }
    private int toSlot(int sequenceIndex) {
        return sequenceIndex==-1 ? indexByKey.length-1 : sequenceIndex;
    }
    int size() {
        return count;
    }
    int capacity() {
        return indexByKey.length-1;
    }
}
