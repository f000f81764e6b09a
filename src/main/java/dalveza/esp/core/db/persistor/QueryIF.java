/*
 * Declares entity queries driven by a QueryTerm tree, a namespace string or an example Entity,
 * plus a count query; each takes options and Credentials and reports failure as
 * PersistenceException.
 */
package dalveza.esp.core.db.persistor;

import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;

public interface QueryIF
{
	public Entity[] queryForEntities(QueryTerm root, Entity template, Attribute[] options, Credentials cred) throws PersistenceException;
	public Entity[] queryForEntities(String namespaceString, String namespaceParam , Entity template, Attribute[] options, Credentials cred) throws PersistenceException;
	/**
	 * Returns a Long and takes no return template, since no entities come back.
	 */
	public Long queryForCount(QueryTerm c, Attribute[] options, Credentials cred) throws PersistenceException;
	public Entity[] queryByExample(Entity queryTemplate, Entity returnTemplate, Attribute[] options, Credentials cred) throws PersistenceException;
}
