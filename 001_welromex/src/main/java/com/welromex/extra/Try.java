package com.welromex.extra;

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.expr.ExpressionVisitor;
import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Optimizer;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Value;

/**
* This class implements a try/catch extension function: if evaluating the first argument
* fails, the second argument (or a catch function supplied as the second argument) is used.
*/

public class Try extends SystemFunction {


    /**
     * If the first argument reduces to a literal, no error is possible at run time, so the try is
     * dropped. A dynamic error raised while simplifying means the first argument always fails, so
     * the alternative replaces the whole call.
     */
    public Expression simplify(ExpressionVisitor env) throws XPathException {
        try {
            Expression e0 = argument[0].simplify(env);
            if (e0 instanceof Literal) {
                return e0;
            }
        } catch (DynamicError err) {
            // no action, we will try the alternative expression
            return argument[1].simplify(env);
        }

        // The second argument is simplified only on the path where this call is kept.
        argument[1] = argument[1].simplify(env);
        return this;
    }

    public Expression typeCheck(ExpressionVisitor env, ItemType contextItemType) throws XPathException {
        try {
            argument[0] = argument[0].typeCheck(env, contextItemType);
            if (argument[0] instanceof Literal) {
                return argument[0];
            }
        } catch (DynamicError err) {
            // no action, we will try the alternative expression
            return argument[1].typeCheck(env, contextItemType);
        }

        argument[1] = argument[1].typeCheck(env, contextItemType);
        // Arguments are checked only when this call survives, not when the fallback replaces it.
        checkArguments(env);
        return this;
    }

    /**
    * Optimize the expression. This may involve rewriting the expression and/or
    * allocating slots in the stack frame for local variables, the aim being to
    * improve the performance of the expression.
    *
    * @param env     the expression visitor, which gives the static context and the optimizer
    * @param contextItemType the static type of "." at the point where this expression is invoked.
    *                The parameter is set to null if it is known statically that the context item will be undefined.
    *                If the type of the context item is not known statically, the argument is set to
    *                {@link net.sf.saxon.type.Type#ITEM_TYPE}
    * @return the original expression, rewritten if appropriate to optimize execution
    * @throws net.sf.saxon.trans.XPathException if an error is discovered during this phase (typically a type error)
    */

    public Expression optimize(ExpressionVisitor env, ItemType contextItemType) throws XPathException {
        try {
            argument[0] = argument[0].optimize(env, contextItemType);
            if (argument[0] instanceof Literal) {
                return argument[0];
            }
        } catch (DynamicError err) {
            // no action, we will try the alternative expression
            Expression alt = argument[1].optimize(env, contextItemType);
            // The alternative takes this node's place in the tree, so it must point at this node's
            // parent.
            alt.setContainer(getContainer());
            return alt;
        }

        argument[1] = argument[1].optimize(env, contextItemType);
        return this;
    }

    public int computeCardinality() {
        // Either argument may supply the result, so the cardinality covers both.
        return Cardinality.union(argument[0].getCardinality(), argument[1].getCardinality());
    }

    public ItemType getItemType(TypeHierarchy th) {
        ItemType t0 = argument[0].getItemType(th);
        ItemType t1 = argument[1].getItemType(th);
        return Type.getCommonSuperType(t0, t1, th);
    }

    public Item evaluateItem(XPathContext context) throws XPathException  {
        // Evaluation is eager so that any error in the first argument is raised inside this try.
        // Lazy evaluation could raise it later, outside the try.
        try {
            return Value.asItem(
                    ExpressionTool.eagerEvaluate(argument[0], context));
        } catch (XPathException err) {
            // A literal holding a FirstClassFunction is treated as a catch function and called
            // with the error. Any other second argument is simply evaluated instead.
            if (argument[1] instanceof Literal &&
                    ((Literal)argument[1]).getValue() instanceof FirstClassFunction) {
               ValueRepresentation result = callCatchFunction(
                       (FirstClassFunction)((Literal)argument[1]).getValue(),
                       err, context);
                return Value.asItem(result);
            }
            return Value.asItem(
                    ExpressionTool.eagerEvaluate(argument[1], context));
        }
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        try {
            ValueRepresentation result = ExpressionTool.eagerEvaluate(argument[0], context);
            if (result instanceof Value) {
                return ((Value)result).iterate();
            } else {
                // A result that is not a Value is a single node.
                return SingletonIterator.makeIterator((NodeInfo)result);
            }
        } catch (XPathException err) {
            if (argument[1] instanceof Literal &&
                    ((Literal)argument[1]).getValue() instanceof FirstClassFunction) {
               ValueRepresentation result = callCatchFunction(
                       (FirstClassFunction)((Literal)argument[1]).getValue(),
                       err, context);
               return Value.asIterator(result);
            }
            return argument[1].iterate(context);
        }
    }

    private ValueRepresentation callCatchFunction(FirstClassFunction function, XPathException error, XPathContext context)
    throws XPathException {
        // Catch functions may take either no arguments or one argument; any other arity is a
        // dynamic error.
        int arity = function.getArity();
        if (arity == 0) {
            return function.invoke(ValueRepresentation.EMPTY_VALUE_ARRAY, context);
        } else if (arity == 1) {
            // construct an XML document node as the argument to the function
            NamePool pool = context.getNamePool();
            TinyBuilder builder = new TinyBuilder();
            builder.setPipelineConfiguration(context.getController().makePipelineConfiguration());
            builder.open();
            builder.startDocument(0);
            // The document passed to the catch function has the shape <error code namespace module
            // line column><message>text</message></error>. Attributes are added only when the
            // corresponding information is present.
            builder.startElement(pool.allocate("", "", "error"), StandardNames.XS_UNTYPED, 0, 0);
            String localName = error.getErrorCodeLocalPart();
            if (localName != null) {
                builder.attribute(pool.allocate("", "", "code"), StandardNames.XS_UNTYPED_ATOMIC, localName, 0, 0);
            }
            String uri = error.getErrorCodeNamespace();
            if (uri != null) {
                builder.attribute(pool.allocate("", "", "namespace"), StandardNames.XS_UNTYPED_ATOMIC, uri, 0, 0);
            }
            SourceLocator loc = error.getLocator();
            if (loc != null) {
                String module = loc.getSystemId();
                if (module != null) {
                    builder.attribute(pool.allocate("", "", "module"), StandardNames.XS_UNTYPED_ATOMIC, module, 0, 0);
                }
                // A SourceLocator reports -1 when the line or column is unknown, so that attribute
                // is omitted.
                String line = "" + loc.getLineNumber();
                if (!"-1".equals(line)) {
                    builder.attribute(pool.allocate("", "", "line"), StandardNames.XS_UNTYPED_ATOMIC, line, 0, 0);
                }
                String column = "" + loc.getColumnNumber();
                if (!"-1".equals(column)) {
                     builder.attribute(pool.allocate("", "", "column"), StandardNames.XS_UNTYPED_ATOMIC, column, 0, 0);
                }
            }
            builder.startContent();
            builder.startElement(pool.allocate("", "", "message"), StandardNames.XS_UNTYPED, 0, 0);
            builder.startContent();
            builder.characters(error.getMessage(), 0, 0);
            builder.endElement();
            builder.endElement();
            builder.endDocument();
            builder.close();
            DocumentInfo doc = (DocumentInfo)builder.getCurrentRoot();
            // The fully closed document is passed as the single argument.
            return function.invoke(new ValueRepresentation[]{doc}, context);
        } else {
            DynamicError err = new DynamicError("Catch function has too many arguments");
            err.setLocator(this);
            throw err;
        }
    }
}
