package com.welromex.fsa;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.Term;
import com.welromex.schema.UserSimpleType;
import com.welromex.schema.Wildcard;

import net.sf.saxon.Err;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
 * An Edge implementation
 */

public class Edge {

    /**
     * The term which corresponds to the edge. Always an ElementDecl or Wildcard
    */

    private Term term;

    /**
     * The target state pointed to by the edge
     */

    private AutomatonState targetState;

   /**
    * Set the target state pointed to by this edge
    */

    public void setTargetState(AutomatonState state) {
        targetState = state;
    }

    public AutomatonState getTargetState() {
        return targetState;
    }

    public void setTerm(Term term) {
        this.term = term;
    }

    public Term getTerm() {
        return term;
    }

    /**
     * Check whether this edge is consistent with another edge, for determining whether
     * one type is a valid restriction of another. Return null if the definitions
     * are correct; otherwise return a string containing a diagnostic message describing the
     * schema error.
     * @param derivedEdge another edge, derived (by restriction) from this one
     * @param compiler the SchemaCompiler used to compile the schema
     * @return null if the edge is consistent; otherwise a diagnostic message
     */

    /*@Nullable*/ public String matches (Edge derivedEdge, SchemaCompiler compiler) {
        // Identical terms match outright, before any of the property checks below.
        if (term==derivedEdge.term) {
            return null;   // both edges transition on the same term
        } else if (term instanceof ElementDecl && derivedEdge.term instanceof ElementDecl &&
                (((ElementDecl)term).getFingerprint() == ((ElementDecl)derivedEdge.term).getFingerprint())) {
            // Two element declarations for the same element name: see if derivedEdge matches this edge
            ElementDecl baseElem = (ElementDecl)term;
            ElementDecl derivedElem = (ElementDecl)derivedEdge.term;
            SchemaType baseType = baseElem.getType();
            SchemaType derivedType = derivedElem.getType();

            // check that a nillable element isn't made non-nillable
            if (derivedElem.isNillable() && !baseElem.isNillable()) {
                return "Element in derived type is nillable but element in base type is not";
            }

            // check that a fixed element isn't made non-fixed
            if (baseElem.getFixedValue() != null) {
                if (derivedElem.getFixedValue() == null) {
                    return "Element in base type has a fixed value, but element in derived type does not";
                }
                if (!derivedElem.getFixedValue().getSchemaComparable().equals(
                    baseElem.getFixedValue().getSchemaComparable())) {
                    return "Element in derived type has a different fixed value from element in base type";
                }
            }

            // if the derived type is a simple type, use the simple type derivation rules
            boolean condition1 = true;
            if (derivedType.isSimpleType()) {
                // A non-null result from isTypeDerivationOK means the simple type is not validly
                // derived.
                if (UserSimpleType.isTypeDerivationOK(
                        (SimpleType)derivedType, baseType, 0) != null) condition1 = false;
            } else {
                // otherwise use the complex type derivation rules
                while (true) {
                    // Walk up the derived type's ancestry one step at a time until it reaches the
                    // base type. The check fails on any step that is not a restriction, or on
                    // running off the top of the hierarchy.
                    if (baseType.isSameType(derivedType)) {
                        break;
                    }
                    if (derivedType.getDerivationMethod() != SchemaType.DERIVATION_RESTRICTION) {
                        condition1 = false;
                        break;
                    }
                    derivedType = derivedType.getBaseType();
                    if (derivedType == null) {
                        condition1 = false;
                        break;
                    }
                }
            }

            if (!condition1) return "Type of element in restricted content model is not derived by " +
                      "restriction from the type of the corresponding element in base content model";

            // Check that every fixed value of the base element reflected in the corresponding element
            // of the derived content model
            if (baseElem.getFixedValue() != null && !baseElem.getFixedValue().equals(
                    derivedElem.getFixedValue())) {
                return "Fixed value of element in base content model is not reflected in the " +
                "corresponding element of the restricted content model";
            }

            // Check that once the derived automaton reaches a final state, so does the base automaton.

            if (derivedEdge.getTargetState().isFinalState() &&
                    !getTargetState().isFinalState()) {
                // "Not final" is a sentinel. subsumesMachine compares the returned text with this
                // exact string to build its own message, so the wording cannot change here alone.
                return "Not final";
            }

            // If the derived content model changes the block attribute, check that the retained
            // substitutions include all those removed in the base type

            int baseBlock = baseElem.getBlock();
            int derivedBlock = derivedElem.getBlock();

            // Every bit set in the base block must also be set in the derived block. For example,
            // base 3 and derived 1 give 3 & ~1 = 2, which is non-zero and rejected; base 1 and
            // derived 3 give 0 and pass.
            if ((baseBlock & ~derivedBlock) != 0) {
                return "Disallowed substitutions of element in restricted content model (@block) must " +
                       "be a superset of those in the base content model";
            }

            return null;
        } else if (term instanceof Wildcard &&
                derivedEdge.term instanceof ElementDecl &&
                ((Wildcard)term).matches(((ElementDecl)derivedEdge.term).getNamespaceURI())) {
            // the other end of the edge is an element declaration matched by the wildcard. Permitted here,
            // but with some warnings
            String processContents = ((Wildcard)term).getProcessContents();
            // Every path through this branch returns null. Problems found for strict or lax
            // wildcards are reported only as warnings and never reject the restriction.
            PreparedSchema preparedSchema = compiler.getPreparedSchema();
            // With processContents skip, the derived element is accepted with no further checks.
            if (processContents.equals("skip")) {
                return null;
            } else if (processContents.equals("strict")) {
                ElementDecl decl =
                    preparedSchema.getElementDecl(((ElementDecl)derivedEdge.term).getFingerprint());
                if (decl==null) {
                    compiler.warning(
                            "There is no global element declaration named " +
                            Err.wrap(((ElementDecl)derivedEdge.term).getDisplayName()) +
                            ", so the strict wildcard in the base type can never be satisfied",
                            (ElementDecl)derivedEdge.term);
                    return null;
                }
                SchemaType declType = decl.getType();
                SchemaType localType = ((ElementDecl)derivedEdge.term).getType();
                // see if the localType is derived from declType
                while (localType != null) {
                    if (localType == declType) {
                        return null;
                    } else if (localType.getDerivationMethod() != SchemaType.DERIVATION_RESTRICTION) {
                        break;
                    } else {
                        localType = localType.getBaseType();
                    }
                }
                compiler.warning(
                        "The type of the local element declaration named " +
                        Err.wrap(((ElementDecl)derivedEdge.term).getDisplayName()) +
                        " is not derived by restriction from that of the global element" +
                        " with the same name, so the strict wildcard in the base type can never be satisfied",
                        (ElementDecl)derivedEdge.term);

             } else if (processContents.equals("lax")) {
                 ElementDecl decl =
                     preparedSchema.getElementDecl(((ElementDecl)derivedEdge.term).getFingerprint());
                 // For lax, a missing global declaration is accepted silently, whereas the strict
                 // case warns.
                 if (decl==null) {
                     return null;
                 }
                 SchemaType declType = decl.getType();
                 SchemaType localType = ((ElementDecl)derivedEdge.term).getType();
                 // see if the localType is derived from declType
                 while (localType != null) {
                     if (localType == declType) {
                         return null;
                     } else if (localType.getDerivationMethod() != SchemaType.DERIVATION_RESTRICTION) {
                         break;
                     } else {
                         localType = localType.getBaseType();
                     }
                 }
                 compiler.warning(
                         "The type of the local element declaration named " +
                         Err.wrap(((ElementDecl)derivedEdge.term).getDisplayName()) +
                         " is not derived by restriction from that of the global element" +
                         " with the same name, so the lax wildcard in the base type can never be satisfied",
                         (ElementDecl)derivedEdge.term);
             }
            return null;
        } else if (term instanceof Wildcard && derivedEdge.term instanceof Wildcard) {
            // two wildcards: see if derivedEdge matches this edge
            if (!((Wildcard)derivedEdge.term).isIntensionalSubset((Wildcard)term)) {
                return "The xs:any wildcard in the restricted type allows namespaces that are not " +
                "permitted by the wildcard in the base type";
            }
            if (!Wildcard.isNotStronger(
                    ((Wildcard)term).getProcessContents(),
                    ((Wildcard)derivedEdge.term).getProcessContents())) {
                return "The xs:any wildcard in the restricted type has a processContents that is less strict than " +
                "the processContents in the base type";
            }
            return null;
        }
        // "No match" is also a sentinel that subsumesMachine recognises. It is reached for any
        // pairing not handled above, such as a base element against a derived wildcard.
        return "No match";
    }

}
