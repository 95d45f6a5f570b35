package com.welromex.schema;

import com.welromex.sdoc.SimpleTypeDefinition;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Err;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * In accordance with the W3C model, a prepared schema
 * holds schema components for one target namespace. The components held in a PreparedSchema are
 * at their lowest form, in that (unlike the W3C model) they do not necessarily include all
 * indirectly used components.
 *
 * <p>A schema may be made up from a number of source documents. Once the PreparedSchema has
 * been validated and added to the Configuration, it must not be modified.</p>
 *
 */


public class PreparedSchema extends SchemaStructure {

    private SchemaAwareConfiguration config;

    // Schema components:

    private IntHashMap attributes = null;
    private IntHashMap attributeGroups = null;
    private IntHashMap groups = null;
    private IntHashMap types = null;
    private IntHashMap anonymousTypes = null;  // Saxon-added extension
    private IntHashMap elements = null;
    private IntHashMap identityConstraints;
    private IntHashMap notations;

    private String schemaLocation = null;
    private String targetNamespace = "";
    private String version = null;

    private NamePool namePool;

    private transient List components;      // a list containing all components of the schema, used temporarily during preparation


    protected PreparedSchema() {}

    /**
     * Create a new (empty) PreparedSchema and allocate memory for its contents
     */

    public PreparedSchema(SchemaAwareConfiguration config) {
        namePool = config.getNamePool();
        this.config = config;

        attributes = new IntHashMap(10);
        attributeGroups = new IntHashMap(20);
        groups = new IntHashMap(20);
        types = new IntHashMap(100);
        elements = new IntHashMap(100);
        anonymousTypes = new IntHashMap(100);
    }

    public void setConfiguration(SchemaAwareConfiguration config) {
        this.config = config;
    }

    public SchemaAwareConfiguration getConfiguration() {
        return config;
    }

    /**
     * Add a component to the schema. Components are added to this list during the parsing of the schema,
     * in order to pick up any schema definition errors detected at that stage. Before the schema is added to
     * the Configuration, the list of components is examined to check that all references to the component
     * (e.g. references to a named type) are fulfilled.
     * @param component the schema component to be added. Adding the same component more than once has no effect.
     */

    public void addComponent(UserSchemaComponent component) {
        if (components == null) {
            components = new ArrayList(20);
        }
        // contains() uses equals(), so re-adding a component already in the list has no effect.
        if (!components.contains(component)) {
            components.add(component);
        }
    }

    /**
     * Fix up references to components, including checking that references are correct
     * @throws net.sf.saxon.type.SchemaException
     */

    private void fixupComponentReferences(SchemaCompiler compiler) throws SchemaException {

        int e = 0;
        if (components != null) {
            for (int i=0; i<components.size(); i++) {
                UserSchemaComponent s = (UserSchemaComponent)components.get(i);
                try {
                    // A false result from fixup() counts as an error just as an exception does, so
                    // every component is checked before the whole schema is rejected.
                    if (!s.fixup(compiler)) e++;
                } catch (SchemaException err) {
                    e++;
                    try {
                        compiler.getErrorListener().fatalError(err);
                    } catch (TransformerException ter) {
                        // If the error listener itself throws, the original schema error is
                        // rethrown and the remaining components are not checked.
                        throw err;
                    }
                }
            }
            // Individual errors have already gone to the error listener; this exception only
            // signals overall failure.
            if (e > 0) {
                throw new SchemaException("Errors were found in the schema");
            }
        }
    }

    public AttributeDecl getAttributeDecl(int attributeFingerprint) {
        return (AttributeDecl) attributes.get(attributeFingerprint);
    }

    public Iterator iterateAttributeDeclarations() {
        return attributes.valueIterator();
    }

    public void addAttribute(AttributeDecl attr) {
        attributes.put(attr.getFingerprint(), attr);
        addComponent(attr);
    }

    public AttributeGroupDecl getAttributeGroup(int attributeGroupFingerprint) {
        return (AttributeGroupDecl) attributeGroups.get(attributeGroupFingerprint);
    }

    public Iterator iterateAttributeGroups() {
        return attributeGroups.valueIterator();
    }

    public void addAttributeGroup(AttributeGroupDecl attributeGroup) {
        attributeGroups.put(attributeGroup.getFingerprint(), attributeGroup);
        addComponent(attributeGroup);
    }

    public ModelGroupDefinition getGroup(int groupFingerprint) {
        return (ModelGroupDefinition) groups.get(groupFingerprint);
    }

    public Iterator iterateModelGroups() {
        return groups.valueIterator();
    }

    public void addGroup(ModelGroupDefinition group) {
        groups.put(group.getFingerprint(), group);
        addComponent(group);
    }

    public SchemaType getSchemaType(int typeFingerprint) {
        // first check for the commonest case (most of the built-in types)
        if (typeFingerprint < 1024) {
            SchemaType type = BuiltInType.getSchemaType(typeFingerprint);
            if (type!=null) {
                return type;
            }
        }
        return (SchemaType) types.get(typeFingerprint);
    }

    /**
     * Get a built-in or user-defined simple type
     * @param typeFingerprint the name code identifying the known type in the NamePool
     * @return the schema type if found, or null if not found
     */

    public SimpleType getSimpleType(int typeFingerprint) {
        SchemaType type = getSchemaType(typeFingerprint);
        if (type instanceof SimpleType) {
            return (SimpleType)type;
        } else {
            return null;
        }
    }

    /**
     * Returns an iterator over all the named types defined in this PreparedSchema.
     * @return an Iterator whose items are of type SchemaType which returns all the
     * named types in this schema.
     */

    public Iterator iterateTypes() {
        return types.valueIterator();
    }

    /**
     * Add a named type to the schema
     * @param type the type to be added
     */

    public void addType(SchemaType type) {
        int fp = type.getFingerprint();
        types.put(fp, type);
        if (type instanceof UserSchemaComponent) {
            addComponent((UserSchemaComponent)type);
        }
    }

    /**
     * Add anonymous type to the schema
     * @param type the type to be added
     */

    public void addAnonymousType(SchemaType type) {
        anonymousTypes.put(type.getFingerprint(), type);
    }

    /**
     * Get a built-in, named or anonymous type
     * @param typeFingerprint the fingerprint identifying the type in the NamePool
     * @return the schema type object if found, or null if not found
     */

    public SchemaType getType(int typeFingerprint) {
        SchemaType type = getSchemaType(typeFingerprint);
        if (type==null) {
            // Anonymous types are searched only after built-in and named types, so a named type
            // with the same fingerprint takes precedence.
            type = (SchemaTypeImpl) anonymousTypes.get(typeFingerprint);
        }

        return type;
    }

    /**
     * Add an element declaration to the schema.
     *
     * @param elem       the ElementDecl object representing details of the element
     *                   declaration.
     */

    public void addElementDecl(ElementDecl elem) throws SchemaException {
        elements.put(elem.getFingerprint(), elem);
        addComponent(elem);
    }

    public ElementDecl getElementDecl(int elementFingerprint) {
        return (ElementDecl) elements.get(elementFingerprint);
    }

    public Iterator iterateElementDeclarations() {
        return elements.valueIterator();
    }

    public void addNotation(Notation n) throws SchemaException {
        if (notations==null) {
            notations = new IntHashMap(20);
        }
        notations.put(n.getFingerprint(), n);
        addComponent(n);
    }

    public Notation getNotation(int fingerprint) {
        return (notations==null ? null : (Notation)notations.get(fingerprint));
    }

    public Iterator iterateNotations() {
        return notations==null ?
                Collections.EMPTY_LIST.iterator() :
                notations.valueIterator();
    }

    public void addSimpleType(SimpleTypeDefinition decl) throws SchemaException {
        int fingerprint = decl.getFingerprint();
        types.put(fingerprint, decl);
        addComponent(decl);
    }

    public void addIdentityConstraint(IdentityConstraint ic) {
        if (identityConstraints == null) {
            identityConstraints = new IntHashMap(20);
        }
        identityConstraints.put(ic.getFingerprint(), ic);
        addComponent(ic);
    }

    public IdentityConstraint getIdentityConstraint(int fingerprint) {
        return identityConstraints==null ? null : (IdentityConstraint)identityConstraints.get(fingerprint);
    }

    public Iterator iterateIdentityConstraints() {
        return identityConstraints==null ?
                Collections.EMPTY_LIST.iterator() :
                identityConstraints.valueIterator();
    }

    // Schema document attributes

    public String getTargetNamespace() {
        return targetNamespace;
    }

    public String getVersion() {
        return version;
    }

    public NamePool getNamePool() {
        return namePool;
    }

    public String getSchemaLocation() {
        return schemaLocation;
    }

    public void setSchemaLocation(String s) {
        schemaLocation = s;
    }

    public void setTargetNamespace(String s) {
        // A null namespace is stored as "", so getTargetNamespace() never returns null and merge()
        // can compare namespaces with equals().
        if (s == null) s = "";
        targetNamespace = s.trim();
    }

    public void setVersion(String s) {
        version = s;
    }

    /**
     * Copy the contents of this PreparedSchema to another PreparedSchema,
     * reporting duplicate or conflicting definitions to the compiler.
     */

    public void copyTo(PreparedSchema target, SchemaCompiler compiler) throws SchemaException {


        IntIterator it = types.keyIterator();
        while (it.hasNext()) {
            int type = it.next();
            SchemaType st2 = (SchemaType)types.get(type);
            SchemaType st1 = target.getSchemaType(st2.getFingerprint());
            // A type that is new in the target needs no check and is simply added below.
            if (st1==null) {
                // no action
            } else if (st2.isSameType(st1)) {
                // The same type seen again is only an error if its namespace is sealed, meaning it
                // has already been used.
                if (config.isSealedNamespace(config.getNamePool().getURI(st2.getFingerprint()))) {
                    // might be the same schema loaded twice
                    compiler.error("Cannot modify type " + st2.getDescription() +
                            " as it has already been used",
                            (st2 instanceof SourceLocator ? (SourceLocator)st2 : null));
                }
            } else {
                String locatorMessage = "";
                if (st1 instanceof SourceLocator) {
                    locatorMessage = " - previously defined on line " +
                                ((SourceLocator)st1).getLineNumber() +
                                " of " + ((SourceLocator)st1).getSystemId();
                }
                compiler.error("Duplicate type " + Err.wrap(st2.getDisplayName()) +
                        locatorMessage,
                        (st2 instanceof SourceLocator ? (SourceLocator)st2 : null));
            }
            // The type is copied even after an error, so the target's entry is overwritten by this
            // schema's definition.
            target.addType(st2);
        }

        Iterator it2 = anonymousTypes.valueIterator();
        while (it2.hasNext()) {
            SchemaTypeImpl st2 = (SchemaTypeImpl)it2.next();
            SchemaType st1 = target.getSchemaType(st2.getFingerprint());
            if (st1 != null && !st2.isSameType(st1)) {
                String locatorMessage = "";
                if (st1 instanceof SourceLocator) {
                    locatorMessage = " - also defined on line " +
                                ((SourceLocator)st1).getLineNumber() + " of " +
                                (((SourceLocator)st1).getSystemId().equals(st2.getSystemId()) ?
                                "same document" :
                                ((SourceLocator)st1).getSystemId());
                }
                compiler.error("Duplicate type " + Err.wrap(st2.getLocalName()) +
                        locatorMessage,
                        (st2 instanceof SourceLocator ? (SourceLocator)st2 : null) );
            }
            target.addAnonymousType(st2);
        }

        it2 = elements.valueIterator();
        while (it2.hasNext()) {
            ElementDecl e2 = (ElementDecl)it2.next();
            ElementDecl e1 = target.getElementDecl(e2.getFingerprint());
            if (e1 !=null && !e1.isSameDeclaration(e2)) {
                compiler.error("Duplicate element declaration " + Err.wrap(e2.getDisplayName(), Err.ELEMENT) +
                        " - also defined on line " + e1.getLineNumber() + " of " + e1.getSystemId(),
                            e2);
            }
            target.addElementDecl(e2);
        }

        it2 = attributes.valueIterator();
        while (it2.hasNext()) {
            AttributeDecl a2 = (AttributeDecl)it2.next();
            AttributeDecl a1 = target.getAttributeDecl(a2.getFingerprint());
            if (a1 != null && !a1.isSameDeclaration(a2)) {
                compiler.error("Duplicate attribute declaration " + Err.wrap(a2.getDisplayName()) +
                        " - also defined on line " + a1.getLineNumber() + " of " + a1.getSystemId(),
                            a2);
            }
            target.addAttribute(a2);
        }

        it2 = groups.valueIterator();
        while (it2.hasNext()) {
            ModelGroupDefinition g2 = (ModelGroupDefinition)it2.next();
            ModelGroupDefinition g1 = target.getGroup(g2.getFingerprint());
            if (g1 != null && !g1.isSameGroup(g2)) {
                compiler.error("Duplicate group declaration " + Err.wrap(g2.getName()) +
                        " - also defined on line " + g1.getLineNumber() + " of " +
                         (g1.getSystemId().equals(g2.getSystemId()) ?
                                 "same document" : g1.getSystemId()),
                            g2);
            }
            target.addGroup(g2);
        }

        it2 = attributeGroups.valueIterator();
        while (it2.hasNext()) {
            AttributeGroupDecl g2 = (AttributeGroupDecl)it2.next();
            AttributeGroupDecl g1 = target.getAttributeGroup(g2.getFingerprint());
            if (g1 != null && !g1.isSameDeclaration(g2)) {
                compiler.error("Duplicate attribute group declaration " + Err.wrap(g2.getDisplayName()) +
                        " - also defined on line " + g1.getLineNumber() + " of " +
                         (g1.getSystemId().equals(g2.getSystemId()) ?
                                 "same document" : g1.getSystemId()),
                            g2);
            }
            target.addAttributeGroup(g2);
        }

        if (notations != null) {
            it2 = notations.valueIterator();
            while (it2.hasNext()) {
                Notation n2 = (Notation)it2.next();
                Notation n1 = target.getNotation(n2.getFingerprint());
                // Notations and identity constraints are compared by object identity, while the
                // other kinds use isSame... checks.
                if (n1 != null && n1 != n2) {
                    compiler.error("Duplicate notation declaration " + Err.wrap(n2.getName()) +
                            " - also defined on line " + n1.getLineNumber() + " of " +
                             (n1.getSystemId().equals(n2.getSystemId()) ?
                                     "same document" : n1.getSystemId()),
                                n2);
                }
                target.addNotation(n2);
            }
        }

        if (identityConstraints != null) {
            it2 = identityConstraints.valueIterator();
            while (it2.hasNext()) {
                IdentityConstraint ic2 = (IdentityConstraint)it2.next();
                IdentityConstraint ic1 = target.getIdentityConstraint(ic2.getFingerprint());
                if (ic1 != null && ic1 != ic2) {
                    compiler.error("Duplicate identity constraint name " + Err.wrap(ic2.getName()) +
                            " - also defined on line " + ic1.getLineNumber() + " of " +
                             (ic1.getSystemId().equals(ic2.getSystemId()) ?
                                     "same document" : ic1.getSystemId()),
                                ic2);
                }
                target.addIdentityConstraint(ic2);
            }
        }
        // Components are copied too, so the target's later validate() also fixes up and checks
        // what came from this schema.
        if (components != null) {
            for (int i=0; i<components.size(); i++) {
                target.addComponent((UserSchemaComponent)components.get(i));
            }
        }

    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException, ValidationException {
        boolean ok = true;

        // Fixup must come first: substitution groups and type checks below depend on resolved
        // references.
        fixupComponentReferences(compiler);


        // Now, for all element declarations, fix up substitution groups, which can only be done
        // once the element declaration has type information

        for (Iterator e=elements.valueIterator(); e.hasNext();) {
            ElementDecl elem = (ElementDecl)e.next();
            elem.fixupSubstitutionGroup(this, compiler);
        }

        // Now perform type checking on all the schema components

        if (components != null) {
            for (Iterator c=components.iterator(); c.hasNext();) {
                UserSchemaComponent component = (UserSchemaComponent)c.next();
                // Validation continues after a failure so every error is reported, but ok stays
                // false once any component fails.
                ok &= component.validate(compiler);
                // Once a simple type definition validates, its compiled UserSimpleType replaces
                // the definition in the types map.
                if (ok && component instanceof SimpleTypeDefinition) {
                    UserSimpleType st = ((SimpleTypeDefinition)component).getSimpleType();
                    int fp = st.getFingerprint();
                    types.put(fp, st);
                }
            }
        }

        if (ok) {
            compiler.typeCheckIdentityConstraints();
        }
        // The component list is only needed during preparation and is released whether or not
        // validation succeeded.
        components = null;
        // The schema is registered with the configuration only on success; after that it must not
        // be modified.
        if (ok) {

            // This makes the schema available for use

            config.addSchema(this);
        }

        return ok;

    }

    public static SchemaComponent validateReference(ComponentReference ref, SchemaCompiler compiler) throws SchemaException {
        ref.tryToResolve(compiler);
        if (ref.isResolved()) {
            return ref.getTarget();
        } else {
            String kind = SymbolSpace.getSymbolSpaceName(ref.getSymbolSpace());
            String localName = compiler.getNamePool().getDisplayName(ref.getFingerprint());
            // An unresolved reference is reported to the compiler and null is returned, so callers
            // must allow for a null target.
            compiler.error("The " + kind + " " + Err.wrap(localName) + " is referenced, but has not been declared",
                    ref);
            return null;
        }
    }

    /**
     * Combine two schemas into a new schema, returning the new PreparedSchema. The schemas to be combined must share
     * the same SchemaAwareConfiguration, and they must have the same target namespace.
     * In the case of symbol clashes caused by the same component being defined in the two schemas, the components
     * in both schemas must have the same identity.
     * @param s1 the first schema to be combined
     * @param s2 the second schema to be combined
     * @return a new PreparedSchema containing all the components from the two supplied schemas, if this is possible
     * @throws net.sf.saxon.type.SchemaException - for example, if the two schemas have different target namespace, or
     * if the same component is present in both schemas but the definition of the component differs.
     */

    public static PreparedSchema merge(PreparedSchema s1, PreparedSchema s2) throws SchemaException {
        // The configurations are compared by identity, because fingerprints are only meaningful
        // within one name pool.
        if (s1.config != s2.config) {
            throw new SchemaException("The two schemas to be merged must use the same SchemaAwareConfiguration");
        }
        if (!s1.targetNamespace.equals(s2.targetNamespace)) {
            throw new SchemaException("The two schemas to be merged must have the same target namespace");
        }
        NamePool pool = s1.config.getNamePool();
        PreparedSchema target = new PreparedSchema(s1.config);
        target.targetNamespace = s1.targetNamespace;
        target.attributes = combine(s1.attributes, s2.attributes, pool);
        target.attributeGroups = combine(s1.attributeGroups, s2.attributeGroups, pool);
        target.groups = combine(s1.groups, s2.groups, pool);
        target.types = combine(s1.types, s2.types, pool);
        target.anonymousTypes = combine(s1.anonymousTypes, s2.anonymousTypes, pool);
        target.elements = combine(s1.elements, s2.elements, pool);
        target.notations = combine(s1.notations, s2.notations, pool);
        target.identityConstraints = combine(s1.identityConstraints, s2.identityConstraints, pool);
        // This fails with a NullPointerException if either schema has no component list, for
        // instance after validate() has cleared it.
        target.components = new ArrayList(s1.components.size() + s2.components.size());
        target.components.addAll(s1.components);
        target.components.addAll(s2.components);
        return target;
    }

    private static IntHashMap combine(IntHashMap h1, IntHashMap h2, NamePool pool) throws SchemaException {
        // When one map is null the other is returned as it is, without a copy, so the merged
        // schema shares that map with its source.
        if (h1 == null) {
            return h2;
        }
        if (h2 == null) {
            return h1;
        }
        IntHashMap h = new IntHashMap(h1.size() + h2.size());
        IntIterator i1 = h1.keyIterator();
        while (i1.hasNext()) {
            int key = i1.next();
            Object o1 = h1.get(key);
            Object o2 = h2.get(key);
            // A key present in both maps is only accepted when it maps to the same object; equal
            // but distinct components are rejected.
            if (o2 != null && o2 != o1) {
                throw new SchemaException("Schema component " + pool.getDisplayName(key) +
                        " is defined in more than one schema document");
            }
            h.put(key, o1);
        }
        IntIterator i2 = h2.keyIterator();
        while (i2.hasNext()) {
            int key = i2.next();
            // Keys shared with h1 are overwritten with the same object, because identical objects
            // are the only allowed clash.
            h.put(key, h2.get(key));
        }
        return h;
    }



}
