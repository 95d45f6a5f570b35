/*
 * Generates run-time checks that raise a dynamic error when an item lacks the required item type.
 * A single item is checked in place only when it is non-null. A sequence is wrapped in a mapping
 * iterator whose function checks each item and passes it through unchanged. Push mode appends the
 * items to the outputter. compileErrorCheck holds the shared test and the error emission.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.Cardinality;

/**
 * Compilation method for implicit item-checking operation
 */
public class ItemCheckerCompiler extends SequenceExpressionCompiler {

    public String compileToItem(CompilerService compilerService, Expression expression) {
        ItemChecker expr = (ItemChecker)expression;
        ItemType requiredType = expr.getRequiredType();
        RoleLocator role = expr.getRoleLocator();
        String item = compilerService.compileToItem(expr.getBaseExpression());
        // Null stands for the empty sequence, which is not type-checked; the same variable is
        // returned, so callers keep using the original item.
        compilerService.emit("if (" + item + " != null) {");
        compileErrorCheck(item, requiredType, compilerService, role);
        compilerService.emit("}");
        return item;
    }

    public String compileToIterator(CompilerService compilerService, Expression expression) {
        ItemChecker expr = (ItemChecker)expression;
        ItemType requiredType = expr.getRequiredType();
        RoleLocator role = expr.getRoleLocator();
        String base = compilerService.compileToIterator(expr.getBaseExpression());
        int uid = compilerService.getUniqueNumber();
        String mapper = "itemCheck" + uid;
        String si = "s" + uid;
        // The check inside the mapping function refers to its parameter named item, which is why
        // the literal string item is passed to compileErrorCheck.
        compilerService.emit("ItemMappingFunction " + mapper + " = new ItemMappingFunction() { // check item type");
        compilerService.emit("public Item map(Item item) throws XPathException {");
        compileErrorCheck("item", requiredType, compilerService, role);
        compilerService.emit("return item;");
        compilerService.emit("}");     // ends method
        compilerService.emit("};");     // ends class def
        compilerService.emit("SequenceIterator " + si + " = new EveryItemMappingIterator(" +
                             base + ", " + mapper + ");");
        return si;
    }

    /**
     * Emits an if block that opens on a failed type test and holds a dynamic error built from the
     * role locator's message and error code; the caller's generated code continues after the
     * closing brace.
     */
    private void compileErrorCheck(String item, ItemType requiredType, CompilerService compilerService,
                                   RoleLocator role) {
        String itemTypeVar = compilerService.compileItemType(requiredType);

        // Common types use a direct Java instanceof test; every other type falls back to
        // matchesItem on the compiled item type, called with true and a config variable from the
        // generated scope.
        if (requiredType == AnyNodeTest.getInstance()) {
            compilerService.emit("if (!(" + item + " instanceof NodeInfo)) {");
        } else  if (requiredType.equals(BuiltInAtomicType.ANY_ATOMIC)) {
            compilerService.emit("if (!(" + item + " instanceof AtomicValue)) {");
        } else if (requiredType.equals(BuiltInAtomicType.STRING)) {
            compilerService.emit("if (!(" + item + " instanceof StringValue)) {");
        } else if (requiredType.equals(BuiltInAtomicType.NUMERIC)) {
            compilerService.emit("if (!(" + item + " instanceof NumericValue)) {");
        } else if (requiredType.equals(BuiltInAtomicType.BOOLEAN)) {
            compilerService.emit("if (!(" + item + " instanceof BooleanValue)) {");
        } else if (requiredType.equals(BuiltInAtomicType.ANY_URI)) {
            compilerService.emit("if (!(" + item + " instanceof AnyURIValue)) {");
        } else {
            compilerService.emit("if (!" + itemTypeVar + ".matchesItem(" + item + ", true, config)) {");
        }
        compilerService.emitDynamicError(role.composeRequiredMessage(requiredType, compilerService.getNamePool()),
                role.getErrorCode());
        compilerService.emit("}");
    }

    public void compilePush(CompilerService compilerService, Expression expression) {
        int locationId = expression.getLocationId();
        ItemChecker itemChecker = (ItemChecker)expression;
        ItemType itemType = itemChecker.getRequiredType();
        RoleLocator role = itemChecker.getRoleLocator();
        // With several possible items, the loop pulls items until next() returns null, checks each
        // one and appends it to the outputter with the expression's location id.
        if (Cardinality.allowsMany(itemChecker.getCardinality())) {
            // Iterated run-time checking
            String supplier = compileToIterator(compilerService, itemChecker);
            String it = "it" + compilerService.getUniqueNumber();
            compilerService.emit("while (true) {");
            compilerService.emit("Item " + it + " = " + supplier + ".next();");
            compilerService.emit("if (" + it + " == null) break;");
            compileErrorCheck(it, itemType, compilerService, role);
            compilerService.emit(compilerService.getOutputterVariableName()
                                 + ".append(" + it + ", " + locationId + ", NodeInfo.ALL_NAMESPACES);");
            compilerService.emit("}");
        } else {
            // Single-item run-time checking
            String item = compileToItem(compilerService, itemChecker);
            compilerService.emit("if (" + item + " != null) {");
            compileErrorCheck(item, itemType, compilerService, role);
            compilerService.emit(compilerService.getOutputterVariableName()
                                 + ".append(" + item + ", " + locationId + ", NodeInfo.ALL_NAMESPACES);");
            compilerService.emit("}");
        }
    }


}
