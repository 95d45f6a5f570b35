/*
 * Generates Java source that evaluates a union, intersect or except of two node sequences as an
 * iterator. Each operand is compiled to an iterator and, unless statically marked as an ordered
 * node-set, wrapped in a document-order iterator, since the merge enumerations read both inputs in
 * global document order. The method returns the name of the declared result variable.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.om.SequenceIterator;

/**
* VennExpressionCompiler generates Java source code corresponding to a union, intersect or except expression
*/

public class VennExpressionCompiler extends SequenceExpressionCompiler {

    /**
     * Generate expression code for a union, intersect or except expression
     * @param service provides services such as generating instance variables
     * @param exp the expression to be compiled
     */


    public String compileToIterator(CompilerService service, Expression exp) {
        VennExpression venn = (VennExpression)exp;
        // One unique number serves every name made here, so a call with 7 declares s0b7, s1b7 and
        // s7 without clashing with names from other calls.
        int uniq = service.getUniqueNumber();
        String s = "s" + uniq;
        Expression[] op = venn.getOperands();
        int operator = venn.getOperator();
        String arg0 = service.compileToIterator(op[0]);
        // A zero bit means the operand's order is not known statically, so the generated code
        // sorts it first.
        if ((op[0].getSpecialProperties() & StaticProperty.ORDERED_NODESET) == 0) {
            String s0 = "s0b" + uniq;
            service.declare(SequenceIterator.class, s0, "new DocumentOrderIterator(" + arg0 + ", GlobalOrderComparer.getInstance())", true);
            arg0 = s0;
        }
        String arg1 = service.compileToIterator(op[1]);
        if ((op[1].getSpecialProperties() & StaticProperty.ORDERED_NODESET) == 0) {
            String s1 = "s1b" + uniq;
            service.declare(SequenceIterator.class, s1, "new DocumentOrderIterator(" + arg1 + ", GlobalOrderComparer.getInstance())", true);
            arg1 = s1;
        }
        // Each branch picks the merge class, always passing the same global comparer used to sort
        // the operands.
        switch (operator) {
            case Token.UNION:
            	service.declare(SequenceIterator.class, s, "new UnionEnumeration(" + arg0 + ", " + arg1 + ", " +
            	        "GlobalOrderComparer.getInstance())", true);
            	break;
            case Token.INTERSECT:
            	service.declare(SequenceIterator.class, s, "new IntersectionEnumeration(" + arg0 + ", " + arg1 + ", " +
            	        "GlobalOrderComparer.getInstance())", true);
            	break;
            case Token.EXCEPT:
            	service.declare(SequenceIterator.class, s, "new DifferenceEnumeration(" + arg0 + ", " + arg1 + ", " +
            	        "GlobalOrderComparer.getInstance())", true);
            	break;
        }
        return s;
    }
}
