/*
 * Defines what SchemaSerializer needs from a component: a type code, written right after the
 * component index, and a body the component writes itself through the serializer's emit methods.
 */
package com.welromex.schema;

import java.io.IOException;

public interface SerializableSchemaComponent {

    /**
     * Distinct kind codes from 0 to 21, written after each component index.
     */
    public static final int ELEMENT_DECL = 0;
    public static final int ATTRIBUTE_DECL = 1;
    public static final int COMPLEX_TYPE = 2;
    public static final int ATOMIC_TYPE = 3;
    public static final int LIST_TYPE = 4;
    public static final int UNION_TYPE = 5;
    public static final int FACET = 6;
    public static final int ATTRIBUTE_GROUP = 7;
    public static final int ATTRIBUTE_GROUP_REF = 8;
    public static final int ATTRIBUTE_USE = 9;
    public static final int ELEMENT_PARTICLE = 10;
    public static final int ELEMENT_WILDCARD = 11;
    public static final int ATTRIBUTE_WILDCARD = 12;
    public static final int ALL_COMPOSITOR = 13;
    public static final int CHOICE_COMPOSITOR = 14;
    public static final int SEQUENCE_COMPOSITOR = 15;
    public static final int MODEL_GROUP = 16;
    public static final int MODEL_GROUP_REF = 17;
    public static final int KEY = 18;
    public static final int UNIQUE = 19;
    public static final int KEYREF = 20;
    public static final int NOTATION = 21;


    /**
     * Write only the component-specific body; references to other components should go through
     * emitLink so that unwritten ones are queued.
     */
    public void serialize(SchemaSerializer out) throws IOException;

    public int getComponentTypeCode();
}
