package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.ItemAt;

public class SliceExpressionCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression baseClass) {
        ItemAt exp = (ItemAt)baseClass;
        Expression baseExp = exp.getArguments()[0];
        int u = compiler.getUniqueNumber();
        String iterName = "slice" + u;
        String iterator = compiler.compileToIterator(baseExp);
        String minPos = compiler.compileToItem(exp.getArguments()[1]);
        // The item at one position is the slice from that position to itself.
        compiler.declare(
                sequenceIteratorClass==null ?
                sequenceIteratorClass = loadClass("net.sf.saxon.om.SequenceIterator") : sequenceIteratorClass,
                iterName,
                "SubsequenceIterator.make(" +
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
