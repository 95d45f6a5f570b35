/*
 * Holds a schema complex type that setters build up, then resolves, checks and compiles it. fixup
 * resolves the references to the base type, the simple content type, attribute uses, attribute
 * groups and the particle. validate calls fixup, validates the base type first, checks the
 * derivation rules and restriction subsumption, and calls compile only if every check passes.
 * compile turns the effective particle into a determinized finite state machine whose initial
 * state is exposed by getInitialState; for an extension, the effective particle is the base
 * content followed by this type's own. The combined attribute group and the machine are cached in
 * fields, and only recompile clears the machine.
 */
package com.welromex.schema;

import net.sf.saxon.type.SchemaComponent;
import com.welromex.fsa.AutomatonState;
import com.welromex.fsa.FiniteStateMachine;
import com.welromex.fsa.NonDeterminizedState;
import com.welromex.sdoc.SimpleTypeDefinition;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import javax.xml.transform.SourceLocator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.EmptyIterator;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

/**
 * A <b>UserComplexType</b> is a complex type defined in a schema: its attributes, its content
 * (a content model compiled into a finite state machine, or simple content) and its derivation
 * from a base type.
 */

public class UserComplexType extends SchemaTypeImpl implements ComplexType, UserSchemaComponent {

    /**
     * Holds only the attribute uses declared on this type; the base type's uses are merged in
     * getCombinedAttributeGroup.
     */
    private List attributeUses = new ArrayList(10);
    private List attributeGroupReferences = new ArrayList(5);
    private AttributeWildcard anyAttribute = null;
    private Particle particle = null;
    private boolean mixed = false;
    private boolean isAbstract = false;
    private int block = 0;
    private boolean restriction = false;
    private boolean complexContent = false;
    private boolean simpleContent = false;
    private TypeReference simpleContentTypeReference = null;
    private boolean saxonDebug = false;
    /**
     * True only while validate recurses into the base type. Reaching this type again in state
     * VALIDATING with the flag set means the base chain leads back here, for example A extends B
     * extends A. Reaching it with the flag clear means a reference from inside a content model,
     * which is allowed.
     */
    private transient boolean checkingBase = false;
    /**
     * Built lazily on the first call and never reset, so attribute uses added afterwards are not
     * reflected in it.
     */
    private AttributeGroupDecl combinedAttributeGroup = null;
    /**
     * Stays null until compile succeeds, and for types with simple content.
     */
    private FiniteStateMachine machine = null;
    /**
     * Set while compile runs, so that compiling the particle's element types can reach this type
     * again without recursing.
     */
    private boolean compiling = false;

    public UserComplexType(PreparedSchema schema, SourceLocator locator) {
        setConfiguration(schema.getConfiguration());
        setNamePool(schema.getConfiguration().getNamePool());
        setLocator(locator);
    }

    // Building the type

    public void addAttributeUse(AttributeUse use) {
        attributeUses.add(use);
    }

    public void addAttributeGroupReference(AttributeGroupReference ref) {
        attributeGroupReferences.add(ref);
    }

    public void setAnyAttribute(AttributeWildcard wildcard) {
        anyAttribute = wildcard;
    }

    public void setParticle(Particle particle) {
        this.particle = particle;
    }

    public void setMixed(boolean mixed) {
        this.mixed = mixed;
    }

    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    public void setBlock(int block) {
        this.block = block;
    }

    public int getBlock() {
        return block;
    }

    public void setRestriction(boolean restriction) {
        this.restriction = restriction;
    }

    public void setComplexContent(boolean complexContent) {
        this.complexContent = complexContent;
    }

    public void setSimpleContent(boolean simpleContent) {
        this.simpleContent = simpleContent;
    }

    public void setSimpleContentTypeReference(TypeReference ref) {
        simpleContentTypeReference = ref;
    }

    public TypeReference getSimpleContentTypeReference() {
        return simpleContentTypeReference;
    }

    public void setSaxonDebug(boolean debug) {
        saxonDebug = debug;
    }

    // Properties of the type

    public String getName() {
        return getLocalName();
    }

    /**
     * A name code of -1 marks an anonymous type, which has no target namespace.
     */
    public String getTargetNamespace() {
        return getNameCode() == -1 ? null : getNamePool().getURI(getNameCode());
    }

    public boolean isSimpleType() {
        return false;
    }

    public boolean isAtomicType() {
        return false;
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    public boolean isComplexContent() {
        // Answered from the simpleContent flag alone.
        return !simpleContent;
    }

    public boolean isSimpleContent() {
        return simpleContent;
    }

    public boolean isRestricted() {
        // True when the setter flagged the type as a restriction or when the derivation method
        // says so.
        return restriction || getDerivationMethod() == SchemaType.DERIVATION_RESTRICTION;
    }

    public boolean isMixedContent() {
        return mixed;
    }

    /**
     * Get the particle of the content model, including for an extension the content model of
     * the base type, which comes first
     */

    private Particle getEffectiveParticle() {
        if (simpleContent) {
            return null;
        }
        if (getDerivationMethod() == SchemaType.DERIVATION_EXTENSION && getBaseTypeReference() != null
                && getBaseTypeReference().isResolved() && getBaseType() instanceof UserComplexType) {
            Particle base = ((UserComplexType)getBaseType()).getEffectiveParticle();
            if (base == null || isEmptyParticle(base)) {
                return particle;
            }
            if (particle == null || isEmptyParticle(particle)) {
                return base;
            }
            SequenceCompositor seq = new SequenceCompositor();
            seq.setLocator(this);
            seq.addParticle(base);
            seq.addParticle(particle);
            return seq;
        }
        return particle;
    }

    private static boolean isEmptyParticle(Particle p) {
        // A particle counts as empty when it can occur zero times at most, or when it is a
        // compositor with no particles.
        return p.getMaxOccurs() == 0 || (p instanceof Compositor && ((Compositor)p).isEmpty());
    }

    public boolean isEmptyContent() {
        if (simpleContent) {
            return false;
        }
        Particle p = getEffectiveParticle();
        return p == null || isEmptyParticle(p);
    }

    public boolean isAllContent() {
        Particle p = getEffectiveParticle();
        return p != null && p.getTerm() instanceof AllCompositor;
    }

    public AllCompositor getAllCompositor() {
        Particle p = getEffectiveParticle();
        return (p != null && p.getTerm() instanceof AllCompositor) ? (AllCompositor)p.getTerm() : null;
    }

    /**
     * A type without a particle counts as emptiable.
     */
    public boolean isEmptiable() throws SchemaException {
        Particle p = getEffectiveParticle();
        return p == null || p.isEmptiable();
    }

    /**
     * Get the simple type of the content of a type with simple content
     */

    public SimpleType getSimpleContentType() {
        if (!simpleContent) {
            return null;
        }
        SchemaType st;
        // An explicit simple-content type reference takes precedence over the base type.
        if (simpleContentTypeReference != null) {
            st = (SchemaType)simpleContentTypeReference.getTarget();
        } else {
            st = getBaseType();
        }
        // A definition wrapper is replaced by the simple type it holds; if the result is a complex
        // type, its own simple content type is used, recursively.
        if (st instanceof SimpleTypeDefinition && ((SimpleTypeDefinition)st).getSimpleType() != null) {
            st = ((SimpleTypeDefinition)st).getSimpleType();
        }
        if (st instanceof ComplexType) {
            return ((ComplexType)st).getSimpleContentType();
        }
        return (SimpleType)st;
    }

    /**
     * Get the attributes allowed by this type: its own attribute uses, attribute groups and
     * wildcard, together with those of the base type that it does not redeclare
     */

    public AttributeGroupDecl getCombinedAttributeGroup() {
        // Own attribute uses are recorded by fingerprint first, so a base use with the same name
        // is skipped and the local declaration wins. For an extension the wildcard is the union of
        // the own and base wildcards, or whichever of them exists; for any other derivation only
        // the own wildcard is kept, possibly null.
        if (combinedAttributeGroup == null) {
            AttributeGroupDecl group = new AttributeGroupDecl(getConfiguration());
            IntHashSet declared = new IntHashSet(10);
            for (Iterator it = attributeUses.iterator(); it.hasNext();) {
                AttributeUse use = (AttributeUse)it.next();
                declared.add(use.getFingerprint());
                group.addAttribute(use);
            }
            for (Iterator it = attributeGroupReferences.iterator(); it.hasNext();) {
                group.addReference((AttributeGroupReference)it.next());
            }
            AttributeWildcard wildcard = anyAttribute;
            SchemaType base = getBaseTypeReference() == null ? null : getBaseType();
            if (base instanceof UserComplexType) {
                AttributeGroupDecl baseGroup = ((UserComplexType)base).getCombinedAttributeGroup();
                for (Iterator it = baseGroup.getAttributeUses(); it.hasNext();) {
                    AttributeUse use = (AttributeUse)it.next();
                    if (!declared.contains(use.getFingerprint())) {
                        group.addAttribute(use);
                    }
                }
                AttributeWildcard baseWildcard = baseGroup.getAttributeWildcard(null);
                if (getDerivationMethod() == SchemaType.DERIVATION_EXTENSION && baseWildcard != null) {
                    wildcard = (wildcard == null ? baseWildcard : AttributeWildcard.makeUnion(wildcard, baseWildcard));
                }
            }
            group.setAnyAttribute(wildcard);
            combinedAttributeGroup = group;
        }
        return combinedAttributeGroup;
    }

    // Compiling and checking

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Runs the work only once. The status is set to VALIDATING before references are followed,
        // so re-entering the method skips the work and returns true until the status becomes
        // INVALID.
        if (getFixupStatus() == SchemaComponent.UNVALIDATED) {
            setFixupStatus(SchemaComponent.VALIDATING);
            boolean ok = true;
            if (getBaseTypeReference() != null) {
                SchemaType base = (SchemaType)PreparedSchema.validateReference(getBaseTypeReference(), compiler);
                if (base == null) {
                    ok = false;
                } else if (base instanceof SimpleTypeDefinition) {
                    ((SimpleTypeDefinition)base).fixup(compiler);
                    if (((SimpleTypeDefinition)base).getSimpleType() != null) {
                        getBaseTypeReference().setTarget(((SimpleTypeDefinition)base).getSimpleType());
                    }
                }
            }
            if (simpleContentTypeReference != null) {
                SchemaType st = (SchemaType)PreparedSchema.validateReference(simpleContentTypeReference, compiler);
                if (st == null) {
                    ok = false;
                } else if (st instanceof SimpleTypeDefinition) {
                    ok &= ((SimpleTypeDefinition)st).fixup(compiler);
                }
            }
            for (Iterator it = attributeUses.iterator(); it.hasNext();) {
                ok &= ((AttributeUse)it.next()).fixup(compiler);
            }
            for (Iterator it = attributeGroupReferences.iterator(); it.hasNext();) {
                ok &= ((AttributeGroupReference)it.next()).fixup(compiler);
            }
            if (particle != null) {
                ok &= particle.fixup(compiler);
            }
            setFixupStatus(ok ? SchemaComponent.VALIDATED : SchemaComponent.INVALID);
        }
        return getFixupStatus() != SchemaComponent.INVALID;
    }

    /**
     * Check the type: the base type must allow the derivation and must not lead back to this
     * type; attributes and content model must be valid; a restriction must allow nothing that
     * the base type does not. A valid type has its content model compiled.
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException, ValidationException {
        // A type reached again while its own validation is still running is accepted unless the
        // base-chain check flags a cycle. Types already checked return their stored result.
        switch (getValidationStatus()) {
            case SchemaComponent.VALIDATING:
                if (checkingBase) {
                    compiler.error("The definition of the complex type " + getDescription() +
                            " is circular", this);
                    return false;
                }
                return true;    // reached again through the content model: allowed
            case SchemaComponent.VALIDATED:
                return true;
            case SchemaComponent.INVALID:
                return false;
            default:
                break;
        }
        if (!fixup(compiler)) {
            setValidationStatus(SchemaComponent.INVALID);
            return false;
        }
        setValidationStatus(SchemaComponent.VALIDATING);
        boolean ok = true;
        SchemaType base = getBaseTypeReference() == null ? null : getBaseType();
        if (base instanceof UserComplexType) {
            // The flag is cleared in finally, so an exception thrown while validating the base
            // does not leave this type marked as checking its base.
            checkingBase = true;
            try {
                ok = ((UserComplexType)base).validate(compiler);
            } finally {
                checkingBase = false;
            }
            if (!ok) {
                setValidationStatus(SchemaComponent.INVALID);
                return false;
            }
        }
        if (base != null && !base.allowsDerivation(getDerivationMethod())) {
            compiler.error("The base type " + base.getDescription() + " of the complex type " + getDescription() +
                    " does not allow derivation by " +
                    (getDerivationMethod() == SchemaType.DERIVATION_EXTENSION ? "extension" : "restriction"), this);
            ok = false;
        }
        if (base instanceof ComplexType && base != this) {
            ComplexType cbase = (ComplexType)base;
            // Simple content over a complex-content base is rejected unless the base has
            // fingerprint 572, or unless this type restricts a base that is mixed and emptiable.
            if (simpleContent && !cbase.isSimpleContent() && base.getFingerprint() != 572
                    && !(isRestricted() && cbase.isMixedContent() && cbase.isEmptiable())) {
                compiler.error("The complex type " + getDescription() + " has simple content, but its base type " +
                        base.getDescription() + " has complex content", this);
                ok = false;
            }
            if (!simpleContent && cbase.isSimpleContent() && getDerivationMethod() == SchemaType.DERIVATION_EXTENSION
                    && particle != null && !isEmptyParticle(particle)) {
                compiler.error("The complex type " + getDescription() + " cannot add a content model to the base type " +
                        base.getDescription() + ", which has simple content", this);
                ok = false;
            }
            // For an extension with complex content, mixedness must equal the base's, unless the
            // base content is empty; any mixedness may extend an empty base.
            if (getDerivationMethod() == SchemaType.DERIVATION_EXTENSION && !simpleContent
                    && cbase.isMixedContent() != mixed && !cbase.isEmptyContent()) {
                compiler.error("The complex type " + getDescription() + " must be mixed if and only if its base type " +
                        base.getDescription() + " is mixed", this);
                ok = false;
            }
        }
        for (Iterator it = attributeUses.iterator(); it.hasNext();) {
            ok &= ((AttributeUse)it.next()).validate(compiler);
        }
        for (Iterator it = attributeGroupReferences.iterator(); it.hasNext();) {
            ok &= ((AttributeGroupReference)it.next()).validate(compiler);
        }
        if (anyAttribute != null) {
            ok &= anyAttribute.validate(compiler);
        }
        if (particle != null) {
            ok &= particle.validate(compiler);
        }
        // Restriction is checked only when everything above passed. Attributes are checked first,
        // and content subsumption only for complex content, so at most one of the two errors is
        // reported.
        if (ok && isRestricted() && base instanceof UserComplexType) {
            UserComplexType ubase = (UserComplexType)base;
            if (!getCombinedAttributeGroup().isValidRestriction(ubase.getCombinedAttributeGroup(), compiler)) {
                ok = false;
            } else if (!simpleContent) {
                String message = subsumes(ubase, compiler);
                if (message != null) {
                    compiler.error("The complex type " + getDescription() + " is not a valid restriction of its base type " +
                            base.getDescription() + ". " + message, this);
                    ok = false;
                }
            }
        }
        setValidationStatus(ok ? SchemaComponent.VALIDATED : SchemaComponent.INVALID);
        if (ok) {
            compile(compiler);
        }
        return ok;
    }

    /**
     * Compile the content model into a deterministic finite state machine, and compile the
     * types of the elements it contains
     */

    public void compile(SchemaCompiler compiler) throws SchemaException, ValidationException {
        // Does nothing if the type is already compiled, is being compiled, or has simple content.
        if (machine != null || compiling || simpleContent) {
            return;
        }
        compiling = true;
        try {
            machine = makeMachine(compiler);
            if (saxonDebug) {
                System.err.println("Finite state machine for " + getDescription());
                machine.display();
            }
            // The element types inside the content model are compiled after this type's machine is
            // stored, so a recursive reference back to this type finds the machine already
            // present.
            Particle p = getEffectiveParticle();
            if (p != null) {
                p.compile(compiler);
            }
        } finally {
            compiling = false;
        }
    }

    /**
     * Compile the content model again, after the substitution group of an element used in it has
     * grown
     */

    public void recompile(SchemaCompiler compiler) throws SchemaException, ValidationException {
        // An uncompiled type is left alone; its first compile will see the enlarged substitution
        // group anyway.
        if (machine != null) {
            machine = null;
            compile(compiler);
        }
    }

    /**
     * Builds a nondeterministic machine with one final state and compiles the particle backwards
     * from it. With no particle, the initial state is the final state, so only empty content is
     * accepted. The result is then determinized.
     */
    private FiniteStateMachine makeMachine(SchemaCompiler compiler) throws SchemaException {
        FiniteStateMachine nfa = new FiniteStateMachine(false);
        NonDeterminizedState finalState = new NonDeterminizedState(nfa);
        finalState.setFinalState(true);
        Particle p = getEffectiveParticle();
        if (p == null) {
            nfa.setInitialState(finalState);
        } else {
            nfa.setInitialState(FiniteStateMachine.compileParticle(compiler, p, finalState, this, nfa));
        }
        return FiniteStateMachine.determinize(nfa);
    }

    public AutomatonState getInitialState() {
        return machine == null ? null : machine.getInitialState();
    }

    /**
     * Test whether the content model of this type is a valid restriction of that of a base type
     * @return null if it is, otherwise a message saying why not
     */

    public String subsumes(UserComplexType base, SchemaCompiler compiler) throws SchemaException {
        // Returns early when a mixed type restricts a non-mixed base, or when empty content
        // restricts an emptiable base. Otherwise, fresh machines are built for the base and for
        // this type, and the base machine's language must contain this type's.
        if (mixed && !base.isMixedContent()) {
            return "The restricted type is mixed, but the base type is not";
        }
        if (isEmptyContent() && base.isEmptiable()) {
            return null;
        }
        return FiniteStateMachine.subsumesMachine(base.makeMachine(compiler), makeMachine(compiler), compiler);
    }

    /**
     * Check that a complex type is derived from a base type by derivations none of which is blocked
     * @throws SchemaException if it is not
     */

    public static void checkTypeDerivation(ComplexType derived, SchemaType base, int derivation)
            throws SchemaException {
        // Walks up the base chain from the derived type. At each step, the step's derivation
        // method is tested against the blocked mask, for example an extension step fails when the
        // mask includes extension. On reaching a simple base, the rest of the check is delegated
        // to UserSimpleType.
        SchemaType t = derived;
        while (!t.isSameType(base)) {
            if ((t.getDerivationMethod() & derivation) != 0) {
                throw new SchemaException("The derivation of " + derived.getDescription() + " from " +
                        base.getDescription() + " is blocked");
            }
            SchemaType b = t.getBaseType();
            // A missing base, or a type that is its own base, ends the chain without reaching the
            // target base.
            if (b == null || b == t) {
                throw new SchemaException("The type " + derived.getDescription() + " is not derived from " +
                        base.getDescription());
            }
            if (b.isSimpleType()) {
                String message = UserSimpleType.isTypeDerivationOK((SimpleType)b, base, derivation);
                if (message != null) {
                    throw new SchemaException(message);
                }
                return;
            }
            t = b;
        }
    }

    // Information used by the library for static typing

    public SchemaType getElementParticleType(int fingerprint) throws SchemaException, ValidationException {
        // Static-typing queries go to the effective particle, so for an extension they see the
        // base type's elements too; with no particle the answers are null and EMPTY.
        Particle p = getEffectiveParticle();
        return p == null ? null : p.getElementParticleType(fingerprint);
    }

    public int getElementParticleCardinality(int fingerprint) throws SchemaException, ValidationException {
        Particle p = getEffectiveParticle();
        return p == null ? StaticProperty.EMPTY : p.getElementParticleCardinality(fingerprint);
    }

    public SchemaType getAttributeUseType(int fingerprint) throws SchemaException, ValidationException {
        AttributeUse use = getCombinedAttributeGroup().getAttributeUse(fingerprint);
        return use == null ? null : use.getAttributeDeclaration().getType();
    }

    public void gatherAllPermittedChildren(IntHashSet children) throws SchemaException {
        Particle p = getEffectiveParticle();
        if (p != null) {
            try {
                p.gatherAllPermittedElements(children);
            } catch (ValidationException e) {
                throw new SchemaException(e);
            }
        }
    }

    public void gatherAllPermittedDescendants(IntHashSet descendants) throws SchemaException {
        gatherDescendants(descendants, new HashSet());
    }

    /**
     * The visited set stops recursion through types that contain themselves. Each child's type is
     * looked up in this type's content model and, when it is a complex type, that type's
     * descendants are gathered as well.
     */
    private void gatherDescendants(IntHashSet descendants, Set visited) throws SchemaException {
        if (!visited.add(this)) {
            return;
        }
        IntHashSet children = new IntHashSet(20);
        gatherAllPermittedChildren(children);
        for (IntIterator it = children.iterator(); it.hasNext();) {
            int fp = it.next();
            descendants.add(fp);
            try {
                SchemaType t = getElementParticleType(fp);
                if (t instanceof UserComplexType) {
                    ((UserComplexType)t).gatherDescendants(descendants, visited);
                }
            } catch (ValidationException e) {
                throw new SchemaException(e);
            }
        }
    }

    public void analyzeContentExpression(Expression expression, int kind, StaticContext env) throws XPathException {
        if (simpleContent) {
            BuiltInAtomicType.analyzeContentExpression(getSimpleContentType(), expression, env, kind);
        }
    }

    /**
     * Simple content is typed through its simple type with the node's in-scope namespaces. Mixed
     * content yields the string value as untypedAtomic, and empty content yields nothing.
     * Element-only content raises error FOTY0012.
     */
    public SequenceIterator getTypedValue(NodeInfo node) throws XPathException {
        if (simpleContent) {
            return getSimpleContentType().getTypedValue(node.getStringValueCS(),
                    new InscopeNamespaceResolver(node), getConfiguration().getNameChecker());
        } else if (mixed) {
            return SingletonIterator.makeIterator(new UntypedAtomicValue(node.getStringValueCS()));
        } else if (isEmptyContent()) {
            return EmptyIterator.getInstance();
        } else {
            DynamicError err = new DynamicError("The element " + node.getDisplayName() +
                    " has element-only content, so it has no typed value");
            err.setErrorCode("FOTY0012");
            throw err;
        }
    }

    public Value atomize(NodeInfo node) throws XPathException {
        // Non-mixed empty content is short-circuited to an empty sequence; every other case
        // materializes the typed value.
        if (isEmptyContent() && !mixed && !simpleContent) {
            return EmptySequence.getInstance();
        }
        return new SequenceExtent(getTypedValue(node));
    }

    public void lookForCycles(Stack stack, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
    }

    /**
     * Writes only this type's own attribute uses and particle, not the merged ones.
     */
    public void serialize(SchemaSerializer out) throws IOException {
        out.emitNameCode(getNameCode());
        out.emitLink(getBaseType());
        out.emitInt(getDerivationMethod());
        out.emitBoolean(isAbstract);
        out.emitBoolean(mixed);
        out.emitBoolean(simpleContent);
        out.emitListOfLinks(attributeUses);
        out.emitLink(particle);
    }

    public int getComponentTypeCode() {
        return COMPLEX_TYPE;
    }
}
