/*
 * Parses the restricted path expressions of identity-constraint selectors and fields into
 * Selection objects, reusing the inherited XPath parser with a narrower step grammar. The public
 * parseSelector sets the inherited env, nameChecker and tokenizer, then the private overload
 * parses "|"-separated alternatives. Each alternative is parsed as a relative path whose steps
 * pass through the overridden parseStepExpression, which accepts only child and attribute steps
 * and ".". The path is simplified and flattened by makePathSelection into child node tests, a
 * descend flag and an optional final attribute test. Parser state lives in instance fields and is
 * replaced on each call.
 */
package com.welromex.sdoc;

import com.welromex.schema.PathSelection;
import com.welromex.schema.Selection;
import com.welromex.schema.UnionSelection;

import java.util.ArrayList;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionParser;
import net.sf.saxon.expr.PathExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.Tokenizer;
import net.sf.saxon.om.Axis;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.StaticError;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * This is a parser for the restricted path expressions used in selectors and fields,
 * such as element/@att
*/

public class SelectionParser extends ExpressionParser {

    /**
     * Used only as the type template for toArray, so one empty array can be shared.
     */
    private static final NodeTest[] EMPTY_NODETEST_ARRAY = new NodeTest[0];

    /**
     * Parse the selector.
     * @exception XPathException indicates a syntax error in the expression.
    * @param expression the expression as a string
    * @param env the static context information for the expression
    * @param allowAttributes true if the expression is allowed to select attribute nodes
    * @return a Selection object representing the path information in the expression
     */

    public Selection parseSelector(String expression, StaticContext env, boolean allowAttributes)
            throws XPathException {

        // These inherited fields must be set before any parsing, because nextToken, grumble and
        // name checks read them; a new Tokenizer drops any state left from an earlier call.
        this.env = env;
        nameChecker = env.getConfiguration().getNameChecker();
        t = new Tokenizer();
        try {
            t.tokenize(expression, 0, -1, 1);
        } catch (StaticError err) {
            // Lexical errors are reported through the parser's own grumble, so they reach the
            // caller as a parsing XPathException.
            grumble(err.getMessage());
        }

        Selection expr = parseSelector(allowAttributes);
        // anything left over after the selector is an error
        if (t.currentToken != Token.EOF)
            grumble("Unexpected token " + currentTokenDisplay() + " beyond end of expression");
        return expr;
    }


    /**
     * Alternatives nest to the left: "a | b | c" gives UnionSelection(UnionSelection(a, b), c),
     * and a single path returns its PathSelection unwrapped.
     */
    private Selection parseSelector(boolean allowAttributes) throws XPathException {
        Selection p = null;
        while (true) {
            PathSelection q = parsePathSelector();
            // Checked per alternative, so "a | @b" is rejected when attributes are not allowed
            // even though the first branch is valid.
            if ((q.getAttributeTest() != null) && (!allowAttributes)) {
                grumble("Expression in selector must not select attribute nodes");
            }
            if (p == null) {
                p = q;
            } else {
                p = new UnionSelection(p, q);
            }
            // further alternatives follow only after a union token
            if (t.currentToken != Token.UNION) return p;
            nextToken();
        }
    }


    /**
     * Parse a RelativePathExpr.
     * Parser details:
     * <p/>
     * RelativePathExpr ::= StepExpr
     * ("/"  StepExpr)*
     *
     * @return the resulting subexpression
     * @throws net.sf.saxon.trans.StaticError
     *          if there is a lexical error in the expression
     */


    private PathSelection parsePathSelector() throws XPathException {

        // Simplifying first gives the flattening below expression shapes it can walk as path and
        // axis steps.
        Expression path = parseRelativePath().simplify(ExpressionVisitor.make(env));
        try {
            return makePathSelection(path, true);
        } catch (XPathException e) {
            // With throwErrors true, makePathSelection reports a disallowed shape as an exception,
            // which is passed on through grumble.
            grumble(e.getMessage());
            return null;
        }

    }

    /**
     * Only AxisExpression and context-item steps are accepted. When throwErrors is false, a
     * disallowed path returns null instead of raising an error.
     */
    public static PathSelection makePathSelection(Expression path, boolean throwErrors)
            throws XPathException {

        // Starts true and becomes false only when a descendant or descendant-or-self step opens
        // the path, or when the final step uses the descendant axis.
        boolean doesDescend = true;
        ArrayList nodeTests = new ArrayList(5);
        NodeTest attributeTest = null;

        Expression remainingSteps = path;
        // A bare "." gives a selection with no node tests, doesDescend true and no attribute test.
        if (path instanceof ContextItemExpression) {
            NodeTest[] selfArray = new NodeTest[0];
            return new PathSelection(selfArray, true, null, remainingSteps);
        }

        boolean first = true;
        // Each pass takes the first step and continues with the remaining steps; the loop ends
        // when what is left is no longer a PathExpression, and the final step is then handled
        // below.
        while (remainingSteps instanceof PathExpression) {

            Expression step = ((PathExpression) remainingSteps).getFirstStep();
            // Context-item steps add nothing, so "./a" flattens to the same tests as "a".
            if (step instanceof ContextItemExpression) {
                remainingSteps = ((PathExpression) remainingSteps).getRemainingSteps();
                continue;
            }

            if (step instanceof AxisExpression) {
                AxisExpression axisStep = (AxisExpression) step;

                if (axisStep.getAxis() == Axis.DESCENDANT_OR_SELF) {
                    // The first flag allows a descendant step, as produced by "//", only before
                    // any child step has been recorded.
                    if (!first) {
                        if (throwErrors) {
                            throw new DynamicError("// operator may be used only at the start of the path");
                        } else {
                            return null;
                        }
                    } else {
                        doesDescend = false;
                        first = false;
                    }
                } else if (axisStep.getAxis() == Axis.DESCENDANT) {
                    if (!first) {
                        if (throwErrors) {
                            throw new DynamicError("// operator may be used only at the start of the path");
                        } else {
                            return null;
                        }
                    } else {
                        doesDescend = false;
                        first = false;
                    }
                } else if (axisStep.getAxis() == Axis.ATTRIBUTE) {
                    // Any attribute step met inside the loop has further steps after it, so it is
                    // always rejected here; an attribute step is accepted only as the final step.
                    if (throwErrors) {
                        throw new DynamicError("attribute axis may be used only at the end of the path");
                    } else {
                        return null;
                    }
                } else if (axisStep.getAxis() == Axis.CHILD) {
                    // Child steps add their node tests in path order.
                    nodeTests.add(axisStep.getNodeTest());
                    first = false;
                } else {
                    if (throwErrors) {
                        throw new DynamicError("invalid axis in selector");
                    } else {
                        return null;
                    }
                }

            } else {
                if (throwErrors) {
                    throw new DynamicError("Path must consist entirely of axis steps");
                } else {
                    return null;
                }
            }
            remainingSteps = ((PathExpression) remainingSteps).getRemainingSteps();
        }

        // If what is left is ".", nothing more is added.
        if (!(remainingSteps instanceof ContextItemExpression)) {
            if (remainingSteps instanceof AxisExpression) {

                AxisExpression finalStep = (AxisExpression) remainingSteps;
                // The final step sets the attribute test, or adds one more node test. A final
                // descendant step also clears doesDescend, and this check does not depend on the
                // first flag.
                if (finalStep.getAxis() == Axis.ATTRIBUTE) {
                    attributeTest = finalStep.getNodeTest();
                } else if (finalStep.getAxis() == Axis.DESCENDANT) {
                    nodeTests.add(finalStep.getNodeTest());
                    doesDescend = false;
                } else {
                    nodeTests.add(finalStep.getNodeTest());
                }

            } else {
                if (throwErrors) {
                    throw new DynamicError("Path must consist entirely of axis steps");
                } else {
                    return null;
                }
            }
        }

        NodeTest[] selector = (NodeTest[]) nodeTests.toArray(EMPTY_NODETEST_ARRAY);
        // The selection keeps the original simplified expression, not the leftover tail from the
        // walk.
        return new PathSelection(selector, doesDescend, attributeTest, path);
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Parse a step of a selector path.
    // Only child and attribute axis steps and "." are permitted.
    //////////////////////////////////////////////////////////////////////////////////

    protected Expression parseStepExpression() throws XPathException {
        // Overrides the inherited step parser, so each step of a relative path must take one of
        // the forms below.
        switch (t.currentToken) {

            case Token.AT:
                nextToken();
                switch (t.currentToken) {
                    case Token.NAME:
                    case Token.STAR:
                    case Token.PREFIX:
                        // "@" followed by a name, "*" or "prefix:*" becomes an attribute-axis
                        // step; any other token after "@" is a syntax error.
                        return new AxisExpression(Axis.ATTRIBUTE, parseNodeTest(Type.ATTRIBUTE));
                    default:
                        grumble("Unexpected token " + currentTokenDisplay() + " after axis name");
                }
                break;

            case Token.DOT:
                nextToken();
                return new ContextItemExpression();
            case Token.AXIS:
                // Explicit axes are limited to child:: and attribute::; for example, "parent::x"
                // is rejected.
                byte axis = (byte) Axis.getAxisNumber(t.currentTokenValue);
                if ((axis != Axis.CHILD) && (axis != Axis.ATTRIBUTE)) {
                    grumble("Only the child and attribute axes are permitted");
                }
                // The axis's principal node kind, element for child and attribute for attribute,
                // decides which kind of node test is parsed.
                short kind = Axis.principalNodeType[axis];
                nextToken();
                switch (t.currentToken) {
                    case Token.NAME:
                    case Token.STAR:
                    case Token.PREFIX:
                        return new AxisExpression(axis, parseNodeTest(kind));
                    default:
                        grumble("Unexpected token " + currentTokenDisplay() + " after axis name");
                        break;
                }
                break;

            case Token.NAME:
            case Token.STAR:
            case Token.PREFIX:
                // A bare name or wildcard is an abbreviated child step that tests elements.
                return new AxisExpression(Axis.CHILD, parseNodeTest(Type.ELEMENT));
        }
        // Any other token, such as a literal or a parenthesis, cannot start a step and is reported
        // here.
        grumble("Unexpected token " + currentTokenDisplay() + " in path expression");
        return null;
    }


}
