/*
 * Validates a stream of element events against schema types. On the outermost start tag it picks
 * or builds a ContentValidator, using xsi:type, a validator preset with setInitialValidator, the
 * initial type, or the element name with the initial validation mode. It then sends the start tag,
 * annotated with that validator's type, to the constraint checker or the output. For each nested
 * start tag the validator on top of the stack supplies a child validator, which is pushed and made
 * the underlying receiver. Attributes, content and end tags go to the top validator, and
 * endElement pops it. The xsi:type and nil settings apply to one start tag only, and every
 * recorded error makes endDocument fail.
 */
package com.welromex.validate;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;

import java.util.Stack;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;

/**
* Holds a stack of content validators, one for each open element, and routes
* the events for the current element to the validator at the top of the stack.
*/

public class ValidationStack extends ProxyReceiver {

    /**
     * Holds ContentValidator objects, innermost open element on top; it is empty between top-level
     * elements, so attribute and characters then fail on peek with EmptyStackException.
     */
    private Stack stack;
    /**
     * True once startContent has gone to the current top validator; it is set back to false
     * whenever a child validator is pushed.
     */
    private boolean contentStarted;
    /**
     * Final destination of the pipeline; every validator built or wired here writes to it.
     */
    private Receiver outputReceiver;
    private SchemaType xsiType;
    private ConstraintChecker constraintChecker;
    private NamespaceResolver namespaceResolver;
    /**
     * Used only when building the validator for the outermost element.
     */
    private int initialValidationMode;
    private SchemaType initialType;
    /**
     * Passed to each validator; together with the validation-warnings setting it decides whether a
     * reported error is fatal.
     */
    private boolean isOutput;
    private boolean isNilled;       // xsi:nil="true" on the next element - set by XSIAttributeHandler
    /**
     * Copied onto each validator and onto every exception reported here.
     */
    private String errorCode;
    /**
     * Sticky flag, set by any failed validator, failed constraint checker or non-fatal error, and
     * checked in endDocument.
     */
    private boolean invalid;

    public ValidationStack(Receiver outputReceiver, int initialValidationMode, SchemaType initialType, boolean isOutput) {
        stack = new Stack();
        contentStarted = false;
        this.outputReceiver = outputReceiver;
        // Until the first element starts, events pass straight to the output; endElement restores
        // this when the stack empties.
        this.setUnderlyingReceiver(outputReceiver);
        this.initialValidationMode = initialValidationMode;
        this.isOutput = isOutput;
        this.initialType = initialType;
        isNilled = false;
    }

    /**
    * Set the constraint checker (for identity constraints etc). If set, the start tag of the
    * outermost element is sent to the constraint checker rather than directly to the output.
    */

    public void setConstraintChecker(ConstraintChecker checker) {
        constraintChecker = checker;
    }

    /**
    * Set the xsi:type attribute that is to be applied to the next startElement
    */

    public void setXSIType(SchemaType type) {
        this.xsiType = type;
    }

    /**
    * Set whether the next startElement carries xsi:nil="true". If so, the
    * nilled flag is added to the element's type annotation.
    */

    public void setIsNilled(boolean nilled) {
        this.isNilled = nilled;
    }

    /**
    * Set the namespace resolver to be passed to the content validators
    */

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    /**
    * Set an error code to be used for reporting validation errors
    */

    public void setErrorCode(String code) {
        errorCode = code;
    }

    public void startElement(
            int nameCode, int typeCode, int locationId, int properties)
                throws XPathException {

        try {

            if (stack.size() > 0) {
                // A child start tag closes the parent's start tag, so the parent validator must
                // see startContent before it sees the child.
                if (!contentStarted) {
                    startContent();
                }
                ContentValidator current = (ContentValidator)stack.peek();
                // The pending xsi:type belongs to this child; it is cleared below so it never
                // carries over to a sibling.
                current.setXSIType(xsiType);
                current.setNamespaceResolver(namespaceResolver);
                current.startElement(nameCode, typeCode, locationId, properties);
                ContentValidator controller = current.getChildValidator();
                controller.setNamespaceResolver(namespaceResolver);
                // The child validator writes directly to the output and becomes the underlying
                // receiver, so events forwarded by the proxy reach it without passing through its
                // parent.
                controller.setUnderlyingReceiver(outputReceiver);
                controller.setPipelineConfiguration(getPipelineConfiguration());
                controller.setIsOutput(isOutput);
                controller.setErrorCode(errorCode);
                setUnderlyingReceiver(controller);
                stack.push(controller);
                contentStarted = false;
            } else {
                int combinedType;
                Receiver r = getUnderlyingReceiver();
                ContentValidator v;
                if (xsiType != null) {
                    // A preset validator of one of these general kinds is replaced by a new one
                    // built from xsi:type alone.
                    if (r instanceof EmptyContentValidator ||
                            r instanceof AnyTypeValidator ||
                            r instanceof LaxValidator) {
                        v = ContentValidator.makeValidator(null, xsiType, getPipelineConfiguration());
                        v.setUnderlyingReceiver(outputReceiver);
                    } else if (r instanceof SimpleContentValidator) {
                        // The xsi:type must be derivable from the preset validator's type; a
                        // SchemaException from the check is rethrown as a DynamicError, and
                        // otherwise the preset validator is kept and switched to the xsi:type.
                        SchemaType basicType = ((SimpleContentValidator)r).getSchemaType();
                        try {
                        	Configuration config = getConfiguration();
                        	config.checkTypeDerivationIsOK(xsiType, basicType, 0);
                        } catch (SchemaException err) {
                            throw new DynamicError(err);
                        }
                        ((SimpleContentValidator)r).setSchemaType(xsiType);
                        v = (ContentValidator)getUnderlyingReceiver();
                    } else if (r instanceof ComplexContentValidator) {
                        UserComplexType basicType = ((ComplexContentValidator)r).getSchemaType();
                        try {
                        	Configuration config = getConfiguration();
                        	config.checkTypeDerivationIsOK(xsiType, basicType, 0);
                        } catch (SchemaException err) {
                            throw new DynamicError(err);
                        }
                        ((ComplexContentValidator)r).setSchemaType((UserComplexType)xsiType);
                        v = (ContentValidator)getUnderlyingReceiver();
                    } else {
                        // No usable preset validator, so one is built from the element name,
                        // xsi:type and the initial validation mode.
                        v = ContentValidator.makeValidator(nameCode, locationId,
                                xsiType, initialValidationMode, getPipelineConfiguration());
                        v.setUnderlyingReceiver(outputReceiver);
                    }
                } else {
                    // Use the initial validator if one is already in place
                    if (r instanceof ContentValidator) {
                        v = (ContentValidator)getUnderlyingReceiver();
                    } else if (initialType != null) {
                        v = ContentValidator.makeValidator(null,
                                                      initialType,
                                                      getPipelineConfiguration());
                        v.setUnderlyingReceiver(outputReceiver);
                    } else {
                        // Here xsiType is always null, so the validator depends only on the
                        // element name and mode.
                        v = ContentValidator.makeValidator(nameCode, locationId,
                                xsiType, initialValidationMode, getPipelineConfiguration());
                        v.setUnderlyingReceiver(outputReceiver);
                    }
                }
                v.setNamespaceResolver(namespaceResolver);                
                v.setIsOutput(isOutput);
                v.setErrorCode(errorCode);
                // The annotation on the outermost start tag comes from the chosen validator, not
                // from the incoming typeCode.
                combinedType = v.getAnnotation();
                if (isNilled) {
                    // indicates that xsi:nil was present
                    combinedType |= 0x20000000;
                }

                // With a constraint checker present, the start tag goes to it instead of the
                // output, along with the element declaration when the validator has one.
                if (constraintChecker != null) {
                    ElementDecl elDecl = v.getElementDeclaration();
                    if (elDecl != null) {
                        constraintChecker.setElementDeclaration(elDecl);
                    }
                    constraintChecker.startElement(nameCode, combinedType, locationId, properties);
                } else {
                    outputReceiver.startElement(nameCode, combinedType, locationId, properties);
                }
                stack.push(v);
            }
            xsiType = null;
        } catch (ValidationException exception) {
            if (!exception.hasBeenReported()) {
                reportValidationError(exception, true, locationId);
            }
            throw exception;
        }
    }
    /**
    * Set an initial content validator for an element event stream
    */

    public void setInitialValidator(ContentValidator validator) {
        // The validator becomes the underlying receiver, so the next outermost startElement finds
        // it and uses it instead of building a new one.
        validator.setUnderlyingReceiver(outputReceiver);
        setUnderlyingReceiver(validator);
    }


    public void attribute(
            int nameCode, int typeCode, CharSequence value, int locationId, int properties)
                throws XPathException {
        ((ContentValidator)stack.peek()).attribute(
                nameCode, typeCode, value, locationId, properties);
    }

    public final void startContent() throws XPathException {
        contentStarted = true;
        ((ContentValidator)stack.peek()).startContent();
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // Text ends the start tag, so the validator must get startContent before the characters.
        if (!contentStarted) {
            startContent();
        }
        ((ContentValidator)stack.peek()).characters(chars, locationId, properties);
    }

    public void endElement() throws XPathException {
        if (!contentStarted) {
            startContent();
        }
        // Popping before calling endElement means the check for an empty stack below sees the
        // parent level.
        ContentValidator finished = (ContentValidator)stack.pop();
        finished.endElement();
        if (finished.isInvalid()) {
            invalid = true;
        }
        if (constraintChecker != null && constraintChecker.isInvalid()) {
            invalid = true;
        }
        // Routing goes back to the parent's validator, or to the output after the outermost
        // element closes.
        if (stack.size() > 0) {
            setUnderlyingReceiver((ContentValidator)stack.peek());
        } else {
            setUnderlyingReceiver(outputReceiver);
        }
    }

    public void endDocument() throws XPathException {
        // The exception is thrown before the output sees endDocument.
        if (invalid) {
            throw new ValidationException("One or more validation errors were reported");
        }
        nextReceiver.endDocument();
    }

    /**
    * Report a validation error detected during this invocation.
    * @param err The ValidationException holding details of the error
    * @param addComment true if a comment describing the error is to be written to the output
    * @param locationId location of the event that caused the error
    * @exception XPathException if the error is fatal
    */

    protected void reportValidationError(ValidationException err, boolean addComment, int locationId)
                throws XPathException {
        PipelineConfiguration pipe = getPipelineConfiguration(); 
        // The locator is worked out from the location id, so listeners can report where in the
        // source the error occurred.
        err.setSourceLocator(ExpressionLocation.getSourceLocator(locationId, pipe.getLocationProvider()));
        err.setErrorCode(errorCode);
        ErrorListener listener = pipe.getErrorListener();
        // Falls back to the configuration's listener when the pipeline has none.
        if (listener==null) {
            listener = pipe.getConfiguration().getErrorListener();
        }
        try {
            // Only validation of output with validation warnings enabled is non-fatal; the
            // listener gets error() and processing continues.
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
            } else if (err2.getException() instanceof ValidationException) {
                throw (ValidationException)err2.getException();
            } else {
                throw new ValidationException(err2);
            }
        }
        // Reached only on the non-fatal path, so endDocument still fails later.
        invalid = true;
        if (addComment) {
            // The comment event goes through the proxy to the current underlying receiver.
            comment("\nVALIDATION ERROR: " +
                    err.getMessage() +
                    '\n', locationId, 0);
        }
    }


}
