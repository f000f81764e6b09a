/*
 * Runs a query in count mode and, before the query builder is set up, rejects paging and sorting
 * options.
 */
package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.core.db.persistor.QueryBuilderIF;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.QueryTerm;

//------------------------------------------------------------------------------
/**
 * A representation of a specific transaction with the underlying DB.
 */
public class QueryForCountHibernateTransaction extends QueryHibernateTransaction {

	//
	// constructors
	//
	public QueryForCountHibernateTransaction(Credentials creds, QueryTerm qt, Attribute[] options) {
		super(creds, qt, options, QueryBuilderIF.Mode.COUNT_MODE);
	}

	//
	// QueryHibernateTransaction methods
	//
	@Override
	protected void doPreQueryProcessing() throws IllegalQuerySyntaxException {
		// A null options array or an option with a null name passes; the first of the five listed
		// names found throws IllegalQuerySyntaxException naming it, e.g. "query.option.page-size
		// option not allowed in QueryForCount".
		if (options != null) {
			for (int i = 0; i < options.length; i++) {
				Attribute attribute = options[i];
				String attrName = attribute.getName();
				if (attrName != null) {
					if (attrName.equals("query.option.page-offset") || attrName.equals("query.option.page-size") ||
						attrName.equals("query.option.attrsort-ascending") || attrName.equals("query.option.attrsort-descending") ||
						attrName.equals("query.option.sort-guids")) {
						
						throw new IllegalQuerySyntaxException(attrName + " option not allowed in QueryForCount");
					}
				}
			}
		}
	}
}
