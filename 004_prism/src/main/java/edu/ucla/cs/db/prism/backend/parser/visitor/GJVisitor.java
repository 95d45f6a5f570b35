/*
 * Visitor that passes an argument of type A into each node and returns a value of type R. For
 * example, a GJVisitor<String, Integer> receives visit(Smo n, Integer argu) and must return a
 * String. The argument lets a visitor carry context down the tree, from a parent's visit into its
 * children's accept calls, without keeping it in fields. There is one overload per node class,
 * with the same classes in the same groups as GJNoArguVisitor. Because dispatch depends on the
 * node's concrete class, calls should go through node.accept(visitor, argu) rather than straight
 * to visit with a Node-typed reference, which would fail to compile. The interface has no default
 * methods, so a new node class needs an overload here and in every implementing visitor. The
 * interface puts no rule on argu: whether it may be null, and what it holds, is left to each
 * visitor and its caller.
 */
package edu.ucla.cs.db.prism.backend.parser.visitor;

import edu.ucla.cs.db.prism.backend.parser.syntaxtree.AttrList;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.Command;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.ComputeCommand;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.Declaration;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.Icmo;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.IntegerValueList;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeList;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeListOptional;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeOptional;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeSequence;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.NodeToken;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.PrimaRScript;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.PrintCommand;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.Relation;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.RelationList;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.SQLQueryDeclaration;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.SchemaDeclaration;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.Smo;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.SmoDeclaration;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.SmoList;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.Statement;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.StatementList;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.VersionStartTimeDeclaration;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.XQueryDeclaration;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.arith_element;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.arith_expAnd;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.arith_expOr;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.arith_unary;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.atomic_aggregate;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.bindings;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.column_list;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.column_type;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.expression;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.field_value;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.field_values;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.final_value;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.function_call;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.id_list;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.non_final_value;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.one_for_clause;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.path;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.relational_exp;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.sql;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.sql_union;
import edu.ucla.cs.db.prism.backend.parser.syntaxtree.xquery;

public interface GJVisitor<R,A> {

    /**
     * Generic structure nodes. A visitor that walks the whole tree passes argu on through these to
     * the rule nodes nested inside them, changing it or not as it needs.
     */
    public R visit(NodeList n, A argu);
    public R visit(NodeListOptional n, A argu);
    public R visit(NodeOptional n, A argu);
    public R visit(NodeSequence n, A argu);
    public R visit(NodeToken n, A argu);

    /**
     * Top-level nodes, from the whole script down to a single statement, declaration or command,
     * where a walk over a whole script begins.
     */
    public R visit(PrimaRScript n, A argu);
    public R visit(StatementList n, A argu);
    public R visit(Statement n, A argu);
    public R visit(Declaration n, A argu);
    public R visit(Command n, A argu);

    /**
     * Schema, relation and attribute declarations, the version start time, SMO declarations and
     * lists, and SQL query declarations.
     */
    public R visit(SchemaDeclaration n, A argu);
    public R visit(RelationList n, A argu);
    public R visit(Relation n, A argu);
    public R visit(AttrList n, A argu);
    public R visit(VersionStartTimeDeclaration n, A argu);
    public R visit(SmoDeclaration n, A argu);
    public R visit(SmoList n, A argu);
    public R visit(Smo n, A argu);
    public R visit(SQLQueryDeclaration n, A argu);

    /**
     * SQL query structure, including unions, field values, aggregates and bindings, plus the
     * compute and print commands.
     */
    public R visit(sql_union n, A argu);
    public R visit(sql n, A argu);
    public R visit(field_values n, A argu);
    public R visit(field_value n, A argu);
    public R visit(atomic_aggregate n, A argu);
    public R visit(bindings n, A argu);
    public R visit(ComputeCommand n, A argu);
    public R visit(IntegerValueList n, A argu);
    public R visit(PrintCommand n, A argu);

    /**
     * Expression rule classes, from the whole expression down to single values and function calls,
     * one overload each.
     */
    public R visit(expression n, A argu);
    public R visit(arith_expOr n, A argu);
    public R visit(arith_expAnd n, A argu);
    public R visit(relational_exp n, A argu);
    public R visit(arith_unary n, A argu);
    public R visit(arith_element n, A argu);
    public R visit(final_value n, A argu);
    public R visit(non_final_value n, A argu);
    public R visit(function_call n, A argu);

    /**
     * The XQuery declaration and its for clauses and paths.
     */
    public R visit(XQueryDeclaration n, A argu);
    public R visit(xquery n, A argu);
    public R visit(one_for_clause n, A argu);
    public R visit(path n, A argu);

    /**
     * Identifier and column lists, column types, and Icmo.
     */
    public R visit(id_list n, A argu);
    public R visit(Icmo n, A argu);
    public R visit(column_list n, A argu);
    public R visit(column_type n, A argu);
}
