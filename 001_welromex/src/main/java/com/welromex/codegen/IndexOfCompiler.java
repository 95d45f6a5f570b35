package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.IndexOf;

public class IndexOfCompiler extends SequenceExpressionCompiler {

    /**
     * Builds a generated iterator over the positions at which the search value occurs in the
     * sequence.
     */
    public String compileToIterator(CompilerService compiler, Expression expression) {
        IndexOf function = (IndexOf) expression;
        Expression seq = function.getArguments()[0];
        Expression value = function.getArguments()[1];
        int itid = compiler.getUniqueNumber();
        String t = "index" + itid;
        String is = compiler.compileToIterator(seq);
        // The search value is compiled to a single item and cast to AtomicValue, so it must be
        // atomic when the generated code runs.
        String vs = compiler.compileToItem(value);
        compiler.declare(sequenceIteratorClass==null ? (sequenceIteratorClass=classForName("net.sf.saxon.om.SequenceIterator")) : sequenceIteratorClass,
                         t,
                         "new IndexOf.IndexIterator(" + is + ", " +
                             compiler.cast(vs, atomicValueClass==null ? (atomicValueClass=classForName("net.sf.saxon.value.AtomicValue")) : atomicValueClass) + ", " +
                             "new GenericAtomicComparer(CodepointCollator.getInstance(), " + compiler.getContextVariableName() + "))", true);
        return t;
    }

    /**
     * Load a class by name, failing with NoClassDefFoundError if it is absent
     * 
     * @param className
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
    
    static Class sequenceIteratorClass;
    static Class atomicValueClass;
}
