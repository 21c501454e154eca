package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.d;
import com.nordedex.geneious.common.z;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PrimerUtils {

    public static<T> List<List<T>> createEmptyLists(int howMany) {
        List<List<T>> lists = new ArrayList<List<T>>(howMany);
        for(int i=0; i<howMany; i++) {
            lists.add(Collections.<T>emptyList());
        }
        return lists;
    }

    /**
     * Merges values per key into "min - max" strings, or one value when all agree. Non-numeric
     * values are skipped; any null map makes the result null; keys come out sorted.
     */
    static Map<String, String> mergeRanges(List<Map<String, String>> keyValues, List<String> keysToMerge) {
        if(keyValues.size() == 0) {
            return Collections.emptyMap();
        }
        if(keyValues.contains(null)) {
            return null;
        }
        Map<String, String[]> mergedKeyValues = new TreeMap<String, String[]>();
        for(Map<String, String> entry : keyValues) {
            for(String key :  keysToMerge != null ? keysToMerge : entry.keySet()) {
                String value = entry.get(key);
                if(value == null) continue;

                Double d;
                try {
                    d = Double.valueOf(value);
                } catch(NumberFormatException ex) {
                    continue;
                }
                String[] range = mergedKeyValues.get(key);
                if(range == null) {
                    mergedKeyValues.put(key, new String[]{value, value});
                }
                else if(d > Double.valueOf(range[1])) {
                    range[1] = value;
                }
                else if(d < Double.valueOf(range[0])) {
                    range[0] = value;
                }
            }
        }
        Map<String, String> result = new LinkedHashMap<String,String>(); //We're using LinkedHashMap because it keeps the order of TreeMap
        for(Map.Entry<String, String[]> i : mergedKeyValues.entrySet()) {
            String newValue = i.getValue()[0]+"";
            if(!i.getValue()[0].equals(i.getValue()[1])) {
                newValue += " - "+i.getValue()[1];
            }
            result.put(i.getKey(), newValue);
        }
        return result;
    }

    /**
     * Circular documents can have "wrapped" intervals where from > to.
     * This method converts such intervals to a non-wrapped interval which is suitable for search.
     * @param interval Interval to unwrap
     * @param doc Sequence to unwrap intervals on
     * @return An Interval that has been "unwrapped" for circular documents
     */
    public static SequenceAnnotationInterval unwrapInterval(SequenceAnnotationInterval interval, SequenceDocument doc){
        assert interval.getFrom() >= 1 && interval.getFrom() <= doc.getSequenceLength();
        if(doc.isCircular() && interval.getTo() < interval.getFrom()){
            // Moves the end past the sequence length: on length 100, from 90 to 10 becomes 90 to
            // 110.
            return new SequenceAnnotationInterval(interval.getFrom(), doc.getSequenceLength()+interval.getTo());
        }else{
            return interval;
        }
    }

    /**
     * Takes a zero-based number: 0 gives "1st ", 10 gives "11th ", 21 gives "22nd ". Teens above
     * 100, such as 111, get "st".
     */
    public static String ordinalSuffix(int intervalNumber){
        String string = (intervalNumber+1)+"";
        String ending;
        if(string.length() == 2 && string.startsWith("1")){
            ending = string+"th";
        }else if(string.endsWith("1")){
            ending = string+"st";
        }else if(string.endsWith("2")){
            ending = string+"nd";
        }else if(string.endsWith("3")){
            ending = string+"rd";
        }else{
            ending = string+"th";
        }
        return ending+" ";
    }

    /**
     * @param ranges A list of ranges of objects to iterate across.  The order of each list is the order that it is iterated over.  i.e.
     * the first element iterates fastest
     * @param callback the callback for each combination
     * @throws CodeException If the callback throws a CodeException
     */
    public static<T> void forEachCombination(List<List<T>> ranges, Callback<T> callback) throws CodeException {
        if(ranges.isEmpty()) return;

        List<Integer>sizes = new d<List<?>, Integer>(ranges, new z<List<?>, Integer>() {
            public Integer a(List<?> input) {
                return input.size();
            }
        });
        boolean hasAtLeastOneValue = false;
        List<Integer> combination = new ArrayList<Integer>(ranges.size());
        for(int i=0; i<ranges.size(); i++) {
            // Empty ranges get index -1 and appear as empty lists in every combination instead of
            // stopping iteration.
            int selected = Math.min(0, sizes.get(i)-1);
            if(selected > -1) {
                hasAtLeastOneValue = true;
            }
            combination.add(selected);
        }
        // If every range is empty the callback is never called.
        if(!hasAtLeastOneValue) {
            return;
        }
        int runs = 0;
        do {
            List<List<T>> values = new ArrayList<List<T>>(ranges.size());
            int i=0;
            for(Integer index : combination) {
                if(index == -1) {
                    values.add(Collections.<T>emptyList());
                }
                else {
                    values.add(Collections.singletonList(ranges.get(i).get(index)));
                }
                i++;
            }
            // Index counts combinations from 0 in iteration order, first range fastest.
            callback.onCombination(values, runs++);
        } while(PrimerUtils.incrementCombination(combination, sizes));
    }

    /**
     * Counts like an odometer with the first position fastest; returns false after the last
     * combination, leaving all positions reset.
     */
    static boolean incrementCombination(List<Integer> combination, List<Integer> sizes) {
        for(int i=0; i<combination.size(); i++) {
            if(combination.get(i) < sizes.get(i)-1) {
                combination.set(i, combination.get(i)+1);
                break;
            }
            else {
                // Resetting to -1 for empty ranges keeps them always at the "no value" index.
                combination.set(i, Math.min(0, sizes.get(i)-1));
                if(i == combination.size()-1) {
                    return false;
                }
            }
        }

        return true;
    }

    public interface Callback<T> {
        /**
         * @param combination a single combination.
         * @param index the combination's index in the original list
         * @throws CodeException If this should abort the whole combination run
         */
        void onCombination(List<List<T>> combination, int index) throws CodeException;
    }

    public static class CodeException extends Exception {
        public CodeException(String message) {
            super(message);
        }

        public CodeException(String message, Throwable cause) {
            super(message, cause);
        }

        public CodeException(Throwable cause) {
            super(cause);
        }
    }

}
