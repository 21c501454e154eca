package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.HashSet;
import java.util.Set;

/**
 * Chooses folder names that do not clash with existing ones.
 */
public class FolderNames {

    private FolderNames() {
    }

    /**
     * Finds a name for the folder that no other child folder of the parent has and that is not
     * among the names already used: the folder's own name if free, otherwise the name followed by
     * " 2", " 3" and so on. The name chosen is added to usedNames.
     *
     * @param usedNames names already handed out, or null
     */
    public static String getUniqueFolderName(WritableDatabaseService folder, WritableDatabaseService parent, Set<String> usedNames) {
        Set<String> taken = new HashSet<String>();
        for (GeneiousService child : parent.getChildServices()) {
            if (child != folder && child instanceof WritableDatabaseService) {
                taken.add(((WritableDatabaseService) child).getFolderName());
            }
        }
        if (usedNames != null) {
            taken.addAll(usedNames);
        }
        String base = folder.getFolderName();
        String name = base;
        for (int i = 2; taken.contains(name); i++) {
            name = base + " " + i;
        }
        if (usedNames != null) {
            usedNames.add(name);
        }
        return name;
    }
}
