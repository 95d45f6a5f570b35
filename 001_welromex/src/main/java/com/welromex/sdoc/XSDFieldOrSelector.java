package com.welromex.sdoc;

import com.welromex.schema.IdentityField;
import com.welromex.schema.IdentitySelector;
import com.welromex.schema.PathSelection;
import com.welromex.schema.SchemaStructure;
import com.welromex.schema.Selection;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.StaticError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.EmptySequence;

/**
 * Schema element representation (not a Saxon node!) of an <xs:field> or
 * <xs:selector> element in the schema document.
 */

public class XSDFieldOrSelector extends AnnotationParent {

    private SchemaStructure fieldOrSelector = null;

    public XSDFieldOrSelector() {
    }


    /**
     * Process the attribute list for the element.
     *
     * @throws net.sf.saxon.type.SchemaException
     *          if invalid attributes are present
     */

    public void prepareAttributes() throws SchemaException {

        // The same class serves both xs:field and xs:selector, and the local name decides which
        // component is built.
        boolean isField = getLocalPart().equals("field");

        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[]{"id", "xpath"});

        String expression = atts.getValue("", "xpath");
        if (expression == null) {
            missingAttribute("xpath");
            // A missing xpath is reported, and "." is used so that parsing can still go ahead.
            expression = ".";
        }

        Selection selection;
        XPathStaticContext env = new XPathStaticContext(getConfiguration());

        try {
            SelectionParser parser = new SelectionParser();
            // isField tells the parser which of the two restricted path grammars to apply.
            selection = parser.parseSelector(expression, env, isField);
        } catch (XPathException err) {
            error(err.getMessage());
            // After a parse error, a placeholder selection with no start steps that yields the
            // empty sequence is used, so a component is still created.
            NodeTest[] startSteps = new NodeTest[0];
            selection = new PathSelection(startSteps,
                    false, null, Literal.makeLiteral(EmptySequence.getInstance()));
        }

        processId();

        if (isField) {
            // The original expression text is kept alongside the parsed selection.
            fieldOrSelector = new IdentityField(expression);
            ((IdentityField)fieldOrSelector).setSelection(selection);
        } else {
            fieldOrSelector = new IdentitySelector(expression);
            ((IdentitySelector)fieldOrSelector).setSelection(selection);
        }
    }

    public IdentityField getIdentityField() {
        // Returns null when this element is a selector, or when prepareAttributes has not run.
        return (fieldOrSelector instanceof IdentityField ? (IdentityField)fieldOrSelector : null);
    }

    public IdentitySelector getIdentitySelector() {
        return (fieldOrSelector instanceof IdentitySelector ? (IdentitySelector)fieldOrSelector : null);
    }

    /**
     * A StaticContext for use while parsing XPath expressions in identity constraints
     */

    private class XPathStaticContext extends IndependentContext {

        public XPathStaticContext(Configuration config) {
            super(config);
        }

        /**
         * Get the namespace URI corresponding to a given prefix, using the namespaces
         * in scope on this schema element.
         * @param prefix the namespace prefix
         * @return the uri for the namespace
         * @throws XPathException if the prefix has not been declared
         */

        public String getURIForPrefix(String prefix) throws XPathException {
            // Prefixes are resolved against the namespaces declared in the schema document, not
            // against the XPath context defaults.
            InscopeNamespaceResolver resolver = new InscopeNamespaceResolver(XSDFieldOrSelector.this);
            // The true argument asks for the default namespace to be used for an empty prefix. An
            // undeclared prefix gives null, which becomes the StaticError below.
            String uri = resolver.getURIForPrefix(prefix, true);
            if (uri == null) {
                throw new StaticError("Prefix " + prefix + " has not been declared");
            }
            return uri;
        }

    }

}
