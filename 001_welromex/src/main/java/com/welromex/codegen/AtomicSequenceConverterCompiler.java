/*
 * Generates Java source that converts each item of an atomic sequence, either lazily through an
 * iterator or inline inside a loop emitted for the base expression. compileToIterator emits an
 * anonymous ItemMappingFunction that calls convert on each item, and wraps the base iterator in an
 * ItemMappingIterator. compileAsLoop and compileAsCharSequenceLoop wrap the caller's LoopAction so
 * that each item is first placed, converted or as its string value, in a new variable, and the
 * caller's action then runs on that variable.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.value.AtomicValue;

/**
 * Code generator for AtomicSequenceConverter expressions (conversion of each item of an atomic sequence
 * to a required primitive type)
 */

public class AtomicSequenceConverterCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression exp) {
        AtomicSequenceConverter conv = (AtomicSequenceConverter) exp;
        String arg = compiler.compileToIterator(conv.getBaseExpression());
        final AtomicType target = conv.getRequiredPrimitiveType();
        int uniqueNumber = compiler.getUniqueNumber();
        String mappingFunction = "mf" + uniqueNumber;
        String resultIterator = "s" + uniqueNumber;
        // These emitted lines form one anonymous class; the trailing comments mark where its
        // method and class end in the generated source.
        compiler.emit("ItemMappingFunction " + mappingFunction + " = new ItemMappingFunction() " +
                "{ // convert atomic sequence");
        compiler.emit("public Item map(Item item) throws XPathException {");
        compiler.emit("return ((AtomicValue)item).convert(" + compiler.compileItemType(target) + ", " +
                compiler.getContextVariableName() + ");");
        compiler.emit("} // end of method map");
        compiler.emit("}; // end of inner class");
        // The returned name is the mapped iterator, so callers consume converted items without any
        // extra loop code.
        compiler.emit("SequenceIterator " + resultIterator + " = new ItemMappingIterator(" + arg + ", " + mappingFunction + ");");
        return resultIterator;
    }

    public void compileAsLoop(CompilerService compiler, Expression exp, final LoopAction action) {
        AtomicSequenceConverter conv = (AtomicSequenceConverter) exp;
        int uniqueNumber = compiler.getUniqueNumber();
        final AtomicType target = conv.getRequiredPrimitiveType();
        final String convertedVar = "converted" + uniqueNumber;
        LoopAction wrapper = new LoopAction() {
            public void compileAction(CompilerService compiler, String var) {
                // Each item is converted to the required primitive type using the context
                // variable, and the result is declared as an AtomicValue.
                compiler.declare(AtomicValue.class, convertedVar,
                        "((AtomicValue)" + var + ").convert(" + compiler.compileItemType(target) + ", " + compiler.getContextVariableName() + ")",
                        true);                        
                // The caller's action receives the converted variable, not the raw item, so its
                // code sees only converted values.
                action.compileAction(compiler, convertedVar);
            }
        };
        compiler.compileAsLoop(conv.getBaseExpression(), wrapper);
    }

    /**
     * Unlike compileAsLoop, no conversion to the required type is done: each item reaches the
     * action as its string value, held as a CharSequence.
     */
    public static void compileAsCharSequenceLoop(CompilerService compiler, AtomicSequenceConverter conv, final LoopAction action) {
        int uniqueNumber = compiler.getUniqueNumber();
        final String convertedVar = "converted" + uniqueNumber;
        LoopAction wrapper = new LoopAction() {
            public void compileAction(CompilerService compiler, String var) {
                compiler.declare(CharSequence.class, convertedVar,
                        "((AtomicValue)" + var + ").getStringValueCS()", true);
                action.compileAction(compiler, convertedVar);
            }
        };
        compiler.compileAsLoop(conv.getBaseExpression(), wrapper);
    }
}
