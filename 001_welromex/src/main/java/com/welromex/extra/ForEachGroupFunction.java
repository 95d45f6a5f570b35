/*
 * Implements saxon:for-each-group(population, grouper, action). The grouping function is called on
 * each item to get its keys, and a GroupByIterator forms the groups. A ContextMappingIterator then
 * walks the groups and calls the action function once per group, passing the whole group as its
 * single argument. The results are concatenated into one sequence.
 */
package com.welromex.extra;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.ContextMappingFunction;
import net.sf.saxon.expr.ContextMappingIterator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.sort.GroupByIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

/**
 * The saxon:for-each-group() function. The population is grouped by the keys
 * returned by the grouping function, and the action function is applied to each group.
 */

public class ForEachGroupFunction extends SystemFunction {

    /**
     * Invoke the function
     */

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        SequenceIterator population = argument[0].iterate(context);
        // Both function arguments are expected to be values produced by saxon:function().
        FirstClassFunction grouper = (FirstClassFunction)argument[1].evaluateItem(context);
        FirstClassFunction action = (FirstClassFunction)argument[2].evaluateItem(context);

        // ContextCall invokes the grouper with each population item as its only argument, and the
        // Atomizer turns its result into atomic grouping keys.
        Expression gn = new ContextCall(grouper);
        Expression actorExp = new Atomizer(gn, context.getConfiguration());
        // Keys are compared using the context's default collation.
        GroupByIterator groupIter = new GroupByIterator(population, actorExp, context, context.getDefaultCollation());

        ForEachGroupMappingFunction map = new ForEachGroupMappingFunction();
        map.grouper = groupIter;
        map.action = action;
        // The group iterator becomes the current iterator of a minor context, so each step of the
        // mapping iterator moves to the next group.
        XPathContext c2 = context.newMinorContext();
        c2.setCurrentIterator(groupIter);
        ContextMappingIterator iter = new ContextMappingIterator(map, c2);
        return iter;
    }

    private static class ForEachGroupMappingFunction implements ContextMappingFunction {

        public GroupByIterator grouper;
        public FirstClassFunction action;

        public SequenceIterator map(XPathContext context) throws XPathException {
            // The current group is gathered into a SequenceExtent, which the action function
            // receives as a one-element argument array.
            Value group = new SequenceExtent(grouper.getCurrentGroup());
            Value[] args = new Value[]{group};
            ValueRepresentation val = action.invoke(args, context);
            return Value.getIterator(val);
        }
    }


}
