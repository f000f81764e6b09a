/*
 * Parses an array of name/value Attributes into a login-session search: one mode, taken from the
 * attribute names, plus the set of values to match. Null or empty input yields the all mode with
 * no values. Null names or values, names outside the three supported keys, mixed modes and
 * malformed UUIDs are each rejected with an exception.
 */
package dalveza.esp.core.manager;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.exception.InvalidUuidException;
import dalveza.esp.util.UUID;

import java.util.HashSet;
import java.util.Set;

public class LoginSessionsOptions
	{
	
	private static Set<String> keys = new HashSet<String>();
	
	public static final String UNDEFINED = "undefined";
	public static final String ALL_MODE = "all";
	public static final String GUIDS = "esp.loginUUID";
	public static final String USER_NAME = "esp.user.shortName";
	public static final String GROUP_NAME = "esp.group.name";
	
	private Object mode = UNDEFINED;
	private Set<String> searchValues = new HashSet<String>();
	
	static
		{
		// if we ever want more options, their keys should go in here
		keys.add(GUIDS);
		keys.add(USER_NAME);
		keys.add(GROUP_NAME);
		}

	public LoginSessionsOptions (Attribute[] attrs) throws IllegalQuerySyntaxException, InvalidUuidException
		{
		
		if (attrs != null)
			{
			for (int i = 0; i < attrs.length; i++)
				{
				Attribute attr = attrs[i];
				String name = attr.getName();
				String value = attr.getValue();
				if (name == null || value == null)
					{
					throw new IllegalArgumentException ("Input Attributes must have non-null name and value");
					}
				if (! keys.contains(name))
					{
					throw new IllegalArgumentException("Searching over " + name + " not supported.");
					}
				// The mode is set before the UUID check, so an array mixing kinds fails on the
				// mode conflict even when a value is malformed.
				setMode(name);
				if (name.equals(GUIDS) && ! UUID.isValidUUID(value))
					{
					throw new InvalidUuidException(value + " is not a valid UUID");
					}
				searchValues.add(value);
				}
			}
		if (mode.equals(UNDEFINED))
			{
			setMode(ALL_MODE);
			}
		}

	public Object getMode () { return mode; }
	
	/**
	 * Accepts the same mode repeatedly, for example USER_NAME twice, and fails only once a
	 * different mode is already set.
	 */
	private void setMode(Object mode) throws IllegalQuerySyntaxException
		{
		if (! this.mode.equals(UNDEFINED)
		&&  ! this.mode.equals(mode))
			{
			throw new IllegalQuerySyntaxException("Multiple search modes for LoginSessions not allowed.");
			}
		this.mode = mode;
		}
	
	public Set<String> getSearchValues() { return searchValues; }

	}
