package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;

/**
 * Handles generation of code for an XSLT variable reference. The variable value
 * is held in a Java local variable, whose name is deduced from the variable's
 * slot number. The compiled expression returns a Java expression which evaluates
 * to a value of the appropriate Java type
 */

public class LocalVariableReferenceCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expression) {
        LocalVariableReference ref = (LocalVariableReference)expression;
        // Each reference gets a fresh name such as "v17", so several references to one variable in
        // the same scope do not collide.
        String uniqueName = "v" + compiler.getUniqueNumber();
        compiler.declare(SequenceIterator.class, uniqueName, "Value.asIterator(" + compiler.getXPathVariableName(ref.getSlotNumber()) + ")", true);
        return uniqueName;
    }

    public String compileToValueRepresentation(CompilerService compiler, Expression expression) {
        LocalVariableReference ref = (LocalVariableReference)expression;
        String var = compiler.getXPathVariableName(ref.getSlotNumber());
        // The local is reused as is only when it was declared with a ValueRepresentation type.
        // Other declared types go through the general superclass route.
        if (compiler.isInstance(var, ValueRepresentation.class)) {
            return var;
        } else {
            return super.compileToValueRepresentation(compiler, expression);
        }
    }

    public String compileToItem(CompilerService compiler, Expression expression) {
        LocalVariableReference ref = (LocalVariableReference)expression;
        String var = compiler.getXPathVariableName(ref.getSlotNumber());
        // Locals declared as anything other than Item are converted with Value.asItem into a new
        // local.
        if (compiler.isInstance(var, Item.class)) {
            return var;       // variable is already known to contain an Item
        } else {
            String uniqueName = "v" + compiler.getUniqueNumber();
            compiler.declare(Item.class, uniqueName, "Value.asItem(" + var + ")", true);
            return uniqueName;
        }

    }

    public void compilePush(CompilerService compiler, Expression expression) {
        LocalVariableReference ref = (LocalVariableReference)expression;
        String var = compiler.getXPathVariableName(ref.getSlotNumber());
        if (compiler.isInstance(var, Item.class)) {
            // A local declared as Item is appended straight to the outputter. Other declared types
            // go through the general superclass route.
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + var + ", 0, NodeInfo.ALL_NAMESPACES);");
        } else {
            super.compilePush(compiler, expression);
        }
    }

    public String compileToCharSequence(CompilerService compiler, Expression expression) {
        String v = compileToItem(compiler, expression);
        // An empty value, represented as null, yields the empty string rather than a null
        // dereference.
        return "(" + v + " == null ? \"\" : " + v + ".getStringValueCS())";    
    }
}
