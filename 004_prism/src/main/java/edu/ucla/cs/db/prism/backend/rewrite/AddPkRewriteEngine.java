package edu.ucla.cs.db.prism.backend.rewrite;

import edu.ucla.cs.db.prism.backend.ded.DEDSetHistory;
import edu.ucla.cs.db.prism.backend.exception.ErrorRewritingException;
import edu.ucla.cs.db.prism.backend.icmo.AddPrimaryKey;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchema;
import edu.ucla.cs.db.prism.backend.schema.integrityconstraints.ICSchemaHistory;

/**
 * The step of an enforced primary key in a chain of rewrite engines (RewriteEngineAdaptor): it
 * needs no chase, the query keeps its tables and gets the NOT EXISTS condition that leaves out
 * the tuples violating the key (AddPrimaryKey.rewriteQuery).
 */
public class AddPkRewriteEngine extends ICPrimRewriteEngine {

	private AddPrimaryKey pk;
	private ICSchema schema;

	public AddPkRewriteEngine(AddPrimaryKey pk, ICSchema schema) throws ErrorRewritingException {
		// Empty histories pass the parent's non-null check; the one-argument
		// rewriteWithNegationAndICMO below does not read them.
		super(new ICSchemaHistory(), new DEDSetHistory());
		this.pk = pk;
		this.schema = schema;
	}

	@Override
	public String rewriteWithNegationAndICMO(String q) throws ErrorRewritingException {
		// The query keeps its tables, so no version lookup or MARS run happens here.
		return pk.rewriteQuery(q, schema);
	}
}
