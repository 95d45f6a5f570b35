package com.welromex.schema;

import net.sf.saxon.type.SchemaComponent;
import java.io.IOException;
import java.util.Iterator;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.type.SchemaException;

/**
 * A notation declaration; it holds only a name and its public and system identifiers.
 */
public class Notation extends SchemaStructure implements UserSchemaComponent {

    private String name = null;
    private String notationSystemId;
    private int fingerprint;
    private String notationPublicId;

    /**
     * Constructor
     *
     * @param pschema PreparedSchema instance
     * @param locator the location of the notation declaration
     */
    public Notation(PreparedSchema pschema, SourceLocator locator) {
        setConfiguration(pschema.getConfiguration());
        setLocator(locator);
    }

    /**
     * Set the name of this notation
     * @param name the notation name
     */

    public void setName(String name) {
        this.name = name;
    }

    /**
    * Set the fingerprint of the notation name
    * @param fingerprint the fingerprint of the name pool entry
    */

    public void setFingerprint(int fingerprint) {
        this.fingerprint = fingerprint;
    }

    public int getFingerprint() {
        return fingerprint;
    }

    public void setNotationSystemId(String sysId) {
        this.notationSystemId = sysId;
    }

    public void setNotationPublicId(String pubId) {
        this.notationPublicId = pubId;
    }

    public String getNotationSystemId() {
        return notationSystemId;
    }

    public String getNotationPublicId() {
        return notationPublicId;
    }

    /**
     * Get the name of this notation
     * @return the name of the notation
     */

    public String getName() {
        return name;
    }

     /**
     * Check that the component is valid. A notation is always valid.
     *
     * @param compiler The schema compiler
     * @return true
     * @throws net.sf.saxon.type.SchemaException
     *          if the component is invalid
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Nothing in a notation can be invalid, so validation always succeeds.
        return true;
    }


    /**
     * Perform the fixup of this structure, marking it as fixed
     *
     * @param compiler The compiler object
     * @return true if the fixup is complete
     * @throws net.sf.saxon.type.SchemaException
     *          if the fixup fails
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Has no references to resolve, so it goes straight to the fixed-up status VALIDATED.
        setFixupStatus(SchemaComponent.VALIDATED);
        return true;
    }


    /**
     * Method to obtain an iterator over all the structures contained within this object.
     *
     * @return null, as a notation contains no structures
     */
    public Iterator getContainedComponents() {
        // Returns null, not an empty iterator, so callers must check for null.
        return null;
    }

    /**
     * Method to obtain an iterator over the objects whose fixup refers to this one
     *
     * @return null, as a notation has no such references
     */
    public Iterator getComponentReferences() {
        // Also returns null, not an empty iterator.
        return null;
    }


    /**
     * Method to serialize this structure to the serial output stream
     *
     * @param serializer A SchemaSerializer object to serialize this schema structure
     * @throws IOException If an error occurs
     */
    public void serialize(SchemaSerializer serializer) throws IOException {
        serializer.emitNameCode(fingerprint);
        // The public id is written before the system id, and either may be null if it was never
        // set.
        serializer.emitString(notationPublicId);
        serializer.emitString(notationSystemId);
    }

    public int getComponentTypeCode(){
        return SerializableSchemaComponent.NOTATION;
    }
}
