/*
 * Validates an array of domain names, then fetches those domains through the persistor's
 * definitions interface, or every domain when any entry is the wildcard "*". The base
 * doTransaction calls doProcessInput first, which fills domainNames and getAllDomains. It then
 * calls doDatabaseTransaction, which reads those fields and sets returnObject.
 */
package dalveza.esp.db.persistor.hibernate;

import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.db.exception.DomainUndefinedException;
import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Credentials;

import java.util.HashSet;
import java.util.Set;

import org.hibernate.Session;

public class GetDomainsHibernateTransaction extends HibernateTransaction {

	//
	// member vars
	//
	String[] domainNames;
	/**
	 * Set once any entry equals "*"; the other names are then ignored and all domains are fetched.
	 */
	boolean getAllDomains = false;

	//
	// constructors
	//
	public GetDomainsHibernateTransaction(Credentials creds, boolean checkCredentials) {
		super(creds, checkCredentials);
	}

	//
	// HibernateTransaction methods
	//
	@Override
	protected void doProcessInput(Object inputObject) throws PersistenceException {

		domainNames = (String[])inputObject;

		// A null or zero-length array is a syntax error; a null or empty element is an undefined
		// domain, checked before the wildcard, so {"*", ""} still throws.
		if( (domainNames != null) && (domainNames.length != 0) ) {
			for(int i = 0; i < domainNames.length; i++) {
				String domainName = domainNames[i];
				if( (domainName == null) || (domainName.equals("")) ) {
					throw new DomainUndefinedException();
				}
				if( domainName.equals("*") ) {
					getAllDomains = true;
				}
			}
		}
		else {
			throw new IllegalQuerySyntaxException();
		}
	}

	@Override
	protected void doDatabaseTransaction(Session session) throws PersistenceException {

		if( getAllDomains ) {
			// wildcard support
			returnObject = PersistorFactory.getPersistor().getDefsIF().getAllDomains(true, creds);
		}
		else {
			// Duplicate names collapse in the set, so {"a", "a"} asks for one domain.
			Set<String> names = new HashSet<String>();
			for(int i = 0; i < domainNames.length; i++) {
				names.add(domainNames[i]);
			}
			returnObject = PersistorFactory.getPersistor().getDefsIF().getDomainsForNames(names, true, true, creds);
		}
	}

}
