/*
 * Generates Java code for fn:QName that declares a QNameValue variable from a URI argument and a
 * lexical QName argument. Both arguments are compiled to character sequences and turned into
 * String expressions, unless they already are strings or the literal null. When the lexical name
 * is a string literal that splits cleanly at compile time, its prefix and local part are inlined.
 * Otherwise, including when splitting throws QNameException, the emitted code splits the name at
 * runtime through the configuration's name checker.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.QNameFn;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;

public class QNameFnCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression exp) {
        QNameFn qfn = (QNameFn)exp;
        Expression u = qfn.getArguments()[0];
        Expression n = qfn.getArguments()[1];

        Value nValue = (n instanceof Literal ? ((Literal)n).getValue() : null);

        int uniq = compiler.getUniqueNumber();
        String ui = compiler.compileToCharSequence(u);
        if (!isString(ui, compiler)) {
            // The text "null" stands for a null reference in the generated code, so it is left as
            // is rather than dereferenced with toString().
            if (!ui.equals("null")) {
                ui = ui + ".toString()";
            }
        }
        // ui is now a String representing the URI
        String ni = compiler.compileToCharSequence(n);
        if (!isString(ni, compiler)) {
            if (!ni.equals("null")) {
                ni = ni + ".toString()";
            }
        }
        // ni is now a String representing the lexical QName

        String parts = "parts" + uniq;
        String qn = "qname" + uniq;
        String checker = "checker" + uniq;
        // The checker variable is declared before the literal branch, so it exists in the
        // generated code even when that branch returns early.
        compiler.declare(NameChecker.class, checker, "config.getNameChecker()", true);
        String qname_parts = checker + ".checkQNameParts(" + ni + ")";
        if (nValue instanceof StringValue) {
            try {
                // The split gives the prefix in qp[0] and the local part in qp[1]. For example,
                // "p:item" gives "p" and "item", which are passed as the first and third
                // constructor arguments.
                String[] qp = compiler.getConfiguration().getNameChecker().getQNameParts(((StringValue)nValue).getStringValueCS());
                compiler.declare(QNameValue.class, qn,
                        "new QNameValue(" + CompilerService.javaEscape(qp[0]) +
                        ", " + ui +
                        ", " + CompilerService.javaEscape(qp[1]) +
                        ", BuiltInAtomicType.QNAME, config.getNameChecker())",
                        true);
                return qn;
            } catch (QNameException e) {
                // no action
            }
        }
        // In this fallback path the splitting and validation of the lexical name are left to the
        // emitted checkQNameParts call.
        compiler.declare(String[].class, parts, qname_parts, true);
        compiler.declare(QNameValue.class, qn, "new QNameValue(" + parts + "[0], " + ui + ", " + parts + "[1], BuiltInAtomicType.QNAME, " + checker + ")", true);
        return qn;
    }

    private boolean isString(String var, CompilerService compiler) {
        // A string is recognised in three ways: by a leading double quote (an escaped literal), by
        // a variable the compiler knows to be a String, or by an expression ending in
        // getStringValue().
        return (var.charAt(0) == '"' || compiler.isInstance(var, String.class) || var.endsWith(".getStringValue()"));
    }

}
