package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.EscapeURI;
import net.sf.saxon.value.Cardinality;

/**
 * Compiler for the URI escaping functions. The compilation strategy, as always, is to generate
 * the Java code to recreate that expression.
 */

public class EscapeURICompiler extends SingletonExpressionCompiler {

    /**
     * Output the Java code to evaluate the expression to obtain the atomized value
     *
     * @param cs  The compiler service
     * @param exp The expression to be compiled
     * @return String expression denoting the result of evaluating the expression as a CharSequence
     */

    public String compileToCharSequence(CompilerService cs, Expression exp) {
        EscapeURI expression = (EscapeURI) exp;
        Expression[] args = expression.getArguments();
        int fn = expression.getDetails().opcode;
        int n = cs.getUniqueNumber();
        String s = "esc" + n;
        int test = 0;
        // The argument is compiled before any branch is opened, so its code runs in both branches.
        String arg0 = cs.compileToCharSequence(args[0]);
        // If the argument may be empty, a null CharSequence becomes the empty string and escaping
        // is skipped. Otherwise the result is declared directly, with no null test.
        if (Cardinality.allowsZero(args[0].getCardinality())) {
            test = 1;
            cs.declare(CharSequence.class, s, null, false);
            cs.emit("if (" + arg0 + " == null) {");
            cs.emit(s + " = \"\";");
            cs.emit("} else {");
        }
        String expr = null;
        // the opcode selects which escaping function is called
        switch (fn) {
            case EscapeURI.ENCODE_FOR_URI:
                // Here every character except unreserved ones is escaped; "-_.~" is the set kept
                // literal.
                expr = "EscapeURI.escape(" + arg0 + ", \"-_.~\")";
                break;
            case EscapeURI.IRI_TO_URI:
                expr = "EscapeURI.iriToUri(" + arg0 + ")";
                break;
            case EscapeURI.HTML_URI:
                expr = "HTMLURIEscaper.escapeURL(" + arg0 + ", false)";
                break;
        }
        if (test == 1) {
            cs.assign(s, expr);
            cs.emit("}");
        } else {
            cs.declare(CharSequence.class, s, expr, true);
        }
        return s;
    }

    /**
     * Output the Java code to evaluate the expression to obtain the atomized value
     *
     * @param cs  The compiler service
     * @param exp The expression to be compiled
     * @return String expression denoting the result of evaluating the expression as an Item
     */

    public String compileToItem(CompilerService cs, Expression exp) {
        // Wraps the escaped string as an item; compileToCharSequence never yields null here, so
        // the item is never absent.
        String string = compileToCharSequence(cs, exp);
        return "new StringValue(" + string + ")";
    }

 }
