/*
 * Root type of every syntax tree node. Each node offers four accept forms, one per visitor
 * flavour: no result or argument, result with argument, result only, and argument only. It is
 * Serializable, so whole trees can go through Java serialization.
 */
package edu.ucla.cs.db.prism.backend.parser.syntaxtree;

import edu.ucla.cs.db.prism.backend.parser.visitor.GJNoArguVisitor;
import edu.ucla.cs.db.prism.backend.parser.visitor.GJVisitor;
import edu.ucla.cs.db.prism.backend.parser.visitor.GJVoidVisitor;
import edu.ucla.cs.db.prism.backend.parser.visitor.Visitor;

import java.io.Serializable;

public interface Node extends Serializable {

  void accept(Visitor v);

  <R,A>   R accept(GJVisitor<R,A> v, A argu);

  <R> R accept(GJNoArguVisitor<R> v);

  <A> void accept(GJVoidVisitor<A> v, A argu);
}
