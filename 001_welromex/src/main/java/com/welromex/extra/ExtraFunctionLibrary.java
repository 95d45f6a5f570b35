/*
 * Registers the extension functions analyze-string, call, find, function, for-each-group,
 * format-date, format-dateTime, format-number, format-time, index and try. The registration of
 * each function also declares its type and cardinality for each argument. Implementation classes
 * are loaded by name the first time they are needed and cached in static fields, so later calls to
 * init reuse them. The three date/time formatting functions share one class and differ only in the
 * value passed in the third position.
 */
package com.welromex.extra;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Type;

/**
 * This class is a FunctionLibrary containing all the "extra" functions
 * that we add over and above the standard XPath/XSLT functions supplied
 * in Basic Saxon
 */

public class ExtraFunctionLibrary extends VendorFunctionLibrary {

    protected void init () {
        // Runs the base library's registration before these extension entries are added.
        super.init();

        // The arity range 4 to 5 matches AnalyzeStringFunction, which treats a fifth argument as
        // the flags and defaults them to an empty string otherwise.
        StandardFunction.Entry e = register("analyze-string", analyzeStringFunctionClass == null ?
                (analyzeStringFunctionClass = classForName("com.welromex.extra.AnalyzeStringFunction")) :
                 analyzeStringFunctionClass, 0, 4, 5, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        // The input string may be empty, while the pattern and both function arguments must each
        // be a single item.
        StandardFunction.arg(e, 0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
        StandardFunction.arg(e, 2, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);
        StandardFunction.arg(e, 3, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);
        StandardFunction.arg(e, 4, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);   // flags

        // Between 1 and 999 arguments are accepted: the function value plus up to 998 arguments
        // for it, whose count DynamicFunctionCall checks against the arity at run time.
        e = register("call", dynamicFunctionCallClass == null ?
                (dynamicFunctionCallClass = classForName("com.welromex.extra.DynamicFunctionCall")) :
                 dynamicFunctionCallClass, 0, 1, 999, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        // Only the first argument is declared here.
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

        // One or two arguments: the indexed sequence returned by saxon:index, and an optional key
        // sequence.
        e = register("find", findClass == null ?
                (findClass = classForName("com.welromex.extra.Find")) :
                 findClass, 0, 1, 2, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.ANY_ATOMIC, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

        // Exactly two arguments, the function name and arity; DynamicFunction further requires
        // both to be literals.
        e = register("function", dynamicFunctionClass == null ?
                (dynamicFunctionClass = classForName("com.welromex.extra.DynamicFunction")) :
                 dynamicFunctionClass, 0, 2, 2, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE);
        StandardFunction.arg(e, 0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.INTEGER, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

        // The population, then the grouping function and the action function, each a single
        // function value.
        e = register("for-each-group", forEachGroupFunctionClass == null ?
                (forEachGroupFunctionClass = classForName("com.welromex.extra.ForEachGroupFunction")) :
                 forEachGroupFunctionClass, 0, 3, 3, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
        StandardFunction.arg(e, 1, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);
        StandardFunction.arg(e, 2, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        // The same FormatDate class is registered three times, with the date, dateTime or time
        // type code in the third position to tell the variants apart; 2 to 5 arguments allow the
        // optional language, calendar and country.
        e = register("format-date", formatDateClass == null ?
                (formatDateClass = classForName("net.sf.saxon.functions.FormatDate")) :
                formatDateClass, StandardNames.XS_DATE, 2, 5, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE);
        StandardFunction.arg(e, 0, BuiltInAtomicType.DATE, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
        StandardFunction.arg(e, 2, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);    // language
        StandardFunction.arg(e, 3, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);    // calendar
        StandardFunction.arg(e, 4, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);    // country

        e = register("format-dateTime", formatDateClass == null ?
                (formatDateClass = classForName("net.sf.saxon.functions.FormatDate")) :
                formatDateClass, StandardNames.XS_DATE_TIME, 2, 5, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE);
        StandardFunction.arg(e, 0, BuiltInAtomicType.DATE_TIME, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
        StandardFunction.arg(e, 2, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);    // language
        StandardFunction.arg(e, 3, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);    // calendar
        StandardFunction.arg(e, 4, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);    // country

        // Only the two-argument form of format-number is registered here.
        e = register("format-number", formatNumberClass == null ?
                (formatNumberClass = classForName("net.sf.saxon.functions.FormatNumber")) :
                formatNumberClass, 0, 2, 2, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE);
        StandardFunction.arg(e, 0, BuiltInAtomicType.NUMERIC, StaticProperty.EXACTLY_ONE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);

        e = register("format-time", formatDateClass == null ?
                (formatDateClass = classForName("net.sf.saxon.functions.FormatDate")) :
                formatDateClass, StandardNames.XS_TIME, 2, 5, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE);
        StandardFunction.arg(e, 0, BuiltInAtomicType.TIME, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
        StandardFunction.arg(e, 2, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);    // language
        StandardFunction.arg(e, 3, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);    // calendar
        StandardFunction.arg(e, 4, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);    // country

        // Two or three arguments: the sequence to index, a single atomic argument, and an optional
        // string.
        e = register("index", indexClass == null ?
                (indexClass = classForName("com.welromex.extra.Index")) :
                indexClass, 0, 2, 3, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.ANY_ATOMIC, StaticProperty.EXACTLY_ONE, null);
        StandardFunction.arg(e, 2, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);

        // Two arguments, each allowing any sequence.
        e = register("try", tryClass == null ? (tryClass = classForName("com.welromex.extra.Try")) : tryClass,
                0, 2, 2, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
        StandardFunction.arg(e, 1, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

    }


    /**
     * Loaded on first use by init and kept for the life of the class; formatDateClass serves all
     * three date/time formatting entries.
     */
    private static Class analyzeStringFunctionClass;
    private static Class dynamicFunctionCallClass;
    private static Class findClass;
    private static Class dynamicFunctionClass;
    private static Class forEachGroupFunctionClass;
    private static Class formatDateClass;
    private static Class formatNumberClass;
    private static Class indexClass;
    private static Class tryClass;

    /**
     * A missing implementation class surfaces as a NoClassDefFoundError, with the
     * ClassNotFoundException kept as its cause.
     */
    static Class classForName(String classname) {

            try {
                return Class.forName(classname);
            } catch (ClassNotFoundException e) {
                throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
            }

    }

}
