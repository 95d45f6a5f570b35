/*
 * Visitor that returns a value of type R from each node and takes no extra argument. It has one
 * visit overload per node class: the five generic structure nodes plus one for each grammar rule
 * class. Java picks an overload from the static type at compile time, so a call reaches the right
 * method only when made where the node's concrete class is known, which is what each node's
 * accept(GJNoArguVisitor) is for. The interface has no default methods, so adding a node class
 * means adding an overload here and in every implementing visitor, or those visitors will not
 * compile. The overloads match GJVisitor's one for one, without the argument.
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

public interface GJNoArguVisitor<R> {

    /**
     * Generic structure nodes: lists, optional parts, sequences and single tokens. A visitor that
     * walks the whole tree goes through these to reach the rule nodes nested inside them.
     */
    public R visit(NodeList n);
    public R visit(NodeListOptional n);
    public R visit(NodeOptional n);
    public R visit(NodeSequence n);
    public R visit(NodeToken n);

    /**
     * Top-level nodes, from the whole script down to a single statement, declaration or command.
     */
    public R visit(PrimaRScript n);
    public R visit(StatementList n);
    public R visit(Statement n);
    public R visit(Declaration n);
    public R visit(Command n);

    /**
     * Declarations of schemas with their relations and attributes, of the version start time, of
     * the SMO lists and of SQL queries.
     */
    public R visit(SchemaDeclaration n);
    public R visit(RelationList n);
    public R visit(Relation n);
    public R visit(AttrList n);
    public R visit(VersionStartTimeDeclaration n);
    public R visit(SmoDeclaration n);
    public R visit(SmoList n);
    public R visit(Smo n);
    public R visit(SQLQueryDeclaration n);

    /**
     * Parts of an SQL query and its unions, field values, aggregates and bindings, plus the
     * compute and print commands.
     */
    public R visit(sql_union n);
    public R visit(sql n);
    public R visit(field_values n);
    public R visit(field_value n);
    public R visit(atomic_aggregate n);
    public R visit(bindings n);
    public R visit(ComputeCommand n);
    public R visit(IntegerValueList n);
    public R visit(PrintCommand n);

    /**
     * One overload for each expression rule class, from the whole expression down to single values
     * and function calls.
     */
    public R visit(expression n);
    public R visit(arith_expOr n);
    public R visit(arith_expAnd n);
    public R visit(relational_exp n);
    public R visit(arith_unary n);
    public R visit(arith_element n);
    public R visit(final_value n);
    public R visit(non_final_value n);
    public R visit(function_call n);

    /**
     * The XQuery declaration and its for clauses and paths.
     */
    public R visit(XQueryDeclaration n);
    public R visit(xquery n);
    public R visit(one_for_clause n);
    public R visit(path n);

    /**
     * Identifier and column lists, column types, and Icmo.
     */
    public R visit(id_list n);
    public R visit(Icmo n);
    public R visit(column_list n);
    public R visit(column_type n);
}
