package com.welromex.schema;

import java.io.IOException;

import net.sf.saxon.type.SchemaException;

/**
 * A key constraint; everything beyond the name and the component type code comes from
 * IdentityConstraint.
 */
public class Key extends IdentityConstraint {

    public Key(String name) throws SchemaException {
        super(name);
    }


     /**
     * Method to serialize this structure to the serial output stream
     *
     * @param serializer A SchemaSerializer object to serialize this schema structure
     * @throws IOException If an error occurs
     */
    public void serialize(SchemaSerializer serializer) throws IOException {
        // Only the fingerprint of the key name is written; nothing else about the key is
        // serialized here.
        serializer.emitNameCode(getFingerprint());
    }

    public int getComponentTypeCode(){
        return SerializableSchemaComponent.KEY;
    }

}
