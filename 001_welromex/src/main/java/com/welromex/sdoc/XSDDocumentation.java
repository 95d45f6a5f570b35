/*
 * Checks the attributes of an xs:documentation element. Only source is listed as allowed, its
 * value must be a valid anyURI, and an xml:lang value must convert to the built-in language type.
 * validate and validateSubtree do nothing, so the element's content is never checked, and
 * processAllAttributes simply runs prepareAttributes.
 */
package com.welromex.sdoc;

import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationFailure;
import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

public class XSDDocumentation extends SchemaElement {


    public void validate(SchemaCompiler compiler)  {

    }

    public void validateSubtree(SchemaCompiler compiler)  {
    }

    public void processAllAttributes() throws SchemaException {
        prepareAttributes();
    }

    public void prepareAttributes() throws SchemaException {

        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[] {
                "source"
        });

        String source = atts.getValue("", "source");
        if (source != null && !AnyURIValue.isValidURI(source)) {
            error("Value of source attribute must be a valid anyURI value");
        }

        // xml:lang is looked up in the XML namespace rather than the empty one, and it is checked
        // only when present.
        String lang = atts.getValue("http://www.w3.org/XML/1998/namespace", "lang");
        if (lang != null) {
            ConversionResult val = StringValue.convertStringToBuiltInType(lang, BuiltInAtomicType.LANGUAGE,
                getConfiguration().getNameChecker());
           // A conversion failure comes back as a ValidationFailure rather than an exception,
           // so the result type is tested.
           if (val instanceof ValidationFailure) {
                error("Value of xml:lang attribute is not a valid language code");
           }
        }
    }


}
