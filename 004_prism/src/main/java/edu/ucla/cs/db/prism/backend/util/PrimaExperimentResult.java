/*
 * Holds the settings, rewritten query and timings of one query-rewriting run, filled in through
 * public fields, and renders them either as a readable report or as SQL INSERT statements. Both
 * renderings derive an experiment id from query_id and exp_timestamp, so these, exp_timestamp
 * above all, must be set first. toString gives the SQL form: one rewriting_performance row, then
 * one source_version_set row per source version, all keyed by that id.
 */
package edu.ucla.cs.db.prism.backend.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class PrimaExperimentResult {

	public Date exp_timestamp;
	public String dataset_id;
	public String query_id;
	public int target_version;
	public Vector<Integer> source_version_set;
	public boolean optimize_source_version_prune;
	public boolean optimize_union_of_join;
	public boolean optimize_smo_prune;
	public boolean optimize_smo_compress;
	public boolean is_empty_rewriting;
	public String rewritten_query_text;
	/**
	 * The long fields below are reported as milliseconds by toStringHumanFriendly.
	 */
	public int num_effective_smos;
	public long prima_input_parse_time;
	public long prima_preprocessing_time;
	public long prima_postprocessing_time;
	public long prima_total_time;
	public long mars_input_parse_time;
	public long mars_semex_time;
	public long mars_chase_time;
	public long mars_total_time;
	public long mars_result_parse_time;

	public long optimize_source_version_prune_cost_time;
	public long optimize_union_of_join_cost_time;
	public long optimize_smo_prune_cost_time;
	public long optimize_smo_compress_cost_time;
	/**
	 * Overwritten with a fresh formatter inside each rendering method, so each call formats with
	 * its own pattern.
	 */
	DateFormat dateFormat;

	public String toStringHumanFriendly() {
		String text = "";
		
		// The id is query_id, an underscore and the timestamp down to milliseconds, so two runs of
		// one query get different ids unless they start in the same millisecond.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String exp_id = query_id + "_" + dateFormat.format(exp_timestamp);

		text = text + "exp_id: " + exp_id + "\n";
		
		// The stored timestamp field drops the milliseconds kept in the id.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		text = text + "exp_timestamp: " + dateFormat.format(exp_timestamp) + "\n";

		text = text + "dataset_id: " + dataset_id + "\n";
		text = text + "query_id: " + query_id + "\n";
		text = text + "target_version: " + target_version + "\n";
		// source_version_set must be non-null here, since toString is called on it directly.
		text = text + "source_versions: " + source_version_set.toString() + "\n";
		text = text + "optimize_source_version_prune: " + optimize_source_version_prune + "\n";
		text = text + "optimize_union_of_join: " + optimize_union_of_join + "\n";
		text = text + "optimize_smo_prune: " + optimize_smo_prune + "\n";
		text = text + "optimize_smo_compress: " + optimize_smo_compress + "\n";
		text = text + "Is rewritten query empty: " + is_empty_rewriting + "\n";
		text = text + "rewritten_query_text: " + "\n";
		text = text + rewritten_query_text + "\n";
		text = text + "Number of effective SMOs: " + num_effective_smos + "\n";
		text = text + "PRIMA input parse time: " + prima_input_parse_time + " ms\n";
		text = text + "PRIMA preprocessing time: " + prima_preprocessing_time + " ms\n";
		text = text + "PRIMA postprocessing time: " + prima_postprocessing_time + " ms\n";
		text = text + "PRIMA total time: " + prima_total_time + " ms\n";
		text = text + "MARS input parse time: " + mars_input_parse_time + " ms\n";
		text = text + "MARS semantic + execution time: " + mars_semex_time + " ms\n";
		text = text + "MARS chase time: " + mars_chase_time + " ms\n";
		text = text + "MARS total time: " + mars_total_time + " ms\n";
		text = text + "MARS result parse time: " + mars_result_parse_time + " ms\n";
		text = text + "Source version prune optimization cost: " + optimize_source_version_prune_cost_time + " ms\n";
		text = text + "Union-of-Join optimization Cost: " + optimize_union_of_join_cost_time + " ms\n";
		text = text + "SMO prune optimization cost: " + optimize_smo_prune_cost_time + " ms\n";
		text = text + "SMO compress optimization cost: " + optimize_smo_compress_cost_time + " ms\n";
		
			
		return text;
	}
	
	public String toString() {
		// Delegates, so printing or concatenating the object yields the SQL statements.
		return toStringDBFriendly();
	}
	
	public String toStringDBFriendly() {
		String text = "";
		
		// Values are listed without column names, so their order must match the columns of the
		// rewriting_performance table.
		text = text + "INSERT INTO rewriting_performance VALUE (";
		
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String exp_id = query_id + "_" + dateFormat.format(exp_timestamp);
		text = text + "'" + exp_id + "', ";
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		text = text + "'" + dateFormat.format(exp_timestamp) + "', ";
		text = text + "'" + dataset_id + "', ";
		text = text + "'" + query_id + "', ";
		text = text + target_version + ", ";
		// Each flag is written as 1 for true and 0 for false.
		if ( optimize_source_version_prune == true )
			text = text + "1, ";
		else
			text = text + "0, ";
		if ( optimize_union_of_join == true )
			text = text + "1, ";
		else
			text = text + "0, ";
		if ( optimize_smo_prune == true )
			text = text + "1, ";
		else
			text = text + "0, ";
		if ( optimize_smo_compress == true )
			text = text + "1, ";
		else
			text = text + "0, ";
		if ( is_empty_rewriting == true )
			text = text + "1, ";
		else
			text = text + "0, ";
		// Only this text passes through escapeQuote; a null text gives the quoted word null.
		text = text + "'" + escapeQuote(rewritten_query_text) + "', ";
		text = text + num_effective_smos + ", ";
		text = text + prima_input_parse_time + ", ";
		text = text + prima_preprocessing_time + ", ";
		text = text + prima_postprocessing_time + ", ";
		text = text + prima_total_time + ", ";
		text = text + mars_input_parse_time + ", ";
		text = text + mars_semex_time + ", ";
		text = text + mars_chase_time + ", ";
		text = text + mars_total_time + ", ";
		text = text + mars_result_parse_time + ", ";
		text = text + optimize_source_version_prune_cost_time + ", ";
		text = text + optimize_union_of_join_cost_time + ", ";
		text = text + optimize_smo_prune_cost_time + ", " ;
		text = text + optimize_smo_compress_cost_time ;
		
		text = text + ");\n";
		
		// With no source version vector, only the rewriting_performance statement is returned.
		if ( source_version_set == null ) {
			return text;
		}
		// Adds one row per version; for example versions [3, 5] give two statements pairing the
		// same exp_id with 3 and with 5.
		for ( int i = 0; i < source_version_set.size(); i++ ) {									
			String insert = "INSERT INTO source_version_set VALUE (";
			insert = insert + "'" + exp_id + "', ";
			insert = insert + source_version_set.get(i);
			insert = insert + ");\n";
			text = text + insert;
		}
		
		return text;
	}

	/**
	 * Puts a backslash before each single quote so the text stays inside its quoted SQL literal,
	 * e.g. it's becomes it\'s; null passes through as null.
	 */
	String escapeQuote(String input) {
		
		if ( input == null )
			return null;
		
		String result = "";
		for ( int i = 0; i < input.length(); i++ ) {
			if ( input.substring(i, i+1).equals("'") )
				result = result + "\\";
			result = result + input.substring(i, i+1);
		}
		
		return result;
		
	}

}
