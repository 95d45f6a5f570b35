/*
 * Iterates over a type's facets after those inherited through its chain of base types, optionally
 * restricted by a mask to facets with one name. Each iterator keeps an index into its own list and
 * a link to the base type's iterator, and it drains that inherited iterator before its own list,
 * so ancestor facets come first.
 */
package com.welromex.schema;

import java.util.Iterator;
import java.util.List;

/**
* This class represents an Iterator that iterates over a List of facet objects, including
* the facets inherited from a base type.
*/

public class FacetListIterator
implements Iterator {

    private int currentIdx = 0;
    private List facets = null;
    private FacetListIterator inherited = null;
    private String mask = null;

    FacetListIterator(List facets, FacetListIterator inherited) {
        this.facets = facets;
        this.inherited = inherited;
    }

    /**
     * The mask is pushed down the whole inherited chain, so every level filters by the same facet
     * name.
     */
    public void setMask(String mask) {
        this.mask = mask;
        if (inherited != null) {
            inherited.setMask(mask);
        }
    }

    /**
     * With a mask, hasNext moves the index past non-matching facets but stops on a match without
     * consuming it, leaving it for next.
     */
    public boolean hasNext() {
        if (inherited != null && inherited.hasNext()) {
            return true;
        }
        if (facets == null) {
            return false;
        }
        if (mask == null) {
            return currentIdx < facets.size();
        } else {
            while (currentIdx < facets.size()) {
                Facet facet = (Facet)facets.get(currentIdx);
                if (mask.equals(facet.getName())) {
                    return true;
                }
                currentIdx++;
            }
            return false;
        }
    }

    public Object next() {
        // Inherited facets are returned first, one at a time, until the base iterator is
        // exhausted.
        if (inherited != null && inherited.hasNext()) {
            return inherited.next();
        }
        if (facets == null) {
            return null;
        }
        if (mask == null) {
            if (currentIdx < facets.size()) {
                return facets.get(currentIdx++);
            }
        } else {
            while (currentIdx < facets.size()) {
                Facet facet = (Facet)facets.get(currentIdx);
                if (mask.equals(facet.getName())) {
                    currentIdx++;
                    return facet;
                }
                currentIdx++;

            }
        }
        // When no facet remains, null is returned instead of an exception being thrown.
        return null;
    }

    public void remove() {
        throw new UnsupportedOperationException("remove is not supported for FacetListIterator");
    }


 }
