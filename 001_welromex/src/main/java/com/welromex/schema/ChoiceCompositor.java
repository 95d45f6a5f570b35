package com.welromex.schema;

import java.io.IOException;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;

/**
 * A ChoiceCompositor represents an <xs:choice> element.
 */

public class ChoiceCompositor extends Compositor {

    public ChoiceCompositor() {
    }

    /**
     * Ask whether this term is an emptiable particle, that is, if it allows an empty sequence
     * @return true if an empty sequence of child elements is permitted
     */

    public boolean isEmptiable() throws UnresolvedReferenceException {
        // A choice is emptiable when it may occur zero times, or when any one branch accepts empty
        // content.
        if (getMinOccurs()==0) return true;
        for (int i=0; i<contentModel.size(); i++) {
            if (((Particle)contentModel.get(i)).isEmptiable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ask whether this particle is redundant, for example, a compositor with one child
     * @param parent The parent compositor (if any) of this particle
     * @return true if this particle is redundant
     */

    public boolean isPointless(Particle parent) {
        // An empty choice with minOccurs 0 contributes nothing.
        if (contentModel.size()==0 && getMinOccurs()==0) {
            return true;
        }
        if (getMinOccurs()==1 && getMaxOccurs()==1) {
            if (contentModel.size() == 1) return true;
            // A single-occurrence choice inside another choice can be flattened, because choice of
            // choices is still a choice.
            if (parent instanceof ChoiceCompositor) return true;
        }
        return false;
    }

    /**
     * Validate this choice compositor. A choice compositor must not contain an <xs:all> compositor.
     * @throws net.sf.saxon.type.SchemaException if it is found to be invalid.
     */

        public boolean validate(SchemaCompiler compiler) throws SchemaException, ValidationException {
        // Only the direct content model is searched, not the simplified one.
        if (containsAll(false)) {
        	compiler.error("A choice compositor must not contain an <xs:all> compositor", this);
            return false;
        }
        return super.validate(compiler);
    }

    /**
    * Serialize this component
    */

    public void serialize(SchemaSerializer out) throws IOException {
        out.emitInt(getMinOccurs());
        out.emitInt(getMaxOccurs());
        out.emitListOfLinks(contentModel);
    }

    public int getComponentTypeCode() {
        return SerializableSchemaComponent.CHOICE_COMPOSITOR;
    }

}
