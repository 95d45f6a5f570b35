/*
 * SQL parser built on the java_cup LR runtime. The runtime drives parsing with the production,
 * action and reduce tables unpacked from strings. It gets each token through scan() from
 * SQLScanner and hands each reduction to the actions object made in init_actions. user_init passes
 * parserInputStream to the scanner, so that stream should be set through the InputStream
 * constructor before parsing starts.
 */
package sql4j.parser;

import java.io.InputStream;
import java.util.Stack;

import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

public class SQLParser extends lr_parser {

	public SQLParser() {
	}

	public SQLParser(java_cup.runtime.Scanner s) {
		super(s);
	}

	protected final static short _production_table[][] = java_cup.runtime.lr_parser
			.unpackFromStrings(new String[] { "" });

	public short[][] production_table() {
		return _production_table;
	}

	protected final static short _action_table[][] = java_cup.runtime.lr_parser
			.unpackFromStrings(new String[] { "" });

	public short[][] action_table() {
		return _action_table;
	}

	protected final static short _reduce_table[][] = java_cup.runtime.lr_parser
			.unpackFromStrings(new String[] { "" });

	public short[][] reduce_table() {
		return _reduce_table;
	}

	protected CUP$SQLParser$actions action_obj;

	protected void init_actions() {
		action_obj = new CUP$SQLParser$actions(this);
	}

	/**
	 * Delegates reduction number act_num to action_obj, so init_actions must have run first.
	 */
	public Symbol do_action(int act_num, lr_parser parser, Stack stack,
			int top) throws Exception {
		return action_obj.CUP$SQLParser$do_action(act_num, parser, stack, top);
	}

	public int start_state() {
		return 0;
	}

	public int start_production() {
		return 1;
	}

	public int EOF_sym() {
		return 0;
	}

	public int error_sym() {
		return 1;
	}

	/**
	 * When the parser was built without the InputStream constructor, parserInputStream is still
	 * null at this point.
	 */
	public void user_init() throws Exception {

		SQLScanner.init(parserInputStream);
	}

	public Symbol scan() throws Exception {
		return SQLScanner.next_token();
	}

	// Parser的输入流
	InputStream parserInputStream;

	/**
	 * Chains to the no-arg constructor, then stores the stream that user_init later gives to
	 * SQLScanner.
	 */
	public SQLParser(InputStream inputStream) {
		this();
		this.parserInputStream = inputStream;
	}

}
