/*
 * Writes a batch of access controls in one transaction. The constructor rejects a null or empty
 * array and validates each element. doTransaction then checks that no two input controls, and no
 * input control and stored control, describe the same grant for a subject, and only after that
 * creates each control through the CRUD interface. Uniqueness is tested by comparing delimited
 * tuple strings built from every field of a control. Database failures that signal a duplicate
 * become AccessControlAlreadyExistsException. The array passed in is kept by reference, and its
 * slots are overwritten with the created controls that are returned.
 */
package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.CrudIF;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.exception.AccessControlAlreadyExistsException;
import dalveza.esp.db.exception.IllegalAccessControlException;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Credentials;
import dalveza.esp.util.UUID;

import java.util.HashSet;
import java.util.Set;

import org.hibernate.exception.ConstraintViolationException;

/**
 * Action class for adding AccessControl entities to the database.
 */
 @Deprecated
 public class AddAccessControlsTransaction extends EspTransaction {

    private AccessControl[] acs;
    
    /**
     * Separates the fields in a tuple string so that each field's boundary stays marked.
     */
    static final char SEMICOLON = ';';
    
    public AddAccessControlsTransaction(PersistorIF persistor, AccessControl[] acs, Credentials creds)
    throws PersistenceException {
        super(persistor, creds);
        if (acs == null) {
            throw new IllegalArgumentException("acs input param is null");
        }
        if (acs.length == 0) {
            throw new IllegalArgumentException("acs input param is empty");
        }
        // Each control is validated up front, so a bad element aborts construction before any
        // database call.
        for (AccessControl ac : acs) {
            ac.validate();
        }
        this.acs = acs;
    }
    
    public AccessControl[] doTransaction() throws PersistenceException {
        
        // The duplicate check runs first, so a duplicate aborts the batch before any control has
        // been created.
        ensureAccessControlsAreUniquePerSubject();
        
        CrudIF crudIF = persistor.getCrudIF();
        for (int i=0; i < acs.length; i++) {
            AccessControl ac = acs[i];
            try {
                // The slot is replaced with what createAccessControl returns, so the returned
                // array holds the created controls in input order.
                acs[i] = crudIF.createAccessControl(ac, creds);
            }
            catch (UnknownEntityException uee) {
                // A control that names an entity the store does not know is reported as an illegal
                // control.
                throw new IllegalAccessControlException(uee);
            }
            catch (ConstraintViolationException cve) {
                throw new AccessControlAlreadyExistsException(
                    "AccessControl already exists: " + acs[i],
                    cve
                );
            }
            catch (InternalDatabaseException idbe) {
                // A cause anywhere in the chain whose message mentions ix_u_accesscontrol (matched
                // case-insensitively, since the message is lowercased) is reported as a duplicate;
                // any other internal error is rethrown unchanged.
                for (Throwable cause = idbe.getCause();
                    cause != null;
                    cause = cause.getCause()
                ) {
                    String msg = cause.getMessage();
                    if (null != msg && msg.toLowerCase().indexOf(
                        "ix_u_accesscontrol") != -1
                    ) {
                        throw new AccessControlAlreadyExistsException(
                            "Access control already exists."
                        );
                    }
                }
                throw idbe;
            }
        }
        return acs;
    }
    
    /**
    * Ensures that no input AccessControl duplicates another input AccessControl
    * or one already stored for the same subject.
    */
    void ensureAccessControlsAreUniquePerSubject()
    throws PersistenceException {
        // Collects the distinct subjects so that the stored controls for all of them can be
        // fetched in one query.
        Set<String> subjects = new HashSet<String>();
        for (AccessControl ac : acs) {
            if (ac == null) {
                throw new IllegalAccessControlException("Null AccessControl");
            }
            String subject = ac.getSubject();
            // A subject must be present and a valid UUID string; anything else fails the whole
            // batch.
            if (subject == null || !UUID.isValidUUID(subject)) {
                throw new IllegalAccessControlException(
                    "AccessControl with null, empty or invalid subject"
                );
            }
            subjects.add(subject);
        }
        
        Set<String> tuples = new HashSet<String>();
        StringBuffer tupleBuf = new StringBuffer();
        // The stored controls for these subjects seed the tuple set, so an input that matches a
        // saved control is rejected in the same way as a repeat within the input.
        Set<AccessControl> accessControlsFromDb =
            persistor.getPermissionsQueriesIF().getAccessControlsForSubjects(
                subjects,
                creds
            );
        
        if (accessControlsFromDb != null) {
            for (AccessControl ac : accessControlsFromDb) {
                tuples.add(makeTupleStringForAccessControl(tupleBuf, ac));
            }
        }
        
        for (AccessControl ac : acs) {
            if (ac == null || ac.getSubject() == null || !UUID.isValidUUID(ac.getSubject())) {
                throw new IllegalAccessControlException();
            }
            String acTuple = makeTupleStringForAccessControl(tupleBuf, ac);
            // Example: two inputs with the same subject, targets and actions produce identical
            // tuples, so the second input throws here.
            if (tuples.contains(acTuple)) {
                throw new AccessControlAlreadyExistsException(
                    "Duplicate AccessControl objects specified in input or " +
                    "against database for the same subject"
                );
            } else {
                tuples.add(acTuple);
                tupleBuf.setLength(0);
            }
        }
    }
    
    /**
     * Builds the comparison key from the subject and every target, scope and action field, in a
     * fixed order and separated by semicolons; a null String or object field appears as the text
     * null. The shared buffer is cleared first so that it can be reused across calls.
     */
    private String makeTupleStringForAccessControl(
        StringBuffer tupleBuf,
        AccessControl ac
    ) {
        tupleBuf.setLength(0);
        tupleBuf.append(ac.getSubject());
        tupleBuf.append(SEMICOLON); // delimiter

        tupleBuf.append(ac.getSortableValue());
        tupleBuf.append(SEMICOLON); // delimiter

        tupleBuf.append(ac.getTargetDefName());
        tupleBuf.append(SEMICOLON); // delimiter

        tupleBuf.append(ac.getTargetGrantableAction());
        tupleBuf.append(SEMICOLON); // delimiter

        tupleBuf.append(ac.getTargetGuid());
        tupleBuf.append(SEMICOLON); // delimiter

        tupleBuf.append(ac.getTargetScope());
        tupleBuf.append(SEMICOLON); // delimiter

        tupleBuf.append(ac.getTargetAttributeDef());
        tupleBuf.append(SEMICOLON); // delimiter

        tupleBuf.append(ac.getTargetDomain());
        tupleBuf.append(SEMICOLON); // delimiter

        tupleBuf.append(ac.getTargetEntityDef());
        tupleBuf.append(SEMICOLON); // delimiter

        tupleBuf.append(ac.getTargetGrantableActionInt());
        tupleBuf.append(SEMICOLON); // delimiter

        tupleBuf.append(ac.getTargetRelationDef());
        tupleBuf.append(SEMICOLON); // delimiter

        tupleBuf.append(ac.getTargetScopeInt());
        tupleBuf.append(SEMICOLON); // delimiter

        tupleBuf.append(ac.getActionInt());
        
        return tupleBuf.toString();
    }

}
