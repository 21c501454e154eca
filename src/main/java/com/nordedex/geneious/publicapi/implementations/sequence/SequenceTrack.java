/*
 * Stores named annotation tracks for a sequence or alignment document and keeps them in step
 * through change notifications. Each track holds its annotations as an XML element, a
 * soft-referenced decoded list, per-type counts, qualifiers, a color and a default-visible
 * document URN. Manager keeps a document's tracks in order, enforces unique names when tracks are
 * added, fires listeners on add and remove, and saves tracks as XML or as a versioned binary
 * record per track (writeTo and readTrack must agree field by field). GappedManager mirrors a
 * source Manager through GapInsertingTrack wrappers that translate annotation positions between
 * gapped and ungapped forms, optionally reversed, and rebuilds them whenever the source fires.
 */
package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.utilities.WeakSimpleListenerManager;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class SequenceTrack {
    /**
     * Unmodifiable list of annotation type names; any attempt to add to or change it throws
     * UnsupportedOperationException.
     */
    public final static List<String> ANNOTATION_TYPES_NEVER_ON_TRACKS =
            Collections.unmodifiableList(Arrays.asList(
                    "trimmed", "Editing History Deletion", "Editing History Insertion", "Editing History Replacement",
                    "overhang", "ligation", "Concatenated sequence", "extracted region", "translated region", "origin"
            ));

    /**
     * Replaced wholesale by setTrackColoringQualifiers and copied by its getter, so callers never
     * hold this list; it is saved only by version 7 records and by XML when non-empty.
     */
    private List<String> trackColoringQualifiers = new ArrayList<String>();

    /**
     * Owns the ordered tracks of one document and tells listeners when tracks are added or
     * removed.
     */
    public static class Manager {
        /**
         * Names are unique only for tracks added through insertTrack with checkName set; every
         * track added that way has trackListeners registered as its change listener.
         */
        private List<SequenceTrack> tracks = new ArrayList<SequenceTrack>();
        private final PluginDocument document;

        public Manager(PluginDocument document) {
            this.document = document;
        }

        /**
         * Reads every "track" child in document order and adds it directly, so names are not
         * checked and no change listener is registered on these tracks.
         */
        public Manager(PluginDocument document, Element element) throws XMLSerializationException {
            this.document = document;
            tracks = new ArrayList<SequenceTrack>();
            for (Element e : (List<Element>)element.getChildren("track"))
                tracks.add(new SequenceTrack(e));
        }

        /**
         * Writes one "track" child per track under a fixed root name, which is the shape the XML
         * constructor reads back.
         */
        public Element toXML() {
            Element e = new Element("XMLSerialisableRootElement");
            for (SequenceTrack track : tracks)
                e.addContent(track.toXML("track"));
            return e;
        }

        /**
         * Layout is the track count followed by one writeTo record per track; with no tracks only
         * the count 0 is written, and readObject then reads nothing more.
         */
        public void writeObject(DataOutput dataOutput, ProgressListener progressListener) throws IOException {
            dataOutput.writeInt(tracks.size());
            if (tracks.isEmpty())
                return;

            // One progress subtask per track, begun before that track's record is written.
            CompositeProgressListener progress = new CompositeProgressListener(progressListener, tracks.size());
            for (SequenceTrack track : tracks) {
                progress.beginSubtask();
                track.writeTo(dataOutput);
            }
        }
        
        /**
         * Tracks go through addTrack, so a duplicate name in the stream throws
         * IllegalStateException, each track gets the manager's listener, and a change fires once
         * per track read.
         */
        public static Manager readObject(PluginDocument document, DataInput dataInput) throws IOException {
            Manager manager = new Manager(document);
            int numTracks = dataInput.readInt();
            for (int i=0; i<numTracks; i++)
                manager.addTrack(readTrack(dataInput));
            return manager;
        }

        /**
         * Returns desiredName if unused, otherwise appends " 2", " 3" and so on until unused; with
         * used names {"A", "A 2"} and desired "A", "A 2" is taken so "A 3" is returned. The loop
         * ends because the set is finite.
         */
        public static String getUniqueTrackName(Set<String> usedNames, String desiredName) {
            if (!usedNames.contains(desiredName))
                return desiredName;
            int i = 2;
            while (true) {
                String candidateName = desiredName + " " + i;
                if (!usedNames.contains(candidateName))
                    return candidateName;                
                i++;
            }
        }

        /**
         * Collects the names of all tracks across the managers, skipping null entries, so the
         * chosen name is free in every one of them.
         */
        public static String getUniqueTrackName(List<Manager> trackManagers, String desiredName) {
            HashSet<String> usedNames = new HashSet<String>();
            for (Manager mgr : trackManagers) {
                if (mgr == null)                       
                    continue;
                for (SequenceTrack track : mgr.tracks)
                    usedNames.add(track.getName());
            }
            return getUniqueTrackName(usedNames, desiredName);
        }


        /**
         * Checks only this manager's own names; GappedManager overrides this to include its
         * source.
         */
        public String getUniqueTrackName(String desiredName) {
            return getUniqueTrackName(Collections.singletonList(this), desiredName);
        }

        /**
         * Returns an unmodifiable snapshot, so later adds or removes are not reflected, and
         * callers can iterate it while the manager changes, as rebuildTracks does with its source.
         */
        public List<SequenceTrack> getTracks() {
            return Collections.unmodifiableList(new ArrayList<SequenceTrack>(tracks));
        }

        public void addTrack(SequenceTrack track) {
            insertTrack(track, true, true);
        }

        /**
         * With checkName, names are compared by exact equals and a clash throws before anything
         * changes; with isLoner, listeners fire right after this single insert.
         */
        private void insertTrack(SequenceTrack track, boolean isLoner, boolean checkName) {
            if (checkName) {
                for (SequenceTrack t : tracks) {
                    if (t.getName().equals(track.getName()))
                        throw new IllegalStateException("There is already a track on this sequence with name '" + track.getName() + "'");
                }
            }
            tracks.add(track);
            track.addChangeListener(trackListeners);
            if (isLoner)
                fireChanged();
        }

        /**
         * Unregisters the listener from every track before dropping it, so discarded tracks stop
         * notifying this manager; no change is fired here.
         */
        private void clearTracks() {
            for (SequenceTrack track : tracks)
                track.removeChangeListener(trackListeners);
            tracks.clear();
        }

        /**
         * SequenceTrack does not override equals, so only the very object that was added can be
         * removed; any other throws IllegalArgumentException.
         */
        public void removeTrack(SequenceTrack track) {
            if (!tracks.remove(track))
                throw new IllegalArgumentException("this isn't a track on this track manager. # tracks=" + tracks.size());
            track.removeChangeListener(trackListeners);
            fireChanged();
        }

        /**
         * Registered on each track by insertTrack and fired by fireChanged, so both track edits
         * and list changes pass through it.
         */
        private SimpleListenerManager trackListeners = new SimpleListenerManager();
        /**
         * Holds the listeners given to addListener; these hear only adds and removes fired by
         * fireChanged, not edits inside a track.
         */
        private WeakSimpleListenerManager weakTrackListeners = new WeakSimpleListenerManager();
        private void fireChanged() {
            trackListeners.fire();
            weakTrackListeners.fire();
        }

        /**
         * Used by GappedManager to follow changes to its source manager's track list.
         */
        private void addListener(SimpleListener listener) {
            weakTrackListeners.add(listener);
        }

        /**
         * The view's tracks read source annotations reversed when asked and then gap-inserted, and
         * writes are mapped back by gap removal and reversal.
         */
        public Manager createGapInsertingManager(PluginDocument document, SequenceGapInformation gapInformation, boolean reverse, SimpleListener listener) {
            return new GappedManager(document, this, gapInformation, false, reverse, listener);
        }

        /**
         * The inverse of createGapInsertingManager: reads remove gaps and then reverse, and writes
         * reverse and then insert gaps.
         */
        public Manager createGapRemovingManager(PluginDocument document, SequenceGapInformation gapInformation, boolean reverse, SimpleListener listener) {
            return new GappedManager(document, this, gapInformation, true, reverse, listener);
        }

        /**
         * A view over a source manager: it holds one GapInsertingTrack per source track, sends
         * adds and removes to the source, and rebuilds its wrappers when the source fires.
         */
        private static class GappedManager extends Manager {
            private Manager sourceManager;
            private SequenceGapInformation gapInformation;
            private boolean removeGaps;
            private final boolean reverse;
            private final SimpleListener listener;

            // greater than zero while the tracks are being rebuilt, so source changes are ignored
            private int updateDepth = 0;

            /**
             * Tracks are built before sourceListener is registered, so building them cannot
             * trigger a rebuild; listener is passed to every wrapper and called after edits made
             * through this view.
             */
            private GappedManager(PluginDocument document, Manager sourceManager, SequenceGapInformation gapInformation, boolean removeGaps, boolean reverse, SimpleListener listener) {
                super(document);
                this.sourceManager = sourceManager;
                this.gapInformation = gapInformation;
                this.removeGaps = removeGaps;
                this.reverse = reverse;
                this.listener = listener;
                rebuildTracks();

                // Goes into the source's weakTrackListeners, so this view hears source adds and
                // removes but not edits inside a source track.
                sourceManager.addListener(sourceListener);
            }

            /**
             * Every wrapper is replaced by a fresh one carrying the source track's name; names are
             * not rechecked because source names were already checked, and this manager fires once
             * per inserted wrapper.
             */
            private void rebuildTracks() {
                updateDepth++;
                super.clearTracks();
                for (SequenceTrack sourceTrack : sourceManager.getTracks())
                    super.insertTrack(new GapInsertingTrack(sourceTrack.getName(), sourceTrack, gapInformation, removeGaps, listener, reverse), true, false);
                updateDepth--;
            }

            /**
             * Rebuilds and then fires this manager's listeners. Wrappers handed out earlier drop
             * out of getTracks after a rebuild but still point at their source tracks.
             */
            private SimpleListener sourceListener = new SimpleListener() {
                public void objectChanged() {
                    if (updateDepth > 0)
                        return;
                    rebuildTracks();
                    ((Manager) GappedManager.this).fireChanged();
                }
            };

            /**
             * Counts names in both this view and the source, so the name cannot clash on either
             * side.
             */
            @Override
            public String getUniqueTrackName(String desiredName) {
                return Manager.getUniqueTrackName(Arrays.asList(this, sourceManager), desiredName);
            }

            /**
             * Nothing is stored in this view directly: a plain copy of the track is added to the
             * source, and the source's fireChanged reaches sourceListener, which rebuilds this
             * view with a wrapper for it.
             */
            @Override
            public void addTrack(SequenceTrack track) {
                String name = sourceManager.getUniqueTrackName(track.getName());
                // Uniqueness is checked against the source, because that is where the new track is
                // stored.
                SequenceTrack sourceTrack = new SequenceTrack(name);
                sourceTrack.copyDataFrom(track);
                // copyDataFrom overwrites the name with the incoming track's name, so the unique
                // name has to be set again here.
                sourceTrack.setName(name);
                // Read without cancellation and with an empty progress listener, so the full list
                // is always returned.
                List<SequenceAnnotation> annotations = track.loadAnnotations(ProgressListener.EMPTY, false);
                // Converts from this view's positions to the source's, using the same direction as
                // GapInsertingTrack.setAnnotations for the same flag, and replaces the annotations
                // copyDataFrom stored.
                sourceTrack.setAnnotations(removeGaps ? gapInsertedAnnotations(gapInformation, annotations, reverse) : gapRemovedAnnotations(gapInformation, annotations, reverse));

                sourceManager.addTrack(sourceTrack);
                notifyListener();
            }

            private void notifyListener() {
                if (listener != null)
                    listener.objectChanged();
            }

            /**
             * Only wrappers are accepted; the matching source track is removed, and the source's
             * notification then rebuilds this view without it.
             */
            @Override
            public void removeTrack(SequenceTrack track) {
                if (!(track instanceof GapInsertingTrack))
                    throw new IllegalArgumentException("this isn't a track on this track manager. # tracks=" + getTracks().size());
                GapInsertingTrack gapInserterTrack = (GapInsertingTrack)track;
                sourceManager.removeTrack(gapInserterTrack.sourceTrack);
                notifyListener();
            }
        }

        /**
         * Implemented by documents that own a track manager; the static getTrackManager helpers
         * always call it with true.
         */
        public static interface Provider {
            public Manager getTrackManager(boolean create);
        }
    }

    /**
     * Reverses first and then inserts gaps, so the reversal works on ungapped positions, matching
     * the ungapped length it is given.
     */
    private static List<SequenceAnnotation> gapInsertedAnnotations(SequenceGapInformation gapInformation, List<SequenceAnnotation> annotations, boolean reverse) {
        return gapInformation.adjustAnnotationsForGapInsertion(reverseAnnotations(gapInformation, annotations, reverse));
    }

    /**
     * Removes gaps first and then reverses, so again the reversal works on ungapped positions;
     * this undoes gapInsertedAnnotations.
     */
    private static List<SequenceAnnotation> gapRemovedAnnotations(SequenceGapInformation gapInformation, List<SequenceAnnotation> annotations, boolean reverse) {
        return reverseAnnotations(gapInformation, gapInformation.adjustAnnotationsForGapRemoval(annotations), reverse);
    }

    /**
     * Returns the same list unchanged when reverse is false; otherwise builds a new list,
     * reversing each annotation over the ungapped length with the nucleotide alphabet.
     */
    private static List<SequenceAnnotation> reverseAnnotations(SequenceGapInformation gapInformation, List<SequenceAnnotation> annotations, boolean reverse) {
        if (!reverse)
            return annotations;
        List<SequenceAnnotation> reversedAnnotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : annotations)
            reversedAnnotations.add(annotation.reverse(gapInformation.getUngappedSequenceLength(), SequenceDocument.Alphabet.NUCLEOTIDE));
        return reversedAnnotations;
    }

    /**
     * Wraps a source track and delegates almost everything to it. Its own inherited fields keep
     * the empty state set by the superclass constructor, which is why writeTo, toXML and
     * copyDataFrom test for this class before using annotationsXml or annotationCount directly.
     */
    private static class GapInsertingTrack extends SequenceTrack {
        private final SequenceTrack sourceTrack;
        private final SequenceGapInformation gapInformation;
        private final boolean insertGaps;
        private final SimpleListener listener;
        private final boolean reverse;

        /**
         * The name passed to super is not what callers see: getName returns the source track's
         * name.
         */
        private GapInsertingTrack(String name, SequenceTrack sourceTrack, SequenceGapInformation gapInformation, boolean insertGaps, SimpleListener listener, boolean reverse) {
            super(name);
            this.sourceTrack = sourceTrack;
            this.reverse = reverse;
            this.gapInformation = gapInformation;
            this.insertGaps = insertGaps;
            this.listener = listener;
        }

        @Override
        public List<SequenceAnnotation> getSequenceAnnotations(ProgressListener progressListener) {
            // Converts on every call with no caching in the wrapper; insertGaps true means the
            // source holds gapped positions, so they are removed for reading.
            return insertGaps ? gapRemovedAnnotations(gapInformation, sourceTrack.getSequenceAnnotations(progressListener), reverse) : gapInsertedAnnotations(gapInformation, sourceTrack.getSequenceAnnotations(progressListener), reverse);
        }

        @Override
        public SequenceTrack setAnnotations(List<SequenceAnnotation> annotations) {
            // Maps positions back the opposite way before storing, so a value read and then
            // written returns the source to the same state; the source fires its own change
            // listeners first and then the view listener runs.
            sourceTrack.setAnnotations(insertGaps ? gapInsertedAnnotations(gapInformation, annotations, reverse) : gapRemovedAnnotations(gapInformation, annotations, reverse));
            notifyListener();
            return this;
        }

        private void notifyListener() {
            if (listener != null)
                listener.objectChanged();
        }

        @Override
        public SequenceTrack createCopy() {
            // The copy wraps a copy of the source track and has no listener, so it is detached
            // from both the source manager and this view.
            return new GapInsertingTrack(getName(), sourceTrack.createCopy(), gapInformation, insertGaps, null, reverse);
        }

        @Override
        Map<String, IntReference> getAnnotationTypeCounts() {
            // Counts are per type and do not depend on positions, so the source's counts serve the
            // view as they are.
            return sourceTrack.getAnnotationTypeCounts();
        }

        @Override
        public void copyDataFrom(SequenceTrack track) {
            // copyTrackFields follows a wrapper argument to its source track; annotations then go
            // through setAnnotations, so incoming positions are treated as this view's positions
            // and converted.
            sourceTrack.copyTrackFields(track);
            setAnnotations(track.getSequenceAnnotations(ProgressListener.EMPTY));
        }

        @Override
        public String getName() {
            return sourceTrack.getName();
        }

        @Override
        public void setName(String name) {
            // Setting the current name again does nothing and does not notify; a null name throws
            // NullPointerException here.
            if (name.equals(getName()))
                return;
            sourceTrack.setName(name);
            notifyListener();
        }

        @Override
        public Set<String> getSequenceAnnotationTypes() {
            return sourceTrack.getSequenceAnnotationTypes();
        }

        @Override
        public int getSequenceAnnotationTypeCount(String type) {
            return sourceTrack.getSequenceAnnotationTypeCount(type);
        }

        @Override
        public int getSequenceAnnotationCount() {
            return sourceTrack.getSequenceAnnotationCount();
        }

        @Override
        public List<SequenceAnnotationQualifier> getQualifiers() {
            return sourceTrack.getQualifiers();
        }

        @Override
        public void addQualifier(SequenceAnnotationQualifier qualifier) {
            // The base addQualifier fires no change listeners, so the view listener is the only
            // notification for this edit.
            sourceTrack.addQualifier(qualifier);
            notifyListener();
        }

        @Override
        public void setQualifiers(List<SequenceAnnotationQualifier> qualifiers) {
            sourceTrack.setQualifiers(qualifiers);
            notifyListener();
        }

        @Override
        public String getAnnotationColoringQualifier() {
            return sourceTrack.getAnnotationColoringQualifier();
        }

        @Override
        public void setAnnotationColoringQualifier(String qualifierName) {
            sourceTrack.setAnnotationColoringQualifier(qualifierName);
            notifyListener();
        }

        @Override
        public Color getAnnotationColor() {
            return sourceTrack.getAnnotationColor();
        }

        @Override
        public void setTrackColoringQualifiers(List<String> qualifierNames) {
            sourceTrack.setTrackColoringQualifiers(qualifierNames);
            notifyListener();
        }

        @Override
        public List<String> getTrackColoringQualifiers() {
            return sourceTrack.getTrackColoringQualifiers();
        }

        @Override
        public void setAnnotationColor(Color color) {
            sourceTrack.setAnnotationColor(color);
            notifyListener();
        }

        @Override
        public URN getDocumentVisibleByDefaultOn() {
            return sourceTrack.getDocumentVisibleByDefaultOn();
        }

        @Override
        public void setDocumentVisibleByDefaultOn(URN documentVisibleByDefaultOn) {
            sourceTrack.setDocumentVisibleByDefaultOn(documentVisibleByDefaultOn);
            // The base setter fires nothing either; only the view listener is told.
            notifyListener();
        }
    }

    public static Manager getTrackManager(SequenceDocument document) {
        // Returns null for documents that do not provide a manager; otherwise it always asks the
        // provider to create one if needed.
        return document instanceof Manager.Provider ? ((Manager.Provider)document).getTrackManager(true) : null;
    }

    public static Manager getTrackManager(SequenceAlignmentDocument document) {
        return document instanceof Manager.Provider ? ((Manager.Provider)document).getTrackManager(true) : null;        
    }

    /**
     * Record layout: version, name, annotation count, qualifier pairs, annotations, optional
     * color, optional URN, type counts, optional coloring qualifier, then track coloring
     * qualifiers. readTrack reads the same order, gated by version.
     */
    private void writeTo(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(CURRENT_VERSION);
        dataOutput.writeUTF(getName());
        // readTrack reads exactly this many annotations, so it must equal the number written
        // below.
        dataOutput.writeInt(getSequenceAnnotationCount());
        dataOutput.writeInt(getQualifiers().size());
        for (SequenceAnnotationQualifier qualifier : getQualifiers()) {
            dataOutput.writeUTF(qualifier.getName());
            dataOutput.writeUTF(qualifier.getValue());
        }
        List<SequenceAnnotation> annotations = getSequenceAnnotations(ProgressListener.EMPTY);
        // For a plain track the stored count must match the decoded list. A wrapper's own field is
        // always 0 from its empty superclass state, so the check is skipped for it.
        if (annotations.size() != this.annotationCount && !(this instanceof GapInsertingTrack))
            throw new IllegalStateException("annotationsSize=" + annotations.size() + " but count is " + this.annotationCount);
        for (SequenceAnnotation annotation : annotations)
            annotation.writeObject(dataOutput);

        Color color = getAnnotationColor();
        dataOutput.writeBoolean(color != null);
        if (color != null)
            dataOutput.writeInt(color.getRGB());

        dataOutput.writeBoolean(documentVisibleByDefaultOn != null);
        if (documentVisibleByDefaultOn != null)
            dataOutput.writeUTF(documentVisibleByDefaultOn.toString());

        dataOutput.writeInt(annotationTypeCounts.size());
        for (Map.Entry<String, IntReference> entry : annotationTypeCounts.entrySet()) {
            dataOutput.writeUTF(entry.getKey());
            dataOutput.writeInt(entry.getValue().count);
        }

        dataOutput.writeBoolean(annotationColoringQualifier != null);
        if(annotationColoringQualifier != null) {
            dataOutput.writeUTF(annotationColoringQualifier);
        }
        dataOutput.writeInt(trackColoringQualifiers.size());
        for(String q : trackColoringQualifiers) {
            dataOutput.writeUTF(q);
        }
    }

    /**
     * Accepts versions 1 to CURRENT_VERSION and throws RuntimeException otherwise; each later
     * field is read only from the version that added it, and version 6 reads like 5 except that
     * the extra string is not present.
     */
    private static SequenceTrack readTrack(DataInput dataInput) throws IOException {
        int version = dataInput.readInt();
        if (version < 1 || version > CURRENT_VERSION)
            throw new RuntimeException("Unpexpected version " + version);
        // The constructor stores empty annotations; every field is overwritten below from the
        // stream.
        SequenceTrack track = new SequenceTrack(dataInput.readUTF());
        if(version >=2 && version < 6){
            dataInput.readUTF();  // versions 2 to 5 wrote an extra string that is no longer used
        }

        track.annotationCount = dataInput.readInt();
        int numQualifiers = dataInput.readInt();

        for (int i=0; i<numQualifiers; i++)
            track.qualifiers.add(new SequenceAnnotationQualifier(dataInput.readUTF(), dataInput.readUTF()));

        // The decoded list is kept in the soft cache and also encoded back to XML, so annotations
        // can still be decoded after the cache is cleared.
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(track.annotationCount);
        for (int i=0; i<track.annotationCount; i++) 
            annotations.add(SequenceAnnotation.readObject(dataInput));
        track.cachedAnnotations = new SoftReference<List<SequenceAnnotation>>(annotations);
        track.annotationsXml = annotationsToXml(annotations);

        if (dataInput.readBoolean())
            track.annotationColor = new Color(dataInput.readInt(), true);
        if(version >= 3) {
            if (dataInput.readBoolean()) {
                try {
                    // A malformed URN prints a stack trace and trips the assertion only when
                    // assertions are enabled; otherwise the URN stays null, and since the string
                    // was already read the stream stays aligned.
                    track.documentVisibleByDefaultOn = new URN(dataInput.readUTF());
                } catch (MalformedURNException e) {
                    e.printStackTrace();
                    assert false;
                }
            }
        }
        if (version >= 4) {
            // Version 4 and later store the type counts; older records recompute them from the
            // annotations just read.
            int numFrequencies = dataInput.readInt();
            for (int i=0; i<numFrequencies; i++)                                                     
                track.annotationTypeCounts.put(dataInput.readUTF(), new IntReference(dataInput.readInt()));
        }
        else {
            track.countAnnotationTypes(annotations);
        }

        if(version >= 5) {
            if (dataInput.readBoolean()) {
                track.annotationColoringQualifier = dataInput.readUTF();
            }
        }
        if(version >= 7) {
            int numQualifiers2 = dataInput.readInt();
            for (int i = 0; i < numQualifiers2; i++) {
                track.trackColoringQualifiers.add(dataInput.readUTF());
            }
        }
        return track;
    }

    /**
     * Written at the start of every track record; a new field needs this raised and its read in
     * readTrack gated on the new value.
     */
    private static final int CURRENT_VERSION = 7;

    /**
     * getQualifiers wraps this list, so an earlier view shows later addQualifier calls but not a
     * list swapped in by setQualifiers.
     */
    private List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();
    private String annotationColoringQualifier;
    private Color annotationColor;

    /**
     * A mutable counter, so countAnnotationTypes can increment a type's count without putting it
     * into the map again.
     */
    private static class IntReference {
        int count;
        private IntReference(int count) {
            this.count = count;
        }
    }
    /**
     * Annotation type to count, recomputed by storeAnnotations and loaded from the binary stream
     * or XML, or copied by copyDataFrom.
     */
    private Map<String, IntReference> annotationTypeCounts = new HashMap<String, IntReference>();

    /**
     * The decoded annotations, which the JVM may clear under memory pressure; loadAnnotations then
     * decodes annotationsXml again. Set to null whenever the XML is replaced.
     */
    private SoftReference<List<SequenceAnnotation>> cachedAnnotations;
    /**
     * The lasting store of the annotations; both toXML and loadAnnotations read from it.
     */
    private Element annotationsXml;
    private int annotationCount;
    public static final String DESCRIPTION_QUALIFIER = "Description";
    private URN documentVisibleByDefaultOn;
    private String name;


    /**
     * Plain tracks add a clone of the cached XML, because a JDOM element can have only one parent.
     * Otherwise, and always for a wrapper, the converted annotations are encoded, cached and
     * attached, so the next call takes the clone path.
     */
    public Element toXML(String tagName) {
        Element e = new Element(tagName);

        e.addContent(new Element("name").setText(getName()));
        if (annotationsXml != null && !(this instanceof GapInsertingTrack)) 
            e.addContent((Element)annotationsXml.clone());
        else {
            annotationsXml = annotationsToXml(getSequenceAnnotations(ProgressListener.EMPTY));
            e.addContent(annotationsXml);
        }
        if (getDocumentVisibleByDefaultOn() != null)
            e.addContent(new Element("docVisibleByDefaultOn").setText(getDocumentVisibleByDefaultOn().toString()));
        if (!getQualifiers().isEmpty()) {
            Element qualifiersElement = new Element("qualifiers");
            for (SequenceAnnotationQualifier qualifier : getQualifiers()) {
                Element qualifierElement = new Element("qualifier");
                qualifierElement.addContent(new Element("name").setText(qualifier.getName()));
                qualifierElement.addContent(new Element("value").setText(qualifier.getValue()));
                qualifiersElement.addContent(qualifierElement);
            }
            e.addContent(qualifiersElement);
        }
        // Required by the XML constructor, where a missing attribute makes Integer.parseInt throw
        // NumberFormatException.
        e.setAttribute("annotationCount", "" + getSequenceAnnotationCount());
        if (getAnnotationColor() != null)
            e.setAttribute("color", "" + getAnnotationColor().getRGB());
        // Goes through getAnnotationTypeCounts, which a wrapper overrides, so a wrapper writes its
        // source's counts.
        if(!this.getAnnotationTypeCounts().isEmpty()) {
            Element frequencies = new Element("annotationTypeFrequencies");
            for (Map.Entry<String, IntReference> entry : getAnnotationTypeCounts().entrySet()) {
                Element f = new Element("frequency");
                f.setAttribute("count", "" + entry.getValue().count);
                f.addContent(new Element("type").setText(entry.getKey()));
                frequencies.addContent(f);
            }
            e.addContent(frequencies);
        }
        if(getAnnotationColoringQualifier() != null) {
            e.addContent(new Element("coloringQualifier").setText(getAnnotationColoringQualifier()));
        }

        if(!this.trackColoringQualifiers.isEmpty()) {
            Element qualifiersElement = XMLSerializer.stringListToXml("trackColoringQualifiers", trackColoringQualifiers);
            e.addContent(qualifiersElement);
        }
        return e;
    }

    /**
     * Package-private so GapInsertingTrack can return its source's map instead of its own empty
     * one.
     */
    Map<String, IntReference> getAnnotationTypeCounts() {
        return annotationTypeCounts;
    }

    private static Element annotationsToXml(List<SequenceAnnotation> annotations) {
        return DefaultSequenceDocument.annotationsToXml("annotations", annotations, 100); 
    }

    /**
     * Keeps the annotations as XML without decoding them; the cache stays null, so the first
     * getSequenceAnnotations call decodes them.
     */
    public SequenceTrack(Element e) throws XMLSerializationException {
        this.name = e.getChildText("name");

        annotationsXml = e.getChild("annotations");
        if (annotationsXml != null)
            DocumentUtilities.pluginDocumentFileDataFromXml(annotationsXml, true, false);
        Element qualifiersElement = e.getChild("qualifiers");
        if (qualifiersElement != null)
            for (Element qualifierElement : (List<Element>)qualifiersElement.getChildren("qualifier"))
                qualifiers.add(new SequenceAnnotationQualifier(
                        qualifierElement.getChildText("name"),
                        qualifierElement.getChildText("value")
                ));
        Element docVisibleByDefaultOn = e.getChild("docVisibleByDefaultOn");
        if (docVisibleByDefaultOn != null)
            try {
                this.documentVisibleByDefaultOn = new URN(docVisibleByDefaultOn.getText());
            } catch (MalformedURNException e1) {
                e1.printStackTrace();
                assert false;
            }
        // The count comes from the attribute and is not checked against the XML. Type counts are
        // not recomputed, so XML without frequencies gives an empty type set.
        this.annotationCount = Integer.parseInt(e.getAttributeValue("annotationCount"));
        String color = e.getAttributeValue("color");
        if (color != null)
            this.annotationColor = new Color(Integer.parseInt(color), true);
        Element frequencies = e.getChild("annotationTypeFrequencies");
        if(frequencies != null) {
            for(Element freq : (List<Element>)frequencies.getChildren("frequency")){
                String type = freq.getChildText("type");
                // A frequency entry without a type child throws NullPointerException rather than
                // being stored under a null key.
                if(type == null) {
                    throw new NullPointerException();
                }
                annotationTypeCounts.put(type, new IntReference(Integer.parseInt(freq.getAttributeValue("count"))));
            }
        }
        Element coloringElement = e.getChild("coloringQualifier");
        if(coloringElement != null) {
            annotationColoringQualifier = coloringElement.getText();
        }
        Element trackQualifiersElement = e.getChild("trackColoringQualifiers");
        if(trackQualifiersElement != null) {
            trackColoringQualifiers.addAll(XMLSerializer.stringListFromXml(trackQualifiersElement));
        }
    }

    /**
     * Starts with zero annotations, encoded empty XML and no cache; unlike setName, this
     * constructor does not reject a null name.
     */
    public SequenceTrack(String name) {
        this.name = name;
        storeAnnotations(Collections.<SequenceAnnotation>emptyList());
    }

    /**
     * The copy shares the original's annotations element instead of cloning it, and has no change
     * listeners.
     */
    public SequenceTrack createCopy() {
        SequenceTrack newTrack = new SequenceTrack(getName());
        newTrack.copyDataFrom(this);
        return newTrack;
    }

    /**
     * Copies name, qualifiers, colors and URN only; annotations stay empty from the constructor.
     */
    public SequenceTrack createCopyWithoutAnnotations() {
        SequenceTrack newTrack = new SequenceTrack(getName());
        newTrack.copyTrackFields(this);
        return newTrack;
    }

    /**
     * The count and type counts come through the track's getters, which for a wrapper means its
     * source's values.
     */
    public void copyDataFrom(SequenceTrack track) {
        copyTrackFields(track);
        this.annotationCount = track.annotationCount;
        copyAnnotationTypeCounts(track);
        // A plain track's XML is shared and the cache is cleared so the next read decodes it; a
        // wrapper's own XML is empty, so its converted annotations are decoded and stored, which
        // also recomputes the count and type counts.
        if (track.annotationsXml != null && !(track instanceof GapInsertingTrack)) {
            this.annotationsXml = track.annotationsXml;
            cachedAnnotations = null;
        }
        else {
            this.annotationsXml = null;
            storeAnnotations(track.getSequenceAnnotations(ProgressListener.EMPTY));
        }
    }

    /**
     * A wrapper argument is followed to its source track, recursively. Lists are copied so later
     * edits on either track do not reach the other, while the color and URN objects are shared.
     */
    private void copyTrackFields(SequenceTrack track) {
        if (track instanceof GapInsertingTrack)
            copyTrackFields(((GapInsertingTrack)track).sourceTrack);
        else {
            this.name = track.name;
            this.qualifiers = new ArrayList<SequenceAnnotationQualifier>(track.getQualifiers());
            this.annotationColoringQualifier = track.annotationColoringQualifier;
            this.trackColoringQualifiers = new ArrayList<String>(track.trackColoringQualifiers);
            this.annotationColor = track.annotationColor;
            this.documentVisibleByDefaultOn = track.documentVisibleByDefaultOn;
        }
    }

    /**
     * Clears first, then creates a new IntReference per type, so the two tracks never share
     * counters.
     */
    private void copyAnnotationTypeCounts(SequenceTrack track) {
        this.annotationTypeCounts.clear();
        for (String type : track.getSequenceAnnotationTypes())
            this.annotationTypeCounts.put(type, new IntReference(track.getSequenceAnnotationTypeCount(type)));
    }

    /**
     * Clears and recounts; for types gene, CDS, gene the map becomes gene=2, CDS=1, and an empty
     * list leaves it empty.
     */
    private void countAnnotationTypes(List<SequenceAnnotation> annotations) {
        this.annotationTypeCounts.clear();
        for (SequenceAnnotation annotation : annotations) {
            IntReference count = annotationTypeCounts.get(annotation.getType());
            if (count == null)
                annotationTypeCounts.put(annotation.getType(), count = new IntReference(0));
            count.count++;
        }
    }

    public Set<String> getSequenceAnnotationTypes() {
        // A read-only live view, so it reflects later recounts.
        return Collections.unmodifiableSet(annotationTypeCounts.keySet());
    }

    public int getSequenceAnnotationTypeCount(String type) {
        IntReference ref = annotationTypeCounts.get(type);
        // A type with no annotations gives 0 rather than null.
        return ref != null ? ref.count : 0;
    }


    public String getName() {
        return name;
    }

    /**
     * Rejects null but fires no change and does not check for a clash with other tracks in a
     * manager.
     */
    public void setName(String name) {
        if (name == null)
            throw new NullPointerException("track name can't be null");
        this.name = name;
    }

    public int getSequenceAnnotationCount() {
        return annotationCount;
    }

    public List<SequenceAnnotation> getSequenceAnnotations(ProgressListener progressListener) {
        // Cancellable, so a cancelled listener makes this return null.
        return loadAnnotations(progressListener, true);
    }

    /**
     * A cache hit skips decoding; on a miss the XML is decoded and cached. A decode failure
     * returns null if the listener was cancelled and otherwise throws RuntimeException. Even a
     * cache hit returns null once the listener is cancelled, and the list returned is a read-only
     * view of the cached one.
     */
    private List<SequenceAnnotation> loadAnnotations(ProgressListener progressListener, boolean cancellable) {
        List<SequenceAnnotation> annotations = cachedAnnotations != null ? cachedAnnotations.get() : null;
        if(annotations == null) {
            try {
                annotations = DefaultSequenceDocument.readAnnotationsFromXml(annotationsXml, progressListener, cancellable);
            } catch (XMLSerializationException e) {
                if (progressListener.isCanceled())
                    return null;
                throw new RuntimeException(e);
            }
            cachedAnnotations = new SoftReference<List<SequenceAnnotation>>(annotations);
        }

        if (progressListener.isCanceled())
            return null;
        return Collections.unmodifiableList(annotations);
    }

    /**
     * Rejects null; after storing, change listeners fire, and that includes a manager's
     * trackListeners when this track belongs to one.
     */
    public SequenceTrack setAnnotations(List<SequenceAnnotation> annotations) {
        if (annotations == null)
            throw new NullPointerException("annotations can't be null");
        storeAnnotations(annotations);
        changeListeners.fire();
        return this;
    }

    /**
     * Recounts, encodes and clears the cache, so the next read decodes the new XML instead of
     * returning stale annotations; the given list itself is not retained.
     */
    private void storeAnnotations(List<SequenceAnnotation> annotations) {
        this.countAnnotationTypes(annotations);
        this.annotationCount = annotations.size();
        this.annotationsXml = annotationsToXml(annotations);
        cachedAnnotations = null;
    }

    public List<SequenceAnnotationQualifier> getQualifiers() {
        return Collections.unmodifiableList(qualifiers);
    }

    /**
     * Fires no change listeners, unlike setQualifiers.
     */
    public void addQualifier(SequenceAnnotationQualifier qualifier) {
        qualifiers.add(qualifier);
    }

    public void setQualifiers(List<SequenceAnnotationQualifier> qualifiers) {
        // Copies the argument, so later changes to the caller's list do not reach this track.
        this.qualifiers = new ArrayList<SequenceAnnotationQualifier>(qualifiers);
        changeListeners.fire();
    }

    public String getAnnotationColoringQualifier() {
        return annotationColoringQualifier;
    }

    public void setAnnotationColoringQualifier(String annotationColoringQualifier) {
        this.annotationColoringQualifier = annotationColoringQualifier;
        changeListeners.fire();
    }

    public List<String> getTrackColoringQualifiers() {
        // Returns a fresh copy, so editing it does not change the track.
        return new LinkedList<String>(this.trackColoringQualifiers);
    }

    public void setTrackColoringQualifiers(List<String> newQualifiers) {
        this.trackColoringQualifiers = new ArrayList<String>(newQualifiers);
        changeListeners.fire();
    }

    /**
     * Package-private; the color may be null, which writeTo and toXML record as no color.
     */
    Color getAnnotationColor() {
        return annotationColor;
    }

    void setAnnotationColor(Color color) {
        this.annotationColor = color;
        changeListeners.fire();
    }

    /**
     * Each track's own listeners; Manager registers its trackListeners here for the time a track
     * belongs to it.
     */
    private SimpleListenerManager changeListeners = new SimpleListenerManager();

    private void addChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }

    private void removeChangeListener(SimpleListener listener) {
        changeListeners.remove(listener);
    }

    /**
     *
     * @return The URN of the document that should be visible by default on this track.
     */
    public URN getDocumentVisibleByDefaultOn() {
        return documentVisibleByDefaultOn;
    }

    public void setDocumentVisibleByDefaultOn(URN documentVisibleByDefaultOn) {
        // Fires no change listeners.
        this.documentVisibleByDefaultOn = documentVisibleByDefaultOn;
    }

    /** Names the track qualifier that holds the path of a file kept with the track under a key. */
    private static final String TRACK_DATA_FILE_QUALIFIER = "Track data file: ";

    /**
     * @return the file kept with this track under key (for example the file the track was imported from), or null
     * if there is none
     */
    public java.io.File getTrackDataFile(String key) {
        // Returns the first qualifier whose name is the prefix plus key; for key "import" that is
        // "Track data file: import", and its value is taken as the file path.
        for (SequenceAnnotationQualifier qualifier : getQualifiers()) {
            if (qualifier.getName().equals(TRACK_DATA_FILE_QUALIFIER + key)) {
                return new java.io.File(qualifier.getValue());
            }
        }
        return null;
    }

    /**
     * Keeps a file with this track under key, replacing any file kept under it before (null removes it). The path
     * is stored as a track qualifier, so it is saved and copied with the track; the file itself is not.
     */
    public void setTrackDataFile(String key, java.io.File file) {
        // Keeps every qualifier except those for this key, so a duplicate entry under the key is
        // dropped too.
        List<SequenceAnnotationQualifier> kept = new ArrayList<SequenceAnnotationQualifier>();
        for (SequenceAnnotationQualifier qualifier : getQualifiers()) {
            if (!qualifier.getName().equals(TRACK_DATA_FILE_QUALIFIER + key)) {
                kept.add(qualifier);
            }
        }
        if (file != null) {
            // The path is stored as an absolute path and appended after the kept qualifiers; with
            // qualifiers [A, file x] and a new file for x, the result is [A, new file x].
            kept.add(new SequenceAnnotationQualifier(TRACK_DATA_FILE_QUALIFIER + key, file.getAbsolutePath()));
        }
        // setQualifiers copies the list and fires change listeners, so this edit notifies, unlike
        // addQualifier.
        setQualifiers(kept);
    }
}
