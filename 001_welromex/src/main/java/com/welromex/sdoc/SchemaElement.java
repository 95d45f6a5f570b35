package com.welromex.sdoc;

import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ValidationFailure;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.UserComplexType;

import java.util.Arrays;
import java.util.StringTokenizer;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Err;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceConstant;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.ElementWithAttributes;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.IntegerValue;

/**
 * Abstract superclass for elements in the XML Schema Representation of a schema document.
 * Each concrete subclass represents a different element name.
 */

public abstract class SchemaElement extends ElementWithAttributes {

    // Ways of resolving an unprefixed name: use the default namespace, or the target
    // namespace, or no namespace. The last two also disallow a namespace prefix.
    public final static int USE_DEFAULT_NS = 0;
    /**
     * Unprefixed names resolve to the target namespace, and a prefix is rejected.
     */
    public final static int REQUIRE_TARGET_NS = 1;
    /**
     * Unprefixed names resolve to no namespace, and a prefix is rejected.
     */
    public final static int REQUIRE_NULL_NS = 2;

    /**
     * True only when the direct parent is xs:schema or xs:redefine.
     */
    protected boolean isTopLevel() {
        NodeInfo parent = getParent();
        return (parent instanceof XSDSchema|| parent instanceof XSDRedefine);
    }


    private SchemaNodeFactory factory;


    private int lineNumber;

    /**
     * Create a SchemaElement
     */

    public SchemaElement() {
    }

    public void setSchemaNodeFactory(SchemaNodeFactory factory) {
        this.factory = factory;
    }

    public SchemaNodeFactory getSchemaNodeFactory() {
        return this.factory;
    }

    public void setLineNumber(int line) {
        this.lineNumber = line;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * Process all the attributes of this node, and then, recursively, those of all its
     * schema element children.
     *
     * @throws net.sf.saxon.type.SchemaException
     *
     */

    public void processAllAttributes() throws SchemaException {
        // The element's own attributes are handled before its children's, so a child's
        // prepareAttributes can rely on the parent having been prepared.
        prepareAttributes();
        AxisIterator nodes = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo curr = (NodeInfo)nodes.next();
            if (curr == null) {
                break;
            }
            if (curr instanceof SchemaElement) {
                ((SchemaElement)curr).processAllAttributes();
            }
        }
    }

    /**
     * Process the attributes of this schema element. The exact steps depend on the node type.
     */

    public abstract void prepareAttributes() throws SchemaException;

    /**
     * permitted must be sorted in natural String order, because binarySearch gives undefined
     * results on unsorted arrays. Attributes in other namespaces than none and XML Schema are
     * allowed without checking.
     */
    public void allowAttributes(AttributeCollection atts, String[] permitted) throws SchemaException {
        for (int i = 0; i < atts.getLength(); i++) {
            if ("".equals(atts.getURI(i))) {
                if (Arrays.binarySearch(permitted, atts.getLocalName(i)) < 0) {
                    error("Attribute " + Err.wrap(atts.getLocalName(i), Err.ATTRIBUTE) +
                            " is not allowed on element " + Err.wrap(getDisplayName(), Err.ELEMENT));
                }
            } else if (NamespaceConstant.SCHEMA.equals(atts.getURI(i))) {
                error("Attributes in the XML Schema namespace are not allowed");
            }
        }
    }

    /**
     * Ensure that a particular attribute is present
     */

    public void requireAttribute(AttributeCollection atts, String attName) throws SchemaException {
        // A missing attribute is detected by a null value; an empty value counts as present.
        if (atts.getValue("", attName) == null) {
            missingAttribute(attName);
        }
    }

    /**
     * Ensure that the subtree rooted at this node undergoes validation to XSD rules.
     *
     * @param compiler holds information about the compilation context
     * @throws net.sf.saxon.type.SchemaException
     *          if the element is invalid
     */


    public void validateSubtree(SchemaCompiler compiler) throws SchemaException {
        // The order matters. Text is rejected first, then this element is checked, then its
        // children, then postValidate runs, so postValidate sees children that have already been
        // validated.
        checkNoTextNodes();
        validate(compiler);
        validateChildren(compiler);
        postValidate(compiler);
    }

    private void checkNoTextNodes() throws SchemaException {
        // Check to see that no direct children of this node include Text. The error is
        // reported against the most recent preceding schema element child, if any.
        AxisIterator nodes = iterateAxis(Axis.CHILD);
        // Starts at this element, so text that comes before any schema element child is reported
        // against the parent.
        SchemaElement curr = this;
        while (true) {
            NodeInfo node = (NodeInfo)nodes.next();
            if (node == null) {
                break;
            }
            if (node instanceof SchemaElement) {
                curr = (SchemaElement)node;
            }
            if (node.getNodeKind() == Type.TEXT) {
                curr.error("Character data is not allowed as a child of " + Err.wrap(getDisplayName()));
            }
        }
    }

    /**
     * Ensure the children of this element undergo validation as defined by the rules for this element
     *
     * @param compiler holds information about the compilation context
     * @throws net.sf.saxon.type.SchemaException
     *          if a child element is invalid
     */


    protected void validateChildren(SchemaCompiler compiler) throws SchemaException {
        AxisIterator kids = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)kids.next();
            if (child == null) {
                break;
            }
            if (child instanceof SchemaElement) {
                ((SchemaElement)child).validateSubtree(compiler);
            }
        }
    }

    /**
     * Ensure that the element itself undergoes validation as defined by the rules for this element (but not
     * its children or descendants). Default implementation does nothing.
     *
     * @param compiler holds information about the compilation context
     * @throws net.sf.saxon.type.SchemaException
     *          if the element is invalid
     */


    public void validate(SchemaCompiler compiler) throws SchemaException {
    }

    /**
     * Hook to do any additional tasks required once this element and its children have been validated
     * @param compiler
     * @throws SchemaException
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
    }

    /**
     * Locate the xs:schema element that defines the namespace context for this element.
     *
     * @return the containing xs:schema element
     * @throws net.sf.saxon.type.SchemaException
     *          if the element is not part of any schema document tree
     */

    public XSDSchema getXSDSchema() throws SchemaException {
        // The search includes this node itself, so calling it on an XSDSchema returns that same
        // node.
        NodeInfo node = this;
        do {
            if (node instanceof XSDSchema) {
                return (XSDSchema)node;
            }
            node = node.getParent();
        } while (node != null);
        throw new SchemaException("Node does not have an xs:schema ancestor");
    }

    /**
     * Get the PreparedSchema containing this element
     *
     * @return the containing PreparedSchema object
     * @throws net.sf.saxon.type.SchemaException
     *          if the element has no xs:schema ancestor
     */

    public PreparedSchema getSchema() throws SchemaException {
        return getXSDSchema().getSchema();
    }

    /**
     * Get the UserComplexType object corresponding to the nearest xs:complexType
     * ancestor element.
     *
     * @return the appropriate ComplexType object
     * @throws net.sf.saxon.type.SchemaException
     *          if there is no such ancestor element
     */

    public UserComplexType getContainingComplexType() throws SchemaException {
        // Starts at the parent, so an xs:complexType never finds itself. The nearest enclosing one
        // wins.
        NodeInfo ancestor = getParent();
        while (true) {
            if (ancestor instanceof XSDComplexType) {
                return ((XSDComplexType)ancestor).getComplexType();
            }
            if (ancestor == null) {
                throw new SchemaException(
                        "Found " + Err.wrap(getDisplayName()) + " with no xs:complexType ancestor");
            }
            ancestor = ancestor.getParent();
        }
    }

    /**
     * Get the SimpleTypeDefinition object corresponding to the nearest xs:simpleType
     * ancestor element.
     *
     * @return the appropriate SimpleTypeDefinition object
     * @throws net.sf.saxon.type.SchemaException
     *          if there is no such ancestor element
     */

    public SimpleTypeDefinition getContainingSimpleType() throws SchemaException {
        // Starts at the parent, so the nearest enclosing xs:simpleType is returned, never this
        // element.
        NodeInfo ancestor = getParent();
        while (true) {
            if (ancestor instanceof XSDSimpleType) {
                return ((XSDSimpleType)ancestor).getSimpleTypeDefinition();
            }
            if (ancestor == null) {
                throw new SchemaException(
                        "Found " + Err.wrap(getDisplayName()) + " with no xs:simpleType ancestor");
            }
            ancestor = ancestor.getParent();
        }
    }

    /**
     * Report an error
     *
     * @param message          the error message
     */

    public void error(String message) throws SchemaException {
        error(new SchemaException(message, this));
    }

    /**
     * Report an error
     *
     * @param exception        the error
     * @throws net.sf.saxon.type.SchemaException
     *          if the error is deemed fatal
     *          (depending on the ErrorListener), or if there is no ErrorListener
     */

    public void error(SchemaException exception) throws SchemaException {
        // Throws NullPointerException if no factory or pipeline configuration has been set.
        ErrorListener listener = getSchemaNodeFactory().getPipelineConfiguration().getErrorListener();
        try {
            // The error is counted before it is reported, so it is counted even if the listener
            // then throws.
            getXSDSchema().incrementErrorCount();
        } catch (SchemaException e) {
            throw new IllegalStateException("Schema document contains no xs:schema element. Problem occurred while " +
                    "reporting error: " + exception.getMessage());
        }
        if (listener != null) {
            try {
                // Every error goes to fatalError. Whether compilation stops depends on the
                // listener throwing. A listener that returns normally lets processing continue,
                // and later errors are also reported.
                listener.fatalError(exception);
            } catch (TransformerException de) {
                // A SchemaException is rethrown as-is, so its locator is kept. Other
                // TransformerExceptions are wrapped.
                if (de instanceof SchemaException) {
                    throw (SchemaException)de;
                }
                throw new SchemaException(de);
            }
        } else {
            // With no listener, the first error stops processing.
            throw exception;
        }
    }

    /**
     * Report a warning. This method invokes the standard error listener, but does not count
     * it as a schema error.
     *
     * @param message the warning message
     */

    public void warning(String message) {
        SchemaException exception = new SchemaException(message, this);
        // Unlike error, this does not check for a null listener, and it does not increment the
        // error count.
        ErrorListener listener = getSchemaNodeFactory().getPipelineConfiguration().getErrorListener();
        try {
            listener.warning(exception);
        } catch (TransformerException de) {
            // do nothing
        }
    }

    /**
     * Convert a lexical QName into a fingerprint, given a namespace context.
     *
     * @param lexicalName the lexical QName
     * @param defaultUsage how an unprefixed name is resolved: USE_DEFAULT_NS, REQUIRE_TARGET_NS or REQUIRE_NULL_NS
     * @return the integer fingerprint of the name
     * @throws net.sf.saxon.type.SchemaException
     *          if the QName is not
     *          a valid QName, or if the namespace prefix is not declared in the namespace context
     */

    protected int getFingerprint(String lexicalName, int defaultUsage) throws SchemaException {
        // Keeps the low 20 bits of the name code as the fingerprint and drops the prefix bits
        // above them.
        return getNameCode(lexicalName.trim(), defaultUsage) & NamePool.FP_MASK;

    }

    /**
     * Convert a lexical QName into a fingerprint: the name of a component being declared
     * (isDeclaration true) goes in the target namespace, a reference uses the default namespace.
     */

    protected int getFingerprint(String lexicalName, boolean isDeclaration) throws SchemaException {
        return getFingerprint(lexicalName, isDeclaration ? REQUIRE_TARGET_NS : USE_DEFAULT_NS);
    }

    /**
     * Get the nameCode for a lexical QName, as for getFingerprint(String, boolean).
     */

    protected int getNameCode(String lexicalName, boolean isDeclaration) throws SchemaException {
        return getNameCode(lexicalName, isDeclaration ? REQUIRE_TARGET_NS : USE_DEFAULT_NS);
    }

    /**
     * Get the nameCode for a lexical QName, given a namespace context.
     *
     * @param lexicalName the lexical QName
     * @param defaultUsage how an unprefixed name is resolved: USE_DEFAULT_NS, REQUIRE_TARGET_NS or REQUIRE_NULL_NS
     * @return the nameCode of the name
     * @throws net.sf.saxon.type.SchemaException
     *          if the QName is not
     *          a valid QName, or if the namespace prefix is not declared in the namespace context
     */

    protected int getNameCode(String lexicalName, int defaultUsage) throws SchemaException {
        try {
            lexicalName = lexicalName.trim();
            XSDSchema schema = getXSDSchema();
            String[] parts = getConfiguration().getNameChecker().getQNameParts(lexicalName);
            String nsURI = null;
            // An empty prefix means the name was unprefixed.
            if (parts[0].equals("")) {
                if (defaultUsage == USE_DEFAULT_NS) {
                    nsURI = new InscopeNamespaceResolver(this).getURIForPrefix("", true);
                    // A chameleon schema takes the including schema's target namespace for names
                    // in no namespace.
                    if (("".equals(nsURI)) && schema.isChameleon()) {
                        nsURI = schema.getTargetNamespace();
                    }
                } else if (defaultUsage == REQUIRE_TARGET_NS) {
                    nsURI = schema.getTargetNamespace();
                } else if (defaultUsage == REQUIRE_NULL_NS) {
                    nsURI = "";
                }
            } else {
                // Rejects the prefixed form only after parsing, so a malformed QName is reported
                // first as a QNameException.
                if (defaultUsage == REQUIRE_TARGET_NS || defaultUsage == REQUIRE_NULL_NS) {
                    throw new SchemaException(
                            "No namespace prefix is allowed in this name " + Err.wrap(lexicalName));
                }
                nsURI = new InscopeNamespaceResolver(this).getURIForPrefix(parts[0], true);
            }
            if (nsURI == null) {
                throw new SchemaException(
                        "Undeclared namespace prefix in " + Err.wrap(lexicalName));
            }
            // Only USE_DEFAULT_NS names face the import check. The XML Schema namespace is always
            // allowed, so built-in types can be referenced without an import.
            if (defaultUsage == USE_DEFAULT_NS &&
                    !schema.getTargetNamespace().equals(nsURI) &&
                    !schema.isImportedNamespace(nsURI) &&
                    !nsURI.equals(NamespaceConstant.SCHEMA)) {
                throw new SchemaException("Cannot reference schema components in " +
                        ("".equals(nsURI) ? "the null namespace" : "namespace " + nsURI) +
                        " as it has not been imported");
            }
            // The prefix is kept in the name code; getFingerprint strips it.
            return getNamePool().allocate(parts[0], nsURI, parts[1]);
        } catch (QNameException e) {
            throw new SchemaException(e.getMessage());
        }
    }

    // ============================================
    /*
     * The following methods construct error messages in particular well-known situations
     */

    /**
     * A child element is illegal.
     *
     * @param child the illegal child node
     */

    public void illegalElement(NodeInfo child) throws SchemaException {
        // Text children are silently ignored here, because checkNoTextNodes reports them.
        if (child.getNodeKind() != Type.TEXT) {
            // An XSDSchema child is reported on the parent. Other schema element children carry
            // the error themselves, so the location points at the child.
            if (child instanceof XSDSchema) {
                error("Element " + Err.wrap(child.getDisplayName(), Err.ELEMENT) +
                        " is not allowed as a child of " +
                        Err.wrap(getDisplayName(), Err.ELEMENT));
            } else if (child instanceof SchemaElement) {
                ((SchemaElement)child).error("Element " + Err.wrap(child.getDisplayName(), Err.ELEMENT) +
                        " is not allowed as a child of " +
                        Err.wrap(getDisplayName(), Err.ELEMENT));
            } else {
                error("Element " + Err.wrap(child.getDisplayName(), Err.ELEMENT) +
                        " is not allowed as a child of " +
                        Err.wrap(getDisplayName(), Err.ELEMENT));
            }
        }
    }


    /**
     * A duplicate child element is supplied.
     *
     * @param elementName the qualified name of the illegal element, in the form prefix:local (used only for the message)
     */

    public void duplicateElement(String elementName) throws SchemaException {
        error("Only one " + Err.wrap(elementName, Err.ELEMENT) + " is allowed as a child of " +
                Err.wrap(getDisplayName(), Err.ELEMENT));
    }

    /**
     * A duplicate component is supplied. For example, two top-level attributes with the same name.
     *
     * @param componentType the kind of component (used only for the message)
     * @param name the name of the duplicated component
     */

    public void duplicate(String componentType, String name) throws SchemaException {
        error("The schema already contains " + indefiniteArticle(componentType, "a") + ' ' + componentType +
                " named " + Err.wrap(name));
    }

    /**
     * Two alternative child elements are supplied, but they must not both appear
     *
     * @param elementName       the name of one of the elements, used in the message
     * @param anotherElementErr the name of the other element, used in the message
     */

    public void mutuallyExclusive(String elementName, String anotherElementErr) throws SchemaException {
        // Naming the same element twice means it occurred twice, which is reported as a duplicate.
        if (elementName.equals(anotherElementErr)) {
            duplicateElement(elementName);
        } else {
            error("The " + Err.wrap(elementName, Err.ELEMENT) + " and " + Err.wrap(anotherElementErr, Err.ELEMENT) +
                    " elements " +
                    "must not both appear as children of the same " + Err.wrap(getDisplayName(), Err.ELEMENT));
        }
    }

    /**
     * An element and an attribute are supplied, but they must not both appear
     *
     * @param elementName   the name of the element, used in the message
     * @param attributeName the name of the attribute, used in the message
     */

    public void mutuallyExclusiveElementAndAttribute(String elementName, String attributeName) throws SchemaException {
        error(indefiniteArticle(elementName, "A") + ' ' + Err.wrap(elementName, Err.ELEMENT) +
                " element must not appear as a child of " + indefiniteArticle(getDisplayName(), "a") +
                ' ' + Err.wrap(getDisplayName(), Err.ELEMENT) + " with " +
                indefiniteArticle(attributeName, "a") + ' ' +
                Err.wrap(attributeName, Err.ATTRIBUTE) + " attribute");

    }

    /**
     * Two alternative attributes are supplied, but they must not both appear
     *
     * @param attributeName1 the name of one of the attributes, used in the message
     * @param attributeName2 the name of the other attribute, used in the message
     */

    public void mutuallyExclusiveAttributes(String attributeName1, String attributeName2) throws SchemaException {
        error("The " + Err.wrap(attributeName1, Err.ATTRIBUTE) + " and " +
                Err.wrap(attributeName2, Err.ATTRIBUTE) + " attributes " +
                "must not both appear on the same " + Err.wrap(getDisplayName(), Err.ELEMENT));
    }

    /**
     * Check that two alternative attributes do not both appear on this element
     *
     * @param attributeName1 the name of one of the attributes, used in the message
     * @param attributeName2 the name of the other attribute, used in the message
     */

    public void checkMutuallyExclusiveAttributes(String attributeName1, String attributeName2) throws SchemaException {
        AttributeCollection atts = getAttributeList();
        if (atts.getValue("", attributeName1) != null &&
                atts.getValue("", attributeName2) != null) {
            mutuallyExclusiveAttributes(attributeName1, attributeName2);
        }
    }

    /**
     * Two child elements are supplied where one must precede the other, but that order has not been followed
     *
     * @param elementName1 the name of the element that must come first
     * @param elementName2 the name of the element that must come after it
     */

    public void mustPrecede(String elementName1, String elementName2) throws SchemaException {
        error("The " + Err.wrap(elementName1, Err.ELEMENT) + " must come before the " +
                Err.wrap(elementName2, Err.ELEMENT) + " element");
    }

    /**
     * An element is not permitted unless it is the first permitted child element
     *
     * @param elementName the name of the element
     */

    public void mustBeFirstElement(String elementName) throws SchemaException {
        error(indefiniteArticle(elementName, "A") + ' ' + Err.wrap(elementName, Err.ELEMENT) +
                " is allowed only as the first child of " +
                Err.wrap(getDisplayName(), Err.ELEMENT));
    }

    /**
     * Supply the indefinite article ("a" or "an") for a noun
     *
     * @param noun    a noun
     * @param capital the article to start from, "a" or "A"
     * @return the corresponding indefinite article, with "n" appended if the noun starts with a vowel
     */

    public String indefiniteArticle(String noun, String capital) {
        String article = capital;
        // Throws StringIndexOutOfBoundsException on an empty noun. For example, "element" gives
        // "an", but "user" also gives "an", since only the first letter is checked.
        if ("aeiouAEIOU".indexOf(noun.charAt(0)) >= 0) {
            article += "n";
        }
        return article;
    }

    /**
     * An element is not permitted unless it is the last permitted child element
     *
     * @param elementName the name of the element
     */

    public void mustBeLastElement(String elementName) throws SchemaException {
        error(indefiniteArticle(elementName, "A") + ' ' + Err.wrap(elementName, Err.ELEMENT) +
                " is allowed only as the last child of " +
                Err.wrap(getDisplayName(), Err.ELEMENT));
    }

    /**
     * A literal value at a particular position is in error because it is invalid, has the wrong type, etc.
     *
     * @param attributeName the attribute holding the incorrect value
     * @param invalidValue  the value
     * @param reason        the reason why it is invalid
     */

    public void invalidAttributeValue(String attributeName, String invalidValue, String reason) throws SchemaException {
        String msg = "The value " + Err.wrap(invalidValue, Err.VALUE) + " is not valid for the " +
                Err.wrap(attributeName, Err.ATTRIBUTE) + " attribute of " +
                Err.wrap(getDisplayName(), Err.ELEMENT);
        if (reason != null) {
            msg += ". " + reason;
        }
        error(msg);
    }

    /**
     * An attribute is absent when it should be present
     *
     * @param attributeName the name of the missing attribute
     */

    public void missingAttribute(String attributeName) throws SchemaException {
        error("The required attribute " + Err.wrap(attributeName, Err.ATTRIBUTE) +
                " is missing from the " + Err.wrap(getDisplayName(), Err.ELEMENT) + " element");
    }

    /**
     * A required child element is missing
     *
     * @param elementName the name of the required element
     */

    public void missingChildElement(String elementName) throws SchemaException {
        error("The " + Err.wrap(getDisplayName(), Err.ELEMENT) + " element must have a child " +
                Err.wrap(elementName, Err.ELEMENT) + " element");
    }

    /**
     * Parse the value of a "finalDefault" or "blockDefault" attribute or a "final" or "block"
     * attribute
     *
     * @param attributeName   The name of the attribute (used in an error message)
     * @param value           The value of the attribute, as a string
     * @param allowed         The permitted derivation bits; also the result for the value "#all"
     * @return an integer representing the value as a bit-significant integer. The bit values are
     * as in {@link SchemaType#DERIVATION_RESTRICTION} etc
     * @throws SchemaException if the attribute is not valid
     */

    public int parseFinalOrBlock(String attributeName, String value, int allowed) throws SchemaException {
        // "#all" must stand alone, ignoring surrounding whitespace; mixed with other tokens it is
        // rejected as an invalid token.
        if (value.trim().equals("#all")) {
            return allowed;
        }
        // An empty or whitespace-only value gives 0, meaning no derivations.
        int val = 0;
        StringTokenizer st = new StringTokenizer(value);
        while (st.hasMoreTokens()) {
            String member = st.nextToken();
            int useBit;
            if (member.equals("union")) {
                useBit = SchemaType.DERIVATION_UNION;
            } else if (member.equals("list")) {
                useBit = SchemaType.DERIVATION_LIST;
            } else if (member.equals("restriction")) {
                useBit = SchemaType.DERIVATION_RESTRICTION;
            } else if (member.equals("extension")) {
                useBit = SchemaType.DERIVATION_EXTENSION;
            } else if (member.equals("substitution")) {
                useBit = SchemaType.DERIVE_BY_SUBSTITUTION;
            } else {
                error("Invalid " + Err.wrap(attributeName, Err.ATTRIBUTE) + " value " +
                        Err.wrap(member, Err.VALUE));
                // Returns 0 immediately, so tokens after the first bad one are not checked.
                return 0;
            }
            // For example, "extension" under allowed=RESTRICTION|EXTENSION passes, but "list"
            // there is rejected.
            if ((useBit & ~allowed) != 0) {
                error("The " + Err.wrap(attributeName, Err.ATTRIBUTE) + " value " +
                        Err.wrap(member, Err.VALUE) + " is not allowed here");
                return 0;
            }
            val = val | useBit;
        }
        return val;
    }


    /**
     * Register the value of an ID attribute. This sets up a link from the ID value to this
     * element, and detects errors (such as an ID being defined twice within an XSDSchema document).
     *
     * @throws net.sf.saxon.type.SchemaException
     *          if the ID is a duplicate
     */

    public void processId() throws SchemaException {
        String idval = getAttributeList().getValue("", "id");
        if (idval != null) {
            // registerId returns an error rather than throwing, so the locator is attached here
            // before it is thrown.
            SchemaException err = getSchemaNodeFactory().registerId(idval, this);
            if (err != null) {
                err.setLocator(this);
                throw err;
            }
        }
    }

    /**
     * Allocate a name code for an anonymous type defined locally. The name combines the name of the
     * enclosing top-level component, a count, the current line number and the last segment of the
     * system ID, plus a numeric suffix if needed to make it unique
     *
     * @return a NameCode
     */

    protected int allocateAnonymousTypeCode() {
        // count preceding and ancestor elements (Axis.PRECEDING_OR_ANCESTOR) to get a numeric suffix
        AxisIterator previousElements = iterateAxis(Axis.PRECEDING_OR_ANCESTOR, NodeKindTest.ELEMENT);
        // Reduces the system ID to its last path segment, dropping a trailing slash first. For
        // example, file:/a/b/c.xsd/ becomes c.xsd. A leading slash (index 0) stops the loop.
        String systemId = getSystemId();
        while (true) {
            int slash = systemId.indexOf('/');
            if (slash > 0) {
                if (slash == systemId.length() - 1) {
                    systemId = systemId.substring(0, slash);
                } else {
                    systemId = systemId.substring(slash + 1);
                }
            } else {
                break;
            }
        }
        // A segment that is not an NMTOKEN, such as an empty one, is replaced by "module" plus its
        // hash code, so the generated name stays a valid local name.
        if (!getConfiguration().getNameChecker().isValidNmtoken(systemId)) {
            systemId = "module" + (systemId.hashCode());
        }
        int count = 0;
        String topName = "";
        while (true) {
            SchemaElement prevElement = (SchemaElement)previousElements.next();
            // Counts before the null check, so count is one more than the number of elements
            // stepped past. For example, if the top-level element is the 3rd element reached,
            // count is 3.
            count++;
            if (prevElement == null) {
                break;
            }
            if (prevElement.isTopLevel()) {
                // An unnamed top-level element gives an empty prefix to the generated name.
                topName = prevElement.getAttributeList().getValue("", "name");
                if (topName == null) {
                    topName = "";
                }
                break;
            }
        }
        int suffix = 0;
        NamePool pool = getNamePool();
        String baseName = topName + "_anonymous_type_" + count + "_at_line_" + getLineNumber() +
                "_of_" + systemId;
        String candidate = baseName;
        while (true) {
            // The loop tries suffixes _1, _2 and so on until it finds a name not yet in the pool,
            // so each call gets a distinct fingerprint.
            int fp = pool.getFingerprint("http://ns.welromex.com/anonymous-type", candidate);
            if (fp == -1) {
                break;
            }
            suffix++;
            candidate = baseName + "_" + suffix;
        }
        int nameCode = getNamePool().allocate("anon", "http://ns.welromex.com/anonymous-type", candidate);
        return nameCode;
    }

    /**
     * Process the maxOccurs attribute, which has already been verified to be present on this element
     *
     * @param max String containing the value of the maxOccurs attribute
     * @return the computed value of the maxOccurs attribute
     * @throws net.sf.saxon.type.SchemaException
     *          if the value
     *          is invalid.
     */

    public int processMaxOccurs(String max) throws SchemaException {
        max = max.trim();
        if (max.equals("unbounded")) {
            // -1 stands for unbounded. Errors also return -1, which only matters if the listener
            // lets processing continue.
            return -1;
        }
        try {
            ConversionResult val = IntegerValue.stringToInteger(max);
            if (val instanceof ValidationFailure) {
                invalidAttributeValue("maxOccurs", max, "Must be numeric or 'unbounded'");
                return -1;
            } else if (((IntegerValue)val).compareTo(Integer.MAX_VALUE) > 0) {
                warning("maxOccurs value exceeds Saxon limits: taken as unbounded");
                return -1;
            } else if (((IntegerValue)val).compareTo(0) < 0) {
                invalidAttributeValue("maxOccurs", max, "The value is negative");
                return -1;
            } else {
                return (int)((IntegerValue)val).longValue();
            }
        } catch (XPathException err) {
            invalidAttributeValue("maxOccurs", max, "Must be numeric or 'unbounded'");
            return -1;
        }
    }

    /**
     * Process the minOccurs attribute, which has already been verified to be present on this element
     *
     * @param min String containing the value of the minOccurs attribute
     * @return the computed value of the minOccurs attribute
     * @throws net.sf.saxon.type.SchemaException
     *          if the value is invalid.
     */

    public int processMinOccurs(String min) throws SchemaException {
        min = min.trim();
        try {
            ConversionResult val = IntegerValue.stringToInteger(min);
            if (val instanceof ValidationFailure) {
                invalidAttributeValue("minOccurs", min, "Must be numeric");
                // -1 is returned here only as an error marker; a caller continuing after the error
                // must not read it as unbounded.
                return -1;
            } else if (((IntegerValue)val).compareTo(Integer.MAX_VALUE) > 0) {
                // Unlike maxOccurs, an overlarge minOccurs is clamped to Integer.MAX_VALUE rather
                // than treated as unbounded.
                warning("minOccurs value exceeds Saxon limits: taken as " + Integer.MAX_VALUE);
                return Integer.MAX_VALUE;
            } else if (((IntegerValue)val).compareTo(0) < 0) {
                invalidAttributeValue("minOccurs", min, "The value is negative");
                return -1;
            } else {
                return (int)((IntegerValue)val).longValue();
            }
        } catch (XPathException err) {
            invalidAttributeValue("minOccurs", min, "Must be numeric");
            return -1;
        }
    }


}
