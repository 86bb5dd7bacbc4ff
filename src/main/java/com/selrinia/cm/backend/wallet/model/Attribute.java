package com.selrinia.cm.backend.wallet.model;

import com.selrinia.cm.backend.model.LocalizedString;
import com.selrinia.cm.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;

/**
 * Data class representing a name-value pair where optionally the value
 * can be array of items.
 */
public final class Attribute {

    /**
     * Null is not a compile-time constant, so the getters read these fields and see values written
     * reflectively during deserialization.
     */
    private final String key = null;
    private final LocalizedString name = null;
    private final LocalizedString value = null;
    private final List<ValueElement> values = null;

    private Attribute() {
    }

    /**
     * Get this attribute's key.
     *
     * @return An attribute key.
     */
    public final String getKey() {
        return key;
    }

    /**
     * Get this attribute's name.
     *
     * @return An attribute's name.
     */
    public final LocalizedString getName() {
        return name;
    }

    /**
     * Get this attribute's value.
     *
     * @return If raw {@link #value} is set it is returned otherwise
     * {@link #values} is joined by ", " and returned.
     */
    public final LocalizedString getValue() {
        // A raw value takes precedence; the element list is used only when value is null.
        if (value != null) {
            return value;
        } else if (values != null) {
            // An element without a value adds an empty string, so its separator stays: "A", null,
            // "B" gives "A, , B".
            return new LocalizedString(CollectionUtils.join(CollectionUtils.map(values, value -> {
                if (value.value != null) {
                    return value.value.getValue();
                } else {
                    return "";
                }
            }), ", "));
        } else {
            return null;
        }
    }

    /**
     * Get this attribute's {@link ValueElement}s
     *
     * @return An unmodifiable list of this attribute's {@link ValueElement}s or {@code null}
     * if no {@code ValueElement}s are set.
     */
    public final List<ValueElement> getValues() {
        // Returns null rather than an empty list when no elements were delivered.
        return values != null ? Collections.unmodifiableList(values) : null;
    }

    /**
     * Data class representing an element of an attribute which has more than one value.
     */
    public static class ValueElement {

        private final String id = null;
        private final LocalizedString value = null;

        private ValueElement() {
        }

        /**
         * The id for this value
         *
         * @return The value's identifier.
         */
        public String getId() {
            return id;
        }

        /**
         * Actual representation of the value
         *
         * @return The value's value as string.
         */
        public LocalizedString getValue() {
            return value;
        }
    }
}
