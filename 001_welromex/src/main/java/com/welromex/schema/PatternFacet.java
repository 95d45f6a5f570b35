package com.welromex.schema;

import net.sf.saxon.Configuration;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;

/**
 * This class is used to represent a pattern facet in an atomic simple type definition.
 * The pattern consists of a regular expression.
 */

public class PatternFacet extends Facet {

    Configuration config;
    StringValue requiredValue;
    RegularExpression regex;

    /**
     * Create a representation of a pattern facet. Initially, the facet has no value;
     * the value is set by setValue() and can then be extended by calls on addBranch().
     * @param config the Saxon configuration
     */

    public PatternFacet(Configuration config) {
        this.config = config;
    }

    /**
     * Get the name of the facet
     */

    public String getName() {
        return "pattern";
    }

    /**
     * Get the value of the facet
     * @return the value of the facet
     */

    public String getValue() {
        // Throws if setValue() has not yet been called, because requiredValue is still null.
        return requiredValue.getStringValue();
    }

    /**
     * Set the value of the facet.
     * @param value the value of the facet: a regular expression
     * @throws net.sf.saxon.type.SchemaException if the regular expression is invalid
     */

    public void setValue(String value) throws SchemaException {
        requiredValue = StringValue.makeStringValue(value);
        try {
            // The pattern is compiled as soon as it is set, so an invalid expression is reported
            // at schema load rather than at validation time.
            regex = Configuration.getPlatform().compileRegularExpression(value, Configuration.XML10, RegularExpression.XML_SCHEMA_SYNTAX, "");
        } catch (XPathException e) {
            throw new SchemaException(e.getMessage());
        }
    }

    /**
     * Add a branch to the value of the facet. This is called when there are multiple pattern facets: the resulting
     * pattern matches if any of the patterns match.
     * @param value the value of the branch (without surrounding parentheses)
     * @throws net.sf.saxon.type.SchemaException
     */

    public void addBranch(String value) throws SchemaException {
        // Multiple pattern facets are OR'd together, so we combine them as alternatives,
        // each wrapped in a grouping construct.
        setValue(new StringBuffer().append('(').append(getValue()).append(")|(")
                    .append(value).append(')').toString());
    }

    /**
     * Check facet restction. This does nothing: the only check required on pattern facets is that the
     * value is a valid regular expression, and this has already been checked.
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base) throws SchemaException {
    }

    /**
     * Determine whether this facet applies to the whole list, or to each list item separately
     * @return true if the facet applies to the whole list; false if it applies to each item separately
     */

    public boolean appliesToWholeList() {
        // A pattern on a list type is tested against the whole list value, not against each item
        // separately.
        return true;
    }

    /**
     * Test whether an atomic value satisfies the constraint defined by this facet
     * @param value the atomic value to be tested
     * @return true if the value conforms to the constraint, false if it does not
     */
    public boolean testAtomicValue(AtomicValue value) {
        // Matching uses the string value of the value, not its canonical lexical form.
        return regex.matches(value.getStringValueCS());
    }

}
