/*
 * Keeps one static table that sends each expression or value node class to the compiler object
 * that handles it. The static block fills the table once, when the class is first initialized, so
 * every lookup sees the complete set of entries. Callers pass a node to one of the two map
 * methods. That method takes the node's runtime class and returns the compiler registered for
 * exactly that class, or null when there is none. Expression classes are paired with
 * ExpressionCompiler instances and value classes with ValueCompiler instances, both held in the
 * same raw table, and each overload casts the result to the type its caller expects.
 */
package com.welromex.codegen;

import com.welromex.extra.GeneralComparisonSA;
import com.welromex.extra.IndexedFilterExpression;
import com.welromex.extra.IndexedLookupExpression;

import java.util.HashMap;

import net.sf.saxon.expr.ArithmeticExpression;
import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.BooleanExpression;
import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.CastableExpression;
import net.sf.saxon.expr.CompareToIntegerConstant;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.EagerLetExpression;
import net.sf.saxon.expr.ErrorExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.FirstItemExpression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.IdentityComparison;
import net.sf.saxon.expr.InstanceOfExpression;
import net.sf.saxon.expr.IntegerRangeTest;
import net.sf.saxon.expr.IsLastExpression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.LazyExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.NegateExpression;
import net.sf.saxon.expr.NumericPromoter;
import net.sf.saxon.expr.ParentNodeExpression;
import net.sf.saxon.expr.PathExpression;
import net.sf.saxon.expr.PatternMatchExpression;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.RangeExpression;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.SimpleMappingExpression;
import net.sf.saxon.expr.SingletonAtomizer;
import net.sf.saxon.expr.SingletonComparison;
import net.sf.saxon.expr.TailCallLoop;
import net.sf.saxon.expr.TailExpression;
import net.sf.saxon.expr.UntypedAtomicConverter;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.functions.Adjust;
import net.sf.saxon.functions.Aggregate;
import net.sf.saxon.functions.BaseURI;
import net.sf.saxon.functions.BooleanFn;
import net.sf.saxon.functions.CodepointEqual;
import net.sf.saxon.functions.CodepointsToString;
import net.sf.saxon.functions.Collection;
import net.sf.saxon.functions.Compare;
import net.sf.saxon.functions.Component;
import net.sf.saxon.functions.Concat;
import net.sf.saxon.functions.Contains;
import net.sf.saxon.functions.CurrentDateTime;
import net.sf.saxon.functions.DateTimeConstructor;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.functions.DistinctValues;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.functions.DocAvailable;
import net.sf.saxon.functions.EscapeURI;
import net.sf.saxon.functions.Existence;
import net.sf.saxon.functions.ForceCase;
import net.sf.saxon.functions.Id;
import net.sf.saxon.functions.Idref;
import net.sf.saxon.functions.InScopePrefixes;
import net.sf.saxon.functions.IndexOf;
import net.sf.saxon.functions.Insert;
import net.sf.saxon.functions.ItemAt;
import net.sf.saxon.functions.KeyFn;
import net.sf.saxon.functions.Lang;
import net.sf.saxon.functions.Last;
import net.sf.saxon.functions.Matches;
import net.sf.saxon.functions.Minimax;
import net.sf.saxon.functions.NamePart;
import net.sf.saxon.functions.NamespaceForPrefix;
import net.sf.saxon.functions.Nilled;
import net.sf.saxon.functions.NormalizeSpace;
import net.sf.saxon.functions.NormalizeUnicode;
import net.sf.saxon.functions.NumberFn;
import net.sf.saxon.functions.Position;
import net.sf.saxon.functions.QNameFn;
import net.sf.saxon.functions.Remove;
import net.sf.saxon.functions.Replace;
import net.sf.saxon.functions.ResolveQName;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.functions.Reverse;
import net.sf.saxon.functions.Root;
import net.sf.saxon.functions.Rounding;
import net.sf.saxon.functions.StringFn;
import net.sf.saxon.functions.StringJoin;
import net.sf.saxon.functions.StringLength;
import net.sf.saxon.functions.StringToCodepoints;
import net.sf.saxon.functions.Subsequence;
import net.sf.saxon.functions.Substring;
import net.sf.saxon.functions.Tokenize;
import net.sf.saxon.functions.Trace;
import net.sf.saxon.functions.Translate;
import net.sf.saxon.functions.TreatFn;
import net.sf.saxon.instruct.Block;
import net.sf.saxon.instruct.Choose;
import net.sf.saxon.instruct.Comment;
import net.sf.saxon.instruct.ComputedAttribute;
import net.sf.saxon.instruct.ComputedElement;
import net.sf.saxon.instruct.CopyOf;
import net.sf.saxon.instruct.DocumentInstr;
import net.sf.saxon.instruct.FixedAttribute;
import net.sf.saxon.instruct.FixedElement;
import net.sf.saxon.instruct.ProcessingInstruction;
import net.sf.saxon.instruct.QuerySimpleContentConstructor;
import net.sf.saxon.instruct.ValueOf;
import net.sf.saxon.sort.DocumentSorter;
import net.sf.saxon.sort.TupleExpression;
import net.sf.saxon.sort.TupleSorter;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.BigIntegerValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.DayTimeDurationValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.DurationValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.GDayValue;
import net.sf.saxon.value.GMonthDayValue;
import net.sf.saxon.value.GMonthValue;
import net.sf.saxon.value.GYearMonthValue;
import net.sf.saxon.value.GYearValue;
import net.sf.saxon.value.HexBinaryValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerRange;
import net.sf.saxon.value.NotationValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.TimeValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.YearMonthDurationValue;

/**
 * Handle issues relating to the mapping of classes to ExpressionCompiler instances
 */

public class ExpressionClassMapper {

    /**
     * Map from expression and value classes to the compilers that handle them
     */

    public static HashMap map = new HashMap(200);

    /**
     * Registers ec under class c. HashMap.put keeps one value per key, so a second call for the
     * same class replaces the earlier compiler. Only the static block calls this, which is why the
     * table is already full before any lookup runs. Registration is by exact class: a subclass of
     * c is not covered unless it gets its own line.
     */
    private static void def(Class c, ExpressionCompiler ec) {
        map.put(c, ec);
    }

    /**
     * Works like def but for value compilers. The separate parameter type makes the compiler check
     * that each value class is paired with a ValueCompiler, which is what map(Value) casts to.
     * Both kinds share one table, so a class registered through both def and defv would keep only
     * the later entry.
     */
    private static void defv(Class c, ValueCompiler vc) {
        map.put(c, vc);
    }

    /**
     * Looks up by the node's runtime class from getClass, not its declared type, so a node whose
     * concrete class has no entry yields null, and callers must allow for that. thisEx must not be
     * null, because getClass on null throws NullPointerException. The field and this method share
     * the name map; inside the body, map refers to the field. If the stored object is not an
     * ExpressionCompiler, the cast throws ClassCastException.
     */
    public static ExpressionCompiler map(Expression thisEx) {
        return (ExpressionCompiler)map.get(thisEx.getClass());
    }

    /**
     * This is the value counterpart of the lookup above. For example, a DoubleValue constant
     * returns the DoubleValueCompiler registered below. A value of any class not listed,
     * subclasses included, returns null.
     */
    public static ValueCompiler map(Value thisVal) {
        return (ValueCompiler)map.get(thisVal.getClass());
    }

    static {
        // Runs once, during class initialization, before either lookup method can execute. Each
        // def creates a new compiler instance, so two classes that share a compiler type still get
        // separate objects. HashMap(200) rounds up to 256 buckets and grows only after 192
        // entries, so the 144 keys registered in this block fit without a resize.
        def(Adjust.class, new AdjustCompiler());
        def(Aggregate.class, new AggregateCompiler());
        def(ArithmeticExpression.class, new ArithmeticCompiler());
        def(AtomicSequenceConverter.class, new AtomicSequenceConverterCompiler());
        def(Atomizer.class, new AtomizerCompiler());
        def(AxisExpression.class, new AxisExpressionCompiler());
        def(BaseURI.class, new BaseURICompiler());
        def(Block.class, new BlockCompiler());
        def(BooleanExpression.class, new BooleanExpressionCompiler());
        def(BooleanFn.class, new BooleanFnCompiler());
        def(CardinalityChecker.class, new CardinalityCheckerCompiler());
        def(CastExpression.class, new CastExpressionCompiler());
        def(CastableExpression.class, new CastableExpressionCompiler());
        def(CodepointEqual.class, new CodepointEqualCompiler());
        def(CodepointsToString.class, new CodepointsToStringCompiler());
        def(Collection.class, new CollectionCompiler());
        def(Comment.class, new CommentCompiler());
        def(ComputedAttribute.class, new ComputedAttributeCompiler());
        def(ComputedElement.class, new ComputedElementCompiler());
        def(Component.class, new ComponentCompiler());
        def(CompareToIntegerConstant.class, new CompareToIntegerConstantCompiler());
        def(Concat.class, new ConcatCompiler());
        def(Contains.class, new ContainsCompiler());
        def(Compare.class, new CompareCompiler());
        def(ContextItemExpression.class, new ContextItemCompiler());
        def(CopyOf.class, new CopyOfCompiler());
        def(CurrentDateTime.class, new CurrentDateTimeCompiler());
        def(DateTimeConstructor.class, new DateTimeConstructorCompiler());
        def(DeepEqual.class, new DeepEqualCompiler());
        def(DistinctValues.class, new DistinctValuesCompiler());
        def(Doc.class, new DocCompiler());
        def(DocAvailable.class, new DocAvailableCompiler());        
        def(DocumentInstr.class, new DocumentInstrCompiler());
        def(DocumentSorter.class, new DocumentSorterCompiler());
        // EagerLetExpression and LetExpression both go to LetExpressionCompiler. Because lookup
        // uses the exact class, dropping either line would make nodes of that class return null,
        // even though the other line remains.
        def(EagerLetExpression.class, new LetExpressionCompiler());
        // Fully qualified because an unqualified Error in this file would resolve to
        // java.lang.Error, which Java imports implicitly. This key is the Saxon function class.
        def(net.sf.saxon.functions.Error.class, new ErrorCompiler());
        def(ErrorExpression.class, new ErrorExpressionCompiler());
        def(EscapeURI.class, new EscapeURICompiler());
        def(Existence.class, new ExistenceCompiler());
        def(FilterExpression.class, new FilterExpressionCompiler());
        def(FirstItemExpression.class, new FirstItemExpressionCompiler());
        def(FixedAttribute.class, new FixedAttributeCompiler());
        def(FixedElement.class, new FixedElementCompiler());
        def(ForceCase.class, new ForceCaseCompiler());
        def(ForExpression.class, new ForExpressionCompiler());
        def(GeneralComparison.class, new GeneralComparisonCompiler());
        // This class comes from com.welromex.extra rather than net.sf.saxon, yet it is required
        // like every other entry: if it is absent, the whole static block fails. It gets its own
        // GeneralComparisonCompiler instance, separate from the one above. Lookup is by exact
        // class, so sharing a compiler type still needs a separate key.
        def(GeneralComparisonSA.class, new GeneralComparisonCompiler());
        def(Id.class, new IdCompiler());
        def(IdentityComparison.class, new IdentityComparisonCompiler());
        def(Idref.class, new IdrefCompiler());
        // This library builds conditional expressions as Choose.
        def(Choose.class, new IfExpressionCompiler());
        // Loaded from com.welromex.extra; like every entry here, its absence stops the static
        // block and makes the mapper unusable.
        def(IndexedFilterExpression.class, new IndexedFilterExpressionCompiler());
        def(IndexedLookupExpression.class, new IndexedLookupExpressionCompiler());
        def(IndexOf.class, new IndexOfCompiler());
        def(InScopePrefixes.class, new InScopePrefixesCompiler());
        def(Insert.class, new InsertCompiler());
        def(InstanceOfExpression.class, new InstanceOfCompiler());
        def(IsLastExpression.class, new IsLastExpressionCompiler());
        def(ItemChecker.class, new ItemCheckerCompiler());
        def(KeyFn.class, new KeyFnCompiler());
        def(Lang.class, new LangCompiler());
        def(Last.class, new LastCompiler());
        def(LazyExpression.class, new LazyExpressionCompiler());
        def(LetExpression.class, new LetExpressionCompiler());
        def(LocalVariableReference.class, new LocalVariableReferenceCompiler());
        def(Matches.class, new MatchesCompiler());
        def(Minimax.class, new MinimaxCompiler());
        def(NamePart.class, new NamePartCompiler());
        def(NamespaceForPrefix.class, new NamespaceForPrefixCompiler());
        def(NegateExpression.class, new NegateExpressionCompiler());
        def(Nilled.class, new NilledCompiler());
        def(NormalizeSpace.class, new NormalizeSpaceCompiler());
        def(NormalizeUnicode.class, new NormalizeUnicodeCompiler());
        def(NumberFn.class, new NumberFnCompiler());
        def(NumericPromoter.class, new NumericPromoterCompiler());
        def(ParentNodeExpression.class, new ParentNodeExpressionCompiler());
        def(PathExpression.class, new PathExpressionCompiler());
        def(PatternMatchExpression.class, new PatternMatchExpressionCompiler());
        def(Position.class, new PositionCompiler());
        // Position ranges such as [position() = 2 to 4] are built as IntegerRangeTest.
        def(IntegerRangeTest.class, new PositionRangeCompiler());
        def(ProcessingInstruction.class, new ProcessingInstructionCompiler());
        def(QNameFn.class, new QNameFnCompiler());
        def(QuantifiedExpression.class, new QuantifiedExpressionCompiler());
        def(QuerySimpleContentConstructor.class, new QuerySimpleContentCompiler());
        def(RangeExpression.class, new RangeExpressionCompiler());
        def(Remove.class, new RemoveCompiler());
        def(Replace.class, new ReplaceCompiler());
        def(ResolveQName.class, new ResolveQNameCompiler());
        def(ResolveURI.class, new ResolveURICompiler());
        // reverse() is the function Reverse; a slice of one position ([2]) is ItemAt.
        def(Reverse.class, new ReverserCompiler());
        // The Root function and RootExpression are two distinct keys with distinct compilers.
        // RootFunctionCompiler and RootExpressionCompiler can therefore be changed independently.
        def(Root.class, new RootFunctionCompiler());
        def(RootExpression.class, new RootExpressionCompiler());
        def(Rounding.class, new RoundingCompiler());
        def(SimpleMappingExpression.class, new SimpleMappingCompiler());
        def(SingletonAtomizer.class, new SingletonAtomizerCompiler());
        def(SingletonComparison.class, new SingletonComparisonCompiler());
        // The compiler name here does not match the key class: ItemAt nodes go to
        // SliceExpressionCompiler. To find which compiler handles a node, search this block by the
        // key class, not by compiler name.
        def(ItemAt.class, new SliceExpressionCompiler());
        def(StringFn.class, new StringFnCompiler());
        def(StringJoin.class, new StringJoinCompiler());
        def(StringLength.class, new StringLengthCompiler());
        def(StringToCodepoints.class, new StringToCodepointsCompiler());
        def(Subsequence.class, new SubsequenceCompiler());
        def(Substring.class, new SubstringCompiler());
        def(TailCallLoop.class, new TailCallLoopCompiler());
        def(TailExpression.class, new TailExpressionCompiler());
        def(Tokenize.class, new TokenizeCompiler());
        def(Trace.class, new TraceCompiler());
        def(Translate.class, new TranslateCompiler());
        def(TreatFn.class, new TreatFnCompiler());
        def(TupleExpression.class, new TupleExpressionCompiler());
        def(TupleSorter.class, new TupleSorterCompiler());
        def(UntypedAtomicConverter.class, new UntypedAtomicConverterCompiler());
        def(UserFunctionCall.class, new UserFunctionCallCompiler());
        def(ValueComparison.class, new ValueComparisonCompiler());
        def(ValueOf.class, new ValueOfCompiler());
        // VariableReference and LocalVariableReference (registered above) are separate keys. A
        // LocalVariableReference node is dispatched by its own class to
        // LocalVariableReferenceCompiler, not to the compiler registered here.
        def(VariableReference.class, new VariableReferenceCompiler());
        def(VennExpression.class, new VennExpressionCompiler());

        // Value classes from here on go through defv, so only the map(Value) overload finds them.
        // DurationValue, DayTimeDurationValue and YearMonthDurationValue are three separate keys,
        // each with its own compiler, because lookup never falls back from one class to another.
        defv(AnyURIValue.class, new AnyURIValueCompiler());
        defv(Base64BinaryValue.class, new Base64BinaryValueCompiler());
        defv(BigIntegerValue.class, new BigIntegerValueCompiler());
        defv(BooleanValue.class, new BooleanValueCompiler());
        // DateValue and DateTimeValue are registered separately. A constant of either kind reaches
        // only the compiler listed for its own class.
        defv(DateValue.class, new DateValueCompiler());
        defv(DateTimeValue.class, new DateTimeValueCompiler());
        defv(DayTimeDurationValue.class, new DayTimeDurationValueCompiler());
        defv(DecimalValue.class, new DecimalValueCompiler());
        defv(DoubleValue.class, new DoubleValueCompiler());
        defv(DurationValue.class, new DurationValueCompiler());
        // The empty sequence has its own entry, so an empty constant gets a compiler rather than a
        // null lookup.
        defv(EmptySequence.class, new EmptySequenceCompiler());
        defv(FloatValue.class, new FloatValueCompiler());
        defv(GDayValue.class, new GDayValueCompiler());
        defv(GMonthValue.class, new GMonthValueCompiler());
        defv(GMonthDayValue.class, new GMonthDayValueCompiler());
        defv(GYearValue.class, new GYearValueCompiler());
        defv(GYearMonthValue.class, new GYearMonthValueCompiler());
        defv(HexBinaryValue.class, new HexBinaryValueCompiler());
        defv(Int64Value.class, new Int64ValueCompiler());
        // IntegerRange is a value class registered with defv. It is separate from IntegerRangeTest
        // above, an expression class registered with def and sent to PositionRangeCompiler.
        defv(IntegerRange.class, new IntegerRangeCompiler());
        defv(NotationValue.class, new NotationValueCompiler());
        defv(QNameValue.class, new QNameValueCompiler());
        defv(SequenceExtent.class, new SequenceExtentCompiler());
        defv(StringValue.class, new StringValueCompiler());
        defv(TimeValue.class, new TimeValueCompiler());
        defv(UntypedAtomicValue.class, new UntypedAtomicValueCompiler());
        // This is the last entry. Supporting a new node class means adding a def or defv line in
        // this block; otherwise both map overloads return null for nodes of that class.
        defv(YearMonthDurationValue.class, new YearMonthDurationValueCompiler());
    }

}
