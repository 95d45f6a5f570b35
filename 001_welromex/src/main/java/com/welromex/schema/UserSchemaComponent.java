package com.welromex.schema;

import java.util.Stack;

import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;

/**
 * Interface to be implemented by Schema Components that come from user-written schema
 */
public interface UserSchemaComponent extends SchemaComponent, SerializableSchemaComponent {

    /**
     * Fix up references from this schema component to other components.
     *
     * @param compiler the schema compiler.
     * @return true if a fixup was done
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException;

    /**
     * Look for loops in the definition structure.
     * @param stack a stack used to detect loops
     * @param compiler the schema compiler
     * @throws net.sf.saxon.type.SchemaException if a structure loop is found
     * @throws net.sf.saxon.type.UnresolvedReferenceException if an unresolved reference to a type or group is found
     */

    public void lookForCycles(Stack stack, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException;

    /**
     * Check the schema component for errors
     * @param compiler the schema compiler
     * @throws SchemaException if there are errors in the schema component
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException, ValidationException;

}
