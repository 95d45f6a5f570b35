package com.welromex.schema;

import net.sf.saxon.type.SchemaComponent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * An <b>IdentityConstraint</b> is an xs:key, xs:keyref or xs:unique: a selector that picks the
 * elements to which it applies and the fields whose values identify them.
 */

public abstract class IdentityConstraint extends SchemaStructure implements UserSchemaComponent {

    private String name;
    /**
     * -1 until setFingerprint is called.
     */
    private int fingerprint = -1;
    private IdentitySelector selector;
    /**
     * Fields keep the order in which they were added, and adding the same field twice is not
     * rejected.
     */
    private List fields = new ArrayList(5);

    public IdentityConstraint(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(int fingerprint) {
        this.fingerprint = fingerprint;
    }

    public IdentitySelector getSelector() {
        return selector;
    }

    public void setSelector(IdentitySelector selector) {
        this.selector = selector;
    }

    public void addField(IdentityField field) {
        fields.add(field);
    }

    public List getFields() {
        // Returns the live list, so changes made by a caller change the constraint's fields.
        return fields;
    }

    public Iterator iterateFields() {
        return fields.iterator();
    }

    /**
     * Check the selector against the type of the element that holds the constraint, once all
     * types are known: a selector that can select no element is reported as a warning.
     */

    public void typeCheck(SchemaCompiler compiler, SchemaType parentType) {
        // Skipped while the selector or its selection is absent; validate reports a missing
        // selector as an error.
        if (selector != null && selector.getSelection() != null
                && !selector.getSelection().canMatchElementContent()) {
            compiler.warning("The selector of identity constraint " + name + " can select no elements", this);
        }
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Fixup always succeeds and marks the component validated at once.
        setFixupStatus(SchemaComponent.VALIDATED);
        return true;
    }

    /**
     * Does nothing: nothing is pushed on the stack and no cycle is ever reported for an identity
     * constraint.
     */
    public void lookForCycles(Stack stack, SchemaCompiler compiler) {
    }

    /**
     * Check that the constraint is complete: it must have a selector and at least one field
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // The selector is checked first, so a constraint that has neither a selector nor a field
        // reports only the selector error.
        if (selector == null) {
            compiler.error("Identity constraint " + name + " has no selector", this);
            return false;
        }
        if (fields.isEmpty()) {
            compiler.error("Identity constraint " + name + " has no field", this);
            return false;
        }
        return true;
    }
}
