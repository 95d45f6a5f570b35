package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.io.Serializable;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
* Base class for schema components, recording their location and their
* fixup and validation status.
*/


public abstract class SchemaStructure implements Serializable, SourceLocator {

    private String systemId;
    private int lineNumber;
    /**
     * Fixup and validation status both start at 0. Their other values are set by callers through
     * the setters.
     */
    private int fixupStatus = 0;
    private int validationStatus = 0;
    private PreparedSchema schema;
    private SchemaAwareConfiguration config;

    /**
    * Get the system ID of this structure
    */

    public String getSystemId() {
        return systemId;
    }

    public String getPublicId() {
        return null;
    }

    /**
    * Get the line number of this structure
    */

    public int getLineNumber() {
        return lineNumber;
    }

    /**
    * Get the column number of this structure
    */

    public int getColumnNumber() {
        // Column positions are not recorded, so -1 is always reported as unknown.
        return -1;
    }

    /**
    * Set the system ID and line number of this structure from a location
    */

    public void setLocator(SourceLocator locator) {
        // Only the system ID and line are copied; the locator is not kept.
        systemId = locator.getSystemId();
        lineNumber = locator.getLineNumber();
    }

    /**
     * Set the system ID.
     *
     * @param systemId the system ID
     */

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    /**
     * Set the line number of this structure.
     * @param lineNumber the line number
     */

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    /**
    * Get validation status
    */

    public int getValidationStatus() {
        return validationStatus;
    }

    /**
    * Set validation status
    */

    public void setValidationStatus(int status) {
        validationStatus = status;
    }

    /**
    * Get the fixup status
    */

    public int getFixupStatus() {
        return fixupStatus;
    }

    /**
    * Set the fixup status
    */

    public void setFixupStatus(int status) {
        fixupStatus = status;
    }

    /////////////////////////////////////////////////////////////////////
    // Handle the potential cycles
    /////////////////////////////////////////////////////////////////////

    /**
    * Check that there is no reference back to the current object.
    * The default implementation does nothing.
    * @param showing the stack of components currently being examined
    * @param compiler the schema compiler
    */

    public void lookForCycles(Stack showing, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
    }

    /////////////////////////////////////////////////////////////////////
    // Miscellaneous
    /////////////////////////////////////////////////////////////////////

    public void setConfiguration(SchemaAwareConfiguration config) {
        this.config = config;
    }

    public SchemaAwareConfiguration getConfiguration() {
        return config;
    }

}
