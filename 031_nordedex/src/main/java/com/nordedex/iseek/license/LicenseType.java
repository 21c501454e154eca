package com.nordedex.iseek.license;

/**
 * The type of a Geneious license.
 */
public interface LicenseType {
    /**
     * Gets the level of this license.
     * @return the level of this license.
     */
    Level getLevel();
    
    /**
     * The display name of the level returned by getLevel.
     */
    String getLevelName();

    /**
     * Is this a trial license?
     * @return <code>true</code> if this is a trial license.
     */
    boolean isTrial();

    /**
     * The maximum number of users allowed under this license
     * @return the maximum number of allwabled users
     */
    int getMaxUsers();

    boolean isCommercial();

    String getName();
}
