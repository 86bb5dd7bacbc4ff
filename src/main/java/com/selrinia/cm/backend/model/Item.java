package com.selrinia.cm.backend.model;

/**
 * Marker interface for classes that represents an item from the Backend REST API
 */
public interface Item {
    // no methods in marker interface
}
