package com.welromex.codegen;

import java.util.HashMap;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.value.Value;

/**
 * Handle issues relating to the mapping of classes to ExpressionCompiler instances
 */

public class ExpressionClassMapper {

    /**
     * Map from expression and value classes to the compilers that handle them
     */

    public static HashMap map = new HashMap(200);

    /**
     * Registers a compiler under the exact class c. A second registration of the same class
     * replaces the first silently, since HashMap.put overwrites. The shared map was created with
     * capacity 200. HashMap rounds that up to a table of 256, which holds 192 entries at the
     * default load factor of 0.75 before resizing. The static block registers 117 + 27 = 144, so
     * it never resizes during setup.
     */
    private static void def(Class c, ExpressionCompiler ec) {
        map.put(c, ec);
    }

    /**
     * The ValueCompiler parameter type keeps value classes paired with value compilers, which the
     * cast in map(Value) depends on. Expression and value compilers share one table, so the two
     * casts stay correct only while no class is registered by both def and defv.
     */
    private static void defv(Class c, ValueCompiler vc) {
        map.put(c, vc);
    }

    /**
     * Lookup uses thisEx.getClass(), the exact runtime class, so a subclass of a registered class
     * is not found unless it has its own entry. Returns null when no compiler is registered for
     * that class. A null thisEx throws NullPointerException. If the class was registered through
     * defv instead of def, the cast throws ClassCastException.
     */
    public static ExpressionCompiler map(Expression thisEx) {
        return (ExpressionCompiler)map.get(thisEx.getClass());
    }

    /**
     * Same exact-class rule as map(Expression): an unregistered class yields null, and a null
     * argument throws NullPointerException. The cast to ValueCompiler holds only for classes
     * registered through defv; a class registered through def throws ClassCastException here.
     */
    public static ValueCompiler map(Value thisVal) {
        return (ValueCompiler)map.get(thisVal.getClass());
    }

    /**
     * Load a class by name, raising NoClassDefFoundError if it is not available
     */

    static Class loadClass(String className) {
        // Class.forName(String) uses the class loader of ExpressionClassMapper and also
        // initializes the named class. Only ClassNotFoundException is caught, so an error raised
        // by that class's own static initialization passes through unchanged.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A static initializer cannot throw the checked ClassNotFoundException, so it is
            // converted to the unchecked NoClassDefFoundError. initCause keeps the original
            // exception as the cause and returns Throwable, hence the cast back.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Each field holds the Class loaded for one registered expression type once the static block
     * has run; before that it is null. The fields are non-final and package-visible, so other code
     * in com.welromex.codegen can read them. Anything that reassigns one does not change the map
     * entry already made with it.
     */
    static Class adjustClass = null;
    static Class aggregateClass = null;
    static Class arithmeticExpressionClass = null;
    static Class atomicSequenceConverterClass = null;
    static Class atomizerClass = null;
    static Class axisExpressionClass = null;
    static Class baseURIClass = null;
    static Class blockClass = null;
    static Class booleanExpressionClass = null;
    static Class booleanFnClass = null;
    static Class cardinalityCheckerClass = null;
    static Class castExpressionClass = null;
    static Class castableExpressionClass = null;
    static Class codepointEqualClass = null;
    static Class codepointsToStringClass = null;
    static Class collectionClass = null;
    static Class commentClass = null;
    static Class computedAttributeClass = null;
    static Class computedElementClass = null;    
    static Class componentClass = null;
    static Class compareToIntegerConstantClass = null;
    static Class concatClass = null;
    static Class containsClass = null;
    static Class compareClass = null;
    static Class contextItemExpressionClass = null;
    static Class copyOfClass = null;
    static Class currentDateTimeClass = null;
    static Class dateTimeConstructorClass = null;
    static Class deepEqualClass = null;
    static Class distinctValuesClass = null;
    static Class docClass = null;
    static Class docAvailableClass = null;
    static Class documentInstrClass = null;
    static Class documentSorterClass = null;
    static Class eagerLetExpressionClass = null;
    static Class errorClass = null;
    static Class errorExpressionClass = null;
    static Class escapeURIClass = null;
    static Class existenceClass = null;
    static Class filterExpressionClass = null;
    static Class firstItemExpressionClass = null;
    static Class fixedAttributeClass = null;
    static Class fixedElementClass = null;
    static Class forceCaseClass = null;
    static Class forExpressionClass = null;
    static Class generalComparisonClass = null;
    static Class generalComparisonSAClass = null;
    static Class idClass = null;
    static Class identityComparisonClass = null;
    static Class idrefClass = null;
    static Class ifExpressionClass = null;
    static Class indexedFilterExpressionClass = null;
    static Class indexedLookupExpressionClass = null;
    static Class indexOfClass = null;
    static Class inScopePrefixesClass = null;
    static Class insertClass = null;
    static Class instanceOfExpressionClass = null;
    static Class isLastExpressionClass = null;
    static Class itemCheckerClass = null;
    static Class keyFnClass = null;
    static Class langClass = null;
    static Class lastClass = null;
    static Class lazyExpressionClass = null;
    static Class letExpressionClass = null;
    static Class localVariableReferenceClass = null;
    static Class matchesClass = null;
    static Class minimaxClass = null;
    static Class namePartClass = null;
    static Class namespaceForPrefixClass = null;
    static Class negateExpressionClass = null;
    static Class nilledClass = null;
    static Class normalizeSpaceClass = null;
    static Class normalizeUnicodeClass = null;
    static Class numberFnClass = null;
    static Class numericPromoterClass = null;
    static Class parentNodeExpressionClass = null;
    static Class pathExpressionClass = null;
    static Class patternMatchExpressionClass = null;
    static Class positionClass = null;
    static Class positionRangeClass = null;
    static Class processingInstructionClass = null;
    static Class qNameFnClass = null;
    static Class quantifiedExpressionClass = null;
    static Class querySimpleContentConstructorClass = null;
    static Class rangeExpressionClass = null;
    static Class removeClass = null;
    static Class replaceClass = null;
    static Class resolveQNameClass = null;
    static Class resolveURIClass = null;
    static Class reverserClass = null;
    static Class rootClass = null;
    static Class rootExpressionClass = null;
    static Class roundingClass = null;
    static Class simpleMappingExpressionClass = null;
    static Class singletonAtomizerClass = null;
    static Class singletonComparisonClass = null;
    static Class sliceExpressionClass = null;
    static Class stringFnClass = null;
    static Class stringJoinClass = null;
    static Class stringLengthClass = null;
    static Class stringToCodepointsClass = null;
    static Class subsequenceClass = null;
    static Class substringClass = null;
    static Class tailCallLoopClass = null;
    static Class tailExpressionClass = null;
    static Class tokenizeClass = null;
    static Class traceClass = null;
    static Class translateClass = null;
    static Class treatFnClass = null;
    static Class tupleExpressionClass = null;
    static Class tupleSorterClass = null;
    static Class untypedAtomicConverterClass = null;
    static Class userFunctionCallClass = null;
    static Class valueComparisonClass = null;
    static Class valueOfClass = null;
    static Class variableReferenceClass = null;
    static Class vennExpressionClass = null;

    /**
     * Classes of the values registered below through defv. The same rules apply as for the
     * expression fields: null until the static block runs, then set once by it.
     */
    static Class anyURIValueClass = null;
    static Class base64BinaryValueClass = null;
    static Class bigIntegerValueClass = null;
    static Class booleanValueClass = null;
    static Class dateValueClass = null;
    static Class dateTimeValueClass = null;
    static Class dayTimeDurationValueClass = null;
    static Class decimalValueClass = null;
    static Class doubleValueClass = null;
    static Class durationValueClass = null;
    static Class emptySequenceClass = null;
    static Class floatValueClass = null;
    static Class gDayValueClass = null;
    static Class gMonthValueClass = null;
    static Class gMonthDayValueClass = null;
    static Class gYearValueClass = null;
    static Class gYearMonthValueClass = null;
    static Class hexBinaryValueClass = null;
    static Class int64ValueClass = null;
    static Class integerRangeClass = null;
    static Class notationValueClass = null;
    static Class qNameValueClass = null;
    static Class sequenceExtentClass = null;
    static Class stringValueClass = null;
    static Class timeValueClass = null;
    static Class untypedAtomicValueClass = null;
    static Class yearMonthDurationValueClass = null;

    static {
        // Every Class field above is still null here, because static field initializers run in
        // textual order before this block. So each conditional always calls loadClass and stores
        // the result in its field. If any named class is missing, loadClass throws
        // NoClassDefFoundError. Being an Error, it leaves static initialization unwrapped, and the
        // entries after it are never registered. ExpressionClassMapper then fails to initialize,
        // and every later use of the class throws NoClassDefFoundError as well.
        def(adjustClass = (adjustClass != null ? adjustClass : loadClass("net.sf.saxon.functions.Adjust")), new AdjustCompiler());
        def(aggregateClass = (aggregateClass != null ? aggregateClass : loadClass("net.sf.saxon.functions.Aggregate")), new AggregateCompiler());
        def(arithmeticExpressionClass = (arithmeticExpressionClass != null ? arithmeticExpressionClass : loadClass("net.sf.saxon.expr.ArithmeticExpression")), new ArithmeticCompiler());
        // Each def call creates exactly one compiler instance, which then serves every expression
        // of that class for the life of the map. Any state a compiler keeps in its fields is
        // therefore shared across all lookups.
        def(atomicSequenceConverterClass = (atomicSequenceConverterClass != null ? atomicSequenceConverterClass : loadClass("net.sf.saxon.expr.AtomicSequenceConverter")), new AtomicSequenceConverterCompiler());
        def(atomizerClass = (atomizerClass != null ? atomizerClass : loadClass("net.sf.saxon.expr.Atomizer")), new AtomizerCompiler());
        def(axisExpressionClass = (axisExpressionClass != null ? axisExpressionClass : loadClass("net.sf.saxon.expr.AxisExpression")), new AxisExpressionCompiler());
        def(baseURIClass = (baseURIClass != null ? baseURIClass : loadClass("net.sf.saxon.functions.BaseURI")), new BaseURICompiler());
        def(blockClass = (blockClass != null ? blockClass : loadClass("net.sf.saxon.instruct.Block")), new BlockCompiler());
        def(booleanExpressionClass = (booleanExpressionClass != null ? booleanExpressionClass : loadClass("net.sf.saxon.expr.BooleanExpression")), new BooleanExpressionCompiler());
        def(booleanFnClass = (booleanFnClass != null ? booleanFnClass : loadClass("net.sf.saxon.functions.BooleanFn")), new BooleanFnCompiler());
        def(cardinalityCheckerClass = (cardinalityCheckerClass != null ? cardinalityCheckerClass : loadClass("net.sf.saxon.expr.CardinalityChecker")), new CardinalityCheckerCompiler());
        def(castExpressionClass = (castExpressionClass != null ? castExpressionClass : loadClass("net.sf.saxon.expr.CastExpression")), new CastExpressionCompiler());
        def(castableExpressionClass = (castableExpressionClass != null ? castableExpressionClass : loadClass("net.sf.saxon.expr.CastableExpression")), new CastableExpressionCompiler());
        def(codepointEqualClass = (codepointEqualClass != null ? codepointEqualClass : loadClass("net.sf.saxon.functions.CodepointEqual")), new CodepointEqualCompiler());
        def(codepointsToStringClass = (codepointsToStringClass != null ? codepointsToStringClass : loadClass("net.sf.saxon.functions.CodepointsToString")), new CodepointsToStringCompiler());
        def(collectionClass = (collectionClass != null ? collectionClass : loadClass("net.sf.saxon.functions.Collection")), new CollectionCompiler());
        def(commentClass = (commentClass != null ? commentClass : loadClass("net.sf.saxon.instruct.Comment")), new CommentCompiler());
        def(computedAttributeClass = (computedAttributeClass != null ? computedAttributeClass : loadClass("net.sf.saxon.instruct.ComputedAttribute")), new ComputedAttributeCompiler());
        def(computedElementClass = (computedElementClass != null ? computedElementClass : loadClass("net.sf.saxon.instruct.ComputedElement")), new ComputedElementCompiler());
        def(componentClass = (componentClass != null ? componentClass : loadClass("net.sf.saxon.functions.Component")), new ComponentCompiler());
        def(compareToIntegerConstantClass = (compareToIntegerConstantClass != null ? compareToIntegerConstantClass : loadClass("net.sf.saxon.expr.CompareToIntegerConstant")), new CompareToIntegerConstantCompiler());
        def(concatClass = (concatClass != null ? concatClass : loadClass("net.sf.saxon.functions.Concat")), new ConcatCompiler());
        def(containsClass = (containsClass != null ? containsClass : loadClass("net.sf.saxon.functions.Contains")), new ContainsCompiler());
        def(compareClass = (compareClass != null ? compareClass : loadClass("net.sf.saxon.functions.Compare")), new CompareCompiler());
        def(contextItemExpressionClass = (contextItemExpressionClass != null ? contextItemExpressionClass : loadClass("net.sf.saxon.expr.ContextItemExpression")), new ContextItemCompiler());
        def(copyOfClass = (copyOfClass != null ? copyOfClass : loadClass("net.sf.saxon.instruct.CopyOf")), new CopyOfCompiler());
        def(currentDateTimeClass = (currentDateTimeClass != null ? currentDateTimeClass : loadClass("net.sf.saxon.functions.CurrentDateTime")), new CurrentDateTimeCompiler());
        def(dateTimeConstructorClass = (dateTimeConstructorClass != null ? dateTimeConstructorClass : loadClass("net.sf.saxon.functions.DateTimeConstructor")), new DateTimeConstructorCompiler());
        def(deepEqualClass = (deepEqualClass != null ? deepEqualClass : loadClass("net.sf.saxon.functions.DeepEqual")), new DeepEqualCompiler());
        def(distinctValuesClass = (distinctValuesClass != null ? distinctValuesClass : loadClass("net.sf.saxon.functions.DistinctValues")), new DistinctValuesCompiler());
        def(docClass = (docClass != null ? docClass : loadClass("net.sf.saxon.functions.Doc")), new DocCompiler());
        def(docAvailableClass = (docAvailableClass != null ? docAvailableClass : loadClass("net.sf.saxon.functions.DocAvailable")), new DocAvailableCompiler());        
        def(documentInstrClass = (documentInstrClass != null ? documentInstrClass : loadClass("net.sf.saxon.instruct.DocumentInstr")), new DocumentInstrCompiler());
        def(documentSorterClass = (documentSorterClass != null ? documentSorterClass : loadClass("net.sf.saxon.sort.DocumentSorter")), new DocumentSorterCompiler());
        // EagerLetExpression is mapped to a LetExpressionCompiler, the same compiler type as
        // LetExpression below. It still needs its own entry, because map(Expression) matches only
        // the exact runtime class.
        def(eagerLetExpressionClass = (eagerLetExpressionClass != null ? eagerLetExpressionClass : loadClass("net.sf.saxon.expr.EagerLetExpression")), new LetExpressionCompiler());
        def(errorClass = (errorClass != null ? errorClass : loadClass("net.sf.saxon.functions.Error")), new ErrorCompiler());
        def(errorExpressionClass = (errorExpressionClass != null ? errorExpressionClass : loadClass("net.sf.saxon.expr.ErrorExpression")), new ErrorExpressionCompiler());
        def(escapeURIClass = (escapeURIClass != null ? escapeURIClass : loadClass("net.sf.saxon.functions.EscapeURI")), new EscapeURICompiler());
        def(existenceClass = (existenceClass != null ? existenceClass : loadClass("net.sf.saxon.functions.Existence")), new ExistenceCompiler());
        def(filterExpressionClass = (filterExpressionClass != null ? filterExpressionClass : loadClass("net.sf.saxon.expr.FilterExpression")), new FilterExpressionCompiler());
        def(firstItemExpressionClass = (firstItemExpressionClass != null ? firstItemExpressionClass : loadClass("net.sf.saxon.expr.FirstItemExpression")), new FirstItemExpressionCompiler());
        def(fixedAttributeClass = (fixedAttributeClass != null ? fixedAttributeClass : loadClass("net.sf.saxon.instruct.FixedAttribute")), new FixedAttributeCompiler());
        def(fixedElementClass = (fixedElementClass != null ? fixedElementClass : loadClass("net.sf.saxon.instruct.FixedElement")), new FixedElementCompiler());
        def(forceCaseClass = (forceCaseClass != null ? forceCaseClass : loadClass("net.sf.saxon.functions.ForceCase")), new ForceCaseCompiler());
        def(forExpressionClass = (forExpressionClass != null ? forExpressionClass : loadClass("net.sf.saxon.expr.ForExpression")), new ForExpressionCompiler());
        def(generalComparisonClass = (generalComparisonClass != null ? generalComparisonClass : loadClass("net.sf.saxon.expr.GeneralComparison")), new GeneralComparisonCompiler());
        // This class comes from com.welromex.extra rather than net.sf.saxon, yet it is required
        // like every other entry: if it is absent, the whole static block fails. It gets its own
        // GeneralComparisonCompiler instance, separate from the one above. Lookup is by exact
        // class, so sharing a compiler type still needs a separate key.
        def(generalComparisonSAClass = (generalComparisonSAClass != null ? generalComparisonSAClass : loadClass("com.welromex.extra.GeneralComparisonSA")), new GeneralComparisonCompiler());
        def(idClass = (idClass != null ? idClass : loadClass("net.sf.saxon.functions.Id")), new IdCompiler());
        def(identityComparisonClass = (identityComparisonClass != null ? identityComparisonClass : loadClass("net.sf.saxon.expr.IdentityComparison")), new IdentityComparisonCompiler());
        def(idrefClass = (idrefClass != null ? idrefClass : loadClass("net.sf.saxon.functions.Idref")), new IdrefCompiler());
        // This library builds conditional expressions as Choose.
        def(ifExpressionClass = (ifExpressionClass != null ? ifExpressionClass : loadClass("net.sf.saxon.instruct.Choose")), new IfExpressionCompiler());
        // Loaded from com.welromex.extra; like every entry here, its absence stops the static
        // block and makes the mapper unusable.
        def(indexedFilterExpressionClass = (indexedFilterExpressionClass != null ? indexedFilterExpressionClass : loadClass("com.welromex.extra.IndexedFilterExpression")), new IndexedFilterExpressionCompiler());
        def(indexedLookupExpressionClass = (indexedLookupExpressionClass != null ? indexedLookupExpressionClass : loadClass("com.welromex.extra.IndexedLookupExpression")), new IndexedLookupExpressionCompiler());
        def(indexOfClass = (indexOfClass != null ? indexOfClass : loadClass("net.sf.saxon.functions.IndexOf")), new IndexOfCompiler());
        def(inScopePrefixesClass = (inScopePrefixesClass != null ? inScopePrefixesClass : loadClass("net.sf.saxon.functions.InScopePrefixes")), new InScopePrefixesCompiler());
        def(insertClass = (insertClass != null ? insertClass : loadClass("net.sf.saxon.functions.Insert")), new InsertCompiler());
        def(instanceOfExpressionClass = (instanceOfExpressionClass != null ? instanceOfExpressionClass : loadClass("net.sf.saxon.expr.InstanceOfExpression")), new InstanceOfCompiler());
        def(isLastExpressionClass = (isLastExpressionClass != null ? isLastExpressionClass : loadClass("net.sf.saxon.expr.IsLastExpression")), new IsLastExpressionCompiler());
        def(itemCheckerClass = (itemCheckerClass != null ? itemCheckerClass : loadClass("net.sf.saxon.expr.ItemChecker")), new ItemCheckerCompiler());
        def(keyFnClass = (keyFnClass != null ? keyFnClass : loadClass("net.sf.saxon.functions.KeyFn")), new KeyFnCompiler());
        def(langClass = (langClass != null ? langClass : loadClass("net.sf.saxon.functions.Lang")), new LangCompiler());
        def(lastClass = (lastClass != null ? lastClass : loadClass("net.sf.saxon.functions.Last")), new LastCompiler());
        def(lazyExpressionClass = (lazyExpressionClass != null ? lazyExpressionClass : loadClass("net.sf.saxon.expr.LazyExpression")), new LazyExpressionCompiler());
        // LetExpression receives its own LetExpressionCompiler instance, distinct from the one
        // registered for EagerLetExpression above.
        def(letExpressionClass = (letExpressionClass != null ? letExpressionClass : loadClass("net.sf.saxon.expr.LetExpression")), new LetExpressionCompiler());
        def(localVariableReferenceClass = (localVariableReferenceClass != null ? localVariableReferenceClass : loadClass("net.sf.saxon.expr.LocalVariableReference")), new LocalVariableReferenceCompiler());
        def(matchesClass = (matchesClass != null ? matchesClass : loadClass("net.sf.saxon.functions.Matches")), new MatchesCompiler());
        def(minimaxClass = (minimaxClass != null ? minimaxClass : loadClass("net.sf.saxon.functions.Minimax")), new MinimaxCompiler());
        def(namePartClass = (namePartClass != null ? namePartClass : loadClass("net.sf.saxon.functions.NamePart")), new NamePartCompiler());
        def(namespaceForPrefixClass = (namespaceForPrefixClass != null ? namespaceForPrefixClass : loadClass("net.sf.saxon.functions.NamespaceForPrefix")), new NamespaceForPrefixCompiler());
        def(negateExpressionClass = (negateExpressionClass != null ? negateExpressionClass : loadClass("net.sf.saxon.expr.NegateExpression")), new NegateExpressionCompiler());
        def(nilledClass = (nilledClass != null ? nilledClass : loadClass("net.sf.saxon.functions.Nilled")), new NilledCompiler());
        def(normalizeSpaceClass = (normalizeSpaceClass != null ? normalizeSpaceClass : loadClass("net.sf.saxon.functions.NormalizeSpace")), new NormalizeSpaceCompiler());
        def(normalizeUnicodeClass = (normalizeUnicodeClass != null ? normalizeUnicodeClass : loadClass("net.sf.saxon.functions.NormalizeUnicode")), new NormalizeUnicodeCompiler());
        def(numberFnClass = (numberFnClass != null ? numberFnClass : loadClass("net.sf.saxon.functions.NumberFn")), new NumberFnCompiler());
        def(numericPromoterClass = (numericPromoterClass != null ? numericPromoterClass : loadClass("net.sf.saxon.expr.NumericPromoter")), new NumericPromoterCompiler());
        def(parentNodeExpressionClass = (parentNodeExpressionClass != null ? parentNodeExpressionClass : loadClass("net.sf.saxon.expr.ParentNodeExpression")), new ParentNodeExpressionCompiler());
        def(pathExpressionClass = (pathExpressionClass != null ? pathExpressionClass : loadClass("net.sf.saxon.expr.PathExpression")), new PathExpressionCompiler());
        def(patternMatchExpressionClass = (patternMatchExpressionClass != null ? patternMatchExpressionClass : loadClass("net.sf.saxon.expr.PatternMatchExpression")), new PatternMatchExpressionCompiler());
        def(positionClass = (positionClass != null ? positionClass : loadClass("net.sf.saxon.functions.Position")), new PositionCompiler());
        // Position ranges such as [position() = 2 to 4] are built as IntegerRangeTest.
        def(positionRangeClass = (positionRangeClass != null ? positionRangeClass : loadClass("net.sf.saxon.expr.IntegerRangeTest")), new PositionRangeCompiler());
        def(processingInstructionClass = (processingInstructionClass != null ? processingInstructionClass : loadClass("net.sf.saxon.instruct.ProcessingInstruction")), new ProcessingInstructionCompiler());
        def(qNameFnClass = (qNameFnClass != null ? qNameFnClass : loadClass("net.sf.saxon.functions.QNameFn")), new QNameFnCompiler());
        def(quantifiedExpressionClass = (quantifiedExpressionClass != null ? quantifiedExpressionClass : loadClass("net.sf.saxon.expr.QuantifiedExpression")), new QuantifiedExpressionCompiler());
        def(querySimpleContentConstructorClass = (querySimpleContentConstructorClass != null ? querySimpleContentConstructorClass : loadClass("net.sf.saxon.instruct.QuerySimpleContentConstructor")), new QuerySimpleContentCompiler());
        def(rangeExpressionClass = (rangeExpressionClass != null ? rangeExpressionClass : loadClass("net.sf.saxon.expr.RangeExpression")), new RangeExpressionCompiler());
        def(removeClass = (removeClass != null ? removeClass : loadClass("net.sf.saxon.functions.Remove")), new RemoveCompiler());
        def(replaceClass = (replaceClass != null ? replaceClass : loadClass("net.sf.saxon.functions.Replace")), new ReplaceCompiler());
        def(resolveQNameClass = (resolveQNameClass != null ? resolveQNameClass : loadClass("net.sf.saxon.functions.ResolveQName")), new ResolveQNameCompiler());
        def(resolveURIClass = (resolveURIClass != null ? resolveURIClass : loadClass("net.sf.saxon.functions.ResolveURI")), new ResolveURICompiler());
        // reverse() is the function Reverse; a slice of one position ([2]) is ItemAt.
        def(reverserClass = (reverserClass != null ? reverserClass : loadClass("net.sf.saxon.functions.Reverse")), new ReverserCompiler());
        def(rootClass = (rootClass != null ? rootClass : loadClass("net.sf.saxon.functions.Root")), new RootFunctionCompiler());
        def(rootExpressionClass = (rootExpressionClass != null ? rootExpressionClass : loadClass("net.sf.saxon.expr.RootExpression")), new RootExpressionCompiler());
        def(roundingClass = (roundingClass != null ? roundingClass : loadClass("net.sf.saxon.functions.Rounding")), new RoundingCompiler());
        def(simpleMappingExpressionClass = (simpleMappingExpressionClass != null ? simpleMappingExpressionClass : loadClass("net.sf.saxon.expr.SimpleMappingExpression")), new SimpleMappingCompiler());
        def(singletonAtomizerClass = (singletonAtomizerClass != null ? singletonAtomizerClass : loadClass("net.sf.saxon.expr.SingletonAtomizer")), new SingletonAtomizerCompiler());
        def(singletonComparisonClass = (singletonComparisonClass != null ? singletonComparisonClass : loadClass("net.sf.saxon.expr.SingletonComparison")), new SingletonComparisonCompiler());
        def(sliceExpressionClass = (sliceExpressionClass != null ? sliceExpressionClass : loadClass("net.sf.saxon.functions.ItemAt")), new SliceExpressionCompiler());
        def(stringFnClass = (stringFnClass != null ? stringFnClass : loadClass("net.sf.saxon.functions.StringFn")), new StringFnCompiler());
        def(stringJoinClass = (stringJoinClass != null ? stringJoinClass : loadClass("net.sf.saxon.functions.StringJoin")), new StringJoinCompiler());
        def(stringLengthClass = (stringLengthClass != null ? stringLengthClass : loadClass("net.sf.saxon.functions.StringLength")), new StringLengthCompiler());
        def(stringToCodepointsClass = (stringToCodepointsClass != null ? stringToCodepointsClass : loadClass("net.sf.saxon.functions.StringToCodepoints")), new StringToCodepointsCompiler());
        def(subsequenceClass = (subsequenceClass != null ? subsequenceClass : loadClass("net.sf.saxon.functions.Subsequence")), new SubsequenceCompiler());
        def(substringClass = (substringClass != null ? substringClass : loadClass("net.sf.saxon.functions.Substring")), new SubstringCompiler());
        def(tailCallLoopClass = (tailCallLoopClass != null ? tailCallLoopClass : loadClass("net.sf.saxon.expr.TailCallLoop")), new TailCallLoopCompiler());
        def(tailExpressionClass = (tailExpressionClass != null ? tailExpressionClass : loadClass("net.sf.saxon.expr.TailExpression")), new TailExpressionCompiler());
        def(tokenizeClass = (tokenizeClass != null ? tokenizeClass : loadClass("net.sf.saxon.functions.Tokenize")), new TokenizeCompiler());
        def(traceClass = (traceClass != null ? traceClass : loadClass("net.sf.saxon.functions.Trace")), new TraceCompiler());
        def(translateClass = (translateClass != null ? translateClass : loadClass("net.sf.saxon.functions.Translate")), new TranslateCompiler());
        def(treatFnClass = (treatFnClass != null ? treatFnClass : loadClass("net.sf.saxon.functions.TreatFn")), new TreatFnCompiler());
        def(tupleExpressionClass = (tupleExpressionClass != null ? tupleExpressionClass : loadClass("net.sf.saxon.sort.TupleExpression")), new TupleExpressionCompiler());
        def(tupleSorterClass = (tupleSorterClass != null ? tupleSorterClass : loadClass("net.sf.saxon.sort.TupleSorter")), new TupleSorterCompiler());
        def(untypedAtomicConverterClass = (untypedAtomicConverterClass != null ? untypedAtomicConverterClass : loadClass("net.sf.saxon.expr.UntypedAtomicConverter")), new UntypedAtomicConverterCompiler());
        def(userFunctionCallClass = (userFunctionCallClass != null ? userFunctionCallClass : loadClass("net.sf.saxon.expr.UserFunctionCall")), new UserFunctionCallCompiler());
        def(valueComparisonClass = (valueComparisonClass != null ? valueComparisonClass : loadClass("net.sf.saxon.expr.ValueComparison")), new ValueComparisonCompiler());
        def(valueOfClass = (valueOfClass != null ? valueOfClass : loadClass("net.sf.saxon.instruct.ValueOf")), new ValueOfCompiler());
        def(variableReferenceClass = (variableReferenceClass != null ? variableReferenceClass : loadClass("net.sf.saxon.expr.VariableReference")), new VariableReferenceCompiler());
        def(vennExpressionClass = (vennExpressionClass != null ? vennExpressionClass : loadClass("net.sf.saxon.expr.VennExpression")), new VennExpressionCompiler());

        // Value compilers are registered after all expression compilers. Because every key is a
        // distinct class, the order matters only when loading fails: entries after the failing one
        // are never added.
        defv(anyURIValueClass = (anyURIValueClass != null ? anyURIValueClass : loadClass("net.sf.saxon.value.AnyURIValue")), new AnyURIValueCompiler());
        defv(base64BinaryValueClass = (base64BinaryValueClass != null ? base64BinaryValueClass : loadClass("net.sf.saxon.value.Base64BinaryValue")), new Base64BinaryValueCompiler());
        defv(bigIntegerValueClass = (bigIntegerValueClass != null ? bigIntegerValueClass : loadClass("net.sf.saxon.value.BigIntegerValue")), new BigIntegerValueCompiler());
        defv(booleanValueClass = (booleanValueClass != null ? booleanValueClass : loadClass("net.sf.saxon.value.BooleanValue")), new BooleanValueCompiler());
        defv(dateValueClass = (dateValueClass != null ? dateValueClass : loadClass("net.sf.saxon.value.DateValue")), new DateValueCompiler());
        defv(dateTimeValueClass = (dateTimeValueClass != null ? dateTimeValueClass : loadClass("net.sf.saxon.value.DateTimeValue")), new DateTimeValueCompiler());
        defv(dayTimeDurationValueClass = (dayTimeDurationValueClass != null ? dayTimeDurationValueClass : loadClass("net.sf.saxon.value.DayTimeDurationValue")), new DayTimeDurationValueCompiler());
        defv(decimalValueClass = (decimalValueClass != null ? decimalValueClass : loadClass("net.sf.saxon.value.DecimalValue")), new DecimalValueCompiler());
        defv(doubleValueClass = (doubleValueClass != null ? doubleValueClass : loadClass("net.sf.saxon.value.DoubleValue")), new DoubleValueCompiler());
        defv(durationValueClass = (durationValueClass != null ? durationValueClass : loadClass("net.sf.saxon.value.DurationValue")), new DurationValueCompiler());
        defv(emptySequenceClass = (emptySequenceClass != null ? emptySequenceClass : loadClass("net.sf.saxon.value.EmptySequence")), new EmptySequenceCompiler());
        defv(floatValueClass = (floatValueClass != null ? floatValueClass : loadClass("net.sf.saxon.value.FloatValue")), new FloatValueCompiler());
        defv(gDayValueClass = (gDayValueClass != null ? gDayValueClass : loadClass("net.sf.saxon.value.GDayValue")), new GDayValueCompiler());
        defv(gMonthValueClass = (gMonthValueClass != null ? gMonthValueClass : loadClass("net.sf.saxon.value.GMonthValue")), new GMonthValueCompiler());
        defv(gMonthDayValueClass = (gMonthDayValueClass != null ? gMonthDayValueClass : loadClass("net.sf.saxon.value.GMonthDayValue")), new GMonthDayValueCompiler());
        defv(gYearValueClass = (gYearValueClass != null ? gYearValueClass : loadClass("net.sf.saxon.value.GYearValue")), new GYearValueCompiler());
        defv(gYearMonthValueClass = (gYearMonthValueClass != null ? gYearMonthValueClass : loadClass("net.sf.saxon.value.GYearMonthValue")), new GYearMonthValueCompiler());
        defv(hexBinaryValueClass = (hexBinaryValueClass != null ? hexBinaryValueClass : loadClass("net.sf.saxon.value.HexBinaryValue")), new HexBinaryValueCompiler());
        defv(int64ValueClass = (int64ValueClass != null ? int64ValueClass : loadClass("net.sf.saxon.value.Int64Value")), new Int64ValueCompiler());
        defv(integerRangeClass = (integerRangeClass != null ? integerRangeClass : loadClass("net.sf.saxon.value.IntegerRange")), new IntegerRangeCompiler());
        defv(notationValueClass = (notationValueClass != null ? notationValueClass : loadClass("net.sf.saxon.value.NotationValue")), new NotationValueCompiler());
        defv(qNameValueClass = (qNameValueClass != null ? qNameValueClass : loadClass("net.sf.saxon.value.QNameValue")), new QNameValueCompiler());
        // SequenceExtent, EmptySequence and IntegerRange are registered here as values, so
        // map(Value) finds a ValueCompiler for them only when the argument's runtime class is
        // exactly one of these.
        defv(sequenceExtentClass = (sequenceExtentClass != null ? sequenceExtentClass : loadClass("net.sf.saxon.value.SequenceExtent")), new SequenceExtentCompiler());
        defv(stringValueClass = (stringValueClass != null ? stringValueClass : loadClass("net.sf.saxon.value.StringValue")), new StringValueCompiler());
        defv(timeValueClass = (timeValueClass != null ? timeValueClass : loadClass("net.sf.saxon.value.TimeValue")), new TimeValueCompiler());
        defv(untypedAtomicValueClass = (untypedAtomicValueClass != null ? untypedAtomicValueClass : loadClass("net.sf.saxon.value.UntypedAtomicValue")), new UntypedAtomicValueCompiler());
        defv(yearMonthDurationValueClass = (yearMonthDurationValueClass != null ? yearMonthDurationValueClass : loadClass("net.sf.saxon.value.YearMonthDurationValue")), new YearMonthDurationValueCompiler());
    }

}
