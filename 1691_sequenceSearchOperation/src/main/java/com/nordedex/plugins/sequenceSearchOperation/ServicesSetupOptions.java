/*
 * Options page that lets the user pick one sequence-search service and edit its setup options. The
 * constructor collects each registered SequenceDatabaseSuperService that returns setup options and
 * orders them through EntryCollector. It adds each one as a child page keyed by service ID, then
 * adds a combo-box chooser over those pages. The selected page then drives validation and the
 * ServicesSetupOperation run.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SequenceSearchOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class returns the set of options for configuring the services available to the sequence search plugin.
 */
public class ServicesSetupOptions extends Options{
    /**
     * Created last in the constructor, after every child page exists; its value names the chosen
     * page.
     */
    private Option serviceChooser;
    private final String superServiceUniqueId;

    public ServicesSetupOptions(String superServiceUniqueIdToLimitTo) throws DocumentOperationException {
        super(SequenceSearchOptions.class);
        this.superServiceUniqueId = superServiceUniqueIdToLimitTo;

        EntryCollector entryCollector = new EntryCollector();
        for(GeneiousService service : PluginUtilities.getGeneiousServices()) {
            if (service instanceof SequenceDatabaseSuperService) {
                // A service is skipped unless PluginUtilities can find it again by its own unique
                // ID.
                boolean isLimitedToOneService = PluginUtilities.getGeneiousService(service.getUniqueID()) != null;
                if(!isLimitedToOneService) {
                    continue;
                }
                Options options = ((SequenceDatabaseSuperService)service).getSetupOptions();
                // A service that returns null setup options has nothing to configure and gets no
                // page.
                if(options != null) {
                    entryCollector.add(service.getUniqueID(), service.getName(), options);
                }
            }
        }
        for (ServiceEntry entry : entryCollector.getSortedEntries()) {
            addChildOptions(entry.serviceId, entry.serviceName, "", entry.options);
        }

        if (getChildOptions().isEmpty()) {
            throw new DocumentOperationException("No services are available to be set up");
        }

        serviceChooser = addChildOptionsPageChooser("serviceChooser", "Service:",
                Arrays.asList("sort1_separator", "sort7_separator"), Options.PageChooserType.COMBO_BOX, true);
    }

    public String getSelectedServiceId() {
        // The option value's name is the child page key, which is the service ID passed to
        // addChildOptions.
        return ((OptionValue)serviceChooser.getValue()).getName();
    }

    public Options getSelectedOptions() {
        return getChildOptions().get(getSelectedServiceId());
    }

    @Override
    public String verifyOptionsAreValid() {
        // Only the currently selected page is checked.
        return getSelectedOptions().verifyOptionsAreValid();
    }

    private class EntryCollector {
        private final List<ServiceEntry> entries = new ArrayList<ServiceEntry>();

        private void add(String serviceId, String serviceName, Options options) {
            entries.add(new ServiceEntry(serviceId, serviceName, options));
        }

        /**
         * Orders the entries in two steps. First, the preferred ID goes first
         * (superServiceUniqueId, or "Custom BLAST" when that is null) and the rest follow by ID.
         * Then entries whose IDs start with "sort" move to the end, together with
         * "sort1_separator" and, when there are at least two such entries, "sort7_separator", all
         * sorted by ID. Example: B, sort5_x, Custom BLAST and sort2_y with no preferred service
         * give Custom BLAST, B, sort1_separator, sort2_y, sort5_x, sort7_separator.
         */
        private List<ServiceEntry> getSortedEntries() {
            List<ServiceEntry> fixedEntries = new ArrayList<ServiceEntry>();
            if (superServiceUniqueId != null) {
                Collections.sort(entries, new Comparator<ServiceEntry>() {
                    @Override
                    public int compare(ServiceEntry o1, ServiceEntry o2) {
                        if(o1.serviceId.equalsIgnoreCase(superServiceUniqueId)){
                            return -1;
                        }
                        if(o2.serviceId.equals(superServiceUniqueId)) {
                            return 1;
                        }
                        return o1.serviceId.compareTo(o2.serviceId);
                    }
                });
            } else {
                Collections.sort(entries, new Comparator<ServiceEntry>() {
                    @Override
                    public int compare(ServiceEntry o1, ServiceEntry o2) {
                        if(o1.serviceId.equalsIgnoreCase("Custom BLAST")) {
                            return -1;
                        }
                        if(o2.serviceId.equals("Custom BLAST")) {
                            return 1;
                        }
                        return o1.serviceId.compareTo(o2.serviceId);
                    }
                });
            }

            for (ServiceEntry entry : entries) {
                if (entry.serviceId.startsWith("sort")) {
                    fixedEntries.add(entry);
                }
            }
            // Counted before any separator is added, so a single sort-prefixed entry gets only the
            // sort1 separator.
            if (fixedEntries.size() > 1) {
                fixedEntries.add(new ServiceEntry("sort7_separator", "", new Options(getClass())));            
            }
            // Separator pages are empty Options with no settings of their own.
            fixedEntries.add(new ServiceEntry("sort1_separator", "", new Options(getClass())));

            Collections.sort(fixedEntries, new Comparator<ServiceEntry>() {
                @Override
                public int compare(ServiceEntry o1, ServiceEntry o2) {
                    return o1.serviceId.compareTo(o2.serviceId);
                }
            });

            // ServiceEntry keeps identity equality, so removeAll takes out exactly the moved entry
            // objects. The separators were never in the list, so they are simply appended.
            entries.removeAll(fixedEntries);
            entries.addAll(fixedEntries);

            return entries;
        }
    }

    /**
     * Immutable pairing of a service ID, its display name and its setup Options.
     */
    private class ServiceEntry {
        private final String serviceId;
        private final String serviceName;
        private final Options options;

        private ServiceEntry(String serviceId, String serviceName, Options options) {
            this.serviceId = serviceId;
            this.serviceName = serviceName;
            this.options = options;
        }
    }
}
