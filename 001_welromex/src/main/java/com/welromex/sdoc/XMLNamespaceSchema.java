/*
 * Builds the schema for the XML namespace by hand rather than by parsing a schema document, and
 * returns it as a PreparedSchema. It declares four global attributes: xml:lang, a union of
 * xs:language and a zero-length string type; xml:space, an NCName restricted to "default" or
 * "preserve"; xml:base, typed xs:anyURI; and xml:id, typed xs:ID. Each user-defined type is
 * assembled from a base TypeReference plus a FacetCollection. Each attribute declaration is then
 * registered on the schema.
 */
package com.welromex.sdoc;

import com.welromex.schema.AttributeDecl;
import com.welromex.schema.EnumerationFacet;
import com.welromex.schema.FacetCollection;
import com.welromex.schema.LengthFacet;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserAtomicType;
import com.welromex.schema.UserUnionType;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;

public class XMLNamespaceSchema {

    /**
     * Build the xml namespace schema. The schema is in fact constructed 'by hand' as if it had been specified
     * in a user-written schema document. This should ensure that it behaves 'as if' defined by the user.
     * @param config The configuration
     * @return The prepared schema containing the schema for the XML namespace.
     */

    public static PreparedSchema buildSchema(SchemaAwareConfiguration config) {

        try {
            PreparedSchema schema = new PreparedSchema(config);

            schema.setTargetNamespace("http://www.w3.org/XML/1998/namespace");

            // An anonymous union type is created here, with two member types
            List memberTypes = new ArrayList(2);
            // First union member: any xs:language value is accepted for xml:lang.
            memberTypes.add(new TypeReference(StandardNames.XS_LANGUAGE, config, null));

            // A zero-length string type
            UserAtomicType zle = new UserAtomicType();
            zle.setConfiguration(config);
            zle.setBaseTypeReference(new TypeReference(StandardNames.XS_STRING, config, null));
            NamePool pool = config.getNamePool();
            // The type is given a name in the saxon namespace and added to the schema, so that it
            // has a fingerprint. The second union member is a TypeReference built from that
            // fingerprint.
            zle.setNameCode(pool.allocate("saxon", "http://saxon.sf.net/", "zero-length-string"));
            schema.addType(zle);
            List f = new ArrayList(1);
            LengthFacet lf = new LengthFacet();
            // A length facet of 0 makes the empty string the only valid value. As a union member,
            // this lets xml:lang="" pass even though xs:language would reject it.
            lf.setIntegerValue(0);
            f.add(lf);
            FacetCollection fc = new FacetCollection(zle, f);
            zle.setFacetCollection(fc);
            memberTypes.add(new TypeReference(zle.getFingerprint(), config, null));

            // The union is given no name and no base type reference. It is reachable only through
            // the xml:lang declaration below.
            UserUnionType union = new UserUnionType(config);
            union.setMemberTypeReferences(memberTypes);
            AttributeDecl ida = new AttributeDecl(schema, true);

            ida.setNameCode(StandardNames.XML_LANG);
            ida.setSimpleType(union);
            schema.addAttribute(ida);


            // Another anonymous type
            UserAtomicType sop = new UserAtomicType();
            sop.setConfiguration(config);
            sop.setBaseTypeReference(new TypeReference(StandardNames.XS_NCNAME, config, null));
            List spop = new ArrayList(1);
            EnumerationFacet ef = new EnumerationFacet();
            ef.setValue ("default");
            EnumerationFacet ef2 = new EnumerationFacet();
            ef2.setValue ("preserve");
            spop.add(ef);
            spop.add(ef2);
            FacetCollection spopfc = new FacetCollection(sop, spop);
            // The two enumeration facets are merged with a null compiler argument, before the
            // collection is attached to the type.
            spopfc.mergeEnumerationFacets(null);
            sop.setFacetCollection(spopfc);

            AttributeDecl spa = new AttributeDecl(schema, true);
            spa.setNameCode(StandardNames.XML_SPACE);
            spa.setSimpleType(sop);
            schema.addAttribute(spa);

            AttributeDecl bsa = new AttributeDecl(schema, true);
            bsa.setNameCode(StandardNames.XML_BASE);
            bsa.setSimpleType(BuiltInAtomicType.ANY_URI);
            schema.addAttribute(bsa);

            AttributeDecl lna = new AttributeDecl(schema, true);
            lna.setNameCode(StandardNames.XML_ID);
            lna.setSimpleType(BuiltInAtomicType.ID);
            schema.addAttribute(lna);
            return schema;
        } catch (SchemaException e) {
            // The fixed content built here is not expected to raise SchemaException. Rethrowing it
            // as an AssertionError means callers handle no checked exception.
            throw new AssertionError(e);
        }
    }

}
