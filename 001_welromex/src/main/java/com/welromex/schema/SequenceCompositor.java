package com.welromex.schema;

import java.io.IOException;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;

/**
* An xs:sequence compositor in the schema tree.
*/

public class SequenceCompositor extends Compositor {

    /**
    * Determine whether this particle can match an empty sequence of elements.
    * (i.e. whether it is emptiable)
    * @return true if it can match an empty sequence of elements
    */

    public boolean isEmptiable () throws UnresolvedReferenceException {
        // With minOccurs 0 the sequence is emptiable whatever its content. Otherwise every
        // particle in it must be emptiable; an empty content model counts as emptiable.
        if (getMinOccurs() == 0) return true;
        for (int i=0; i<contentModel.size(); i++) {
            Particle p = (Particle)contentModel.get(i);
            if (!p.isEmptiable()) return false;
        }
        return true;
    }

    /**
    * Determine whether this compositor is pointless within the given parent particle
    */

    public boolean isPointless(Particle parent) {
        if (contentModel.size()==0) {
            return true;
        }
        // A single sequence occurring exactly once adds nothing if it has one child, or if it sits
        // inside another sequence whose content it would just join.
        if (getMinOccurs() == 1 &&  getMaxOccurs() == 1) {
            if (contentModel.size()==1) return true;
            if (parent instanceof SequenceCompositor) return true;
        }
        return false;
    }

    /**
    * Check this compositor is valid.
    * @param sc The schema compiler
    * @return false if the compositor is invalid, otherwise the result of the inherited check.
    */

    public boolean validate(SchemaCompiler sc) throws SchemaException, ValidationException {
        // xs:all is not allowed inside a sequence, so that check comes before the inherited
        // validation.
        if (containsAll(false)) {
            sc.error("A sequence compositor must not contain an <xs:all> compositor", this);
            return false;
        }
        return super.validate(sc);
    }

    public void serialize(SchemaSerializer out) throws IOException {
        out.emitInt(getMinOccurs());
        out.emitInt(getMaxOccurs());
        // minOccurs and maxOccurs are written before the child links; a reader must read them in
        // the same order.
        out.emitListOfLinks(contentModel);
    }

    public int getComponentTypeCode() {
        return SerializableSchemaComponent.SEQUENCE_COMPOSITOR;
    }

}
