package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PositionRange;
import net.sf.saxon.expr.SliceExpression;

public class SliceExpressionCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression baseClass) {
        SliceExpression exp = (SliceExpression)baseClass;
        Expression baseExp = exp.getBaseExpression();
        PositionRange range = exp.getPositionRange();
        // A unique number keeps the declared iterator name distinct when several slices are
        // compiled into the same generated method.
        int u = compiler.getUniqueNumber();
        String iterName = "slice" + u;
        String iterator = compiler.compileToIterator(baseExp);
        String minPos = compiler.compileToItem(range.getMinPosition());
        // Three cases: a single position, where min is used for both bounds; an open-ended range
        // up to Integer.MAX_VALUE; or an explicit min and max.
        if (range.isMaxSameAsMin()) {
            compiler.declare(
                    sequenceIteratorClass==null ?
                    sequenceIteratorClass = loadClass("net.sf.saxon.om.SequenceIterator") : sequenceIteratorClass,
                    iterName,
                    "PositionIterator.make(" +
                            iterator + ", " +
                            "(int)" + compiler.cast(minPos,
                                numericValueClass==null ?
                                        numericValueClass = loadClass("net.sf.saxon.value.NumericValue") : numericValueClass) +
                            ".longValue(), " +
                            "(int)" + compiler.cast(minPos,
                                numericValueClass==null ?
                                        numericValueClass = loadClass("net.sf.saxon.value.NumericValue") : numericValueClass) +
                            ".longValue())",
                    true);
        } else if (range.getMaxPosition() == null) {
            compiler.declare(
                    sequenceIteratorClass==null ?
                    sequenceIteratorClass = loadClass("net.sf.saxon.om.SequenceIterator") : sequenceIteratorClass,
                    iterName,
                    "PositionIterator.make(" +
                            iterator + ", " +
                            "(int)" + compiler.cast(minPos,
                                numericValueClass==null ?
                                        numericValueClass = loadClass("net.sf.saxon.value.NumericValue") : numericValueClass) +
                            ".longValue(), " +
                            "Integer.MAX_VALUE)",
                    true);
        } else {
            // The max expression is compiled only in this branch, so no code is generated for a
            // max that equals min or is absent.
            String maxPos = compiler.compileToItem(range.getMaxPosition());
            compiler.declare(
                    sequenceIteratorClass==null ?
                    sequenceIteratorClass = loadClass("net.sf.saxon.om.SequenceIterator") : sequenceIteratorClass,
                    iterName,
                    "PositionIterator.make(" +
                            iterator + ", " +
                            "(int)" + compiler.cast(minPos,
                                numericValueClass==null ?
                                        numericValueClass = loadClass("net.sf.saxon.value.NumericValue") : numericValueClass) +
                            ".longValue(), " +
                            "(int)" + compiler.cast(maxPos,
                                numericValueClass==null ?
                                        numericValueClass = loadClass("net.sf.saxon.value.NumericValue") : numericValueClass) +
                            ".longValue())",
                    true);
        }
        // The caller receives the variable name of the declared iterator, not an expression that
        // builds it.
        return iterName;
    }

    static Class sequenceIteratorClass;
    static Class numericValueClass;

    // Loads a class by name, reporting a missing class as NoClassDefFoundError
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            NoClassDefFoundError error = new NoClassDefFoundError();
            error.initCause(e);
            throw error;
        }
    }
}
