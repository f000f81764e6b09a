/*
 * Looks up login sessions through the persistor by criteria parsed into LoginSessionsOptions. The
 * constructor parses the match criteria once and turns an invalid UUID into IllegalGuidException.
 * doTransaction dispatches on the parsed mode to a GUID search, a user short name search, or a
 * fetch of every session.
 */
package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.LoginSessionsOptions;
import dalveza.esp.db.exception.IllegalGuidException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.exception.InvalidUuidException;

import java.util.Set;

/** Retrieves {@link LoginSession}s given an array of matching criteria.
*/

public class GetLoginSessionsTransaction extends EspTransaction {

  
  private LoginSessionsOptions options;


  public GetLoginSessionsTransaction(PersistorIF persistor, Attribute[] matchCriteria,
                                     Credentials creds) throws PersistenceException {
    super(persistor, creds);

    try {
      this.options = new LoginSessionsOptions(matchCriteria);
    } catch (InvalidUuidException e) {
      throw new IllegalGuidException(e);
    }
  }

	// Performs a query against ESP DB.
public Set<LoginSession> doTransaction() throws PersistenceException {
    Object mode = this.options.getMode();
    
    // A null or 'undefined' mode is rejected before dispatch, and any mode other than the three
    // below is rejected at the end.
    if ((mode == null) || (mode.equals("undefined"))) {
	  throw new IllegalArgumentException ("Search mode undefined or null");
	}		  		

    // Modes are compared case-sensitively, and the two search modes pass the parsed search values
    // through unchanged.
    if ("esp.loginUUID".equals(mode)) {
	  return this.persistor.getCommonQueriesIF().
        getLoginSessionsForGuids(this.options.getSearchValues(), creds);
	} else if ("esp.user.shortName".equals(mode)) {
	  return this.persistor.getCommonQueriesIF().
        getLoginSessionsForUserNames(this.options.getSearchValues(), creds);		
	} else if ("all".equals(mode)) {
	  return this.persistor.getCommonQueriesIF().
        getAllLoginSessions(creds);		
	} else {
	  throw new IllegalArgumentException ("Search mode unknown");
	}		
  }    
}
