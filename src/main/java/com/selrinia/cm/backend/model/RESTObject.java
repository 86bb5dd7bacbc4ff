/*
 * Base for backend JSON objects that carry a "_links" map from relation name to Link. getLink
 * returns the href for a relation such as "self", or null when the map or that relation is
 * missing.
 */
package com.selrinia.cm.backend.model;

import com.selrinia.cm.gson.ReadOnly;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public abstract class RESTObject {

    public static final String REL_SELF = "self";

    @ReadOnly
    @SerializedName("_links")
    private final Map<String, Link> links = null;

    protected RESTObject() {
    }

    public final String getLink(String rel) {
        if (links != null) {
            Link link = links.get(rel);
            if (link != null) {
                return link.href;
            }
        }
        return null;
    }

    public static class Link {

        public final String rel;
        public final String href;

        private Link(String rel, String href) {
            this.rel = rel;
            this.href = href;
        }
    }
}
