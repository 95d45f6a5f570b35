/*
 * Rewrites a call on saxon:analyze-string into an AnalyzeString instruction at compile time, so no
 * function remains at run time. Arguments 2 and 3 become saxon:call() expressions: the matching
 * action gets the context item plus the captured groups, and the non-matching action gets only the
 * context item. When the pattern and flags are both string literals, the regex is compiled here.
 * RegexGroupSequence gives the matching call its group values by reading the regex iterator that
 * is current during evaluation.
 */
package com.welromex.extra;

import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SimpleExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CompileTimeFunction;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.instruct.AnalyzeString;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.regex.RegexIterator;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trans.StaticError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

public class AnalyzeStringFunction extends CompileTimeFunction {

    /**
     * Preprocess a call on this function: we convert it to an AnalyzeString instruction
     * whose matching and non-matching actions are saxon:call() invocations of the supplied functions
     */

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        StaticContext env = visitor.getStaticContext();
        // The superclass simplification runs before the arguments are read, so the literal tests
        // below see the simplified argument expressions.
        super.simplify(visitor);
        Expression arg0 = argument[0];

        Expression arg1 = argument[1];
        VendorFunctionLibrary vfl = env.getConfiguration().getVendorFunctionLibrary();
        // Inside an analyze-string action the context item is the substring being processed, so
        // the supplied function receives it as its first argument.
        Expression matcher = vfl.makeSaxonFunction("call", env,
                new Expression[]{argument[2], new ContextItemExpression(), new RegexGroupSequence()});
        Expression nonMatcher = vfl.makeSaxonFunction("call", env,
                new Expression[]{argument[3], new ContextItemExpression()});
        // Flags are optional: with four arguments an empty-string literal is used, which also lets
        // the literal test below succeed.
        Expression arg4 = (getNumberOfArguments()==5 ?
                argument[4] : new StringLiteral(StringValue.EMPTY_STRING));

        RegularExpression regex = null;
        // When either the pattern or the flags is not a literal, regex stays null and
        // AnalyzeString receives only the pattern and flags expressions.
        if (arg1 instanceof StringLiteral && arg4 instanceof StringLiteral) {
            String flags = ((StringLiteral)arg4).getStringValue();
            try {
                regex = Configuration.getPlatform().compileRegularExpression(
                            ((StringLiteral)arg1).getStringValue(), Configuration.XML10, RegularExpression.XPATH_SYNTAX, flags);
            } catch (XPathException e) {
                // Turning the compile failure into a StaticError means a bad literal pattern is
                // reported when the stylesheet is compiled.
                throw new StaticError("Error in regular expression: " + e);
            }
        }

        AnalyzeString as2 = new AnalyzeString(
                arg0,
                arg1,
                arg4,
                matcher,
                nonMatcher,
                regex);
        // The new instruction takes over this call's container, since it replaces the call in the
        // expression tree.
        as2.setContainer(getContainer());
        return as2.simplify(visitor);
    }

    // the captured groups of the current regex match
    static class RegexGroupSequence extends SimpleExpression {

        public int getImplementationMethod() {
            return Expression.ITERATE_METHOD;
        }

        public SequenceIterator iterate(XPathContext context) throws XPathException {
            // This only has a value while a regex match is being processed, which is the case
            // inside the matching action built above.
            final RegexIterator iter = context.getCurrentRegexIterator();
            SequenceIterator st = iter.getRegexGroupIterator();
            return st;
        }

        public int computeDependencies() {
            // depends only on the current regex iterator
            return StaticProperty.DEPENDS_ON_REGEX_GROUP;
        }

    }
}
