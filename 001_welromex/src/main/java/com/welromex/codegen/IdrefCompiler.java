package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Idref;
import net.sf.saxon.value.Cardinality;

public class IdrefCompiler extends SequenceExpressionCompiler {

    /**
     * Returns an iterator over nodes with an IDREF pointing to the given ID values. The root is
     * obtained and checked exactly as for id.
     */
    public String compileToIterator(CompilerService compiler, Expression expr) {
        Idref instr = (Idref)expr;
        int slot = compiler.getUniqueNumber();
        String resultName = "idref" + slot;

        String root = IdCompiler.compileRootArgument(slot, instr, compiler);

        Expression arg = instr.getArguments()[0];
        // A possibly many-valued argument goes to the runtime helper together with the context.
        if (Cardinality.allowsMany(arg.getCardinality())) {
            String idSeq = compiler.compileToIterator(arg);
            compiler.declare(sequenceIteratorClass==null ? (sequenceIteratorClass = loadClass("net.sf.saxon.om.SequenceIterator")) : sequenceIteratorClass, resultName,
                    "Idref.getIdrefMultiple(" + root + ", " + idSeq + ", " + compiler.getContextVariableName() + ")", true);
        } else {
            String idval = compiler.compileToItem(arg);
            // A single value is looked up on the checked root as a one-item sequence: the
            // library's getIdrefMultiple sets up the IDREFS index that the lookup needs.
            String result =
                    "Idref.getIdrefMultiple(" + root + ", SingletonIterator.makeIterator(" +
                        compiler.cast(idval, atomicValueClass==null ? (atomicValueClass = loadClass("net.sf.saxon.value.AtomicValue")) : atomicValueClass) + "), " +
                            compiler.getContextVariableName() + ")";
            // An empty argument yields an empty iterator instead of a lookup with a null value.
            if (Cardinality.allowsZero(arg.getCardinality())) {
                result = "(" + idval + " == null ? EmptyIterator.getInstance() : " + result + ")";
            }
            compiler.declare(sequenceIteratorClass==null ? (sequenceIteratorClass = loadClass("net.sf.saxon.om.SequenceIterator")) : sequenceIteratorClass, resultName, result, true);
        }
        return resultName;

    }

    static Class sequenceIteratorClass;
    static Class atomicValueClass;
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (java.lang.ClassNotFoundException err) {
            throw (java.lang.NoClassDefFoundError) new java.lang.NoClassDefFoundError().initCause(err);
        }
    }
}
