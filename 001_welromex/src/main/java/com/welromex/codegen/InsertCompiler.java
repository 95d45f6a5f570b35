package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Insert;

public class InsertCompiler extends SequenceExpressionCompiler {

    /**
     * Builds a generated iterator for the first sequence with the second sequence inserted at the
     * given position.
     */
    public String compileToIterator(CompilerService compiler, Expression expression) {
        Insert function = (Insert) expression;
        Expression seq = function.getArguments()[0];
        Expression pos = function.getArguments()[1];
        Expression seq2 = function.getArguments()[2];
        int itid = compiler.getUniqueNumber();
        String t = "afterInsert" + itid;
        String is = compiler.compileToIterator(seq);
        String ps = compiler.compileToItem(pos);
        String is2 = compiler.compileToIterator(seq2);
        compiler.declare(sequenceIteratorClass==null ? (sequenceIteratorClass=classForName("net.sf.saxon.om.SequenceIterator")) : sequenceIteratorClass,
                         t, "new Insert.InsertIterator(" + is + ", " + is2 + ", (int)" +
                             compiler.cast(ps, integerValueClass==null ? (integerValueClass=classForName("net.sf.saxon.value.IntegerValue")) : integerValueClass)
                             + ".longValue())", true);
        return t;
    }
    
    /**
     * Load a class by name, failing with NoClassDefFoundError if it is absent
     * @param className 
     */
    static Class classForName(String className) {
        try{
            return Class.forName(className);
        }catch(ClassNotFoundException ex){
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }

    static Class sequenceIteratorClass;
    static Class integerValueClass;
}
