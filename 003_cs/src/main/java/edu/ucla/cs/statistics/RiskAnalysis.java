/*
 * Scores each table by combining the per-table counts from other statistics, then averages those
 * scores into a database evolution rate. setStatsRisk must be called first. executeRiskAnalysis
 * walks every table, records its column type changes, lets fillRiskFactors copy each registered
 * statistic's count for that table into a RiskResult, and asks the result for its risk. It also
 * fills a DatabaseSpecs with the average, first and last release, and initial and end size, which
 * the summary page reads for its text and bar position.
 */
package edu.ucla.cs.statistics;

import edu.ucla.cs.dbevolution.ApplicationParameters;
import edu.ucla.cs.dbevolution.DbBackend.DbTable;
import edu.ucla.cs.dbevolution.DbBackend.DbVersion;
import edu.ucla.cs.dbevolution.persistence.sqlDAO.DbTableDAO;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * class to analyze the risk during the lifetime of database (related to the
 * evolution)
 */
public class RiskAnalysis extends Statistic {

	/**
	 * Statistics consulted by fillRiskFactors; executeRiskAnalysis iterates it for every table, so
	 * it must be set beforehand.
	 */
	private ArrayList<Statistic> statsRisk;
	private ArrayList<RiskResult> results;
	/**
	 * Only set through setDatabaseRisk; executeRiskAnalysis stores its average in databaseSpecs.
	 */
	private double databaseRisk;
	private DatabaseSpecs databaseSpecs;

	public RiskAnalysis() {

	}

	public void executeRiskAnalysis() throws SQLException {

		double globalRiskFactor = 0;

		// A fresh DatabaseSpecs on every run; if the table lookup returns null, its fields keep
		// their defaults.
		databaseSpecs = new DatabaseSpecs();

		ArrayList<DbTable> tables = DbTableDAO
				.getTables(ApplicationParameters.getDbbasename() + "%");
		// Stays null when the table lookup returns null, and setResults then stores null.
		ArrayList<RiskResult> results = null;
		if (tables != null) {

			results = new ArrayList<RiskResult>();

			for (DbTable table : tables) {
				RiskResult result = new RiskResult(table.getTABLE_NAME());
				Hashtable<String, Hashtable<String, String>> changes = getTableColumnsEvolutionDataType(table
						.getTABLE_NAME());
				result.setTypeChange(changes);
				// Must run before computeRiskFactor so the result already holds the counts it
				// combines.
				fillRiskFactors(result);
				result.computeRiskFactor();
				globalRiskFactor += result.getTableRisk();
				results.add(result);
			}

			// Mean of the table risks, e.g. two tables at 0.2 and 0.4 give 0.3.
			globalRiskFactor = globalRiskFactor / results.size();
			databaseSpecs.setDatabaseEvolutionRate(globalRiskFactor);
			databaseSpecs.setFirstRelease(DbVersion.getDatabaseFirstRelease().getTStart().toString());
			databaseSpecs.setLastRelease(DbVersion.getDatabaseLastRelease().getTEnd().toString());
			databaseSpecs.setInitialSize(DbTableDAO.getDatabaseInitialSize());
			databaseSpecs.setEndSize(DbTableDAO.getDatabaseEndSize());

		}

		this.setResults(results);
	}

	public String getDatabaseRiskFactor() {

		// The % pattern multiplies by 100 and keeps no fraction digits; the prefix and suffix
		// reset puts the sign after the number, e.g. 0.25 gives "25%".
		DecimalFormat format = new DecimalFormat("%");
		format.setPositivePrefix("");
		format.setPositiveSuffix("%");
		return format.format(databaseRisk);
	}

	private void fillRiskFactors(RiskResult result) {

		// Dispatches on runtime type; statistics of other types are ignored, and if two of the
		// same type are registered the later value wins.
		for (Statistic stat : this.statsRisk) {

			if (stat instanceof PrimaryKeyChanges)
				result.setPrimaryKeyChanges(((PrimaryKeyChanges) stat)
						.getRiskMapping(result.getTable()));
			else if (stat instanceof ForeignKeyChanges)
				result.setForeignKeyChanges(((ForeignKeyChanges) stat)
						.getRiskMapping(result.getTable()));
			else if (stat instanceof RolledBackTables)
				result.setRollbackCount(((RolledBackTables) stat)
						.getRiskMapping(result.getTable()));
			else if (stat instanceof IndexChanges)
				result.setIndexChanges(((IndexChanges) stat)
						.getRiskMapping(result.getTable()));
			else if (stat instanceof ColumnsAddedDeleted)
				result.setColumnsEvolution(((ColumnsAddedDeleted) stat)
						.getRiskMapping(result.getTable()));

		}

	}

	/*** needs revision ****/
	public Hashtable<String, Hashtable<String, String>> getTableColumnsEvolutionDataType(
			String table) throws SQLException {

		// Rows come one per column and schema, ordered by column and then revision start, so the
		// scan below sees each column's versions together in time order.
		String sql = ""
				+ "SELECT table_schema,column_name, data_type FROM " + ApplicationParameters.getHeaderEvolutionTables() + "COLUMNS c, "
				+ ApplicationParameters.getEvolutionTable() + " d WHERE c.table_schema = d.schema_unique_name "
				+ "AND table_schema like ? AND table_name like ? GROUP BY column_name, table_schema"
				+ " ORDER BY c.column_name ,d.tstart";

		// Fills the two placeholders: schema name pattern, then table name.
		String[] params = { ApplicationParameters.getDbbasename() + "%", table };
		boolean dataTypeChanges = false;
		Hashtable<String, String> typeChanges = new Hashtable<String, String>();
		// Column name to a one-entry map from its first seen type to the latest type that differs
		// from it.
		Hashtable<String, Hashtable<String, String>> typeChanges2 = new Hashtable<String, Hashtable<String, String>>();

		Vector<String[]> result = this.getDb().executeStatement(sql, params);

		if (result != null) {

			// Seeds the scan with the first row's column and type.
			String col = result.get(0)[1];
			String type = result.get(0)[2];

			for (int i = 1; i < result.size(); i++) {

				String colAc = result.get(i)[1];
				String typeAc = result.get(i)[2];

				// type is not updated here, so each row is compared with the column's first type.
				// Rows a:int, a:bigint, a:varchar give {int=bigint}, then {int=varchar}; a later
				// a:int matches and changes nothing.
				if (colAc.equals(col) && !typeAc.equals(type)) {
					dataTypeChanges = true;
					Hashtable<String, String> check = typeChanges2.get(col);
					if (check != null) {
						// check always holds key type, since it was stored for this same column
						// and type.
						String value = check.get(type);
						if (!value.equals(typeAc)) {
							Hashtable<String, String> toAdd = new Hashtable<String, String>();
							toAdd.put(type, typeAc);
							typeChanges2.put(col, toAdd);
						}
					} else {
						Hashtable<String, String> toAdd = new Hashtable<String, String>();
						toAdd.put(type, typeAc);
						typeChanges2.put(col, toAdd);
					}
				} else if (!colAc.equals(col)) {
					if (dataTypeChanges) {
						typeChanges.put(col, type);
						dataTypeChanges = false;
					}

					// A new column starts, so the running column and type move to this row.
					col = colAc;
					type = typeAc;

				}
			}
			return typeChanges2;

		} else {
			// A null result gives an empty map.
			return typeChanges2;
		}

	}

	public ArrayList<Statistic> getStatsRisk() {
		return statsRisk;
	}

	public void setStatsRisk(ArrayList<Statistic> statsRisk) {
		this.statsRisk = statsRisk;
	}

	public void setDatabaseRisk(double databaseRisk) {
		this.databaseRisk = databaseRisk;
	}

	public double getDatabaseRisk() {
		return databaseRisk;
	}

	/**
	 * @param results
	 *            the results to set
	 */
	public void setResults(ArrayList<RiskResult> results) {
		this.results = results;
	}

	/**
	 * @return the results
	 */
	public ArrayList<RiskResult> getResults() {
		return results;
	}

	/**
	 * @param databaseSpecs
	 *            the databaseSpecs to set
	 */
	public void setDatabaseSpecs(DatabaseSpecs databaseSpecs) {
		this.databaseSpecs = databaseSpecs;
	}

	/**
	 * @return the databaseSpecs
	 */
	public DatabaseSpecs getDatabaseSpecs() {
		return databaseSpecs;
	}

	/**
	 * Summary figures set by executeRiskAnalysis and shown on the summary page.
	 */
	public class DatabaseSpecs {

		private String firstRelease;
		private String lastRelease;
		private int initialSize;
		private int endSize;
		private double databaseEvolutionRate;

		/**
		 * @return the firstRelease
		 */
		public String getFirstRelease() {
			return firstRelease;
		}

		/**
		 * @param firstRelease
		 *            the firstRelease to set
		 */
		public void setFirstRelease(String firstRelease) {
			this.firstRelease = firstRelease;
		}

		/**
		 * @return the lastRelease
		 */
		public String getLastRelease() {
			return lastRelease;
		}

		/**
		 * @param lastRelease
		 *            the lastRelease to set
		 */
		public void setLastRelease(String lastRelease) {
			this.lastRelease = lastRelease;
		}

		/**
		 * @return the initialSize
		 */
		public int getInitialSize() {
			return initialSize;
		}

		/**
		 * @param initialSize
		 *            the initialSize to set
		 */
		public void setInitialSize(int initialSize) {
			this.initialSize = initialSize;
		}

		/**
		 * @return the endSize
		 */
		public int getEndSize() {
			return endSize;
		}

		/**
		 * @param endSize
		 *            the endSize to set
		 */
		public void setEndSize(int endSize) {
			this.endSize = endSize;
		}

		/**
		 * @return the databaseEvolutionRate
		 */
		public double getDatabaseEvolutionRate() {
			return databaseEvolutionRate;
		}

		/**
		 * @param databaseEvolutionRate
		 *            the databaseEvolutionRate to set
		 */
		public void setDatabaseEvolutionRate(double databaseEvolutionRate) {
			this.databaseEvolutionRate = databaseEvolutionRate;
		}

		/*
		 * format the database evolution factor
		 */
		public String getDatabaseEvolutionFactor() {

			// Same formatting as getDatabaseRiskFactor, e.g. a rate of 0.257 gives "26%".
			DecimalFormat format = new DecimalFormat("%");
			format.setPositivePrefix("");
			format.setPositiveSuffix("%");
			return format.format(this.getDatabaseEvolutionRate());
		}
		    /* return the background position of the bar rappresentation in the page */
		public String getBgPosition(){
			
			BigDecimal d = new BigDecimal(this.getDatabaseEvolutionRate());
			// Rounded half up to two decimals first, e.g. 0.256 becomes 0.26.
			d = d.setScale(2, BigDecimal.ROUND_HALF_UP);
			double risk = d.doubleValue();
			
			// Offset is the remaining share: a rate of 0.25 gives 75.0 and returns "75.0%;", with
			// the semicolon part of the text.
			double shift = (1-risk)*100;
			return String.valueOf(shift)+"%;";
			
		}

	}

}
