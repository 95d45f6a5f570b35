/*
 * Compiles small inline schemas into a fresh SchemaAwareConfiguration and validates instance
 * strings against them through the document validator. Each check asserts either no error or an
 * error message containing a given fragment. compile, validate and schemaError turn exceptions
 * into returned messages, so each test reads as a list of one-line checks. The final test checks
 * that supplied licence text grants no feature and that strict validation mode is refused.
 */
package com.welromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welromex.schema.SchemaCompiler;
import com.welromex.sdoc.SchemaReader;
import com.welromex.validate.JavaVerifier;
import com.welromex.validate.SchemaAwareConfiguration;
import java.io.BufferedReader;
import java.io.StringReader;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;
import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.om.Validation;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.Whitespace;
import org.junit.Test;

/**
 * The rules that Validate rests on, tested behind the licence check: the schema compiler and the
 * document validator are called directly, as Validate calls them.
 */
public class WelromexSchemaRulesTest {

    /**
     * Warnings and errors are dropped so test output stays quiet; fatal errors are rethrown, so
     * they still stop compilation or parsing.
     */
    static final ErrorListener QUIET = new ErrorListener() {
        public void warning(TransformerException e) { }
        public void error(TransformerException e) { }
        public void fatalError(TransformerException e) throws TransformerException { throw e; }
    };

    static final String XS = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>";

    static SchemaAwareConfiguration compile(String schemaBody) throws SchemaException {
        SchemaAwareConfiguration config = new SchemaAwareConfiguration();
        SchemaCompiler sc = config.newSchemaCompiler();
        sc.setErrorListener(QUIET);
        // The body is wrapped between XS and the closing tag, and the system id gives the schema a
        // base URI for resolution and messages.
        StreamSource src = new StreamSource(new StringReader(XS + schemaBody + "</xs:schema>"), "file:///schema.xsd");
        // Each call uses a new configuration, so tests share no schema; the returned configuration
        // is the one that validate is then given.
        sc.validate(SchemaReader.read(src, sc, config.makePipelineConfiguration(), null));
        return config;
    }

    /** Validate an instance strictly; null if valid, else the error message */
    static String validate(Configuration config, String xml) {
        // A Sink discards the validated events, so only exceptions thrown on the way matter.
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setErrorListener(QUIET);
        Sink sink = new Sink();
        sink.setPipelineConfiguration(pipe);
        Receiver v = config.getDocumentValidator(sink, "file:///doc.xml", Validation.STRICT, Whitespace.NONE, null, -1);
        try {
            // Sender parses the text and pushes its events through the validator. The first
            // exception ends validation and its message is returned; null means valid.
            new Sender(pipe).send(new StreamSource(new StringReader(xml), "file:///doc.xml"), v);
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Returns null when the schema compiles, otherwise the SchemaException's message.
     */
    static String schemaError(String schemaBody) {
        try {
            compile(schemaBody);
            return null;
        } catch (SchemaException e) {
            return e.getMessage();
        }
    }

    /**
     * A null message, meaning the input was accepted, also fails the assertion, and the failure
     * shows the text that was expected.
     */
    static void assertInvalid(String expectedPart, String message) {
        assertTrue("expected error containing '" + expectedPart + "', got " + message,
                message != null && message.contains(expectedPart));
    }

    /**
     * The instance is made invalid by text replacement on the valid sample: a negative price, a
     * price with three fraction digits, and a book without its id attribute. Each is expected to
     * break a different rule.
     */
    @Test
    public void sampleSchemaAcceptsValidAndReportsInvalidInstance() throws Exception {
        SchemaAwareConfiguration config = new SchemaAwareConfiguration();
        SchemaCompiler sc = config.newSchemaCompiler();
        sc.validate(SchemaReader.read(new StreamSource(new java.io.File(WelromexJobsTest.S + "books.xsd")),
                sc, config.makePipelineConfiguration(), null));
        String valid = new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get(WelromexJobsTest.S + "books.xml")), "UTF-8");
        assertNull(validate(config, valid));
        assertInvalid("violates the minInclusive facet {0} of the type priceType",
                validate(config, valid.replace("<price>25.00", "<price>-3")));
        assertInvalid("violates the fractionDigits facet", validate(config, valid.replace("49.99", "49.999")));
        assertInvalid("Required attribute @id is missing", validate(config, valid.replace(" id=\"b2\"", "")));
    }

    @Test
    public void contentModels() throws Exception {
        // Schema: r holds one or two a, then exactly one of b or c; s is an xs:all with x required
        // and y optional; e has an empty complex type.
        Configuration c = compile(
            "<xs:element name='r'><xs:complexType><xs:sequence>"
            + "<xs:element name='a' maxOccurs='2'/>"
            + "<xs:choice><xs:element name='b'/><xs:element name='c'/></xs:choice>"
            + "</xs:sequence></xs:complexType></xs:element>"
            + "<xs:element name='s'><xs:complexType><xs:all><xs:element name='x'/><xs:element name='y' minOccurs='0'/>"
            + "</xs:all></xs:complexType></xs:element>"
            + "<xs:element name='e'><xs:complexType/></xs:element>");
        assertNull(validate(c, "<r><a/><a/><c/></r>"));
        // A third a is refused because maxOccurs is 2. In <a/><b/><c/> the choice is already
        // filled by b, so c is refused, and <a/> alone leaves the choice unfilled.
        assertInvalid("does not allow element <a>", validate(c, "<r><a/><a/><a/><b/></r>"));
        assertInvalid("does not allow element <c>", validate(c, "<r><a/><b/><c/></r>"));
        assertInvalid("is incomplete", validate(c, "<r><a/></r>"));
        // xs:all accepts y before x, but allows each member at most once.
        assertNull(validate(c, "<s><y/><x/></s>"));
        assertInvalid("Required element <x> is missing", validate(c, "<s><y/></s>"));
        assertInvalid("does not allow element <x>", validate(c, "<s><x/><x/></s>"));
        assertNull(validate(c, "<e/>"));
        assertInvalid("empty content model", validate(c, "<e>text</e>"));
        // Validation is strict, so a root element with no declaration is an error.
        assertInvalid("no element declaration", validate(c, "<undeclared/>"));
    }

    @Test
    public void simpleTypesAndFacets() throws Exception {
        // Schema: code is two capital letters and a digit, at most three characters; colour is red
        // or green as a token; shortCodes is a list of codes restricted to two items; at is a
        // dateTime whose lexical form must end in +02:00; sizeOrColour is a positive integer or a
        // colour.
        Configuration c = compile(
            "<xs:simpleType name='code'><xs:restriction base='xs:string'>"
            + "<xs:pattern value='[A-Z]{2}[0-9]'/><xs:maxLength value='3'/></xs:restriction></xs:simpleType>"
            + "<xs:simpleType name='colour'><xs:restriction base='xs:token'>"
            + "<xs:enumeration value='red'/><xs:enumeration value='green'/></xs:restriction></xs:simpleType>"
            + "<xs:simpleType name='codes'><xs:list itemType='code'/></xs:simpleType>"
            + "<xs:simpleType name='shortCodes'><xs:restriction base='codes'><xs:maxLength value='2'/></xs:restriction></xs:simpleType>"
            + "<xs:simpleType name='at'><xs:restriction base='xs:dateTime'>"
            + "<xs:pattern value='.*\\+02:00'/></xs:restriction></xs:simpleType>"
            + "<xs:simpleType name='sizeOrColour'><xs:union memberTypes='xs:positiveInteger colour'/></xs:simpleType>"
            + "<xs:element name='r'><xs:complexType><xs:sequence>"
            + "<xs:element name='code' type='code' minOccurs='0'/>"
            + "<xs:element name='colour' type='colour' minOccurs='0'/>"
            + "<xs:element name='codes' type='shortCodes' minOccurs='0'/>"
            + "<xs:element name='v' type='sizeOrColour' minOccurs='0'/>"
            + "<xs:element name='at' type='at' minOccurs='0'/>"
            + "</xs:sequence></xs:complexType></xs:element>");
        // The value " green " passes because xs:token collapses the surrounding whitespace before
        // the enumeration is checked.
        assertNull(validate(c, "<r><code>AB1</code><colour> green </colour><codes>AB1 CD2</codes><v>12</v></r>"));
        assertNull(validate(c, "<r><v>red</v></r>"));
        assertInvalid("pattern", validate(c, "<r><code>ab1</code></r>"));
        assertInvalid("enumeration", validate(c, "<r><colour>blue</colour></r>"));
        // On a list type maxLength counts items, so three codes exceed the limit of two; in the
        // next check the item x fails the code pattern.
        assertInvalid("Length of list (3)", validate(c, "<r><codes>AB1 CD2 EF3</codes></r>"));
        assertInvalid("pattern", validate(c, "<r><codes>AB1 x</codes></r>"));
        // -4 is neither a positive integer nor a colour, so no union member accepts it.
        assertInvalid("does not match any member of union", validate(c, "<r><v>-4</v></r>"));
        assertNull(validate(c, "<r><at>2001-01-01T10:00:00+02:00</at></r>"));
        // The pattern applies to the text as written, so a time given with Z does not match.
        assertInvalid("pattern", validate(c, "<r><at>2001-01-01T10:00:00Z</at></r>"));
    }

    @Test
    public void xmlNamespaceAttributes() throws Exception {
        // Importing the XML namespace makes xml:lang and xml:space available by reference. The
        // empty language is accepted, while xml:space allows only default and preserve, so keep
        // fails the enumeration.
        Configuration c = compile("<xs:import namespace='http://www.w3.org/XML/1998/namespace'/>"
            + "<xs:element name='note'><xs:complexType><xs:simpleContent><xs:extension base='xs:string'>"
            + "<xs:attribute ref='xml:lang'/><xs:attribute ref='xml:space'/></xs:extension></xs:simpleContent>"
            + "</xs:complexType></xs:element>");
        assertNull(validate(c, "<note xml:lang='en' xml:space='preserve'>hi</note>"));
        assertNull(validate(c, "<note xml:lang=''>hi</note>"));
        assertInvalid("violates the enumeration facet", validate(c, "<note xml:space='keep'>hi</note>"));
    }

    @Test
    public void typeDerivationAndXsiType() throws Exception {
        // Schema: ext extends base, so its content is a then b and it keeps the xs:int attribute
        // id; other is unrelated to base; price is a decimal with a required cur attribute.
        Configuration c = compile(
            "<xs:complexType name='base'><xs:sequence><xs:element name='a'/></xs:sequence>"
            + "<xs:attribute name='id' type='xs:int'/></xs:complexType>"
            + "<xs:complexType name='ext'><xs:complexContent><xs:extension base='base'><xs:sequence>"
            + "<xs:element name='b'/></xs:sequence></xs:extension></xs:complexContent></xs:complexType>"
            + "<xs:complexType name='other'><xs:sequence><xs:element name='z'/></xs:sequence></xs:complexType>"
            + "<xs:complexType name='price'><xs:simpleContent><xs:extension base='xs:decimal'>"
            + "<xs:attribute name='cur' type='xs:string' use='required'/></xs:extension></xs:simpleContent></xs:complexType>"
            + "<xs:element name='r' type='base'/><xs:element name='x' type='ext'/><xs:element name='p' type='price'/>");
        String xsi = " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'";
        assertNull(validate(c, "<x id='1'><a/><b/></x>"));
        // ext requires b after the inherited a, and id must convert to xs:int.
        assertInvalid("is incomplete", validate(c, "<x><a/></x>"));
        assertInvalid("Cannot convert string \"one\"", validate(c, "<x id='one'><a/><b/></x>"));
        // xsi:type may substitute ext for the declared type base because ext is derived from it;
        // other is not derived from base and is refused.
        assertNull(validate(c, "<r" + xsi + " xsi:type='ext'><a/><b/></r>"));
        assertInvalid("not validly derived", validate(c, "<r" + xsi + " xsi:type='other'><z/></r>"));
        assertNull(validate(c, "<p cur='EUR'>12.50</p>"));
        assertInvalid("to xs:decimal", validate(c, "<p cur='EUR'>cheap</p>"));
        assertInvalid("Required attribute @cur", validate(c, "<p>1</p>"));
    }

    @Test
    public void identityConstraints() throws Exception {
        // Within db, key pk requires each p's n attribute to be present and unique, and keyref fk
        // requires each ref that is present to equal some n.
        Configuration c = compile(
            "<xs:element name='db'><xs:complexType><xs:sequence>"
            + "<xs:element name='p' maxOccurs='unbounded'><xs:complexType><xs:attribute name='n' type='xs:string'/>"
            + "<xs:attribute name='ref' type='xs:string'/></xs:complexType></xs:element>"
            + "</xs:sequence></xs:complexType>"
            + "<xs:key name='pk'><xs:selector xpath='p'/><xs:field xpath='@n'/></xs:key>"
            + "<xs:keyref name='fk' refer='pk'><xs:selector xpath='p'/><xs:field xpath='@ref'/></xs:keyref>"
            + "</xs:element>");
        assertNull(validate(c, "<db><p n='a'/><p n='b' ref='a'/></db>"));
        assertInvalid("Non-unique value found for constraint pk", validate(c, "<db><p n='a'/><p n='a'/></db>"));
        // The second p has no n, so the key field has no value.
        assertInvalid("has no value", validate(c, "<db><p n='a'/><p/></db>"));
        assertInvalid("No referenced value found for keyRef {fk}: \"zz\"", validate(c, "<db><p n='a' ref='zz'/></db>"));
    }

    @Test
    public void invalidSchemasAreRejected() {
        // Each schema breaks one rule: an undeclared type, two types extending each other, a
        // restriction that adds an element its base lacks, a facet value not of the base type, and
        // a keyref that refers to an undeclared key.
        assertInvalid("{missing} is referenced, but has not been declared", schemaError("<xs:element name='r' type='missing'/>"));
        assertInvalid("is circular", schemaError("<xs:complexType name='a'><xs:complexContent><xs:extension base='b'/>"
                + "</xs:complexContent></xs:complexType><xs:complexType name='b'><xs:complexContent>"
                + "<xs:extension base='a'/></xs:complexContent></xs:complexType><xs:element name='r' type='a'/>"));
        assertInvalid("allows element z where the base type does not", schemaError("<xs:complexType name='b'><xs:sequence><xs:element name='a'/></xs:sequence>"
                + "</xs:complexType><xs:complexType name='d'><xs:complexContent><xs:restriction base='b'>"
                + "<xs:sequence><xs:element name='z'/></xs:sequence></xs:restriction></xs:complexContent></xs:complexType>"));
        assertInvalid("maxInclusive facet is not valid for the type xs:int", schemaError("<xs:simpleType name='s'><xs:restriction base='xs:int'>"
                + "<xs:maxInclusive value='abc'/></xs:restriction></xs:simpleType>"));
        assertInvalid("{fk} is referenced, but has not been declared", schemaError("<xs:element name='r'><xs:complexType><xs:sequence><xs:element name='p'/>"
                + "</xs:sequence></xs:complexType><xs:keyref name='fk' refer='nokey'><xs:selector xpath='p'/>"
                + "<xs:field xpath='.'/></xs:keyref></xs:element>"));
    }

    @Test
    public void licenceGrantsNoFeature() throws Exception {
        // JavaVerifier reports no feature before or after licence text is supplied, and the
        // configuration is still not schema-aware for XSLT, XQuery or XML Schema after its own key
        // is supplied.
        JavaVerifier v = new JavaVerifier();
        assertNull(v.getFeature("Schema-Aware"));
        v.supplyLicenseKey(new BufferedReader(new StringReader("Schema-Aware=yes\nSAV=yes\nExpiration=never\n")));
        assertNull(v.getFeature("Schema-Aware"));
        assertNull(v.getFeature("SAV"));
        Configuration config = new SchemaAwareConfiguration();
        ((SchemaAwareConfiguration)config).supplyLicenseKey(new BufferedReader(new StringReader("SAQ=yes\n")));
        assertFalse(config.isSchemaAware(Configuration.XSLT));
        assertFalse(config.isSchemaAware(Configuration.XQUERY));
        assertFalse(config.isSchemaAware(Configuration.XML_SCHEMA));
        // Asking for strict validation throws, and the mode stays PRESERVE, so a refused setting
        // leaves the configuration unchanged.
        try {
            config.setSchemaValidationMode(Validation.STRICT);
            throw new AssertionError("strict validation must be refused");
        } catch (UnsupportedOperationException expected) {
            assertEquals(Validation.PRESERVE, config.getSchemaValidationMode());
        }
    }
}
