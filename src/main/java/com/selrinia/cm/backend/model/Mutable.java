package com.selrinia.cm.backend.model;

/**
 * Mutable interface
 *
 * @param <I> Immutable subtype
 */
public interface Mutable<I extends Immutable> {

    /**
     * Returns the Immutable this mutable object refers to.
     */
    I getSource();
}
