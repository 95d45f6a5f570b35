/*
 * Generates Java source that converts untypedAtomic items from a base expression to a required
 * item type, either as an iterator or as a single item. When areAllItemsConverted is false, the
 * generated code tests each item and passes anything that is not untypedAtomic through unchanged.
 * Otherwise it casts and converts every item with no test. The iterator form emits an anonymous
 * ItemMappingFunction driven by an EveryItemMappingIterator. The item form builds one conditional
 * expression and declares it as an AtomicValue.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.UntypedAtomicConverter;
import net.sf.saxon.value.AtomicValue;

/**
 * Generate Java source code for converting untypedAtomic items to a specified type
 */

public class UntypedAtomicConverterCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expression) {
        UntypedAtomicConverter expr = (UntypedAtomicConverter)expression;
        String baseClass = compiler.compileToIterator(expr.getBaseExpression());
        String code = compiler.compileItemType(expr.getRequiredItemType());
        boolean allConverted = expr.areAllItemsConverted();
        int mapperid = compiler.getUniqueNumber();
        String mapperIter = "convertUntyped" + mapperid;
        String sourceIter = "s" + mapperid;
        String context = "fc" + mapperid;
        // The context is copied into a final local because the anonymous class emitted next may
        // only read final locals of the enclosing method.
        compiler.emit("final XPathContext " + context + " = " + compiler.getContextVariableName() + ";");
        compiler.emit("ItemMappingFunction " + mapperIter + " = new ItemMappingFunction() { // convert untypedAtomic");
        compiler.emit("public Item map(Item item) throws XPathException {");
        // Without this test the cast emitted below would throw ClassCastException on any item that
        // is not untypedAtomic.
        if (!allConverted) {
            compiler.emit("if (item instanceof UntypedAtomicValue) {");
        }
        compiler.emit("return ((UntypedAtomicValue)item).convert(" + code + ", " + context + ");");
        if (!allConverted) {
            compiler.emit("} else {");
            compiler.emit("return item;");
            compiler.emit("}");
        }
        compiler.emit("}");
        compiler.emit("};");
        compiler.emit("SequenceIterator " + sourceIter + " = new EveryItemMappingIterator(" +
            baseClass + ", " + mapperIter + ");");
        return sourceIter;
    }

    public String compileToItem(CompilerService compiler, Expression expr) {
        String baseItem = compiler.compileToItem(((UntypedAtomicConverter)expr).getBaseExpression());
        // The cast text serves both as the receiver of convert and as the unchanged fallback
        // value.
        String untyped = compiler.cast(baseItem, AtomicValue.class);
        String code =  compiler.compileItemType(((UntypedAtomicConverter)expr).getRequiredItemType());
        boolean allConverted = ((UntypedAtomicConverter)expr).areAllItemsConverted();
        int converterid = compiler.getUniqueNumber();
        String converter = "converted" + converterid;
        String value = untyped + ".convert(" + code + ", " +
                compiler.getContextVariableName() + ")";
        // For a mixed input the declared value reads "(b instanceof UntypedAtomicValue ?
        // u.convert(T, ctx) : u)", where b is the base item and u its cast.
        if (!allConverted) {
            value = '(' + baseItem + " instanceof UntypedAtomicValue ? " +
                    value + " : " + untyped + ")";
        }
        return compiler.declare(AtomicValue.class, converter, value, true);
    }

}
