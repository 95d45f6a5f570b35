package com.welromex.validate;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.Err;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * A ContentValidator is a ProxyReceiver that performs validation checking of the content
 * of elements. A ContentValidator is responsible for validating the content of all element
 * nodes within an XML document (which might be the whole document, or a subtree).
 */

public abstract class ContentValidator extends ProxyReceiver {

    /**
     * Nillability states; NIL_IGNORED is kept when no element declaration is involved.
     */
    public static final int NIL_IGNORED = 0;
    public static final int NIL_ALLOWED = 1;
    public static final int NIL_DISALLOWED = 2;

    /**
     * -1 means the containing element is not known; error messages then say "this element".
     */
    private int containingElement = -1;
    private int containingElementLocation;
    protected SchemaType xsiType;
    protected boolean nil = false;
    private int nillability = NIL_IGNORED;
    private ElementDecl elementDecl;
    private NamespaceResolver namespaceResolver;
    /**
     * This annotation stays in effect until a factory or subclass calls setAnnotation.
     */
    private int annotation = StandardNames.XS_UNTYPED;
    private boolean isOutput;
    /**
     * Once set by reportValidationError, this is never cleared in this class; endDocument then
     * fails.
     */
    protected boolean invalid = false;
    protected List pendingMessages;
    protected String errorCode = null;

    /**
     * Set the name of the containing element. This method exists to improve error messages
     * @param elementName Fingerprint of the containing element.
     * @param location Location ID of the containing element
     */

    public void setContainingElement(int elementName, int location) {
        containingElement = elementName;
        containingElementLocation = location;
    }

    /**
     * Set the element declaration registered for this element in the schema
     * @param decl the element declaration
     */

    public void setElementDeclaration(ElementDecl decl) {
        elementDecl = decl;
    }

    public ElementDecl getElementDeclaration() {
        return elementDecl;
    }

    /**
     * Get the name of the containing element, to improve error messages
     * @return the fingerprint of the containing element name
     */

    public int getContainingElement() {
        return containingElement;
    }

    public int getContainingElementLocationId() {
        return containingElementLocation;
    }

    /**
     * Get the name of the containing element, to improve error messages
     * @return the name of the containing element as a lexical QName, for use in error messages
     */

    protected String getContainingElementName() {
        int nameCode = getContainingElement();
        if (nameCode == -1) {
            // not known
            return "this element";
        } else {
            return "element " + Err.wrap(getNamePool().getDisplayName(nameCode), Err.ELEMENT);
        }
    }

    /**
     * Set the error code to be returned when validation fails.
     * @param code the error code to be used
     */

    public void setErrorCode(String code) {
        errorCode = code;
    }

    /**
     * Set the fingerprint of the schema type in force
     * @param fingerprint the fingerprint of the schema type
     */

    protected final void setAnnotation(int fingerprint) {
        annotation = fingerprint;
    }

    /**
     * Get the fingerprint of the schema type in force
     * @return the fingerprint of the schema type
     */

    protected final int getAnnotation() {
        return annotation;
    }

    /**
     * Set the type required by xsi:type
     * @param xsiType the required schema type
     */

    public void setXSIType(SchemaType xsiType) {
        this.xsiType = xsiType;
    }

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    public NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    /**
     * Indicate whether nillability was specified for this element
     * @param nillability one of #NIL_IGNORED, #NIL_ALLOWED, #NIL_DISALLOWED
     */

    public void setNillability(int nillability) {
        this.nillability = nillability;
    }

    public int getNillability() {
        return nillability;
    }

    public boolean isNil() {
        return nil;
    }

    /**
     * Indicate whether the element node represents an output node rather than an input node
     * @param out true if this is an output node
     */

    public void setIsOutput(boolean out) {
        this.isOutput = out;
    }

    public boolean isOutput() {
        return isOutput;
    }

    /**
     * Notify the start of an element
     * @param nameCode the name of the element
     * @param typeCode the type annotation of the element
     * @param locationId the location of the element in the source
     * @param properties properties of the element
     * @throws net.sf.saxon.trans.XPathException if validation fails
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
    throws XPathException {
        // xsi:type applies only to the element it was found on, so it is cleared before any child
        // is handled.
        xsiType = null;     // xsi:type only applies to the immediately-contained element

        // The child's declaration reaches the ConstraintChecker before the start tag does, so its
        // identity-constraint watches exist when the element arrives.
        if (nextReceiver instanceof ConstraintChecker) {
            // pass the element declaration of the child to the ConstraintChecker so that
            // its identity constraints can be set up
            ContentValidator cv = getChildValidator();
            ElementDecl decl = (cv == null ? null : cv.getElementDeclaration());
            if (decl != null) {
                ((ConstraintChecker)nextReceiver).setElementDeclaration(decl);
            }
        }
        try {
            nextReceiver.startElement(nameCode, typeCode, locationId, properties);
        } catch (ValidationException err) {
            reportValidationError(err.getMessage(), true, locationId);
        }
    }

    /**
     * Factory method to construct a pull pipeline for validation,
     * @param nameCode The element name. May be -1 if validating is to be deferred to runtime (when
     * the the element received is known)
     * @param locationId the location ID of the element in source
     * @param type the type annotation for the element, based on xsi:type attribute. May be null.
     * @param validationMode the validation mode requested (1: strict, 4: strip, 8: by type; other
     * values are handled laxly)
     * @param pipe pipeline configuration information
     * @return the validator
     * @throws net.sf.saxon.trans.XPathException if the parameters are such that validation
     * cannot take place
     */

    public static ContentValidator makeValidator(int nameCode,
                                      int locationId,
                                      SchemaType type,
                                      int validationMode,
                                      PipelineConfiguration pipe) throws XPathException {

        ContentValidator validator;
        ElementDecl elementDecl;
        Configuration config = pipe.getConfiguration();

        // Strip mode applies only when no type is given; strip mode with a type takes the general
        // path below.
        if (validationMode == 4 && type == null) {
            validator = new StripValidator();
            
        } else if (validationMode == 8) {
            // Validate by type: the element declaration is ignored entirely.
            validator = makeValidator(config, type, type, null);
            
        } else {
            // A name code of -1 defers the choice, so no declaration is looked up.
            if (nameCode != -1) {
                elementDecl = (ElementDecl)config.getElementDeclaration(nameCode&NamePool.FP_MASK);
            } else {
                elementDecl = null;
            }

            if (elementDecl == null) {
                // no element declaration available
                if (type != null) {
                    validator = makeValidator(config, type, type, null);
                } else if (validationMode == 1) {
                    throw new ValidationException(
                            "Cannot validate " +
                            Err.wrap(config.getNamePool().getDisplayName(nameCode), Err.ELEMENT) +
                            ": no element declaration available");
                } else {
                    validator = new LaxValidator();
                }
            } else {
                // validating against a schema

                if (elementDecl.isAbstract()) {
                    throw new ValidationException(
                            "Invalid element " +
                            Err.wrap(config.getNamePool().getDisplayName(nameCode), Err.ELEMENT) +
                            ": the element is declared to be abstract");
                }

                SchemaType elementType = elementDecl.getType();

                // A declaration without a type accepts anything unless an xsi:type narrows it.
                if (elementType == null) {
                    if (type == null) {
                        validator = new AnyTypeValidator();
                    } else {
                        validator = makeValidator(elementDecl, type, pipe);
                    }
                } else {
                    // Handle abstract type cases

                    if ((elementType instanceof UserComplexType &&
                        (((ComplexType)elementType).isAbstract()))) {
                        if (type == null) {
                            validator = new EmptyContentValidator((UserComplexType)elementType);
                        } else {
                            validator = makeValidator(elementDecl, type, pipe);
                        }
                    } else {
                        validator = makeValidator(config, elementType, type, elementDecl);
                    }
                }
            }
        }
        validator.setPipelineConfiguration(pipe);
        // The containing element is stored as a fingerprint, or -1 when the name was deferred.
        validator.setContainingElement((nameCode==-1 ? -1 : nameCode&NamePool.FP_MASK), locationId);
        return validator;
    }

    /**
     * Factory method to construct a pull/push pipeline for validation,
     * @param config the configuration
     * @param type the declared type of the element
     * @param xsiType the type declared in the xsi:type attribute, or null if none is present
     * @param elementDecl the element declaration, or null if none is registered
     * @throws net.sf.saxon.trans.XPathException if the parameters are such that validation
     * cannot take place
     */

    protected static ContentValidator makeValidator(Configuration config,
                                                    SchemaType type,
                                                    SchemaType xsiType,
                                                    ElementDecl elementDecl)
    throws XPathException {


        ContentValidator cv;
        int nillability = NIL_IGNORED;

        // Declaration-level checks: abstract elements are rejected, block sets are combined, and
        // nillability is fixed.
        if (elementDecl != null) {

            if (elementDecl.isAbstract()) {
                throw new ValidationException(
                        "Invalid element " +
                        Err.wrap(elementDecl.getDisplayName(), Err.ELEMENT) +
                        ": the element is declared to be abstract");
            }

            int block = elementDecl.getBlock();

            if (type != null) {
                // Blocks from the element and the declared type are OR-ed, so either one can
                // forbid a derivation method.
                block = block | type.getBlock();
            }

            nillability = elementDecl.isNillable() ? NIL_ALLOWED : NIL_DISALLOWED;

            // The xsi:type must derive from the declared type under the combined block; only then
            // does it replace the type.
            if (xsiType != null) {
                try {
                    config.checkTypeDerivationIsOK(xsiType, type, block);
                } catch (SchemaException err) {
                    ValidationException err2 = new ValidationException(
                        "The xsi:type is not validly derived from the declared type. " + err.getMessage());
                    err2.setConstraintReference(1, "cvc-elt", "4.3");
                    throw err2;
                }
                type = xsiType;
            }
            // Sealing the namespace happens after the xsi:type checks pass.
            config.sealNamespace(elementDecl.getNamespaceURI());

        }


        // Order matters: simple types first, then anyType, then the complex content kinds, with
        // simple content tested before empty or "all".
        if (type.isSimpleType()) {
            cv = new SimpleContentValidator(elementDecl, type);
        } else if (type instanceof AnyType) {
            cv = new AnyTypeValidator(elementDecl);
        } else {
            // ComplexType
            ComplexType complexType = (ComplexType)type;

            if (complexType.isAbstract()) {
                throw new ValidationException(
                        "Invalid element" +
                        (elementDecl == null ? "" : " " + Err.wrap(elementDecl.getDisplayName(), Err.ELEMENT)) +
                        ": the type " +
                        complexType.getDescription() +
                        " is declared to be abstract");
            }


            if (complexType.isSimpleContent()) {
                cv = new SimpleContentValidator(elementDecl, type);
            } else if (complexType.isEmptyContent()) {
                cv = new EmptyContentValidator((UserComplexType)complexType);
            } else if (complexType.isAllContent()) {
                cv = new AllElementValidator((UserComplexType)complexType);
            } else {
                cv = new ComplexContentValidator(elementDecl, (UserComplexType)type) ;
            }
            config.sealNamespace(config.getNamePool().getURI(complexType.getNameCode()));

        }
        cv.setNillability(nillability);
        cv.setElementDeclaration(elementDecl);
        // The annotation is the xsi:type when given; otherwise it is the declaration's type.
        if (xsiType != null) {
            cv.setAnnotation(xsiType.getFingerprint());
        } else {
            cv.setAnnotation(elementDecl.getType().getFingerprint());
        }
        return cv;
    }


    /**
     * Get the ContentValidator to be used for the child element currently being started.
     * @return the ContentValidator to be used for the child element
     */

    /*@Nullable*/ protected abstract ContentValidator getChildValidator();

    /**
     * Factory method to construct the correct validator for a given element declaration and type.
     * @param elementDecl the element declaration
     * @param elementType the type against which the element is to be validated
     * @param pipe pipeline configuration information
     * @return the validator
     */

    public static ContentValidator makeValidator(ElementDecl elementDecl,
                                                  SchemaType elementType,
                                                  PipelineConfiguration pipe) throws ValidationException {

        ContentValidator cv;

        SchemaType type = elementType;

        // Unlike the overload above, this one does no block or derivation check, and maps an
        // abstract complex type to AnyTypeValidator instead of throwing.
        if (type instanceof SimpleType) {
            cv = new SimpleContentValidator(null, type);      // no element decl
        } else if (type instanceof AnyType) {
            cv = new AnyTypeValidator(elementDecl);
        } else {
            // ComplexType
            ComplexType ctype = (ComplexType)type;
            if (ctype.isSimpleContent()) {
                cv = new SimpleContentValidator(elementDecl, ctype);
            } else {
                if (ctype.isAbstract()) {
                     // Returns early, so this validator has no pipeline configuration set.
                     return new AnyTypeValidator(elementDecl);
                }
                if (ctype.isEmptyContent()) {
                    cv = new EmptyContentValidator((UserComplexType)type);
                } else if (ctype.isAllContent()) {
                    cv = new AllElementValidator((UserComplexType)ctype);
                } else {
                    cv = new ComplexContentValidator(elementDecl, (UserComplexType)type);
                }
            }
        }
    	
        // The pipeline is set here, unlike the protected factory, whose callers set it themselves.
        cv.setPipelineConfiguration(pipe);
    	return cv;
    }

    /**
     * Report a validation error, comprising errorCode, message, element name, and other contextual information.
     * @param message the message to be displayed
     * @param recoverable true if the error is recoverable (that is, if the next Receiver is willing to accept
     * the event).
     * @param locationId the location of the error in the source document
     * @throws net.sf.saxon.trans.XPathException if the error is not recoverable
     */

    protected void reportValidationError(String message, boolean recoverable, int locationId) throws XPathException {
        ValidationException err = new ValidationException(message);
        reportValidationError(err, recoverable, locationId);
    }

    /**
     * Report a validation error, comprising errorCode, message, element name, and other contextual information.
     * @param err the ValidationError object containing the details
     * @param recoverable true if the error is recoverable (that is, if the next Receiver is willing to accept
     * the event).
     * @param locationId the location of the error in the source document
     * @throws net.sf.saxon.trans.XPathException if the error is not recoverable
     */

    protected void reportValidationError(ValidationException err, boolean recoverable, int locationId) throws XPathException {
        // The locator is built from the location id through the pipeline's location provider; the
        // error code may be null.
        PipelineConfiguration pipe = getPipelineConfiguration();
        err.setSourceLocator(ExpressionLocation.getSourceLocator(
                locationId, pipe.getLocationProvider()));
        err.setErrorCode(errorCode);

        // if a dynamic error listener is nominated, use it in preference to the static one

        ErrorListener listener = pipe.getErrorListener();
        if (listener == null) {
            listener = pipe.getConfiguration().getErrorListener();
        }
        try {
            // Processing continues only for output nodes when validation warnings are enabled;
            // otherwise the error is passed to fatalError and thrown.
            if (isOutput && pipe.getConfiguration().isValidationWarnings()) {
                listener.error(err);
            } else {
                listener.fatalError(err);
                err.setHasBeenReported();
                throw err;
            }
        } catch (TransformerException err2) {
            err.setHasBeenReported();
            if (err2 instanceof ValidationException) {
                throw (ValidationException)err2;
            }
            if  (err2.getException() instanceof ValidationException) {
                throw (ValidationException)err2.getException();
            }
            throw new ValidationException(err2);
        }
        // Reached only when processing continues; the element is then treated as invalid for the
        // rest of its content.
        invalid = true;
        // Recoverable errors are written into the output as a comment; others are held in
        // pendingMessages.
        if (recoverable) {
            comment("\nVALIDATION ERROR: " + err.getMessage() + '\n', locationId, 0);
        } else {
            if (pendingMessages == null) {
                pendingMessages = new ArrayList(5);
            }
            pendingMessages.add("\nVALIDATION ERROR: " + err.getMessage() + '\n');
        }
    }

    public boolean isInvalid() {
        return invalid;
    }

    /**
     * At the end of the tree, go into invalid state if a validation error was reported. This
     * causes no output to the next stage in the pipeline
     * @throws net.sf.saxon.trans.XPathException if a validation error was reported
     */

    public void endDocument() throws XPathException {
        // Any reported error makes the document fail here, and endDocument is not forwarded.
        if (invalid) {
            throw new ValidationException("One or more validation errors were reported");
        }
        nextReceiver.endDocument();
    }
}
