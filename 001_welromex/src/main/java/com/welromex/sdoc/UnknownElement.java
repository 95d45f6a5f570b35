package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.type.SchemaException;

/**
 * This is a dummy class used as a fallback when a type or element is encountered whose
 * declaration is not known. Note that unlike WrongTypeElement, this is allowed to be a legal
 * element (e.g. xs:any).
 */

public class UnknownElement extends SchemaElement {

    /**
     * Takes no state; every compilation hook is a no-op, so an unrecognised element is accepted
     * without checks.
     */
    public UnknownElement() {
    }

    public void prepareAttributes() throws SchemaException {
        // no action
    }

    public void validate(SchemaCompiler compiler) {
        // no action
    }

    /**
     * Do validation of the subtree rooted at this element. For an unknown element
     * no checks are performed.
     *
     * @param compiler the Schema compiler controlling the overall compilation of this schema
     */

    public void validateSubtree(SchemaCompiler compiler) {
        // no action
    }

}
