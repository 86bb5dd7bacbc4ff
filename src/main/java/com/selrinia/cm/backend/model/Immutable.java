/*
 * Type that can produce a mutable counterpart of type M.
 */
package com.selrinia.cm.backend.model;

public interface Immutable<M extends Mutable> {

    M mutate();

}
