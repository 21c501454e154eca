package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * A folder or database found by the global search; executing it selects it in the service tree.
 */
final class ServiceResult extends SearchResultItem {
    private final GeneiousService service;

    /**
     * @param timeMillis when the service was last used, or 0 if unknown
     */
    ServiceResult(MatchScore score, GeneiousService service, long timeMillis) {
        super(score, service.getName(), service.getFullPath(), timeMillis, service.getIcons());
        this.service = service;
    }

    GeneiousService getFolderService() {
        return service;
    }

    @Override
    public SearchResultItemType getType() {
        return SearchResultItemType.FOLDER;
    }

    @Override
    public void execute() {
        GlobalSearchManager.selectService(service);
    }

    @Override
    public String getKey() {
        return service.getUniqueID();
    }
}
