package com.welromex.validate;

import net.sf.saxon.om.StandardNames;
import com.welromex.fsa.AutomatonState;
import com.welromex.fsa.Edge;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.ElementWildcard;
import com.welromex.schema.Term;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.Err;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * This class does validation of the content of a complex type, where the content is defined
 * as a sequence of child elements possibly mixed with character data.
 */

public class ComplexContentValidator extends AttributeValidator {

    /**
     * The automaton state, character buffer and child flag below are per element instance, so one
     * validator serves exactly one element's content.
     */
    UserComplexType type;
    boolean mixed;
    String fixedValue = null;
    String defaultValue = null;

    /**
     * Starts at the type's initial state and moves to the target of each accepted child's edge;
     * endElement checks whether it ends in a final state.
     */
    AutomatonState state;
    ContentValidator childValidator;
    boolean ignoreIgnorable;
    /**
     * Character data is collected here only for mixed content, and the buffer is created on first
     * use, so null means no text was seen.
     */
    FastStringBuffer buffer;
    /**
     * Set by any child start tag, even one the content model rejects, so a default value is never
     * supplied once a child has appeared.
     */
    boolean foundChildren = false;

    /**
     * Create a validator for a complex type with element-only or mixed content
     * @param decl the element declaration, if there is one, or null
     * @param type the type definition of the complex type
     */

    public ComplexContentValidator(ElementDecl decl, UserComplexType type) throws ValidationException {
        // setSchemaType runs before the defaults are read, so the initial state and attribute
        // group exist even when decl is null.
        setSchemaType(type);
        if (decl != null) {
            defaultValue = decl.getDefaultValue();
            // If the fixed value cannot be turned into a string, fixedValue stays null and the
            // fixed-content checks are skipped.
            try {
                Value fixed = decl.getFixedValue();
                if (fixed != null) {
                    fixedValue = fixed.getStringValue();
                }
            } catch (XPathException err) {
                // ignore errors here.
            }
        }
    }


    /**
     * Set the pipelineConfiguration
     */
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        // The superclass call must come first because getConfiguration() depends on the pipeline
        // just set.
        super.setPipelineConfiguration(pipe);
        // Whitespace.NONE is the setting under which no whitespace is stripped
        ignoreIgnorable = getConfiguration().getStripsWhiteSpace() != Whitespace.NONE;
    }

    /**
     * Set the schema type used for validation
     */

    public void setSchemaType(UserComplexType type) throws ValidationException {
        this.type = type;
        this.mixed = type.isMixedContent();
        // Resetting the state here means switching the type restarts content checking from the
        // type's initial state.
        state = ((UserComplexType)type).getInitialState();
        setAnnotation(type.getFingerprint());
        setAttributeGroup(type.getCombinedAttributeGroup());
    }

    public UserComplexType getSchemaType() {
        return type;
    }

    /**
     * Handle an element start tag event
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        // Once this element is invalid, children are passed through without stepping the
        // automaton, so no further content-model errors are reported.
        if (invalid) {
            nextReceiver.startElement(nameCode, StandardNames.XS_ANY_TYPE, locationId, properties);
            return;
        }
        NamePool pool = getConfiguration().getNamePool();

        // With fixed content any child element is an error, but processing goes on so the content
        // model is still checked.
        if (fixedValue != null) {
            reportValidationError("Element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) +
                        " cannot appear here, because the containing " + getContainingElementName() + " element has fixed content",
                    true, locationId);
        }

        // Set before the transition lookup so that a rejected child also suppresses the default
        // value at end tag.
        foundChildren = true;
        // The name code is masked to its low 20 bits to get the fingerprint used by automaton
        // edges and declaration lookups.
        int fingerprint = nameCode & NamePool.FP_MASK;
        Edge trans = state.getTransition(fingerprint, pool);
        // With no edge, the state is left unchanged, so later siblings are checked from the same
        // position, and the child is forwarded without validation.
        if (trans == null) {
            CharSequence msg = state.listAllowedElements();
            String message = "The content model does not allow element " +
                        Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) +
                        " to appear here. " + msg.toString();
            // Containing element -1 means the name is unknown, so no prefix is added.
            if (getContainingElement() != -1) {
                message = "In content of " + getContainingElementName() + ": " + message;
            }
            ValidationException err = new ValidationException(message);
            err.setConstraintReference(1, "cvc-complex-type", "2.4");
            reportValidationError(err, true, locationId);
            nextReceiver.startElement(nameCode, StandardNames.XS_ANY_TYPE, locationId, properties);
            return;
        }
        // The state advances before the child validator is built, so a failure building it does
        // not undo the step.
        state = trans.getTargetState();

        Term term = trans.getTerm();
        int annotation;
        if (term instanceof ElementDecl) {
            ElementDecl decl = (ElementDecl)term;
            SchemaType elementType = decl.getType();
            try {
                childValidator = makeValidator(getConfiguration(), elementType, xsiType, decl);
            } catch (ValidationException err) {
                String message = err.getMessage();
                if (getContainingElement() != -1) {
                    message = "In content of " + getContainingElementName() + ": " + message;
                }
                ValidationException error = new ValidationException(message);
                error.setSourceLocator(err.getLocator());
                error.setConstraintReference(err.getConstraintSchemaPart(),
                        err.getConstraintName(), err.getConstraintClauseNumber());
                reportValidationError(error, true, locationId);
                // A StripValidator takes over after a failed construction, so the child's subtree
                // is still processed.
                childValidator = new StripValidator();
            }
            childValidator.setContainingElement(decl.getFingerprint(), locationId);
            annotation = childValidator.getAnnotation();
        } else {
            ElementWildcard wild = (ElementWildcard)term;
            String processing = wild.getProcessContents();
            // A strict wildcard needs a global declaration matching this exact name, or at least
            // an xsi:type.
            if (processing.equals("strict")) {
                // Find the decl in the configuration using exactly the URI for this element
                ElementDecl elementDecl = (ElementDecl)getConfiguration().getElementDeclaration(fingerprint);
                if (elementDecl == null) {
                    // Without a declaration, the xsi:type serves as both declared and actual type.
                    if (xsiType != null) {
                        // validate against the xsi:type alone
                        childValidator = makeValidator(getConfiguration(), xsiType, xsiType, null);
                    } else {
                        String message = "No element declaration found for element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT);
                        if (getContainingElement() != -1) {
                            message = "In content of " + getContainingElementName() + ": " + message;
                        }
                        reportValidationError(message, true, locationId);
                        // no element declaration: treat as if skip
                        nextReceiver.startElement(nameCode, StandardNames.XS_ANY_TYPE, locationId, properties);
                        // Returns before super.startElement, so no child validator is set up for
                        // this element.
                        return;
                    }
                } else {
                    try {
                        childValidator = makeValidator(getConfiguration(), elementDecl.getType(), xsiType, elementDecl);
                    } catch (ValidationException err) {
                        reportValidationError(err.getMessage(), true, locationId);
                        childValidator = new StripValidator();
                    }
                }
                childValidator.setContainingElement(fingerprint, locationId);
                annotation = childValidator.getAnnotation();
            } else if (processing.equals("lax")) {
                // A lax wildcard validates only when a declaration or xsi:type is available, and
                // otherwise falls back to LaxValidator.
                ElementDecl elementDecl = (ElementDecl)getConfiguration().getElementDeclaration(fingerprint);
                
                if (elementDecl == null) {
                    // Nothing is known about this element, except possibly the type
                    if (xsiType != null) {
                        // validate against the xsi:type alone
                        childValidator = makeValidator(getConfiguration(), xsiType, xsiType, null);
                        annotation = childValidator.getAnnotation();
                    } else {                     
                        // Nothing is known about this element, and there is no type information available                        
                        childValidator = new LaxValidator();
                        // This validator does not come from a factory, so the pipeline has to be
                        // set here.
                        childValidator.setPipelineConfiguration(getPipelineConfiguration());
                        childValidator.setContainingElement(fingerprint, locationId);
                        // -1 marks that no type annotation is known for the child.
                        annotation = -1;
                    }

                } else {
                    // The element declaration has been found by name; set up as child validator
                    try {
                        childValidator = makeValidator(getConfiguration(), elementDecl.getType(), xsiType, elementDecl);
                    } catch (XPathException err) {
                        String message = err.getMessage();
                        if (getContainingElement() != -1) {
                            message = "In content of " +  getContainingElementName() + ": " + message;
                        }
                        reportValidationError(message, true, locationId);
                        childValidator = new StripValidator();
                    }
                    childValidator.setContainingElement(fingerprint, locationId);
                    annotation = childValidator.getAnnotation();
                }
            } else {
                // skip validation: add a stripper to the output
                annotation = -1;
                // Skip processing: the child subtree goes through a StripValidator with no
                // annotation.
                childValidator = new StripValidator();
            }
        }

        // call the start method on the superclass which will accumulate the list of seen attribute names
        // and handle the case where the element is empty
        super.startElement(nameCode, annotation, locationId, properties);
    }

    /*@Nullable*/ protected ContentValidator getChildValidator() {

        // A fresh AnyTypeValidator stops children of an invalid element from reporting more
        // errors.
        if (invalid) {
            // suppress errors once the parent element has been marked as invalid
            return new AnyTypeValidator();
        }
        return childValidator;
    }

    /**
     * Override the handling of character data so that it is validated against the containing type
     */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // In mixed content, text is both recorded for the fixed-value comparison and forwarded
        // unchanged.
        if (mixed) {
            if (buffer == null) {
                // The initial capacity is the length of the first chunk; later chunks grow the
                // buffer.
                buffer = new FastStringBuffer(chars.length());
            }
            buffer.append(chars);
            nextReceiver.characters(chars, locationId, properties);
        } else {
            // character data is not allowed
            if (Whitespace.isWhite(chars)) {
                // if the characters are whitespace, then it's not an error
                if (!ignoreIgnorable) {
                    nextReceiver.characters(chars, locationId, properties);
                }
                return;
            }
            // Non-white text in element-only content is reported and not forwarded.
            String message = "The content model for "  + getContainingElementName() + " does not allow character content";
            ValidationException err = new ValidationException(message);
            err.setConstraintReference(1, "cvc-complex-type", "2.3");
            reportValidationError(err, true, locationId);
        }
    }

    /**
     * Handle an element end tag event: check fixed and default values and
     * whether the content is complete.
     */

    public void endElement() throws XPathException {

        // A fixed value rules out xsi:nil; the end tag is forwarded early and the completeness
        // check is skipped.
        if (fixedValue != null) {
            if (isNil()) {
                reportValidationError("Element " + getContainingElementName() +
                            " has a fixed value so it must not be nil",
                        true, getContainingElementLocationId());
                nextReceiver.endElement();
                return;
            }
            // Empty content takes the fixed value, fed through characters() so it follows the same
            // path as real text.
            if (buffer == null || buffer.length() == 0) {
                characters(fixedValue, 0, 0);
            } else {
                // Text is compared as one string, e.g. chunks "ab" and "c" match a fixed value
                // "abc".
                if (!buffer.toString().equals(fixedValue)) {
                    reportValidationError("The content of " + getContainingElementName() +
                        " differs from the fixed value defined in the schema. Fixed value is " + 
                        Err.wrap(fixedValue, Err.VALUE) + ", actual value is " + Err.wrap(buffer, Err.VALUE),
                                         true, getContainingElementLocationId());
                }
            }
        }

        // The default applies only when there were no children and no text.
        if (defaultValue != null && !foundChildren && (buffer == null || buffer.length() == 0)) {
            // It's a defaulted element, e.g. <subject/>. Supply its default value
            characters(defaultValue, 0, 0);
        }

        // An incomplete content model is not reported for nil elements, or once an error has
        // already been reported.
        if (!state.isFinalState() && !isNil() && !invalid) {
            CharSequence msg = state.listAllowedElements();
            String message = "The content of " + getContainingElementName() +
                    " is incomplete. " + msg;
            ValidationException err = new ValidationException(message);
            err.setConstraintReference(1, "cvc-complex-type", "2.4");
            reportValidationError(err, true, getContainingElementLocationId());
        }

        nextReceiver.endElement();
    }
}
