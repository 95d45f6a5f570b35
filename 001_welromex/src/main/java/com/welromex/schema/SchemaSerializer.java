package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.Value;

/**
 * Write a schema to a binary stream.
 * The schema is stored as a sequence of components. The components can reference one another
 * in any direction. Components that are referenced before they have been serialized are
 * queued and serialized later.
 *
 * First comes a set of blocks, one per component. Each component block starts with the component
 * index and a binary code representing the component type. The remainder of the block is
 * component-specific, as defined in the component itself.
 *
 * After all component blocks come the name codes that are used in the components, each
 * followed by its Clark name.
 */

public class SchemaSerializer {

    SchemaAwareConfiguration config;

    DataOutputStream out;

    /**
     * Components that have been referenced but not yet serialized.
     */
    List pendingComponents = new ArrayList(50);    // List of schema components
    /**
     * A map from pending components to the negative numbers allocated to them.
     */
    Map pendingComponentIndex = new HashMap(50);  // Map from SerializableSchemaComponent to Integer
    /**
     * A map from components which have been serialized to the index they were written with.
     */
    Map serializedComponents = new HashMap(200);  // Map from SerializableSchemaComponent to Integer
    /**
     * Counter used to allocate negative numbers for pending components.
     */
    int currentPendingComponentNumber = -1;

    /**
     * Map from namecodes to names. This collects all the name codes that appear in the
     * serialized file, so they can be output in a block at the end.
     */
    IntHashMap nameCodes = new IntHashMap();      // Map from int to String

    public SchemaSerializer(SchemaAwareConfiguration config, DataOutputStream out) {
        this.config = config;
        this.out = out;
    }

    /**
     * Serialize the master schema. First writes the component definitions, then the
     * name codes used within them together with their Clark names.
     *
     * @throws IOException
     */

    public void serialize() throws IOException {

        PreparedSchema master = config.getSuperSchema();

        // Indexes are handed out in category order: types, elements, attributes, model groups,
        // attribute groups, notations, then identity constraints. A reader sees the same order.
        int n = 0;      // count of components serialized; used as the component index

        Iterator iter = master.iterateTypes();
        while (iter.hasNext()) {
            SchemaType t = (SchemaType)iter.next();
            // Types that are not SerializableSchemaComponent are skipped and take no index.
            if (t instanceof SerializableSchemaComponent) {
                serializeComponent( (SerializableSchemaComponent) t, n++);
            }
        }

        iter = master.iterateElementDeclarations();
        while (iter.hasNext()) {
            ElementDecl decl = (ElementDecl)iter.next();
            serializeComponent( decl, n++);
        }

        iter = master.iterateAttributeDeclarations();
        while (iter.hasNext()) {
            AttributeDecl decl = (AttributeDecl)iter.next();
            serializeComponent( decl, n++);
        }

        iter = master.iterateModelGroups();
        while (iter.hasNext()) {
            ModelGroupDefinition decl = (ModelGroupDefinition)iter.next();
            serializeComponent( decl, n++);
        }

        iter = master.iterateAttributeGroups();
        while (iter.hasNext()) {
            AttributeGroupDecl decl = (AttributeGroupDecl)iter.next();
            serializeComponent( decl, n++);
        }

        iter = master.iterateNotations();
        while (iter.hasNext()) {
            Notation decl = (Notation)iter.next();
            serializeComponent( decl, n++);
        }

        iter = master.iterateIdentityConstraints();
        while (iter.hasNext()) {
            SerializableSchemaComponent decl = (SerializableSchemaComponent)iter.next();
            serializeComponent( decl, n++);
        }

        // Process any components that were referenced before being serialized.

        while (!pendingComponents.isEmpty()) {
            SerializableSchemaComponent c = (SerializableSchemaComponent)pendingComponents.get(0);
            serializeComponent(c, (Integer)pendingComponentIndex.get(c));
            pendingComponents.remove(0);
        }

        // Dump out all the nameCodes that appeared in some component above
        out.writeInt(nameCodes.size());
        IntIterator keys = nameCodes.keyIterator();
        while (keys.hasNext()) {
            int nc = keys.next();
            String name = (String)nameCodes.get(nc);
            out.writeInt(nc);
            out.writeChars(name);
        }
    }

    /**
     * Serialize one component
     * @param component the component to be serialized
     * @param number a component index assigned to the component. Not written if this
     *     component has already been serialized.
     */

    private void serializeComponent(SerializableSchemaComponent component, int number) throws IOException {
        // A component already written produces no second block, but its recorded number is
        // overwritten with the latest one passed in.
        if (serializedComponents.get(component)==null) {

            // Write out the index assigned to the component

            out.writeInt(number);
            int cat = component.getComponentTypeCode();

            // Write out the component type and kick off serialization

            out.writeInt(cat);
            component.serialize(this);
        }

        // Record that this component has been serialized (so future references are done by number)

        serializedComponents.put(component, new Integer(number));
    }

    /**
     * Called from serialize() implementations of components to serialize the name code
     **/

    public void emitNameCode(int nameCode) throws IOException {
        // Record the Clark name in the table called nameCodes, so it can be
        // serialized at the end of the file

        nameCodes.put(nameCode, config.getNamePool().getClarkName(nameCode));

        out.writeInt(nameCode);
    }

    public void emitBoolean(boolean b) throws IOException {
        out.writeBoolean(b);
    }

    public void emitString(String s) throws IOException {
        // An absent string (no default value, no disallowed namespace) is written as empty.
        out.writeChars(s == null ? "" : s);
    }

    public void emitListOfStrings(List strings) throws IOException {
        out.writeInt(strings.size());
        for (int i=0; i<strings.size(); i++) {
            out.writeChars((String)strings.get(i));
        }
    }

    /**
     * Nothing is written for a value.
     */
    public void emitValue(Value v) throws IOException {

    }

    public void emitInt(int i) throws IOException {
        out.writeInt(i);
    }

    /**
     * Emit a reference to another schema component. If the component has already been
     * serialized or queued, its number is written; otherwise it is queued with a newly
     * allocated negative number.
     */

    public void emitLink(Object f) throws IOException {
        // A link that resolves to a serialized or pending component writes that number. On the
        // first reference to a new component, the component is queued under a fresh negative
        // number (-1, -2, ...), but nothing is written to the stream for the link itself.
        if (f instanceof SerializableSchemaComponent) {
            Integer n = (Integer)serializedComponents.get(f);
            if (n!=null) {
                out.writeInt(n);
                return;
            }
            Integer p = (Integer)pendingComponentIndex.get(f);
            if (p !=null) {
                out.writeInt(p);
                return;
            }
            Integer i = new Integer(currentPendingComponentNumber--);
            pendingComponents.add(f);
            pendingComponentIndex.put(f, i);
            return;
        }
        // Anything that is not a serializable component cannot be linked.
        throw new UnsupportedOperationException(f.getClass().getName());
    }

    /**
     * The list length is written first, then one link per element. Every element must be a
     * SerializableSchemaComponent.
     */
    public void emitListOfLinks(List particles) throws IOException {
        out.writeInt(particles.size());
        for (int i=0; i<particles.size(); i++) {
            emitLink((SerializableSchemaComponent)particles.get(i));
        }
    }



}
