/*
 * Provides the show and hide entry for one annotation track group in the viewer's annotation
 * options, and keeps it in step with the tracks and, when there is one, the matching type entry.
 * The constructor prepares each track so its first type is visible, then hooks the show option to
 * a sync listener that runs the AnnotationTrackOptions$2 logic. linkTypeOptions ties the track's
 * show option to a single-type AnnotationTypeOptions in both directions. updateDescription counts
 * annotations across the tracks to build its summary, and the nested TrackActions supplies the
 * menu actions, name and colour.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.QualifierMap;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotations;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerAnnotationTrackActions;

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

public class
        AnnotationTrackOptions extends AbstractAnnotationTypeOptions {

    /**
     * All writes to a track's show option go through this listener, which is given the shared
     * isUpdating flag so that silent programmatic sets can be told apart.
     */
    static void addTrackSyncListener(final Options.BooleanOption option, final SequenceViewerManager manager, final String trackId, final AtomicBoolean isUpdating) {
        option.addChangeListener(new AnnotationTrackOptions$1(isUpdating, manager, option, trackId));
    }
    /**
     * True in normal operation; it is turned off briefly while the show option is set
     * programmatically.
     */
    private AtomicBoolean isUpdating = new AtomicBoolean(true);

    private String trackName, trackId;
    private AnnotationTypeOptions typeOptions;
    private QualifierMap trackTypes;

    protected AnnotationTrackOptions(TrackGroup tracks, SequenceViewerManager manager) {
        this(tracks, manager, false);
    }

    protected AnnotationTrackOptions(TrackGroup tracks, SequenceViewerManager manager, boolean isMultiType) {
        super("", manager, new TrackActions(tracks.getLabel(), tracks.getDescription(), tracks.getQualifierMap(), manager));
        this.trackName = tracks.getLabel();
        this.trackId = tracks.getName();
        // For single-type groups, each track's first type name is made visible and committed, so
        // showing the track shows something.
        if(!isMultiType) {
            //make sure the first type within each track is visible
            for(SequenceViewerAnnotationTrack t : tracks.getTracks()) {
                Set<String> typeNames = t.getTypeNames();
                Iterator<String> it = typeNames.iterator();
                // A track with no type names is skipped. The log message tells apart an empty
                // track from one that has annotations but no type summary.
                if(!it.hasNext()) {
                    if(t.getAnnotationCount() == 0) {
                        Logs.info("ignoring track "+t.getName()+" because it contains no annotations");
                    }
                    else {
                        Logs.warning("Ignoring track "+t.getName()+" because it is probably from an old dev version without track type summary data");
                    }
                    continue;
                }
                String firstTypeName = it.next();
                if(!t.isTypeVisible(firstTypeName)) {
                    t.setTypeVisible(firstTypeName, true);
                    t.commitChanges(false, ProgressListener.EMPTY, false, null);
                }

            }
        }
        // The show option starts from tracks.isCircular(), and saved preferences do not override
        // it.
        showOption.setValue(tracks.isCircular());
        showOption.setRestorePreferenceApplies(false);
        addTrackSyncListener(showOption, manager, this.trackId, isUpdating);
        trackTypes = tracks.getQualifierMap();
    }

    @Override
    public Element toXML() {
        // The track name and id are stored as child elements so that fromXML can restore them.
        Element e = super.toXML();
        e.addContent(new Element("trackName").setText(trackName));
        e.addContent(new Element("trackId").setText(trackId));
        return e;
    }

    @Override
    public void fromXML(Element e) throws XMLSerializationException {
        super.fromXML(e);
        this.trackName = e.getChildText("trackName");
        this.trackId = e.getChildText("trackId");
    }


    /**
     * isUpdating is off while the value is set, so this value is written without the sync listener
     * treating it as a normal change.
     */
    public void setValueSilently(boolean value) {
        isUpdating.set(false);
        this.showOption.setValue(value);
        isUpdating.set(true);
    }

    public String getTrackId() {
        return trackId;
    }



    @Override
    public void fillMenu(JMenu menu) {
        SequenceViewerAnnotationTrackActions.addTrackActions(menu.getPopupMenu(), manager, trackId, Integer.MIN_VALUE, false);
        if(typeOptions != null) {
            menu.addSeparator();
            typeOptions.populateMenu(menu, false);
        }
    }

    public void refreshActions() {
        ((TrackActions)this.actions).refreshEnabled();
    }

    public void setTrackTypes(QualifierMap m) {
        this.trackTypes = m;
        ((TrackActions)this.actions).setTrackTypes(m);
    }

    public boolean isTrackUnique() {
        // Unique means the manager still maps this id to the same name, and the entry either
        // allows several types or has at most one.
        return trackName.equals(SequenceViewerAnnotationTrackActions.getTrackNameForId(trackId, manager)) && (allowsMultipleTypes() || getTypeNames().size() <= 1);
    }

    protected Set<String> getTypeNames() {
        return trackTypes.getKeys();
    }

    protected boolean allowsMultipleTypes() {
        return false;
    }

    public void linkTypeOptions(final AnnotationType type, final AnnotationTypeOptions options) {
        // Linking applies only when the track's type set is exactly this one type name.
        if(!getTypeNames().equals(Collections.singleton(type.name))) {
            return;
        }
        options.setUpdating(true);
        this.typeOptions = options;
        // A guard shared by both listeners: getAndSet(true) returns true while a value is being
        // copied, so the copy made by one listener does not bounce back through the other. For
        // example, toggling the type option sets the guard and copies the value to the track
        // option, whose listener sees the guard set and returns, and then the guard is cleared.
        final AtomicBoolean updating = new AtomicBoolean(false);
        options.showOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if(updating.getAndSet(true)) {
                    return;
                }
                AnnotationTrackOptions.this.showOption.setValue(options.showOption.getValue());
                updating.set(false);
            }
        });
        this.showOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if(updating.getAndSet(true)) {
                    return;
                }
                options.showOption.setValue(AnnotationTrackOptions.this.showOption.getValue());
                updating.set(false);
            }
        });

        // The initial copy goes from track to type, and only in a main viewer whose controls are
        // ready.
        if(!manager.isSubViewer() && manager.controls.isReady()) {
            options.showOption.setValue(showOption.getValue());
        }
    }

    /**
     * Passes straight to the superclass description update and does not recount annotations.
     */
    protected void applyFilter(String filter, boolean filterChanged, boolean showAll, boolean hideAll) {
        super.updateDescription(filter, filterChanged, showAll, hideAll);
    }

    protected List<SequenceViewerAnnotationTrack> getTracks() {
        return SequenceViewerAnnotationTrackActions.getTracksForId(trackId, manager);
    }
    @Override
    public void updateDescription(String s, boolean filterChanged, boolean showAll, boolean hideAll) {
        // The summary is built from annotation counts, not from the filter string. With linked
        // type options, type visibility is ignored; otherwise only top-level visibility is
        // respected.
        SequenceViewerAnnotations.AnnotationCounts c = new SequenceViewerAnnotations.AnnotationCounts();
        for(SequenceViewerAnnotationTrack t : getTracks()) {
            for(String typeName : t.getTypeNames()) {
                c.add(t.countAnnotations(typeName, typeOptions != null ? SequenceViewerAnnotationTrack.TypeVisibilityToRespect.none : SequenceViewerAnnotationTrack.TypeVisibilityToRespect.topLevelOnly));
            }
        }
        // The incoming s, showAll and hideAll are replaced: the description is a space plus the
        // counts, and the two flags come from hasOnlyHidden and hasOnlyShown.
        super.updateDescription(" "+c.describe(), filterChanged, c.hasOnlyHidden(), c.hasOnlyShown());

    }

    /**
     * Supplies the track's menu entries; its name and key are both the track name.
     */
    private final static class TrackActions implements AnnotationTypeActions {
        private final SequenceViewerManager manager;
        private GeneiousAction showAction, hideAction;
        private String displayName;

        private QualifierMap trackTypes;
        private String trackName;

        public TrackActions(String trackName, String displayName, QualifierMap trackTypes, SequenceViewerManager manager) {
            this.trackName = trackName;
            this.displayName = displayName;
            this.trackTypes = trackTypes;
            this.manager = manager;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String getName() {
            return trackName;
        }

        @Override
        public String getKey() {
            return trackName;
        }

        @Override
        public boolean isTrack() {
            return true;
        }

        @Override
        public GeneiousAction getShowAction() {
            // Actions are created the first time they are asked for and then reused.
            if(showAction == null) {
                showAction = manager.tooltipHelper.createVisibilityAction((AnnotationType)null, true, trackName);
            }
            return showAction;
        }

        @Override
        public GeneiousAction getHideAction() {
            if(hideAction == null) {
                hideAction = manager.tooltipHelper.createVisibilityAction((AnnotationType)null, false, trackName);
            }
            return hideAction;
        }

        @Override
        public Color getColor() {
            // A single colour is only defined for a track with exactly one type; in every other
            // case black is used.
            if(getTypeNames().size() != 1) {
                return Color.black;
            }
            return getFirstType().color;
        }

        private AnnotationType getFirstType() {
            return manager.annotationsManager.getType(getTypeNames().iterator().next());
        }

        private Set<String> getTypeNames() {
            return trackTypes.getKeys();
        }

        /**
         * Only actions that have already been created are updated.
         */
        public void refreshEnabled() {
            if(showAction != null) {
                showAction.setEnabled(manager.tooltipHelper.isVisibilityActionEnabled((String)null, true, trackName));
            }
            if(hideAction != null) {
                hideAction.setEnabled(manager.tooltipHelper.isVisibilityActionEnabled((String)null, false, trackName));
            }
        }

        public void setTrackTypes(QualifierMap m) {
            this.trackTypes = m;
        }
    }
}
