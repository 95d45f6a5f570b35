/*
 * Generates Java that writes an attribute with a computed name. It reuses the name resolution of
 * ComputedElementCompiler, passing "attribute" for use in error messages. An atomic literal value
 * is escaped into the source at compile time; any other value is compiled to a CharSequence
 * evaluated at run time.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.instruct.ComputedAttribute;
import net.sf.saxon.value.AtomicValue;

public class ComputedAttributeCompiler extends PushExpressionCompiler {

    public ComputedAttributeCompiler() {
    }

    public void compilePush(CompilerService compiler, Expression exp) {
        ComputedAttribute inst = (ComputedAttribute)exp;
        int c = compiler.getUniqueNumber();
        compiler.emitComment("create computed attribute");
        String attName = ComputedElementCompiler.compileComputedName(
                inst.getNameExpression(), inst.getNamespaceExpression(), compiler, c,
                inst.getNamespaceResolver(), "attribute");
        String value = null;
        Expression select = inst.getSelect();
        if (Literal.isAtomic(select)) {
            AtomicValue val = (AtomicValue)((Literal)select).getValue();
            value = CompilerService.javaEscape(val.getStringValue());
        } else {
            value = compiler.compileToCharSequence(select);
        }
        // attName is either a declared name code or an int variable assigned in emitted code,
        // depending on which branch compileComputedName took.
        compiler.emit(compiler.getOutputterVariableName() +
                ".attribute(" +
                attName + ", " +
                631 + ", " +
                value + ", " +
                inst.getLocationId() + ", " +
                0 + ");");
    }

}
