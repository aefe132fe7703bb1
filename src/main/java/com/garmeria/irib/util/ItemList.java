/*
 * An ArrayList with two emptiness checks, hasNoItems and needsLoading, which both read isEmpty and
 * so always agree.
 */
package com.garmeria.irib.util;

import java.util.ArrayList;

/**
 * A list a tab keeps its loaded items in. An empty list means the tab has to fetch them.
 */
public class ItemList<E> extends ArrayList<E> {

    public boolean hasNoItems() {
        return isEmpty();
    }

    /**
     * Same as hasNoItems.
     */
    public boolean needsLoading() {
        return hasNoItems();
    }
}
