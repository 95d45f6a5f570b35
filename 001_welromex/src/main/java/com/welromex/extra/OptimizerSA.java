package com.welromex.extra;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.expr.ExpressionVisitor;
import com.welromex.schema.Selection;
import com.welromex.schema.UnionSelection;
import com.welromex.sdoc.SelectionParser;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.BinaryExpression;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.BooleanExpression;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Container;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.GeneralComparison10;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Optimizer;
import net.sf.saxon.expr.PathExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.functions.Document;
import net.sf.saxon.functions.KeyFn;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.instruct.UserFunctionParameter;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.KeyDefinition;
import net.sf.saxon.trans.StaticError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Closure;
import net.sf.saxon.value.MemoClosure;
import net.sf.saxon.value.Value;

/**
* The optimizer is responsible for modifying the structure of an expression to achieve greater efficiency.
* This is the SA version, containing rewrite rules that are only available in Saxon-SA
*/

public class OptimizerSA extends Optimizer {

	public OptimizerSA(Configuration config) {
		super(config);
	}

	/**
	* Make a general comparison
	*/

	public BinaryExpression makeGeneralComparison(Expression operand0, int op, Expression operand1, boolean backwardsCompatible) {
        		// Backwards-compatible mode always gets the 1.0-style comparison, whatever the
        		// operator. Only outside that mode does operator code 6 select
        		// GeneralComparisonSA.
        		if (backwardsCompatible) {
			return new GeneralComparison10(operand0, op, operand1);
		        } else {
		    	    // operator code 6 gets the SA-specific comparison
		    	    if (op==6) {
	                              return new  GeneralComparisonSA(operand0, op, operand1);
		            } else {
	                              return new GeneralComparison(operand0, op, operand1);
		            }
		        }
	}

    /**
    * Try to optimize a copy of an expression. The base class optimization is tried first;
    * if it fails and multithreading is available, a streaming copy is attempted.
    *
    * @param exp the expression that is to be rewritten
    * @exception XPathException if an error is discovered during expression rewriting
    * @return the revised expression, or null if no optimization was possible
    */

    public Expression optimizeCopy(Expression exp) throws XPathException {

        // The base class rewrite takes priority. The streaming rewrite below is only tried when
        // the base class declines.
        Expression opt = super.optimizeCopy(exp);
        if (opt != null) {
        	// A non-null return from the method in the base class indicates that
        	// it has successfully rewritten the expression
        	return opt;
        }

        if (!config.isMultiThreading()) {
        	// Without multithreading, none of the optimizations
        	// in this section are attempted
        	return null;
        }

        opt = optimizeStreamingCopy(exp);
        if (opt != null) {
	    	    		// Timing output goes to standard error, and only when a streaming copy was
	    	    		// actually chosen.
	    	    		if (config.isTiming()) {
		        	System.err.println("** Using streaming copy");
		    	}
			return opt;
        }

        return null;
    }

    /**
    * STREAMING COPY
    * For expressions of the form copy-of(doc(x)//((a/b/c)[filter]), or of the form
    * copy-of(doc(x)//((a/b/c)[path][filter]), rewrite as a stream
	 */

    public Expression optimizeStreamingCopy(Expression exp) throws XPathException {
		// Only a path whose first step is a doc() or document() call qualifies. For anything else
		// null is returned and the expression is left unchanged.
		if (!(exp instanceof PathExpression)) {
			return null;
		}
 		PathExpression pe = (PathExpression)exp;
 		Expression start = pe.getFirstStep();
 		if (!(start instanceof Doc || start instanceof Document)) {
            return null;
 		}
 		// The document call alone becomes the source. The remaining steps become the selection,
 		// and an optional predicate becomes the filter.
 		Expression path = start;
 		Expression rem = pe.getRemainingSteps();
 		// The default filter accepts every item. It stays in force when the remaining steps do not
 		// end in a non-positional predicate.
 		Expression filter = Literal.makeLiteral(BooleanValue.TRUE);
 		// Union promotion runs first so that makeSelection can split the branches. If it produces
 		// a union, rem is no longer a PathExpression, the filter conversion below is skipped, and
 		// the filter stays true.
 		if (rem instanceof PathExpression) {
			rem = promoteUnion((PathExpression)rem);
 		}
 		if (rem instanceof PathExpression) {
			FilterExpression fe = convertToFilterExpression((PathExpression)rem, config.getTypeHierarchy());
			if (fe==null) {
				// no match
			} else {
				filter = fe.getFilter();
                // A predicate that fails ExpressionTool.isSubtreeExpression abandons the whole
                // rewrite rather than falling back to an unfiltered copy.
                if (!ExpressionTool.isSubtreeExpression(filter)) {
					return null;
				}
				// The selection is built from the unfiltered base; the predicate is applied
				// separately through the filter argument.
				rem = fe.getBaseExpression();
			}
  		}
  		// A null result, for steps that are neither a union nor a path, abandons the rewrite.
  		Selection selectionList = makeSelection(rem);
  		if (selectionList==null) {
			return null;
		}
		return new StreamingCopy(path, selectionList, filter);
	}

	/**
	* Promote a union expression, so that U/(a|b)/v becomes U/a/v|U/b/v
	*/

	private static Expression promoteUnion(PathExpression pe) {
 		// The recursion handles the innermost remainder first, so a union deeper in the path is
 		// lifted before this level is examined.
 		Expression path = pe.getStartExpression();
 		Expression remainder = pe.getRemainingSteps();
		if (remainder instanceof PathExpression) {
			remainder = promoteUnion((PathExpression)remainder);
	 	}
		// If at this point the remainder is a union expression,
		// convert U/(a/b | b/c) to (U/a/b) | (U/b/c)
		List unionOperands = new ArrayList(3);
		gatherUnionOperands(remainder, unionOperands);
		// Fewer than two operands means there is no union at this level, and the expression passed
		// in is returned as it was.
		if (unionOperands.size()<2) {
	 		// No optimization
	 		return pe;
		}
		Expression operandExpr = new PathExpression(path, (Expression)unionOperands.get(0));
		// Operands are combined left to right, so the result is a left-nested chain of unions.
		for (int i=1; i<unionOperands.size(); i++) {
	 		// operator code 1 is union
	 		operandExpr = new VennExpression(operandExpr, 1, (Expression)unionOperands.get(i));
		}
		return operandExpr;
	}

	/**
	* Recursive subroutine of promoteUnion to build up a list of the operands of a union expression
	*/

	private static void gatherUnionOperands(Expression exp, List list) {
 		// Only operator code 1 is flattened, recursively on both sides, keeping left-to-right
 		// order. Any other Venn operator is kept as a single operand.
 		if (exp instanceof VennExpression && ((VennExpression)exp).getOperator()==1) {
	 		Expression[] ops = ((VennExpression)exp).getOperands();
	 		gatherUnionOperands(ops[0], list);
	 		gatherUnionOperands(ops[1], list);
 		} else {
	 		list.add(exp);
 		}
	}

	/**
	* Try to convert a union path expression (p1 U p2 U ...)into a Selection object
	*/

	private static Selection makeSelection(Expression exp) throws XPathException {
 		// Binary unions map onto nested UnionSelections with the same tree shape as the
 		// expression.
 		if (exp instanceof VennExpression && ((VennExpression)exp).getOperator()==1) {
	 		Expression[] ops = ((VennExpression)exp).getOperands();
	 		return new UnionSelection(makeSelection(ops[0]),   makeSelection(ops[1]));
 		} else if (exp instanceof PathExpression) {
	 		return SelectionParser.makePathSelection(exp, false);
 		}
 		return null;
	}

    /**
    * Make a value (in-memory) closure containing the results of an expression
    * @param expr the expression whose value is required
    * @param savable selects the implementation to be used
    * @param context the dynamic context, used when an indexed value is built
    * @return a closure over the value of the expr
    */

    public Value makeClosure(Expression expr, int savable, XPathContext context) throws XPathException {
        // savable 1 gives a Closure and 10000 gives an IndexedValue; any other value gives a
        // MemoClosure. Only the 10000 case evaluates expr here, eagerly, using the context.
        if (savable==1) {
            // Return a non-saving closure
            return new Closure();
        } else if (savable==10000) {
            return new IndexedValue(expr.iterate(context));
        } else {
            // Return a saving closure
            return new MemoClosure();
        }
    }

    /**
     * Try to convert a path expression to a KeyFn call.
     * @param pathExp The expression to be evaluated
     * @param visitor The expression visitor, which gives the static context
     * @return Expression the optimized expression, or null if the optimization
     * cannot be performed
     * @throws XPathException if an error occurs
     */

    public Expression convertPathExpressionToKey(PathExpression pathExp, ExpressionVisitor visitor) throws XPathException {
        StaticContext env = visitor.getStaticContext();

        // The parent is captured before rewriting, so that the replacement filter can be attached
        // where the original path sat.
        TypeHierarchy th = env.getConfiguration().getTypeHierarchy();
        Container parent = pathExp.getContainer();
        // Null means the path cannot be made absolute, and no key is attempted.
        PathExpression abs = pathExp.tryToMakeAbsolute(th);
        if (abs != null) {
            // path is or can be rewritten as an absolute path
            Expression end = abs.getRemainingSteps();
            FilterExpression fe = null;
            if (end instanceof FilterExpression) {
                fe = (FilterExpression) end;
                // if the filter is an "and" expression, expand it into multiple nested filters
                if (fe.getFilter() instanceof BooleanExpression) {
                    // An and-predicate becomes a chain of single-condition filters. The innermost
                    // one can then become a key, and the rest stay as outer predicates.
                    fe = expandComplexFilter(fe.getBaseExpression(), fe.getFilter());
                }
            } else if (end instanceof PathExpression) {
                // in most cases the remaining steps will have turned into a filter expression, but not always
                fe = convertToFilterExpression((PathExpression)end, th);
            }
            if (fe != null) {
                fe.setContainer(parent);
                // The first step of the absolute path is the root handed to the key call.
                return convertFilterExpressionToKey(fe, env, abs.getFirstStep());
            }
        }
        return null;

    }

    /**
    * Construct an indexed filter expression
     * @param fe the filter expression to be converted if appropriate
     * @param visitor the expression visitor, which knows the ancestors of the filter
     * @param reverse passed on to the indexed filter expression
    */

    public Expression tryIndexedFilter(FilterExpression fe, ExpressionVisitor visitor, boolean reverse) {
        StaticContext env = visitor.getStaticContext();
        // Any XPathException during conversion is absorbed and the filter is returned unchanged.
        // This method never returns null.
        try {
            // A global key is preferred; indexing a local variable is only the fallback.
            Expression key = tryToConvertFilterExpressionToKey(fe, env);
            if (key != null) {
                return key;

            } else if (fe.getBaseExpression() instanceof VariableReference) {
                // if the base expression is a local variable, then we index it locally instead. Our condition is that
                // the let expression bound to the variable is a subexpression of a repeated subexpression
                VariableReference vr = (VariableReference)fe.getBaseExpression();
                Binding b = vr.getBinding();
                // Local indexing is only chosen when the filter is evaluated repeatedly below the
                // let. The binding is flagged before the filter is replaced.
                if (b instanceof LetExpression && visitor.isLoopingSubexpression((LetExpression)b)) {
                    ((LetExpression)b).setIndexedVariable();
                    return new IndexedFilterExpression((VariableReference)fe.getBaseExpression(), (ComparisonExpression)fe.getFilter(), reverse);
                } else if (b instanceof UserFunctionParameter &&
                        visitor.isLoopingSubexpression(null)) {
                    ((UserFunctionParameter)b).setIndexedVariable(true);
                    return new IndexedFilterExpression((VariableReference)fe.getBaseExpression(), (ComparisonExpression)fe.getFilter(), reverse);
                }
            }
            return fe;
        } catch (XPathException err) {
            return fe;
        }
    }

    /**
     * Attempt to convert a filter expression to use a key. This will be possible if:<br/>
     * (a) the filter set can return only nodes of the same document, and<br/>
     * (b) the filter can be expressed in the form key = expression, and<br/>
     * (c) no (other) dependency of the filter expression has an XSLT context dependency<br/>
     * <br/>
     * @param fe the filter expression to be converted if possible
     * @param env the static context
     * @return The rewritten expression if successful, or null if not.
     * @throws XPathException if the conversion fails
     */

    private Expression tryToConvertFilterExpressionToKey(FilterExpression fe, StaticContext env) throws XPathException {
        // Only a path base can be made absolute. Filters over variables are handled by the
        // local-index route in tryIndexedFilter.
        Expression sequence = fe.getBaseExpression();

        if (!(sequence instanceof PathExpression)) {
            return null;
        }

        // Now try to transform the base sequence to be absolute
        PathExpression abs = ((PathExpression)sequence).tryToMakeAbsolute(env.getConfiguration().getTypeHierarchy());

        if (abs == null) {
            return null;
        }

        return convertFilterExpressionToKey(fe, env, abs.getFirstStep());
    }

    private Expression convertFilterExpressionToKey(FilterExpression fe, StaticContext env, Expression pathRoot) throws XPathException {
        TypeHierarchy th = env.getConfiguration().getTypeHierarchy();
        // The sign tells which operand is the key side: positive means operand 0 depends on the
        // focus, negative means operand 1.
        int indexed = isIndexableFilter(fe.getFilter());
        if (indexed == 0) {
            // not a simple indexable predicate; but it might be a nested predicate where the inner one can be converted
            // to an index.
            if (fe.isPositional(th)) {
                return null;
            }
            return tryConvertingInnerPredicate(fe, env, pathRoot);
        }

        // got an indexable predicate of the form box[key=expr]
        // first check that the filtered expression depends on nothing but the context item (dependency bit 2)
        boolean context0 = (indexed > 0);

        Expression sequence = fe.getBaseExpression();
        // A base depending on anything beyond bit 2 cannot serve as a key definition, so only the
        // inner-predicate route remains.
        if ((sequence.getDependencies() & ~2) != 0) {
            return tryConvertingInnerPredicate(fe, env, pathRoot);
        }

        // The operands are swapped as needed so that indexedValue is always the focus-dependent
        // side. Example: @name = $x gives +1 and $x = @name gives -1; both end with indexedValue
        // @name and comparand $x.
        Expression[] operands = ((ComparisonExpression)fe.getFilter()).getOperands();
        Expression indexedValue = operands[(context0 ? 0 : 1)];
        Expression comparand = operands[(context0 ? 1 : 0)];

        if ((indexedValue.getDependencies() & ~2) != 0) {
            // make sure the "indexed value" (e.g. @name) doesn't depend on anything but the context item
            return null;
        }

        // We also need to check that the sequence being filtered returns nodes from the context
        // document and from only one document. These are two separate conditions!
        int dom = sequence.getSpecialProperties();
        // Both property bits are required; if either is missing the key is abandoned.
        if ((dom & 0x400000) == 0 ||
                (dom & 0x800000) == 0) {
            return null;
        }

        PathFinder pathFinder;

        // The key's match side is the filtered sequence itself, evaluated from the document node.
        pathFinder = new PathFinder(sequence);

        // A non-atomic indexed value, such as a node, is wrapped in an Atomizer. comparandType
        // holds the type of the indexed side, not the comparand.
        ItemType comparandType = indexedValue.getItemType(th);
        if (!comparandType.isAtomicType()) {
            indexedValue = new Atomizer(indexedValue, env.getConfiguration());
            fe.adoptChildExpression(indexedValue);
        }

        boolean mayNeedUntyped = false;
        if (fe.getFilter() instanceof GeneralComparison) {

            // indexed comparison might need to be adjusted for the presence of untypedAtomic values
            mayNeedUntyped = true;

            // For a general comparison the key type is re-read after atomization.
            ItemType indexedType = indexedValue.getItemType(th);
            comparandType = indexedType;
            AtomicType sourceType = comparand.getItemType(th).getAtomizedItemType();

            if (indexedType.equals(BuiltInAtomicType.ANY_ATOMIC) && sourceType.equals(BuiltInAtomicType.ANY_ATOMIC)) {
                // both types are unknown: no conversion

            } else if ((indexedType.equals(BuiltInAtomicType.ANY_ATOMIC) ||
                    indexedType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) &&
                    !sourceType.equals(BuiltInAtomicType.UNTYPED_ATOMIC) &&
                    !th.isSubType(sourceType, BuiltInAtomicType.STRING)) {
                // "untyped = typed" case: convert the indexed value to the type of the other side
                AtomicType primitiveType = sourceType;
                // Numeric types are indexed as double, so an integer 1 and a double 1.0e0 meet on
                // the same key value.
                if (th.isSubType(primitiveType, BuiltInAtomicType.NUMERIC)) {
                    primitiveType = BuiltInAtomicType.DOUBLE;
                }
                indexedValue = new AtomicSequenceConverter(indexedValue, primitiveType);

            } else if ((sourceType.equals(BuiltInAtomicType.ANY_ATOMIC) ||
                    sourceType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) &&
                    !indexedType.equals(BuiltInAtomicType.UNTYPED_ATOMIC) &&
                    !th.isSubType(indexedType, BuiltInAtomicType.STRING)) {
                // "typed = untyped" case: convert the comparand
                AtomicType primitiveType = indexedType.getAtomizedItemType();
                if (th.isSubType(primitiveType, BuiltInAtomicType.NUMERIC)) {
                    primitiveType = BuiltInAtomicType.DOUBLE;
                }
                comparand = new AtomicSequenceConverter(comparand, primitiveType);
            }
        }

        // The default collation of the static context is fixed into the key at compile time.
        KeyDefinition keydef = new KeyDefinition(pathFinder, indexedValue, env.getDefaultCollationName(), null);
        // The indexed item type is taken from the indexed side before any AtomicSequenceConverter
        // added above.
        keydef.setIndexedItemType((BuiltInAtomicType)comparandType.getPrimitiveItemType());
        keydef.setConvertUntypedToOther(mayNeedUntyped);

        // The generated name combines "kk" with the filter's hashCode, for example
        // "saxon:kk12345".
        String keyName = "kk" + fe.hashCode();
        StructuredQName qName = new StructuredQName("saxon", "http://saxon.sf.net/", keyName);

        // ValueComparison predicates get strict comparison. GeneralComparison predicates get
        // untyped conversion instead, set above.
        if (fe.getFilter() instanceof ValueComparison) {
            keydef.setStrictComparison(true);
        }

        // Without an executable there is nowhere to register the key, and the definition built
        // above is discarded.
        Executable kf = fe.getExecutable();
        if (kf==null) {
            return null;
        }
        try {
            kf.getKeyManager().addKeyDefinition(qName, keydef, env.getConfiguration());
        } catch (StaticError err) {
            // an error is not expected here
            throw new AssertionError (err);
        }
        // The call looks up comparand under the new key, rooted at pathRoot, and takes the
        // filter's place in the tree.
        KeyFn key = KeyFn.internalKeyCall(kf.getKeyManager().getKeyDefinitionSet(qName),
                "saxon:"+keyName,
                comparand, pathRoot);
        key.setContainer(fe.getContainer());

        return key;
    }

    private Expression tryConvertingInnerPredicate(FilterExpression fe, StaticContext env, Expression pathRoot) throws XPathException {
        Expression innerExpr = fe.getBaseExpression();
        if (innerExpr instanceof FilterExpression) {
            Expression outerPredicate = fe.getFilter();
            Expression innerKey = convertFilterExpressionToKey((FilterExpression) innerExpr, env, pathRoot);
            if (innerKey != null) {
                FilterExpression f2 = new FilterExpression(innerKey, outerPredicate);
                f2.setContainer(fe.getContainer());
                return f2;
            }

        }
        return null;
    }

    /**
     * Convert a path expression into a single filter expression if possible
     * @param pe the path expression in question
     * @param th the type hierarchy cache
     * @return the equivalent filter expression or null
     */

    public FilterExpression convertToFilterExpression(PathExpression pe, TypeHierarchy th) throws StaticError {
        // Turns a/b/c[p] into (a/b/c)[p]. Moving the predicate from the last step to the whole
        // path is only equivalent for a non-positional predicate, which is checked below.
        Expression first = pe.getFirstStep();
        Expression remaining = pe.getRemainingSteps();

        // Collect the leading steps of the path, down to its last step

        List contextSteps = new ArrayList(3);
        contextSteps.add(first);
        while (remaining instanceof PathExpression) {
            contextSteps.add(((PathExpression)remaining).getFirstStep());
            remaining = ((PathExpression)remaining).getRemainingSteps();
        }

        if (!(remaining instanceof FilterExpression && !((FilterExpression)remaining).isPositional(th))) {
            return null;
        }

        // the last step is a non-positional filter

        Expression filter = ((FilterExpression)remaining).getFilter();
        Expression base = ((FilterExpression)remaining).getBaseExpression();

        // Recorded before the loop, because the loop replaces base with the rebuilt path.
        boolean filterExprIsFilter = base instanceof FilterExpression;

        // re-create the path expression
        for (int i=contextSteps.size()-1; i>=0; i--) {
            // Steps are re-wrapped from last to first, keeping the right-nested path shape.
            base = new PathExpression((Expression)contextSteps.get(i), base);
        }


        // For a/b[p][q] the rebuilt a/b[p] is hoisted as well, so a chain of predicates moves to
        // the whole path together.
        if (base instanceof PathExpression && filterExprIsFilter) {
            // the base of the filter was itself a filter, so try to convert the rebuilt path too
            FilterExpression fe = convertToFilterExpression((PathExpression)base, th);
            if (fe != null) {
                base = fe;
            }
        }

        // Splitting an and-predicate lets each condition be keyed on its own.
        if (filter instanceof BooleanExpression) {
            // if the filter predicate is an "and" expression, expand it
            return expandComplexFilter(base, filter);
        } else {
            FilterExpression fe = new FilterExpression(base, filter);
            fe.setContainer(pe.getContainer());
            return fe;
        }
    }

    /**
     * [p and q and r] becomes [p][q][r], with the first component innermost. The result is adopted
     * by the original parent of the base.
     */
    private FilterExpression expandComplexFilter(Expression base, Expression filter) {
        Container parent = base.getContainer();
        List items = new ArrayList(4);
        BooleanExpression.listAndComponents(filter, items);
        for (int i=0; i<items.size(); i++) {
            base = new FilterExpression(base, (Expression)items.get(i));
        }
        if (parent instanceof Expression) {
            ((Expression)parent).adoptChildExpression(base);
        }
        return (FilterExpression) base;
    }

	/**
	* Test whether a filter predicate is suitable for indexing
	* @return positive value if suitable. Negative value if reversal is needed, zero if not suitable
	*/

    public int isIndexableFilter(Expression exp) {
    	// test whether the expression is a comparison with singleton operator code 44,
    	// where one operand depends on the focus and the other does not

    	if (!(exp instanceof ComparisonExpression) ||
                ((ComparisonExpression)exp).getSingletonOperator() != 44) {
    		// Zero means the predicate is not a comparison with singleton operator 44. Otherwise
    		// the sign comes from isIndexableComparison.
    		return 0;
    	}

    	return isIndexableComparison((ComparisonExpression)exp);

    }

    /**
    * Test whether a comparison operator is suitable for indexing
    * @return positive value if suitable. Negative value if reversal is needed
    */

    private static int isIndexableComparison(ComparisonExpression exp) {
        Expression e0 = exp.getOperands()[0];
        Expression e1 = exp.getOperands()[1];

        // Determine which operand depends on the focus (0x1e) without having dependency flag 0x80.

        boolean dep0 = ( (e0.getDependencies() & 0x1e) != 0)
                && ( (e0.getDependencies() & 0x80) == 0);
        boolean dep1 = ( (e1.getDependencies() & 0x1e) != 0)
                && ( (e1.getDependencies() & 0x80) == 0);
        if (dep0 && !dep1) {
            return +1;
        }
        if (!dep0 && dep1) {
            return -1;
        }
        return 0;
    }

    /**
    * Make an indexed in-memory value from a supplied sequence.
    * @param iter iterator over the sequence to be materialized
    */

    public ValueRepresentation makeIndexedValue(SequenceIterator iter) throws XPathException {
        // Materializes the whole sequence, the same way as savable 10000 in makeClosure.
        return new IndexedValue(iter);
    }


}
