package com.welromex.extra;

import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.expr.ExpressionVisitor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Optimizer;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.sort.ComparisonKey;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;

/**
 * A specialized GeneralComparison optimized for use with an indexed value.
 */

public class GeneralComparisonSA extends GeneralComparison {

    /**
     * Builds the comparison unchanged; indexed lookup is chosen later, in optimize, only when one
     * operand refers to an indexed variable.
     */
    public GeneralComparisonSA(Expression op0, int op, Expression op1) {
        super(op0, op, op1);
    }

    public Expression optimize(ExpressionVisitor visitor,
                               ItemType contextItemType) throws XPathException {
        StaticContext env = visitor.getStaticContext();

        // Both the index rewrite and the hash join apply only when singletonOperator equals 44;
        // every other operator falls through to the inherited behaviour.
        if (singletonOperator == 44) {
            // Look for an index operator either at the first or the last argument
            if (isIndexedVariable(operand0)) {
                // The first operand is checked before the second, so when both refer to indexed
                // variables, operand0 is the one used for the lookup.
                return makeIndexTest((VariableReference)this.operand0, this.operand1, visitor, contextItemType);
            } else if (isIndexedVariable(operand1)) {
                return makeIndexTest((VariableReference)this.operand1, this.operand0, visitor, contextItemType);
            }

        }
        return super.optimize(visitor, contextItemType);
    }

    /**
     * True only for a reference whose binding is a LetExpression marked as indexed; function
     * parameters and other bindings never qualify here.
     */
    private boolean isIndexedVariable(Expression exp) {
        if (!(exp instanceof VariableReference)) {
            return false;
        }
        Binding b = ((VariableReference)exp).getBinding();
        if (b instanceof LetExpression && ((LetExpression)b).isIndexedVariable()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The result tests whether the indexed variable holds any item equal to a value of the other
     * operand. It keeps this comparison's AtomicComparer, so the lookup compares values the same
     * way.
     */
    private Expression makeIndexTest(VariableReference var, Expression value, ExpressionVisitor env,
                               ItemType contextItemType) {
        IndexedLookupExpression exp =
                new IndexedLookupExpression(var, value,
                env.getConfiguration(),
                getAtomicComparer());

        return exp.typeCheck(env, contextItemType);
    }

    /**
     * A general comparison has a boolean result, so this override carries the main evaluation path
     * for operator 44 and never delegates it to the superclass.
     */
    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        // Special code for comparison of two sequences.
        if (singletonOperator == 44) {
            return hashJoin(operand0.iterate(context), operand1.iterate(context), context, comparer);
        }
        return super.effectiveBooleanValue(context);
    }

    /**
     * Compare two sequences of values by performing a "hash join". Values of the common type
     * are held as comparison keys in hash sets; values of other types are kept in lists and
     * compared one by one against the values read from the other sequence.
     *
     * @param context    The XPathContext, needed to decide on which collation to use
     * @param comparer   a suitable AtomicComparer
     * @throws net.sf.saxon.trans.XPathException
     *          if a type error occurs
     *          while converting untypedAtomic values to the type of the other operand
     */

    private boolean hashJoin(SequenceIterator e0, SequenceIterator e1, XPathContext context,
                             AtomicComparer comparer)
            throws XPathException {

        // An empty first sequence makes the comparison false, and the second operand is then never
        // iterated.
        AtomicValue i0 = (AtomicValue)e0.next();
        if (i0==null) {
            return false;
        }
        AtomicValue i1 = (AtomicValue)e1.next();
        if (i1==null) {
            return false;
        }
        // get the types of the two values, treating numeric types as equivalent
        BuiltInAtomicType p0 = i0.getPrimitiveType();
        // All numeric primitive types share one bucket, so an integer and a double are hashed with
        // the same kind of comparison key.
        if (p0.isPrimitiveNumeric()) {
            p0 = BuiltInAtomicType.NUMERIC;
        }
        BuiltInAtomicType p1 = i1.getPrimitiveType();
        if (p1.isPrimitiveNumeric()) {
            p1 = BuiltInAtomicType.NUMERIC;
        }

        // get the common type of the two values
        BuiltInAtomicType p = p0;
        // The common type p comes from the first pair only. If the first value is untypedAtomic it
        // takes the other side's type; otherwise p stays p0, even when p1 differs.
        if (p0==p1) {
            p = p0;
        } else if (p0.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
            p = p1;
        }

        boolean finished0 = false;  // set true once we've reached the end of the first sequence
        boolean finished1 = false;  // set true once we've reached the end of the second sequence
        final HashSet v0 = new HashSet(20);
        HashSet v1 = null;
        List ls0 = null;
        List ls1 = null;

        // The loop takes one value from each side in turn until both are exhausted. It returns
        // true as soon as a match is found, so an early match stops reading either sequence.
        while (true) {

            // At any point in this loop, we've evaluated one value in each of the sequences, but not
            // vice versa; the two values are held in variables i0 and i1. Also, we will then have converted each of the
            // values to comparables. And unless one of the sequences is exhausted, we will already
            // have read the next value in the sequence.

            // We process the first value from the sequence on each pass
            if (!finished0) {
                BuiltInAtomicType p00 = p0;
                AtomicValue i00 = i0;
                // An untypedAtomic value is cast to the common type before hashing. A failed cast
                // raises FORG0001 and does not count as a mismatch.
                if (p00.equals(BuiltInAtomicType.UNTYPED_ATOMIC) && !p.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                    p00 = p;
                    ConversionResult c00 = i00.convert(p, true, context);
                    if (c00 instanceof ValidationFailure) {
                        String message = "Failure converting untypedAtomic value to " + p.getDisplayName() +
                                " during comparison operation. " +
                                ((ValidationFailure)c00).getMessage();
                        DynamicError e = new DynamicError(message, "FORG0001", context);
                        e.setLocator(this);
                        throw e;
                    }
                    i00 = (AtomicValue)c00;
                }
                // compare this value against all the values read from the other sequence
                if (p00==p) {
                    final ComparisonKey key0 = comparer.getComparisonKey(i00);
                    // v1 is null until the second sequence has stored a key. Keys are stored only
                    // while the other side still has values to read, since an exhausted side never
                    // probes again.
                    if (v1 != null && v1.contains(key0)) {
                        return true;
                    } else {
                        if (!finished1) {
                            v0.add(key0);
                        }
                    }
                } else if (!p.equals(BuiltInAtomicType.UNTYPED_ATOMIC) && !Type.isComparable(p00, p, false)) {
                    String message = "Cannot compare " + p00 + " to " + p;
                    DynamicError e = new DynamicError(message, "XPTY0004", context);
                    e.setLocator(this);
                    throw e;
                }
                // Values of the common type are matched through the hash sets, so the linear scan
                // of the other side's leftovers runs only for off-type values.
                if (p0 != p) { // no point comparing two values of identical type
                    if (ls1!=null) {
                        for (int k1=0; k1<ls1.size(); k1++) {
                            try {
                                if (comparer.comparesEqual(i0, (AtomicValue)ls1.get(k1))) {
                                    return true;
                                }
                            } catch (ClassCastException e) {
                                // we have non-transitive type rules that allow us to compare (say) two strings with a date
                                BuiltInAtomicType p0x = i0.getPrimitiveType();
                                BuiltInAtomicType p1x = ((AtomicValue)ls1.get(k1)).getPrimitiveType();
                                DynamicError err;
                                if (p0x.equals(BuiltInAtomicType.UNTYPED_ATOMIC) || p1x.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                    err = new DynamicError(
                                    "Cannot convert untypedAtomic value to type of other operand");
                                    err.setErrorCode("FORG0001");
                                } else {
                                    err = new DynamicError(
                                        "Cannot compare " + p0x + " to " + p1x);
                                    err.setErrorCode("XPTY0004");
                                }
                                err.setXPathContext(context);
                                err.setLocator(this);
                                throw err;
                            }
                        }
                    }
                }
                // Untyped values are also kept in the list, in raw form, because off-type values
                // on the other side must compare against the unconverted value.
                if (p0 != p || p0.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                    if(!finished1) {
                        if (ls0==null) {
                            ls0 = new ArrayList(10);
                        }
                        ls0.add(i0);
                    }
                }

                // read the next value into i0 (if there is one)
                final AtomicValue nextItem0 = (AtomicValue)e0.next();
                if (nextItem0 == null) {
                    finished0 = true;  // no more entries from sequence 0
                } else {
                    i0 = nextItem0;
                    p0 = i0.getPrimitiveType();
                    if (p0.isPrimitiveNumeric()) {
                        p0 = BuiltInAtomicType.NUMERIC;
                    }
                }
            }

            // Now process the next entry from the second sequence
            if (!finished1) {
                BuiltInAtomicType p11 = p1;
                AtomicValue i11 = i1;
                if (p11.equals(BuiltInAtomicType.UNTYPED_ATOMIC) && !p.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                    p11 = p;
                    ConversionResult c11 = i11.convert(p, true, context);
                    if (c11 instanceof ValidationFailure) {
                        String message = "Failure converting untypedAtomic value to " + p.getDisplayName() +
                                " during comparison operation. " +
                                ((ValidationFailure)c11).getMessage();
                        DynamicError e = new DynamicError(message, "FORG0001", context);
                        e.setLocator(this);
                        throw e;
                    }
                    i11 = (AtomicValue)c11;
                }
                // compare this value against all the values read from the other sequence
                if (p11==p) {
                    final ComparisonKey key1 = comparer.getComparisonKey(i11);
                    // v0 always exists, so there is no null test here. The set is created before
                    // the loop, unlike v1.
                    if (v0.contains(key1)) {
                        return true;
                    } else {
                        if (v1 == null) {
                            v1 = new HashSet(20);
                        }
                        if (!finished0) {
                            v1.add(key1);
                        }
                    }
                } else if (!p.equals(BuiltInAtomicType.UNTYPED_ATOMIC) && !Type.isComparable(p11, p, false)) {
                    // The message prints the actual primitive type of i1 rather than NUMERIC.
                    BuiltInAtomicType p01 = i1.getPrimitiveType();
                    String message = "Cannot compare " + p + " to " + p01;
                    DynamicError e = new DynamicError(message, "XPTY0004", context);
                    e.setLocator(this);
                    throw e;
                }
                if (p1 != p) { // no point comparing two values of identical type
                    if (ls0!=null) {
                        for (int k0=0; k0<ls0.size(); k0++) {
                            try {
                                if (comparer.comparesEqual(i1, (AtomicValue)ls0.get(k0))) {
                                    return true;
                                }
                            } catch (ClassCastException e) {
                                // we have non-transitive type rules that allow us to compare (say) two strings with a date
                                BuiltInAtomicType p0x = ((AtomicValue)ls0.get(k0)).getPrimitiveType();
                                BuiltInAtomicType p1x = i1.getPrimitiveType();
                                DynamicError err;
                                if (p1x.equals(BuiltInAtomicType.UNTYPED_ATOMIC) || p0x.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                    err = new DynamicError(
                                    "Cannot convert untypedAtomic value to type of other operand");
                                    err.setErrorCode("FORG0001");
                                } else {
                                    err = new DynamicError(
                                        "Cannot compare " + p0x + " to " + p1x);
                                    err.setErrorCode("XPTY0004");
                                }
                                err.setXPathContext(context);
                                err.setLocator(this);
                                throw err;
                            }
                        }
                    }
                }
                if (p1 != p || p1.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                    if(!finished0) {
                        if (ls1==null) {
                            ls1 = new ArrayList(10);
                        }
                        ls1.add(i1);
                    }
                }

                // read the next value into i1 (if there is one)
                final AtomicValue nextItem1 = (AtomicValue)e1.next();
                if (nextItem1 == null) {
                    finished1 = true;  // no more entries from sequence 1
                } else {
                    i1 = nextItem1;
                    p1 = i1.getPrimitiveType();
                    if (p1.isPrimitiveNumeric()) {
                        p1 = BuiltInAtomicType.NUMERIC;
                    }
                }
            }

            // The loop ends only when both sides are exhausted with no match. One side may stop
            // reading early while the other still probes the stored sets and lists.
            if (finished0 && finished1) {
                return false;
            }
        }
    }

    protected GeneralComparison getInverseComparison() {
        // The operands are swapped and the operator inverted, so the inverse comparison stays the
        // specialised class.
        return new GeneralComparisonSA(operand1, Token.inverse(operator), operand0);
    }

    protected String displayOperator() {
        // The "SA" prefix lets expression displays show that this specialised comparison is in
        // use.
        return "SA " + super.displayOperator();
    }

}
