package com.welromex.codegen;

import com.welromex.extra.IndexedLookupExpression;

import net.sf.saxon.expr.Expression;

/**
 * Compile the conditional expression base[data = key]
 */

public class IndexedLookupExpressionCompiler extends ToBooleanCompiler {

    static Class sequenceIterableClass;
    static Class sequenceIteratorClass;
    static Class indexedValueClass;

    /**
     * The lookup counts as true when at least one base item matches the key.
     */
    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expression, ReturnAction action) {

        IndexedLookupExpression exp = (IndexedLookupExpression) expression;
        String base = compiler.compileToValueRepresentation(exp.getBaseExpression());

        int t1 = compiler.getUniqueNumber();
        final String dataSVName = "use" + t1;

        // The data side is the atomized context item, built once in an instance field that needs
        // "config" in scope in the generated class.
        compiler.emitInstanceVariable(sequenceIterableClass==null ? (sequenceIterableClass=classForName("net.sf.saxon.expr.SequenceIterable")) : sequenceIterableClass, dataSVName,
                                      "new Atomizer(new ContextItemExpression(), config)",
                                      false, false);
        String context = compiler.getContextVariableName();
        String key = compiler.compileToIterator(exp.getLookupExpression());
        String result = "s" + t1;
        compiler.declare(sequenceIteratorClass==null ? (sequenceIteratorClass=classForName("net.sf.saxon.om.SequenceIterator")) : sequenceIteratorClass,
                         result,
                         compiler.cast(base, indexedValueClass==null ? (indexedValueClass=classForName("com.welromex.extra.IndexedValue")) : indexedValueClass) + ".findItems(" +
                             dataSVName + ", " +
                             key + ", " +
                             "true, " +
                             compiler.compileAtomicComparer(exp.getAtomicComparer()) + ", " + context + ')', true);
        // Only the first match is fetched; a non-null item means the result is true.
        compiler.emit(action.output(compiler, result + ".next() != null"));
        return action.getVariableName();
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
}
