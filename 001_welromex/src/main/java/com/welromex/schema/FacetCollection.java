package com.welromex.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationFailure;

/**
 * This class represents the collection of restricting facets associated with a 
 * simple type definition.
 */
public class FacetCollection {

    /*@NotNull*/ private UserSimpleType owner;
    private List facets = new ArrayList(10);     // A collection of Facet objects

    /**
     * Create a Facet collection
     * @param owner the simple type that owns this Facet collection
     * @param baseCollection the list of facets held by this collection
     */

    public FacetCollection(/*@NotNull*/ UserSimpleType owner, List baseCollection) {
        this.owner = owner;
        // The supplied list is used as is, not copied, so later merges and additions change the
        // caller's list too.
        this.facets = baseCollection;
    }

    /**
     * Add a facet to the facet collection
     *
     * @param facet a Facet object
     */

    public void addFacet(/*@NotNull*/ Facet facet) {
        facets.add(facet);
    }


    /**
     * Merge enumeration facets found in this list into a single facet.
     * For an atomic owner type, each enumeration value is converted to the owner type,
     * with a warning if it does not match. Multiple pattern facets are merged into
     * the first pattern facet found as additional branches.
     * 
     * @param compiler the compiler used to report warnings; may be null
     */

    public void mergeEnumerationFacets(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        boolean found = false;      // Have we found an enumeration facet?
        EnumerationFacetSet ef2 = new EnumerationFacetSet();
        PatternFacet patternFacet = null;
        // The loop runs backwards so that removing index i does not shift the entries still to be
        // visited.
        for (int i = facets.size() - 1; i >= 0; i--) {
            if (facets.get(i) instanceof EnumerationFacet) {
                EnumerationFacet ef = (EnumerationFacet)facets.get(i);
                if (owner instanceof UserAtomicType) {
                    ConversionResult val = ef.getTypedValue((UserAtomicType)owner);
                    // A value of the wrong type is only a warning, and it matches nothing, so it
                    // is left out of the set; a null compiler just suppresses the warning.
                    if (val instanceof ValidationFailure) {
                        if (compiler!=null) {
                            compiler.warning("Enumeration value does not match required type. " +
                                ((ValidationFailure)val).getMessage(), owner);
                        }
                    } else {
                        ef2.addEnumerationValue((AtomicValue)val);
                    }
                } else {
                    // For a non-atomic owner (a list or union), values are kept as strings and
                    // matched by string equality.
                    ef2.addEnumerationValue(StringValue.makeStringValue(ef.getValue()));
                }
                facets.remove(i);
                found = true;
            } else if (facets.get(i) instanceof PatternFacet) {
                if (patternFacet == null) {
                    // Because the scan runs backwards, the pattern facet that is kept is the last
                    // one in the list, and the earlier patterns become its branches.
                    patternFacet = (PatternFacet)facets.get(i);
                } else {
                    patternFacet.addBranch(((PatternFacet)facets.get(i)).getValue());
                    facets.remove(i);
                }
            }
        }
        if (found) {
            // The merged set is added at the end of the list, after any facets that remain.
            facets.add(ef2);
        }

    }

    /**
     * Get the first facet in the collection (including inherited facets) with a given name
     *
     * @param name the name of the facet required
     * @return the matching Facet object, or null if not found
     */

    public Facet getFacet(String name) {
        Iterator fIter = getFacets(name);
        if (fIter == null) {
            return null;
        }
        if (fIter.hasNext()) {
            return (Facet)fIter.next();
        }
        return null;
    }

    /**
     * Get the merged set of facets in this collection.
     *
     * @return a List object containing facets
     */

    public List getFacetList() {
        return facets;
    }


    /**
     * Get an iterator over the facets in the collection (including inherited facets)
     * with a given name
     *
     * @param name the name of the facet required
     * @return an Iterator object over the matching Facet objects
     */

    public Iterator getFacets(String name) {
        FacetListIterator parentIter = null;
        SchemaType baseType = owner.getBaseType();
        // Derivation by list stops inheritance: only this type's own facets are searched.
        if (baseType instanceof UserSimpleType && (owner.getDerivationMethod() != SchemaType.DERIVATION_LIST)) {
            // The parent iterator is used only if it is a FacetListIterator; otherwise inherited
            // facets are ignored.
            Iterator i = ((UserSimpleType)baseType).getFacets(name);
            if (i instanceof FacetListIterator) {
                parentIter = (FacetListIterator)i;
            }
        }
        FacetListIterator fIter = new FacetListIterator(facets, parentIter);
        // The mask is set after construction and passes down the whole inherited chain.
        fIter.setMask(name);
        return fIter;
    }


    /**
     * Get an iterator over all facets in the collection (including inherited facets)
     *
     * @return an Iterator object over the matching Facet objects
     */

    public Iterator getFacets() {
        FacetListIterator parentIter = null;
        if (owner.getDerivationMethod() == SchemaType.DERIVATION_LIST) {
            return new FacetListIterator(facets, null);
        } else {
            SchemaType baseType = owner.getBaseType();
            if (baseType instanceof UserSimpleType &&
                    baseType != owner) {
                Iterator ii = ((UserSimpleType)baseType).getFacets();
                if (ii instanceof FacetListIterator) {
                    parentIter = (FacetListIterator)ii;
                }
            }
            return new FacetListIterator(facets, parentIter);
        }
    }

    /**
     * Convert the values of all the value range facets held in this FacetCollection
     * to the owner type.
     *
     * @throws net.sf.saxon.type.SchemaException
     *
     */

    public void convertFacetValues() throws SchemaException {
        for (Iterator facetIt = facets.iterator(); facetIt.hasNext();) {
            Facet f = (Facet)facetIt.next();
            if (f instanceof ValueRangeFacet) {
                ((ValueRangeFacet)f).convertToTargetType(owner, owner.getConfiguration());
            }
        }
    }
}
