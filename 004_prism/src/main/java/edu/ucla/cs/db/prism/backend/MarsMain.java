/*
 * Command-line entry point that runs one source file through an interpreter. main prepares a
 * three-slot state array, and runCodi loads the file, passes the tree through deBruijnVisitor,
 * then evaluates the result with MainVisitor. It prints the time spent on parsing and on
 * evaluation separately.
 */
package edu.ucla.cs.db.prism.backend;

import coditree.Node;

import deBruijn.Context;
import deBruijn.Pair;
import deBruijn.deBruijnVisitor;

import java.io.File;

import main.GlobalObjects;
import main.MainUtil;
import main.MainVisitor;

import normalize.EvalContextContainer;
import normalize.RuleContainer;

/////////////////////////////////////////////////////////////////////////
// MarsMain: interpreter front-end
//
// Usage:
//   java MarsMain /SourceFileName
//////////////////////////////////////////////////////////////////////////

public class MarsMain {
	static void runCodi(Object[] state, String args[]) {
		File pref = new File(System.getProperty("user.dir"));
				GlobalObjects globO = new GlobalObjects(new deBruijnVisitor(),new Context());
				MainVisitor m = new MainVisitor(globO);
				long phase1 = System.currentTimeMillis();
				// The file named by args[0] is loaded with the working directory from user.dir
				// passed as the base.
				Node t = (Node)MainUtil.includeSourceFile(args[0], pref, null);
				Pair pr = (Pair)t.accept(globO.deBVisitor, globO.context);
				// Only the first element of the pair, a Node, is evaluated; the second element is
				// not used.
				Node first = (Node)pr.getFirst();
				long phase2 = System.currentTimeMillis();
				state = (Object[])first.accept(m, state);
				
				long phase3 = System.currentTimeMillis();
				System.out.println("Time for parsing: "+(phase2-phase1)+" ms");
				System.out.println("Time for semantics + execution: "+(phase3-phase2)+" ms");
	}
  public static void main(String args[]) {
    if (args.length != 1) {
      System.err.println("Usage: java MarsMain <source-file-name>");
      System.exit(1);
    }
    // Slot 0 holds the Context, slot 1 the RuleContainer and slot 2 the EvalContextContainer.
    Object[] state = new Object[3];
	    state[0] = new Context();
	    state[1] = new RuleContainer();
	    state[2] = new EvalContextContainer();
	    runCodi(state, args);
	  }
}
