package com.welromex.schema;

import net.sf.saxon.type.SchemaComponent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.Err;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Cardinality;

/**
 * A compositor represents a compositor such as xs:sequence, xs:choice, or xs:all,
 * within a model group.
 */

public abstract class Compositor extends AbstractParticle implements UserSchemaComponent, Term {

    protected List contentModel;
    private List simplifiedContentModel;

    /**
     * Construct a compositor with an empty content model
     */

    public Compositor() {
        // The initial capacity of 20 is only a sizing hint; the list grows as needed.
        contentModel = new ArrayList(20);
    }

    /**
     * Add a particle to the content model of this compositor. Null particles and
     * particles with minOccurs and maxOccurs both zero are ignored.
     */

    public void addParticle(Particle child) {
        if (child == null) return;
        // A particle with maxOccurs 0 can never match, so it is left out of the model entirely.
        if (child.getMinOccurs()==0 && child.getMaxOccurs()==0) {
        	return;
        }
        contentModel.add(child);
    }

    /**
     * Set the content model associated with this compositor.
     * @param children A List of the child particles of this compositor
     */

    public void setContentModel(List children) {
        // The list is held as given, and an already built simplified model is not reset.
        this.contentModel = children;
    }

    /**
     * Ask whether this particle is redundant, for example, a sequence compositor with one child
     * @param parent The parent compositor (if any) of this particle
     * @return true if this particle is redundant
     */

    public boolean isPointless(Particle parent) {
        return false;
    }

    /**
     * Get an iterator over the child particles
     */

    public Iterator iterateParticles() {
        return contentModel.iterator();
    }

    /**
     * Get the list of child particles
     * @param simplified true if the simplified content model is required
     */

    public List getListOfParticles(boolean simplified) {
        return (simplified ? getSimplifiedContentModel() : contentModel);
    }

    /**
     * Get the length of the content model, that is, the number of child particles
     * contained within the compositor.
     */

    public int getContentModelSize() {
        return contentModel.size();
    }

    /**
     * Ask whether the child model is empty
     */

    public boolean isEmpty() {
        // Looks at the raw content model, not the simplified one.
        return (!iterateParticles().hasNext());
    }

    /**
      * Ask whether the child model includes at least one xs:all compositor at some
      * level of nesting
      * @return true if the determination is true
      * @param simplified Specify whether the simplified content model is to be used while checking for
      * the xs:all compositor
      */

    public boolean containsAll(boolean simplified) throws UnresolvedReferenceException {
        Iterator iter;
        if (simplified) {
            iter = getSimplifiedContentModel().iterator();
        } else {
            iter = contentModel.iterator();
        }
        while (iter.hasNext()) {
            Particle part = (Particle)iter.next();
            if (part instanceof AllCompositor) {
                return true;
            } else if (part instanceof Compositor) {
                // Checking is recursive through nested compositors and referenced groups.
                if (((Compositor)part).containsAll(simplified)) return true;
            } else if (part instanceof GroupReference) {
                if (((GroupReference)part).getGroup().containsAll(simplified)) return true;
            }
        }
        return false;
    }

    /**
    * Get the list of content model particles,
    * eliminating such redundancies as pointless sequence or choice
    * compositors, or group references occurring exactly once.
    */

    public List getSimplifiedContentModel() {
        // The simplified model is computed once and cached; later changes to contentModel are not
        // reflected.
        if (simplifiedContentModel==null) {
            simplifiedContentModel = new ArrayList(contentModel.size());
            for (int i=0; i<contentModel.size(); i++) {
                Particle part = (Particle)contentModel.get(i);
                // A group reference occurring exactly once is replaced in place by the group's own
                // simplified particles.
                if ((part instanceof GroupReference) && part.getMinOccurs() == 1 && part.getMaxOccurs() == 1) {
                    ModelGroupDefinition group = ((GroupReference)part).getGroup();
                    simplifiedContentModel.addAll(group.getSimplifiedContentModel());
                } else if (part.isPointless(this)) {
                    // The cast assumes only compositors answer true to isPointless.
                    simplifiedContentModel.addAll(((Compositor)part).getSimplifiedContentModel());
                } else {
                    simplifiedContentModel.add(part);
                }
            }
        }
        return simplifiedContentModel;
    }

    /**
    * Determine whether the compositor contains group references that may form cycles
    */

    public void lookForCycles(Stack stack, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // The stack holds the path of enclosing components so a nested group reference can detect
        // itself being reached again.
        stack.push(this);
        Iterator iter = iterateParticles();
        while (iter.hasNext()) {
            ((Particle)iter.next()).lookForCycles(stack, compiler);
        }
        stack.pop();
    }

    /**
    * Validate the compositor. Check that referenced groups are declared and valid; check that
    * no element name appears as an element with two different types; check that elements
    * in the substitution group of another element in the content model have the same type
    */

    public boolean validate(SchemaCompiler compiler) throws SchemaException, ValidationException {

        boolean ok = true;
        Iterator iter = iterateParticles();
        while (iter.hasNext()) {
            Particle part = (Particle)iter.next();
            if (part instanceof GroupReference) {
                GroupReference ref = (GroupReference)part;
                ref.tryToResolve(compiler);
                if (ref.isResolved()) {
                    ok &= ref.getGroup().validate(compiler);
                } else {
                    compiler.error("Group " +
                        compiler.getNamePool().getDisplayName((int)ref.getFingerprint()) +
                        " is referenced, but has not been declared", this);
                    // Status INCOMPLETE marks an unresolved group reference; status INVALID marks ordinary
                    // invalid content.
                    setValidationStatus(SchemaComponent.INCOMPLETE);
                    return false;
                }
            } else {
                ok &= part.validate(compiler);
            }
        }
        if (!ok) {
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }

        // Element declarations are collected across nested compositors, keyed by name fingerprint.
        IntHashMap elements = new IntHashMap(20);  // hash table of element declarations, keyed by name

        ok &= checkElements(elements, compiler);

        if (!ok) {
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }

        // Check any elements that are in the same substitution group as other elements have the same type

        iter = elements.valueIterator();
        while (iter.hasNext()) {
            ElementDecl element0 = (ElementDecl)iter.next();
            ElementDecl element = element0;
            // Walks up the substitution-group heads of each element, looking for a head that is
            // itself in this content model.
            while (true) {
                ElementDecl head = element.getSubstitutionGroupOwner();
                if (head == null) {
                    break;
                } else {
                    element = head;
                    int headName = head.getFingerprint();
                    // A fingerprint of -1 means the head has no usable name, so the walk stops.
                    if (headName == -1) {
                        break;
                    }

                    ElementDecl element2 = (ElementDecl)elements.get(headName);
                    if (element2 != null) {
                        // If the found head does not list this element as a member, the walk stops
                        // there.
                        if (element2.getSubstitutionGroupMembers().contains(element0)) {
                            if (!element0.getType().isSameType(element2.getType())) {
                                compiler.error("An element " +
                                    Err.wrap(element0.getDisplayName(), Err.ELEMENT) +
                                    " in the content model is in the substitution group of another element " +
                                    Err.wrap(element2.getDisplayName(), Err.ELEMENT) +
                                    " that is also in the content model, but has a different type",
                                    this);
                                setValidationStatus(SchemaComponent.INVALID);
                                return false;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }

        }

        return ok;

    }

    /**
     * Check that elements are not repeated with different types
     * @param table A hash table used to find duplicates
     * @param compiler The schema compiler (used for error reporting)
     * @return false if errors are found
     * @throws SchemaException
     */

    protected boolean checkElements(IntHashMap table, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {

        Iterator iter = iterateParticles();
        while (iter.hasNext()) {
            Particle part = (Particle)iter.next();
            if (part instanceof Compositor) {
                if (!((Compositor)part).checkElements(table, compiler)) {
                    return false;
                }
            }
            else if (part instanceof ElementParticle) {
                ElementDecl decl = ((ElementParticle)part).getDeclaration();
                if (decl == null) {
                    compiler.error("Unresolved reference to element " +
                        Err.wrap(compiler.getNamePool().getDisplayName(
                            (int)((ElementParticle)part).getNameCode()), Err.ELEMENT), this);
                    return false;
                }
                int fp = decl.getFingerprint();
                // The first declaration seen for a name is kept; later ones must have an equal
                // type.
                ElementDecl prevDecl = (ElementDecl)table.get(fp);
                if (prevDecl == null) {
                    table.put(fp, decl);
                } else if (!decl.getType().equals(prevDecl.getType())) {
                    compiler.error("Two elements with the same name " +
                        Err.wrap(decl.getDisplayName(), Err.ELEMENT) + " but different types appear in the content model", this);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * If a child particle of this compositor is an element particle with a given name,
     * return the type against which a child element with that name should be validated
     * @param name The name of the child particle in question
     * @return The type against which the child should be validated, or null if there is no element with the given
     * name
    */

    public SchemaType getElementParticleType(int name) {
        Iterator iter = iterateParticles();
        SchemaType t;
        while (iter.hasNext()) {
            Particle p = (Particle)iter.next();
            t = p.getElementParticleType(name);
            if (t!=null) return t;
        }
        return null;
    }

    /**
    * Get the cardinality of a child element particle matching a given name
    * @param name The fingerprint of the required element, which is assumed to appear as the name
     * of a child element particle
    * @return the combined cardinality of matching particles, multiplied by the cardinality of this compositor
    */

    public int getElementParticleCardinality(int name) throws SchemaException, ValidationException {
        Iterator iter = iterateParticles();
        int c = 0;
        while (iter.hasNext()) {
            Particle p = (Particle)iter.next();
            int cx = p.getElementParticleCardinality(name);
            if (cx==0) continue;
            // In a sequence the counts of matching particles add up, for example two single
            // occurrences give more than one; in choice or all the branches are alternatives, so
            // their cardinalities are unioned.
            if (this instanceof SequenceCompositor)
                c = Cardinality.sum(c, cx);
            else
                c = Cardinality.union(c, cx);
        }
        // The combined result is then scaled by this compositor's own occurrence range.
        int e = computeParticleCardinality(getMinOccurs(), getMaxOccurs());
        return Cardinality.multiply(c, e);
    }


    /**
    * Save a set of all the element declarations that appear as children of this compositor
    */

    public void gatherAllPermittedElements(IntHashSet result) throws SchemaException, ValidationException {
        Iterator iter = iterateParticles();
        while (iter.hasNext()) {
            ((Particle)iter.next()).gatherAllPermittedElements(result);
        }
    }

    /**
     * Compile the compositor by compiling each of its child particles
     * @param compiler the schema compiler
     * @throws SchemaException
     */

    public void compile(SchemaCompiler compiler) throws SchemaException, ValidationException {

        // Compile the content model of each child particle

        for (Iterator iter = iterateParticles(); iter.hasNext(); ) {
            ((Particle)iter.next()).compile(compiler);
        }

    }

    /**
    * Resolve references to things like types and schema components
    */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        if (getFixupStatus() == SchemaComponent.UNVALIDATED) {

            // Status VALIDATING is set before recursing so that reaching this compositor again during fixup
            // does not recurse a second time.
            setFixupStatus(SchemaComponent.VALIDATING);

            Iterator iter = contentModel.iterator();
            while (iter.hasNext()) {
              ((Particle)iter.next()).fixup(compiler);
            }

            lookForCycles(new Stack(), compiler);
        }
        // Status VALIDATED marks fixup as complete, and is set even when fixup had already run.
        setFixupStatus(SchemaComponent.VALIDATED);
        return true;
    }

    public Term getTerm() {
        return this;
    }

}
