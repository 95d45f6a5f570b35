package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.ValueRepresentation;

/**
 * Abstract base class of all expression compilers. An expression compiler generates Java source
 * code for one class of library expression; the CompilerService dispatches to it according to the
 * way in which the value of the expression is needed.
 */

public abstract class ExpressionCompiler {

    /**
     * Generate code that writes the result of the expression to the current outputter
     */

    public abstract void compilePush(CompilerService compiler, Expression expression);

    /**
     * Generate code that evaluates the expression; returns a Java expression (usually a variable
     * name) whose value is a SequenceIterator over the result
     */

    public abstract String compileToIterator(CompilerService compiler, Expression expression);

    /**
     * Generate code that performs an action for each item of the result. The action is compiled
     * inside a Java loop, so it may use "break" to leave the loop early.
     */

    public void compileAsLoop(CompilerService compiler, Expression expression, LoopAction action) {
        String iter = compileToIterator(compiler, expression);
        // One number per loop keeps the item variable distinct from the variables of nested loops.
        int n = compiler.getUniqueNumber();
        String item = "item" + n;
        // next() returns null at the end of the sequence, which leaves the loop. The action may
        // also break out early.
        compiler.emit("while (true) {");
        compiler.declare(Item.class, item, iter + ".next()", true);
        compiler.emit("if (" + item + " == null) break;");
        action.compileAction(compiler, item);
        compiler.emit("}");
    }

    /**
     * Generate code that evaluates the expression to a single item; returns a Java expression
     * of type Item, which is null for an empty result
     */

    public abstract String compileToItem(CompilerService compiler, Expression expression);

    /**
     * Generate code that evaluates the effective boolean value of the expression, passing it to
     * the supplied action; returns a Java boolean expression (usually the action's variable)
     */

    public abstract String compileToEffectiveBooleanValue(CompilerService compiler, Expression expression, ReturnAction action);

    /**
     * Generate code that evaluates the string value of the expression; returns a Java expression
     * of type CharSequence (the string value of its first item, or "" when it is empty)
     */

    public String compileToCharSequence(CompilerService compiler, Expression expression) {
        String item = compileToItem(compiler, expression);
        String chars = "chars" + compiler.getUniqueNumber();
        // An empty result gives the zero-length string rather than null, so callers may call
        // toString() on the result without a check.
        compiler.declare(CharSequence.class, chars,
                "(" + item + " == null ? \"\" : " + item + ".getStringValueCS())", true);
        return chars;
    }

    /**
     * Generate code that evaluates the expression to a value; returns a Java expression of type
     * ValueRepresentation
     */

    public String compileToValueRepresentation(CompilerService compiler, Expression expression) {
        String iter = compileToIterator(compiler, expression);
        String v = "value" + compiler.getUniqueNumber();
        // Every item is read from the iterator into a SequenceExtent, so the iterator is used up
        // here.
        compiler.declare(ValueRepresentation.class, v, "SequenceExtent.makeSequenceExtent(" + iter + ")", true);
        return v;
    }

    /**
     * Generate code that appends an item, held in a Java variable, to the current outputter
     */

    static void appendItem(CompilerService compiler, String itemExpr) {
        // The item expression is evaluated once into a variable, so it is not repeated in both the
        // null test and the append.
        String item = compiler.declare(Item.class, "item" + compiler.getUniqueNumber(), itemExpr, true);
        // An empty result appends nothing.
        compiler.emit("if (" + item + " != null) {");
        compiler.emit(compiler.getOutputterVariableName() + ".append(" + item + ", 0, NodeInfo.ALL_NAMESPACES);");
        compiler.emit("}");
    }

    /**
     * Generate code that runs an action once for an item that may be null, inside a one-pass
     * loop so that the action may use "break"
     */

    static void compileItemAsLoop(CompilerService compiler, String itemExpr, LoopAction action) {
        String item = "item" + compiler.getUniqueNumber();
        // The do-while(false) runs the body exactly once but still gives "break" a loop to leave.
        // This keeps the contract of compileAsLoop for a single item.
        compiler.emit("do {");
        compiler.declare(Item.class, item, itemExpr, true);
        compiler.emit("if (" + item + " == null) break;");
        action.compileAction(compiler, item);
        compiler.emit("} while (false);");
    }
}
