package com.welromex.schema;

import java.io.IOException;

import net.sf.saxon.type.SchemaException;

/**
 * A <b>unique</b> element in the schema
 */

public class Unique extends IdentityConstraint {

    /**
     * Construct the component
     */

    public Unique(String qName) throws SchemaException {
        super(qName);
    }

    /**
     * Serialize a schema component, that is, write the binary data defining a particular object to a stream in learnable
     * format.
     * <p/>
     * The data is preceded by a format code that indicates the object's type and version, so only the object- defining
     * data is expected to be written.
     *
     * @param out the stream to which the data is to be written.
     */

    public void serialize(SchemaSerializer out) throws IOException {
        // Only the fingerprint is written here, whereas UserListType writes a full nameCode.
        out.emitNameCode(getFingerprint());
    }

    /**
     * Get a code identifying the kind of component, as required by the SchemaComponent interface.
     */
    public int getComponentTypeCode() {
        // A fixed code for this kind of component; each subclass returns its own value, and
        // UserListType uses 4.
        return SerializableSchemaComponent.UNIQUE;
    }


}
