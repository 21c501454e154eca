/*
 * Carries a set's identifier, name, user name and date, fixed at construction, alongside a
 * separately assignable id.
 */
package com.nordedex.plugins.luma.models;

import java.util.Date;

public class LumaMetaData {
    /**
     * The constructor never sets this field, so it stays null until assigned.
     */
    public String id;
    public final String setId;
    public final String setName;
    public final String userName;
    public final Date date;

    public LumaMetaData(String setId, String setName, String userName, Date date) {
        this.setId = setId;
        this.setName = setName;
        this.userName = userName;
        this.date = date;
    }
}
