package com.welromex.schema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import net.sf.saxon.type.SchemaException;

/**
 * An AttributeWildcard represents an attribute wildcard definition within an attribute group definition or
 * complex type definition
*/

public class AttributeWildcard extends Wildcard {

    /**
     * Set when a union or intersection has no expressible namespace constraint; validate reports
     * it as an error.
     */
    private boolean inexpressible = false;

    /**
     * Method to indicate that one or more of the namespace constraints in the union or intersection
     * being computed does not have a supertype/subtype relationship with the other operands
     * @return  true if the result is inexpressible (doesn't correspond to an expressible union or intersection)
     */

    public boolean isInexpressible() {
        return inexpressible;
    }

    /**
     * Compute the intersection (common subset) of two wildcards
     * @return an AttributeWildcard whose namespace constraint is the intersection of the namespace
     * constraints of the two input attribute wildcards, and whose processContents is taken from the first.
     * If one of the inputs allows any namespace, the other input is returned.
     */

    public static AttributeWildcard makeIntersection(AttributeWildcard one, AttributeWildcard two) {

        Iterator range1 = one.getAllowedNamespaces();
        Iterator range2 = two.getAllowedNamespaces();
        String dis1 = one.getDisallowedNamespace();
        String dis2 = two.getDisallowedNamespace();

        AttributeWildcard intersection = new AttributeWildcard();

        // Process contents - taken from the first wildcard

        intersection.setProcessContents(one.getProcessContents());
        // Source location is taken from the first operand, so errors on the result point at that
        // wildcard.
        intersection.setLocator(one);

        // Allowable namespaces - the intersection of two union-type constraints

        if (range1!=null) {

            // With an explicit list on the first operand, the result is that list filtered by
            // whether the second operand accepts each namespace.
            intersection.setNoNamespacesAllowed();
            while (range1.hasNext()) {
                String uri = (String)range1.next();
                if (two.matches(uri)) {
                    intersection.addNamespace(uri);
                }
            }

        } else if (range2!=null) {
            intersection.setNoNamespacesAllowed();
            while (range2.hasNext()) {
                String uri = (String)range2.next();
                if (one.matches(uri)) {
                    intersection.addNamespace(uri);
                }
            }
        } else if (dis1==null || dis2==null) {
            // one of the two is the ANY wildcard: the intersection is simply the other wildcard
            if (dis1==null) {
                // A wildcard with neither a list nor a disallowed namespace accepts any namespace,
                // so the intersection is just the other operand.
                return two;
            } else {
                return one;
            }
        } else {

            // Two disallowed namespaces - the intersection is expressible only if one of them is
            // the empty string or they are equal; otherwise it is inexpressible

            String disallowed = null;
            // A disallowed empty string stands for the absent namespace; intersecting with it
            // keeps the other, more specific exclusion.
            if (dis1.equals("")) {
                disallowed = dis2;
            } else if (dis2.equals("")) {
                disallowed = dis1;
            } else if (dis1.equals(dis2)) {
                disallowed = dis1;
            } else {
                // Two different non-empty exclusions cannot be expressed by one exclusion, so the
                // result accepts nothing and is marked inexpressible.
                intersection.setNoNamespacesAllowed();
                intersection.inexpressible = true;
            }
            // Stays null when the result is inexpressible.
            intersection.setDisallowedNamespace(disallowed);
        }

        return intersection;

    }

    /**
     * Compute the union of two wildcards
     * @return an AttributeWildcard in which the allowed and disallowed namespaces
     * reflect the union of the constraints expressed in the two input wildcards.
     */

    public static AttributeWildcard makeUnion(AttributeWildcard one, AttributeWildcard two) {
        Iterator range1 = one.getAllowedNamespaces();
        Iterator range2 = two.getAllowedNamespaces();
        String dis1 = one.getDisallowedNamespace();
        String dis2 = two.getDisallowedNamespace();

        AttributeWildcard union = new AttributeWildcard();
        union.setProcessContents(one.getProcessContents());
        union.setLocator(one);

        if (one.allowsAny()) {
            return one;
        } else if (two.allowsAny()) {
            return two;
        } else {

            // This code follows the rules in the Schema spec for union in the case where
            // the operands are not both "any"

            if (range1!=null && range2!=null) {   // both namespace lists
                union.setNoNamespacesAllowed();

                while (range1.hasNext()) {
                    String uri = (String)range1.next();
                    union.addNamespace(uri);
                }

                while (range2.hasNext()) {
                    String uri = (String)range2.next();
                    // Namespaces already accepted by the first operand are skipped, so no
                    // namespace is added twice.
                    if (!one.matches(uri)) {
                        union.addNamespace(uri);
                    }
                }
            } else if (dis1!=null && dis2!=null) {
                if (dis1.equals(dis2)) {
                    union.setDisallowedNamespace(dis1);
                } else {
                    // Different exclusions combine into an exclusion of only the absent namespace.
                    union.setDisallowedNamespace("");
                }
            } else {

                // Match one namespace list against a disallowed value

                AttributeWildcard nsList = (range1!=null ? one : two);
                AttributeWildcard disallowed = (range1!=null ? two : one);
                String disAllow = (dis1!=null ? dis1 : dis2);
                // The result keeps an exclusion of "" only if the list does not cover the absent
                // namespace; if it does, the result stays "no namespaces allowed".
                if (disAllow.equals("")) {
                    if (!nsList.matches("")) {
                        union.setDisallowedNamespace("");
                    }
                } else if (nsList.matches(disAllow)) {
                    if (!nsList.matches("")) {
                        union.setDisallowedNamespace("");
                    }
                } else if (nsList.matches("")) {
                    // The list covers the absent namespace but not the excluded one, which no
                    // single constraint can express.
                    union.inexpressible = true;
                } else {
                    // The list adds nothing the exclusion does not already accept, so the
                    // disallowed-namespace operand itself is returned, not the new object.
                    union = disallowed;     // the disallowed-namespace wildcard subsumes the list
                }
            }
        }
        return union;
    }

    /**
     * Validate this component
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean ok = super.validate(compiler);
        if (!ok) return false;
        if (inexpressible) {
            compiler.error("The intersection or union of this wildcard with other wildcards is inexpressible", this);
            return false;
        }
        return true;
    }

    /**
     * Serialize this component
     */

    public void serialize(SchemaSerializer out) throws IOException {
        // Process-contents, the disallowed namespace, then whether there is an explicit namespace
        // list and, if so, the list; the inexpressible flag is not written.
        out.emitString(getProcessContents());
        out.emitString(getDisallowedNamespace());
        out.emitBoolean(allowedNamespaces != null);
        if (allowedNamespaces != null) {
            out.emitListOfStrings(new ArrayList(allowedNamespaces));
        }
    }

    public int getComponentTypeCode() {
        return SerializableSchemaComponent.ATTRIBUTE_WILDCARD;
    }

}
