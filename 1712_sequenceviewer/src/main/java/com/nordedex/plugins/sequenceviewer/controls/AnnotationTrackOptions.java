/*
 * Represents an annotation track, or a group of same-named tracks, as an option row whose checkbox
 * shows or hides it. Toggling the checkbox schedules a background task that checks whether the
 * track can be shown, records a SetTrackVisibilityAction and notifies the parent options.
 * setValueSilently and the ignoreChanges flag let code change the box without starting that task.
 * updateLabel appends annotation counts from every matching track. linkTypeOptions can tie the
 * checkbox to a single type's options so that each mirrors the other.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackList;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.QualifierMap;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotations;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationTrackMenus;
import com.nordedex.plugins.sequenceviewer.editing.SetTrackVisibilityAction;

import java.awt.Color;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JMenu;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * Options representing an annotation track.
 *
 */
public class AnnotationTrackOptions extends AbstractAnnotationTypeOptions {
    private String trackName;
    private String trackId;
    /**
     * While true, the checkbox listener acts on changes; it is set false only around programmatic
     * updates that must not reach the tracks.
     */
    private AtomicBoolean ignoreChanges = new AtomicBoolean(true);
    /**
     * Options of the one annotation type this track holds, set by linkTypeOptions; null until
     * then.
     */
    private AnnotationTypeOptions singleTypeOptions;
    /**
     * Type names of the track, taken from the group's qualifiers and replaced by setTypeSummary.
     */
    private QualifierMap typeSummary;

    protected AnnotationTrackOptions(AnnotationGroup tracks, SequenceViewerManager manager, boolean multiType) {
        super("", manager, new TrackTypeInfo(tracks.getType(), tracks.getDescription(), tracks.getQualifiers(), manager));

        // trackName takes the group's type and trackId takes its name.
        this.trackName = tracks.getType();
        this.trackId = tracks.getName();

        // For single-type rows, each track's first type is made visible, followed by a refresh, if
        // the track does not report having it; tracks with no types are logged and skipped.
        if(!multiType) {
            for (SequenceViewerAnnotationTrack track : tracks.getTracks()) {
                Set<String> types = track.getTypes();
                Iterator<String> iterator = types.iterator();
                if(!iterator.hasNext()) {
                    if(track.getAnnotationCount() == 0) {
                        DebugLog.error("ignoring track " + track.getTrackName() + " because it contains no annotations");
                    }
                    else {
                        DebugLog.error("Ignoring track " + track.getTrackName() + " because it is probably from an old dev version without track type summary data");
                    }
                    continue;
                }
                String typeName = iterator.next();

                if(!track.hasType(typeName)) {
                    track.setTypeVisible(typeName, true);
                    track.refresh(false, ProgressListener.EMPTY, false);
                }
            }
        }
        // Set before the listener is attached, so the initial value starts no visibility task.
        visibleOption.setValue(tracks.isVisible());
        visibleOption.setRestorePreferenceApplies(false);
        addTrackListener(visibleOption, manager, trackId, ignoreChanges);

        typeSummary = tracks.getQualifiers();
    }
    protected AnnotationTrackOptions(AnnotationGroup tracks, SequenceViewerManager manager) {
        this(tracks, manager, false);
    }

    /**
     * Changes are ignored while ignoreChanges is false or preferences are disabled. The new value
     * is read before runLater, so the queued task applies this change's value even if the box
     * changes again. Turning a track on first asks canShowTrack; if that is refused, the box is
     * set back to false with the listener muted and no action is recorded.
     */
    static void addTrackListener(final Options.BooleanOption option, final SequenceViewerManager manager, final String trackId, final AtomicBoolean ignoreChanges) {
        option.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                if(!ignoreChanges.get() || !manager.controls.preferences.isEnabled()) return;
                final boolean booleanValue = (Boolean)option.getValue();

                manager.backgroundRunner.runLater(new Runnable() {
                    public void run() {
                        boolean successful = true;
                        if(booleanValue) {
                            successful = AnnotationTrackList.canShowTrack(trackId, manager, false);
                            if(!successful) {
                                ignoreChanges.set(false);
                                option.setValue(false);
                                ignoreChanges.set(true);
                            }
                        }
                        if(successful && manager.controls.preferences.isEnabled()) {
                            SetTrackVisibilityAction action = new SetTrackVisibilityAction(trackId, booleanValue);
                            manager.editing.addAction(action);
                        }
                        // The parent's onOptionsChanged runs unless the preferences' track options
                        // are the default track; the cast requires the option's parent to be an
                        // AbstractSequenceViewerOptions.
                        if(!manager.controls.preferences.trackOptions.isDefaultTrack()) {
                            ((AbstractSequenceViewerOptions)option.getParentOptions()).onOptionsChanged();
                        }
                    }
                });
            }
        });
    }

    @Override
    public Element toXML() {
        Element element = super.toXML();
        // Track name and id are stored as child elements alongside the base options' XML.
        element.addContent(new Element("trackName").setText(trackName));
        element.addContent(new Element("trackId").setText(trackId));
        return element;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        // A missing element leaves its field null, since getChildText returns null for an absent
        // child.
        trackName = element.getChildText("trackName");
        trackId = element.getChildText("trackId");
    }

    /**
     * Changes the checkbox without starting the visibility task, by clearing ignoreChanges around
     * the set.
     */
    public void setValueSilently(boolean value) {
        ignoreChanges.set(false);
        visibleOption.setValue(value);
        ignoreChanges.set(true);
    }

    public String getTrackId() {
        return trackId;
    }

    public void populateMenu(JMenu menu) {
        // Track menu items come first; when a single type is linked, its items follow after a
        // separator.
        AnnotationTrackMenus.buildTrackMenu(menu.getPopupMenu(), manager, trackId, Integer.MIN_VALUE, false);
        if(singleTypeOptions != null) {
            menu.addSeparator();
            singleTypeOptions.populateMenu(menu, false);
        }
    }

    public void refreshActions() {
        ((TrackTypeInfo)typeInfo).refreshActions();
    }

    public void setTypeSummary(QualifierMap typeSummary) {
        this.typeSummary = typeSummary;
        ((TrackTypeInfo)typeInfo).setTypeSummary(typeSummary);
    }

    public boolean isDefaultTrack() {
        // True when trackName matches the id that AnnotationTrackMenus derives from trackId, and
        // the track is multi-type or has at most one type.
        return trackName.equals(AnnotationTrackMenus.getTrackId(trackId, manager)) && (isMultiType() || getTrackTypes().size() <= 1);
    }

    protected Set<String> getTrackTypes() {
        return typeSummary.keys();
    }

    protected boolean isMultiType() {
        return false;
    }

    public void linkTypeOptions(AnnotationType type, final AnnotationTypeOptions typeOptions) {
        // Linking applies only while the track's types are exactly {type.name}; a track with two
        // types or none is left unlinked.
        if(!getTrackTypes().equals(Collections.singleton(type.name))){
            return; // no longer single type
        }
        typeOptions.setAutoEnabled(true);
        singleTypeOptions = typeOptions;

        // Shared guard so that setting one checkbox from the other does not set the first again in
        // return.
        final AtomicBoolean changing = new AtomicBoolean(false);
        typeOptions.visibleOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                if(changing.getAndSet(true)) return;
                visibleOption.setValue(typeOptions.visibleOption.getValue());
                changing.set(false);
            }
        });
        visibleOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                if(changing.getAndSet(true)) return;
                typeOptions.visibleOption.setValue(visibleOption.getValue());
                changing.set(false);
            }
        });
        // The initial sync goes from the track to the type, and only for a top-level manager whose
        // controls are ready.
        if(!manager.hasParentManager() && manager.controls.isReady()) {
            typeOptions.visibleOption.setValue(visibleOption.getValue());
        }
    }

    /**
     * Gives callers the base relabelling without the counting done by this class's updateLabel.
     */
    protected void superUpdateLabel(String suffix, boolean useAllowableLength, boolean isVisibleAllowed, boolean isTrackDisabled) {
        super.updateLabel(suffix, useAllowableLength, isVisibleAllowed, isTrackDisabled);
    }

    protected List<SequenceViewerAnnotationTrack> getTracks() {
        return AnnotationTrackMenus.findTracksByName(trackId, manager);
    }

    /**
     * Sums counts for every type of every track with this id. When a single type is linked, type
     * visibility is not respected; otherwise only top-level type visibility counts. The options
     * are enabled when any annotation is shown, and the row is greyed when none is visible.
     */
    public void updateLabel(String suffix, boolean useAllowableLength, boolean isVisibleAllowed, boolean isTrackDisabled) {
        SequenceViewerAnnotations.AnnotationCounts counts = new SequenceViewerAnnotations.AnnotationCounts();
        for (SequenceViewerAnnotationTrack annotationTrack : getTracks()) {
            for (String type : annotationTrack.getTypes()) {
                SequenceViewerAnnotationTrack.TypeVisibilityToRespect typeVisibility = singleTypeOptions != null ? SequenceViewerAnnotationTrack.TypeVisibilityToRespect.none : SequenceViewerAnnotationTrack.TypeVisibilityToRespect.topLevelOnly;
                counts.addCounts(annotationTrack.getCounts(type, typeVisibility));
            }
        }

        super.updateLabel(" " + counts.formatCounts(), useAllowableLength, counts.isNoneShown(), counts.isNoneVisible());
    }

    /**
     * Type info describing an annotation track, for use with {@link AbstractAnnotationTypeOptions#createMenuComponent(boolean)}
     */
    private static final class TrackTypeInfo implements AbstractAnnotationTypeOptions.TypeInfo {
        private final SequenceViewerManager manager;
        private GeneiousAction primaryAction;
        private GeneiousAction secondaryAction;
        private String description;
        private QualifierMap typeSummary;

        private String key;

        public TrackTypeInfo(String key, String description, QualifierMap typeSummary, SequenceViewerManager manager) {
            this.key = key;
            this.description = description;
            this.typeSummary = typeSummary;
            this.manager = manager;
        }

        public String getDescription() {
            return description;
        }

        public String getKey() {
            return key;
        }

        /**
         * The track name serves as both key and display name, and tracks are visible by default.
         */
        public String getDisplayName() {
            return key;
        }
        public boolean isVisibleByDefault() {
            return true;
        }

        public GeneiousAction getPrimaryAction() {
            // Created on first use from the track name with no annotation type, then reused.
            if(primaryAction == null) primaryAction = manager.annotationLayout.createTrackAction((AnnotationType) null, true, key);
            return primaryAction;
        }

        public GeneiousAction getSecondaryAction() {
            if(secondaryAction == null) secondaryAction = manager.annotationLayout.createTrackAction((AnnotationType) null, false, key);
            return secondaryAction;
        }

        public Color getColor() {
            // Black unless the track has exactly one type, in which case that type's color is
            // used; a track holding two types is drawn in black.
            if(getTypeNames().size() != 1) return Color.black;
            return getFirstType().color;
        }

        private AnnotationType getFirstType() {
            return manager.annotations.getAnnotationType(getTypeNames().iterator().next());
        }
        private Set<String> getTypeNames() {
            return typeSummary.keys();
        }

        public void refreshActions() {
            // Only actions already created are updated.
            if(primaryAction != null) primaryAction.setEnabled(manager.annotationLayout.isTrackActionEnabled((String) null, true, key));
            if(secondaryAction != null) secondaryAction.setEnabled(manager.annotationLayout.isTrackActionEnabled((String) null, false, key));
        }

        public void setTypeSummary(QualifierMap typeSummary) {
            this.typeSummary = typeSummary;
        }
    }

}
