package com.welromex.validate;

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationFailure;
import com.welromex.schema.Selection;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

/**
* This class notifies identity constraint checkers of the values of the fields of the
* identity constraint. There will be one FieldWatch in operation for each key field each
* time the element holding the key value is stored.
*/


public class FieldChecker extends Checker {

    private Selection selection;
    private SelectorWatch parentWatch;
    private NamespaceResolver namespaceResolver;    // used for evaluating the field expression
    private Value[] currentRow;
    private int column;
    private boolean matchAttributes;
    private boolean matchElements;
    private boolean active = false;
    private boolean nillableElement = false;
    private SchemaType elementType;
    private FastStringBuffer buffer = new FastStringBuffer(20);
    private int textLocationId = 0;

    int depth = 0;      // depth below the start element containing the key

    /**
    * Constructor
    * @param parentWatch The SelectorWatch that is the selector for this identity constraint
    * @param selection. the simple restriction of the path to the field value, expressed in
    * the form of a Selection object
    * @param currentRow An array representing the values found for the key fields belonging
    * to this row
    * @param column The key field whose value will receive identity constraint
    */

    public FieldChecker(SelectorWatch parentWatch, Selection selection,
                        Value[] currentRow, int column) {
        this.parentWatch = parentWatch;
        this.selection = selection;
        this.currentRow = currentRow;
        this.column = column;
        matchAttributes = selection.canMatchAttributes();
        matchElements = selection.canMatchElementContent();
    }

    /**
    * Supply the NamespaceResolver used to evaluate the field expression
    */

    public void setNamespaceResolver(NamespaceResolver namespaceResolver) {
        this.namespaceResolver = namespaceResolver;
    }

    /**
    * Notify the start of an element
    */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
    throws XPathException {
        nillableElement = false;
        if (matchElements) {
            // depth counts open elements below the field's start element; a start tag at depth
            // above 0 is a child of the field element, which is rejected.
            if (depth>0) {
                throw new ValidationException("An element participating as a field in a " +
                        "constraint cannot have child elements");
            }
            // With type code -1, elementType keeps its previous value, or null, which endElement()
            // treats as untyped.
            if (typeCode != -1) {
                elementType = getConfiguration().getSchemaType(typeCode);
            }
            active = true;
            buffer.setLength(0);
        }
        depth++;
    }

    /**
    * Notify the attibutes of an element. Attributes are notified after the startElement
    * event.
    */

    public void attribute(int nameCode, int typeCode, CharSequence value,
                          int locationId, int properties)
            throws XPathException{
        // Only attributes of the field's own element (depth 1) are considered; attributes of
        // descendants never reach this point because depth>0 rejects them earlier.
        if (depth==1 && matchAttributes &&
                selection.matchesAttribute(nameCode & NamePool.FP_MASK)) {
            Value fieldValue;
            // Unannotated attributes become xs:untypedAtomic, so they compare as untyped values in
            // the key table.
            if (typeCode == -1) {
                fieldValue = new UntypedAtomicValue(value);
            } else {
                try {
                    Configuration config = getConfiguration();
                    SchemaType type = config.getSchemaType(typeCode);
                    if (type instanceof SimpleType) {
                        if (((SimpleType)type).isNamespaceSensitive()) {
                            fieldValue = (Value)SequenceExtent.makeSequenceExtent(
                                    ((SimpleType)type).getTypedValue(
                                            value, namespaceResolver, config.getNameChecker()));
                        } else if (type.isAtomicType()) {
                            ConversionResult cr = StringValue.convertStringToAtomicType(value,
                                    (AtomicType)type, config.getNameChecker());
                            // The conversion reports failure through the returned value, not by
                            // throwing, so the error is pulled out and rethrown here.
                            if (cr instanceof ValidationFailure) {
                                throw ((ValidationFailure)cr).makeException();
                            }
                            fieldValue = (Value)cr;
                        } else {
                            fieldValue = (Value)SequenceExtent.makeSequenceExtent(
                                ((SimpleType)type).getTypedValue(value, namespaceResolver, config.getNameChecker()));
                        }

                    } else {
                        throw new IllegalStateException("Attributes must have a simple type");
                    }
                } catch (XPathException err) {
                    // Any typing failure is rethrown as a ValidationException so it is reported as
                    // invalid content.
                    throw new ValidationException(err);
                }
            }
            parentWatch.addFieldValue(currentRow, column, fieldValue, false, locationId);
        }
    }

    /**
    * Supply characters
    */

    public void characters(CharSequence chars, int locationId, int properties)
            throws XPathException{
        // Text of descendants is never buffered; only text directly inside the field element
        // (depth 1) counts toward the value.
        if (active && matchElements && depth==1) {
            buffer.append(chars);
        }
        // Overwritten by each chunk, so only the last chunk's NILLABLE_ELEMENT bit reaches addFieldValue.
        nillableElement = (properties & ReceiverOptions.NILLABLE_ELEMENT) != 0;
        textLocationId = locationId;
    }

    /**
    * Notify the end of an element
    */

    public void endElement() throws XPathException{
        if (active && matchElements && depth==1) {
            Value fieldValue;
            // AnySimpleType and a missing type both fall through to the untyped branch.
            if (elementType != null && !(elementType instanceof AnySimpleType)) {
                SchemaType contentType = elementType;
                if (elementType instanceof ComplexType) {
                    if (((ComplexType)elementType).isSimpleContent()) {
                        contentType = ((ComplexType)elementType).getSimpleContentType();
                    } else {
                        ValidationException e =
                            new ValidationException(
                                "The value of a field participating in an identity constraint "
                                        + "must have a simple type");
                        e.setConstraintReference(1, "cvc-identity-constraint", "3");
                        throw e;
                    }
                }
                // Fingerprint 513 is xs:string per the inline note; it is built directly from the
                // buffer with no conversion.
                if (contentType.getFingerprint() == StandardNames.XS_STRING) {     // xs:string
                    fieldValue = StringValue.makeStringValue(buffer.toString());
                } else if (((SimpleType)contentType).isNamespaceSensitive()) {
                    fieldValue = (Value)SequenceExtent.makeSequenceExtent(((SimpleType)contentType)
                            .getTypedValue(buffer, namespaceResolver, getConfiguration().getNameChecker()));
                } else if (contentType.isAtomicType()) {
                    ConversionResult cr = StringValue.convertStringToAtomicType(buffer,
                            (AtomicType)contentType, getConfiguration().getNameChecker());
                    if (cr instanceof ValidationFailure) {
                        throw ((ValidationFailure)cr).makeException();
                    }
                    fieldValue = (Value)cr;
                } else {
                    fieldValue = (Value)SequenceExtent.makeSequenceExtent(((SimpleType)contentType)
                            .getTypedValue(buffer, namespaceResolver, getConfiguration().getNameChecker()));
                }

            } else {
                // no usable type annotation: treat the content as untyped
                fieldValue = new UntypedAtomicValue(buffer.toString());
            }
            // The location of the last text chunk is used, or 0 if the element had no text.
            parentWatch.addFieldValue(currentRow, column, fieldValue, nillableElement, textLocationId);
        }
        // The decrement always runs, so depth stays balanced even when no value is recorded.
        depth--;
    }

    /**
    * Notify the end of the document.
    */

    public void close() {
        active = false;
    }
}
