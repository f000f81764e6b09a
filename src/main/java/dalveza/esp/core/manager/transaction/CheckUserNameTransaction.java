package dalveza.esp.core.manager.transaction;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.exception.UnknownEntityException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;

/**
 * This class checks to see if there is an existing user with a short name of the same
 * value (case-insensitive) to the user name passed in as a parameter. If a duplicate
 * user short name exists, this transaction class returns the duplicate name; a return
 * value of empty string indicates no duplicate's found.
 */

public class CheckUserNameTransaction extends EspTransaction {

	private String userName;
	private Credentials creds;

	/**
	 * Null credentials are rejected before the user name is looked at. When userName is null, the
	 * name comes from the credentials key "credentials.esp.user.name", and a missing value there
	 * throws InvalidCredentialsException.
	 */
	public CheckUserNameTransaction(PersistorIF persistor, String userName, Credentials creds) throws EspException  {
		super(persistor);
		if (creds == null) {
			throw new InvalidCredentialsException("Credentials is null");
		} else {
			if (null == userName) {
				this.userName = creds.getValueForKey("credentials.esp.user.name");
				if (this.userName == null) {
					throw new InvalidCredentialsException("Credentials missing user name");
				}
			} else {
				this.userName = userName;
			}
			this.creds = creds;
		}
	}

	/**
	 * Returns the short name as stored, which can differ in case from the name asked for: "bob"
	 * can return "Bob".
	 */
	public String doTransaction() throws PersistenceException {

		String result = "";

		Entity template = new Entity();
		template.addAttribute(new Attribute("esp.user.shortname", ""));

		// This option makes the short name match ignore case.
		Attribute[] caseInsensitiveAttr = new Attribute[] {
				new Attribute("query.option.case-sensitive", "false")
				};

		// Stays null when the query throws UnknownEntityException, so the result stays "".
		Entity user = null;
		try {
			user = persistor.getCommonQueriesIF().getUniqueEntityWithUniqueAttribute (
					"esp.user",
					"esp.user.shortname",
					userName,
					template,
					caseInsensitiveAttr,
					creds);
		} catch (UnknownEntityException e) {
			//no such user; the result stays empty
		}

		if (null != user) {
			result = user.getAttributeValueString("esp.user.shortname");
		}

		return result;
	}
}
