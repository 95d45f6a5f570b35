package edu.ucla.cs.db.prism.backend.smo.util;

import edu.ucla.cs.db.prism.backend.icmo.ICMOSMOSequence;
import edu.ucla.cs.db.prism.backend.icmo.MOFactory;
import edu.ucla.cs.db.prism.backend.icmo.MOImpl;
import edu.ucla.cs.db.prism.backend.smo.SMOImpl;
import edu.ucla.cs.db.prism.backend.smo.SMOInterface;
import edu.ucla.cs.db.prism.backend.smo.exception.SMOParsingErrorException;
import edu.ucla.cs.db.prism.backend.util.db.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads and writes the SMOS table rows of one schema, turning them into SMO sequences grouped by
 * source major version and back.
 */
public class SMOSequenceHistoryLoader {
	boolean debug = true;
	Connection conn = null;
	String schemaName = null;

	public SMOSequenceHistoryLoader(Connection conn, String schemaName) {
		this.conn = conn;
		this.schemaName = schemaName;
	}

	/**
	 * Produces all the SMO in the DB for a particular schema. At this point it makes no effort to make sure that the number of rows is correct in the db. 
	 * @deprecated
	 * Only here for backward compatibility. For the inverse you need to use loadSMOSequenceHistoryFromDB(true)
	 * @return SMOHistory an arraylist of SMOSequences
	 */
	@Deprecated
	public SMOSequenceHistory loadSMOSequenceHistoryFromDB() {
		return this.loadSMOSequenceHistoryFromDB(false);
	}

	/**
	 * Produces all the SMO in the DB for a particular schema. At this point it makes no effort to make sure that the number of rows is correct in the db. 
	 * @param inverse whether the inverse SMO history is loaded (ordered by descending target version) instead of the regular one
	 * @return SMOHistory an arraylist of SMOSequences
	 */
	public SMOSequenceHistory loadSMOSequenceHistoryFromDB(boolean inverse) {
		// IS_INVERSE is stored as 0 or 1; the value is built from a boolean, so concatenating it
		// into the SQL cannot inject text.
		int inv = 0;
		if (inverse) {
			inv = 1;
		}
		SMOSequenceHistory ssh = new SMOSequenceHistory();
		String smoSequenceHistorySQL = 
			"SELECT s.SMO_ID, s.Source_Major, s.Source_Minor, s.Target_Major, s.Target_Minor, SMO_TEXT, SMO_COMMENT " + 
			"FROM SMOS s " + 
			"WHERE IS_INVERSE="+inv+" AND schema_name = ? ";
		// Grouping below relies on rows with the same source major arriving together; the inverse
		// history walks versions downward, the regular one upward.
		if (inverse) {
			smoSequenceHistorySQL += "ORDER BY Target_Major DESC, Target_Minor DESC";
		} else {
			smoSequenceHistorySQL += "ORDER BY Source_Major, Source_Minor";
		}
		ICMOSMOSequence ss = new ICMOSMOSequence();
		// Each -1 means "no previous row", so the first row always opens a new sequence.
		int source_old_major = -1;	// -1 initialized that so we know in the first run that there was no older one. 
		int source_major = -1;
		int source_old_minor = -1;
		int source_minor = -1;
		int target_major = -1;
		int target_old_major = -1;
		PreparedStatement stmt = null;
		try {
			stmt = this.conn.prepareStatement(smoSequenceHistorySQL);
			stmt.setString(1, this.schemaName);
			ResultSet smoSequenceHistory = stmt.executeQuery();
			while (smoSequenceHistory.next()) {
				source_major = smoSequenceHistory.getInt("Source_Major");
				source_minor = smoSequenceHistory.getInt("Source_Minor");
				target_major = smoSequenceHistory.getInt("Target_Major");
				// A new source major closes the current sequence with the previous row's target
				// major and opens a fresh one. On the first row this stamps -1 onto the empty
				// sequence created above, which is never added to the history.
				if (source_old_major != source_major) {
					ss.targetVersion = target_old_major;
					ss = new ICMOSMOSequence();
					ss.sourceVersion = source_major;
					ssh.add(ss);
				}
				MOImpl smo = MOFactory.createMOFromString(smoSequenceHistory.getString("SMO_TEXT"));
				// Only SMOImpl instances carry a column type; other MO kinds pass through
				// unchanged.
				if (  (smo instanceof SMOImpl) &&  ((SMOImpl) smo).getColumnType() == null) {
					((SMOImpl) smo).setColumnType("varchar(255)"); // default column type when the SMO text carries none
				}
				smo.setId(smoSequenceHistory.getInt("SMO_ID"));
				smo.setSourceMajor(smoSequenceHistory.getInt("Source_Major"));
				smo.setSourceMinor(smoSequenceHistory.getInt("Source_Minor"));
				smo.setTargetMajor(smoSequenceHistory.getInt("Target_Major"));
				smo.setTargetMinor(smoSequenceHistory.getInt("Target_Minor"));
				smo.setComment(smoSequenceHistory.getString("SMO_COMMENT"));
				ss.add(smo);
				// ICMOSMOSequence keeps its operators apart from smos, which the SMOSequence
				// readers iterate, so the SMOs also go there
				if (smo instanceof SMOImpl) {
					ss.smos.add((SMOImpl) smo);
				}
				source_old_major = source_major;
				source_old_minor = source_minor;
				target_old_major = target_major;
			}		
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (SMOParsingErrorException e) {
			e.printStackTrace();
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		// The last open sequence has no following row to close it, so it takes the final row's
		// target major. With no rows this only touches the unused initial sequence.
		ss.targetVersion = target_major;
		ssh.smoSequences.size();
		return ssh;
	}

	/**
	 * Stores a full SMO history to the DB.
	 * @param smoSequenceHistory
	 * @param generateIDs set this to true if you don't want to use the ids bundled with the sequence.
	 * @return true if the number of inserted rows differs from the number of SMOs
	 */
	public boolean storeSMOSequenceHistoryToDB(SMOSequenceHistory smoSequenceHistory, boolean generateIDs) {
		String query = null;
		// Without generated IDs each row gets one extra leading placeholder for SMO_ID, so the
		// params list must stay in the same order as the column list.
		if (!generateIDs) {
			query = "INSERT INTO SMOS(SMO_ID, Source_Major, Source_Minor, Target_Major, Target_Minor, schema_name, SMO_TEXT, SMO_COMMENT,SMO_TYPE) VALUES ";
		} else {
			query = "INSERT INTO SMOS(Source_Major, Source_Minor, Target_Major, Target_Minor, schema_name, SMO_TEXT, SMO_COMMENT,SMO_TYPE) VALUES ";
		}
		Iterator<SMOSequence> it = smoSequenceHistory.smoSequences.iterator();
		List<String> params = new ArrayList<String>();
		int count = 0; 
		while (it.hasNext()) {
			SMOSequence sms = it.next();
			Iterator<SMOImpl> smit = sms.smos.iterator();
			while (smit.hasNext()) {
				count++;
				SMOInterface s = smit.next();
				if (!generateIDs) {
					query += "(?,";
					params.add(String.valueOf(s.getSmo_id()));
				} else {
					query += "(";
				}
				query += "?,?,?,?,?,?,?,?),";
				params.add(String.valueOf(s.getSourceMajor()));
				params.add(String.valueOf(s.getSourceMinor()));
				params.add(String.valueOf(s.getTargetMajor()));
				params.add(String.valueOf(s.getTargetMinor()));
				params.add(String.valueOf(this.schemaName));
				// Every value, numbers included, is bound as a string and left to the database to
				// convert.
				params.add(String.valueOf(s.toString()));
				params.add(String.valueOf(s.getComment()));
				params.add(String.valueOf(s.getOperatorType()));
			}
		}
		// Drops the trailing comma after the last tuple. With no SMOs this cuts the space off
		// "VALUES", leaving an incomplete statement that fails in prepare and yields the "failed"
		// result.
		query = query.substring(0, query.length() - 1);
		int updated = -1;
		PreparedStatement stmt = null;
		try {
			stmt = this.conn.prepareStatement(query);
			for (int i = 0; i < params.size(); i++) {
				stmt.setString(i + 1, params.get(i));
			}
			updated = stmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		// updated stays -1 when the insert throws, so any SQL error also reports failure.
		if (count != updated) {
			//update failed
			return true;
		}
		//updated succeeded
		return false;
	}

	/**
	 * Parses an SMO from its textual form.
	 * @param inString
	 * @throws SMOParsingErrorException
	 */
	public static SMOImpl parseSMOText(String inString) throws SMOParsingErrorException {
		return SMOFactory.createSMOFromString(inString);
	}
}
