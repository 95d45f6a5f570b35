/*
 * Contract for nodes that hold a growable, indexed sequence of child nodes. Children are appended
 * with addNode and read with elementAt, elements or size.
 */
package edu.ucla.cs.db.prism.backend.parser.syntaxtree;

import edu.ucla.cs.db.prism.backend.parser.visitor.GJNoArguVisitor;
import edu.ucla.cs.db.prism.backend.parser.visitor.GJVisitor;
import edu.ucla.cs.db.prism.backend.parser.visitor.GJVoidVisitor;
import edu.ucla.cs.db.prism.backend.parser.visitor.Visitor;

import java.util.Enumeration;

public interface NodeListInterface extends Node {

    void addNode(Node n);

    Node elementAt(int i);

    Enumeration<Node> elements();

    int size();

    /**
     * Redeclares Node's four accept forms unchanged, so list nodes take part in the same visitor
     * dispatch as every other node.
     */
    void accept(Visitor v);

    <R,A>   R accept(GJVisitor<R,A> v, A argu);

    <R> R accept(GJNoArguVisitor<R> v);

    <A> void accept(GJVoidVisitor<A> v, A argu);

}
