/*
 * Base for backend resources with a server-assigned id and creation and modification times, all
 * marked ReadOnly. Identity goes by id and class, and ordering puts the newest creation time
 * first, with the id breaking ties.
 */
package com.selrinia.cm.backend.model;

import androidx.annotation.Nullable;

import com.selrinia.cm.gson.ReadOnly;

import java.util.Date;

/**
 * A base class for the RESTful model.
 */
public abstract class RESTResource extends RESTObject implements Item, Comparable<RESTResource> {

    // Notice that these are all immutable values.

    @ReadOnly
    private final String id;

    @ReadOnly
    private final Date modifiedTime;

    @ReadOnly
    private final Date createdTime;

    protected RESTResource(String id, Date modifiedTime, Date createdTime) {
        this.id = id;
        this.modifiedTime = modifiedTime;
        this.createdTime = createdTime;
    }

    protected RESTResource() {
        id = null;
        modifiedTime = null;
        createdTime = null;
    }

    @Override
    public int hashCode() {
        String id = getId();
        if (id != null) {
            return id.hashCode();
        }
        return 0;
    }

    /**
     * Equality needs a non-null id and the same concrete class, in line with hashCode, which uses
     * the id alone.
     */
    @Override
    public boolean equals(Object obj) {
        String id = getId();
        return id != null && obj != null && getClass().equals(obj.getClass())
                && id.equals(((RESTResource) obj).getId());
    }

    /**
     * A missing createdTime counts as 0, so such resources sort after all dated ones. For times
     * 2000 and 1000 the first compares as -1, which puts the newer one first.
     */
    @Override
    public int compareTo(RESTResource another) {
        long date1 = 0;
        if (createdTime != null) {
            date1 = createdTime.getTime();
        }
        long date2 = 0;
        if (another.createdTime != null) {
            date2 = another.createdTime.getTime();
        }
        if (date1 == date2) {
            // A missing id sorts first.
            String id1 = getId();
            String id2 = another.getId();
            return id1 == null ? (id2 == null ? 0 : -1) : (id2 == null ? 1 : id1.compareTo(id2));
        } else if (date1 < date2) {
            return 1;
        } else {
            return -1;
        }
    }

    @Nullable
    public String getId() {
        return id;
    }

    /**
     * The URI is the href of the "self" link, so it stays null until a response has supplied one.
     */
    @Nullable
    public String getUri() {
        return getLink(REL_SELF);
    }

    public Date getModifiedTime() {
        return modifiedTime;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

}
