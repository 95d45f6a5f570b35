/*
 * Generates code that converts items from a base expression to the promoter's required numeric
 * type, as a lazy iterator, as a single item, or inside a caller's loop. All three forms emit
 * their checks through compileNumericPromotion. For a numeric or untypedAtomic item it emits a
 * convert call, and for anything else it emits a dynamic XPTY0004 error. The prefix passed in
 * decides whether the converted value is returned or assigned.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.NumericPromoter;
import net.sf.saxon.om.Item;

/**
 * Compiler for an expression that has the (internal) effect of converting numeric or untypedAtomic
 * values to a required numeric type
 */

public class NumericPromoterCompiler extends SequenceExpressionCompiler {

    /**
     * Compile an expression to an iterator over a sequence of items
     */

    public String compileToIterator(final CompilerService compiler, Expression expr) {
        final NumericPromoter promoter = (NumericPromoter)expr;
        Expression base = promoter.getBaseExpression();
        String baseIter = compiler.compileToIterator(base);
        int index = compiler.getUniqueNumber();
        String mf = "mf" + index;
        String si = "s" + index;
        compiler.emit("ItemMappingFunction " + mf + " = new ItemMappingFunction() { " +
                            "// numeric promotion ");
        compiler.emit("public Item map(Item item) throws XPathException {");
        compileNumericPromotion(compiler, "item", "return", promoter.getRequiredType());
        compiler.emit("}");
        compiler.emit("};");
        // ItemMappingIterator applies mf to each base item as the iterator is read, so promotion
        // happens lazily, one item at a time.
        compiler.emit("SequenceIterator " + si + " = new ItemMappingIterator(" + baseIter + ", " + mf + ");");
        return si;
    }

    /**
     * Compile an expression to an item (an atomic value).
     */

    public String compileToItem(final CompilerService compiler, Expression expr) {
        final NumericPromoter promoter = (NumericPromoter)expr;
        int index = compiler.getUniqueNumber();
        String num = "num" + index;
        // The base item is compiled before num is declared, so its code comes first and its
        // variable is in scope for the promotion.
        String item = compiler.compileToItem(promoter.getBaseExpression());
        compiler.declare(Item.class, num, "null", false);
        // With the prefix "num = ", the converted value is assigned to num, and num's name is
        // returned as the result.
        compileNumericPromotion(compiler, item, num + " = ", promoter.getRequiredType());
        return num;
    }
             
    /**
     * Compile an expression to perform some action for each item returned by the expression
     */

    public void compileAsLoop(final CompilerService compiler,
                                       Expression expr,
                                       final LoopAction action)  {
        final NumericPromoter promoter = (NumericPromoter)expr;
        final int requiredType = promoter.getRequiredType();
        int index = compiler.getUniqueNumber();
        final String num = "num" + index;

        // action2 wraps the caller's action. Each item is promoted into num, and the caller's
        // action then receives num instead of the raw item.
        LoopAction action2 = new LoopAction() {
            public void compileAction(final CompilerService compiler, String item) {
                compileNumericPromotion(compiler, item, num + " = ", requiredType);
                action.compileAction(compiler, num);
            }
        };

        // num is declared once before the loop code that compileAsLoop emits, so each iteration
        // reassigns the same variable.
        compiler.emit("Item " + num + " = null;");
        compiler.compileAsLoop(promoter.getBaseExpression(), action2);
    }

    private void compileNumericPromotion(final CompilerService compiler,
                       String item, String prefix, int requiredType)  {
        // requiredType is written into the generated convert call as an integer literal, and the
        // context variable is passed along with it.
        compiler.emit("if (" + item +
                                " instanceof NumericValue || " +
                                item +
                                " instanceof UntypedAtomicValue) {");
        compiler.emit(prefix +
                                "((AtomicValue)" + item +
                                ").convert(" + requiredType +
                                ", " + compiler.getContextVariableName() + ");");
        compiler.emit("} else {");
        // Any item that is neither numeric nor untypedAtomic fails at run time with XPTY0004
        // instead of being converted.
        compiler.emitDynamicError("Cannot promote non-numeric value", "XPTY0004");
        compiler.emit("}");
    }

}
