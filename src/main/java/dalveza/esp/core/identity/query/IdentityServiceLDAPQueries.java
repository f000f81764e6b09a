/*
 * Runs LDAP lookups through an IdentityServiceConnectionIF and turns the JNDI search results into
 * IdentityServiceQueryResultItem objects. Public query methods build a filter or escape a DN. They
 * then call connection.search or connection.fetchByDN, directly or through the private JNDI
 * helpers, with a fixed attribute list, and wrap any failure in an EspException. Each SearchResult
 * is handed to createResultItemFromJndiSearchResult. Single-object lookups keep the first result
 * and only log a warning when more follow. The connection's isActiveDirectory flag picks
 * objectGUID or apple-generateduid as the unique id, and
 * queryForLdapUnknownByGloballyUniqueAttribute re-queries page by page, merging ranged member
 * values into one item.
 */
package dalveza.esp.core.identity.query;

import dalveza.esp.core.identity.IdentityServiceConnectionIF;
import dalveza.esp.core.identity.IdentityServiceQueryResultItem;
import dalveza.esp.core.identity.LdapPagingUtility;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.exception.EspException;
import dalveza.esp.util.HexByteString;

import java.util.ArrayList;
import java.util.Collection;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class IdentityServiceLDAPQueries {

	/**
	 * Attribute list for Active Directory lookups by source uid; it includes "member", so the
	 * paging code rewrites that entry into a ranged request on every pass.
	 */
	protected static final String[] AD_RESTRICTED_ATTRS = {
			"distinguishedName", "objectGUID", "name", "cn", "objectClass", "groupType",
			"member", "sAMAccountName", "mail", "memberOf", "userPrincipalName",
			"whenChanged", "userAccountControl"
	};

	/**
	 * Attribute list for non-Active Directory lookups by source uid; these entries are matched
	 * exactly, so "memberUid" and "memberOf" are never turned into ranged requests, only "member"
	 * is.
	 */
	public static final String[] OD_RESTRICTED_ATTRS = {
			"distinguishedName", "apple-generateduid", "cn", "objectClass", "member", "mail",
			"memberOf", "memberUid", "apple-group-realname", "apple-user-mailattribute",
			"authAuthority", "apple-group-memberguid", "apple-group-nestedgroup", "uid", "apple-generateduid",
			"modifyTimestamp"
	};

	// separate arrays for when we explicitly don't want restricted attributes, and for when
	// we don't know what we will be getting until after we've gotten it.
	private static final String[] ALL_RESTRICTED_ATTRS = {
			"distinguishedName", "objectGUID", "apple-generateduid", "name", "cn", "objectClass", "groupType",
			"member", "sAMAccountName", "mail", "memberOf", "userPrincipalName",
			"memberUid", "apple-group-realname", "apple-user-mailattribute", "authAuthority", "apple-group-memberguid",
			"apple-group-nestedgroup", "uid", "apple-generateduid",
			"whenChanged", "userAccountControl", "modifyTimestamp"
	};

	/**
	 * Requested for user fetches by DN and for user lookups by unique attribute; it carries no
	 * "member" entry, so user results never get a current member range.
	 */
	private static final String[] USER_RESTRICTED_ATTRS = {
			"objectGUID", "apple-generateduid",
			"distinguishedName", "name", "cn", "objectClass", "sAMAccountName", "mail", "memberOf", "userPrincipalName",
			"apple-user-mailattribute", "authAuthority", "uid", "apple-generateduid",
			"whenChanged", "userAccountControl", "modifyTimestamp"
	};

	/**
	 * Asking for no attributes keeps the existence checks to a bare match or no match; the
	 * returned entries carry no attribute values.
	 */
	private static final String[] EMPTY_RESTRICTED_ATTRS = {};

	/**
	 * Used for group fetches by DN and group searches by filter; "member" is requested plainly
	 * here, not rewritten into a range.
	 */
	private static final String[] GROUP_RESTRICTED_ATTRS = {
			"distinguishedName", "objectGUID", "apple-generateduid", "name", "cn", "objectClass", "groupType", "member",
			"memberUid", "apple-group-memberguid", "apple-group-nestedgroup", "apple-group-realname",
			"whenChanged", "modifyTimestamp"
	};

	/**
	 * Message given to each EspException that wraps a failed connection.search or
	 * connection.fetchByDN call.
	 */
	public static final String IDENTITY_SERVICE_QUERY_EXCEPTION_STRING = "IdentityServiceQueryException";

	/**
	 * Matches entries whose objectClass includes person but not computer, plus any entry whose
	 * objectClass includes group.
	 */
	private static final String USER_OR_GROUP_QUERY = "(|(&(objectClass=person)(!(objectClass=computer)))(objectClass=group))";

	//
	// ***LDAP QUERIES***
	//

	public static IdentityServiceQueryResultItem queryForObjectBySourceUid(String sourceUid,
			String searchBase, IdentityServiceConnectionIF connection) throws EspException {
		IdentityServiceQueryResultItem result = null;

		// The unique id attribute differs by directory kind, so the connection flag decides which
		// helper and attribute list are used.
		if (connection.isActiveDirectory()) {
			result = queryADForObjectBySourceUid(sourceUid, searchBase, connection);
		} else {
			result = queryODForObjectBySourceUid(sourceUid, searchBase, connection);
		}
		return result;
	}

	private static IdentityServiceQueryResultItem queryADForObjectBySourceUid(String sourceUid, String searchBase,
			IdentityServiceConnectionIF connection) throws EspException {
		return queryForLdapUnknownByGloballyUniqueAttribute("objectGUID", sourceUid, searchBase, connection,
				AD_RESTRICTED_ATTRS);
	}

	private static IdentityServiceQueryResultItem queryODForObjectBySourceUid(String sourceUid, String searchBase,
			IdentityServiceConnectionIF connection) throws EspException {
		return queryForLdapUnknownByGloballyUniqueAttribute("apple-generateduid", sourceUid, searchBase, connection,
				OD_RESTRICTED_ATTRS);
	}

	@Deprecated
	public static IdentityServiceQueryResultItem queryForLdapGroupByDN(String sourceDN,
			IdentityServiceConnectionIF connection) throws EspException {
		IdentityServiceQueryResultItem item = null;
		// Escape slashes in the DN for JNDI.
		String jndiEscapedDN = sourceDN.replaceAll("/", "\\\\/");
		// Only the first entry is turned into an item; a null enumeration or an empty one leaves
		// the result null.
		NamingEnumeration<SearchResult> jndiResults = queryForLdapGroup(jndiEscapedDN, connection);
		if (jndiResults != null) {
			try {
				if (jndiResults.hasMoreElements()) {
					item = createResultItemFromJndiSearchResult(jndiResults.next());
					if (jndiResults.hasMoreElements()) {
						CoreServiceLog.warn("Identity service returned more than one result for DN " + sourceDN);
					}
				}
			} catch (NamingException ne) {
				throw new EspException("Exception scrolling through search results", ne);
			}
		}
		return item;
	}

	public static IdentityServiceQueryResultItem queryForLdapUnknownByGloballyUniqueAttribute(String attrName, String attrMatch,
			String searchBase, IdentityServiceConnectionIF connection,
			String[] attrs) throws EspException {
		IdentityServiceQueryResultItem item = null;
		// The match value is appended as given, so the caller must already have put it in filter
		// form, for example the backslash-escaped hex GUID produced by
		// createResultItemFromJndiSearchResult.
		StringBuilder builder = new StringBuilder();

		builder.append("(");
		builder.append(attrName);
		builder.append("=");
		builder.append(attrMatch);
		builder.append(")");

		boolean continuePagingResults = true;
		LdapPagingUtility pagingUtility = new LdapPagingUtility();

		// Each pass re-runs the same filter with the "member" request moved to the paging
		// utility's current page. The first hit builds the item, and later hits add only their
		// ranged member values to it.
		while (continuePagingResults) {
			// A fresh copy is built on each pass so the caller's attrs array is never changed.
			String[] attributes = updateAttributesForPaginatedGroup(attrs, pagingUtility);
			NamingEnumeration<SearchResult> jndiResults =
					queryForLdapUnknownWithFilter(builder.toString(), searchBase, connection, attributes);
			if (jndiResults != null) {
				try {
					if (jndiResults.hasMoreElements()) {
						// first pass -- item will be empty.
						if (item == null) {
							item = createResultItemFromJndiSearchResult(jndiResults.next());
						}
						else {
							// subsequent item iterations will only get the member attributes.
							item = addMemberAttributes(item, jndiResults.next());
						}
						if (jndiResults.hasMoreElements()) {
							CoreServiceLog.warn("Identity service returned more than one result for filter " +
									builder.toString());
						}
					}
	
					// if the item has a range, we need to progress.
					if (item != null) {
						// Paging goes on only while the item has recorded a ranged member id and
						// getNextPage accepts it. The next pass rebuilds the attribute list from
						// pagingUtility.getCurrentPage(), so any move to the next page has to
						// happen inside getNextPage.
						if (item.getCurrentMemberRange() != null && pagingUtility.getNextPage(item.getCurrentMemberRange())) {
							continuePagingResults = true;
						}
						else {
							continuePagingResults = false;
						}
					}
					else {
						// nothing found, stop paging.
						break;
					}
				} catch (NamingException ne) {
					throw new EspException("Error scrolling through search results", ne);
				}
			}
		}
		return item;
	}

	/**
	 * Copies attrs position by position, swapping only the exact, case-sensitive "member" entry
	 * for "member;range=" plus the current page's string. For example, {"cn", "member"} becomes
	 * {"cn", "member;range=" + page}, and an array with no "member" comes back as an equal copy.
	 */
	protected static String[] updateAttributesForPaginatedGroup(String[] attrs, LdapPagingUtility pagingUtility) {
		String[] updatedAttributes = new String[attrs.length];
		for (int i = 0; i < attrs.length; i++) {
			if (attrs[i].equals("member")) {
				updatedAttributes[i] = "member;range=" + pagingUtility.getCurrentPage().toString();
			} else {
				updatedAttributes[i] = attrs[i];
			}
		}
		return updatedAttributes;
	}

	public static boolean queryExistenceByUuid(final String guid, final String dn, final String searchBase,
			IdentityServiceConnectionIF connection) throws EspException
	{
		// An empty id returns false without a search; the id must not be null, since isEmpty is
		// called on it.
		if (guid.isEmpty()) {
			return false;
		}

		StringBuilder filterBuf = new StringBuilder();
		filterBuf.append("(");
		if (connection.isActiveDirectory()) {
			filterBuf.append("objectGUID");
		} else {
			filterBuf.append("apple-generateduid");
		}
		filterBuf.append("=");
		filterBuf.append(guid);
		filterBuf.append(")");

		NamingEnumeration<SearchResult> jndiResults = null;

		try {
			long initialTime = System.currentTimeMillis();
			// Subtree search under searchBase that asks for no attributes; only whether any entry
			// matched is used.
			jndiResults = connection.search(searchBase, filterBuf.toString(), EMPTY_RESTRICTED_ATTRS,
				SearchControls.SUBTREE_SCOPE);

			// The DN is used in the log line when present, so slow lookups can be traced to the
			// object; otherwise the GUID is shown.
			String identifier = (dn != null && !dn.isEmpty()) ? dn : guid;
			long duration = System.currentTimeMillis() - initialTime;

			// Only searches slower than 100 ms are logged, at debug level, which keeps fast
			// lookups out of the log.
			if (duration > 100) {
				CoreServiceLog.debug("QUERY_BY_UUID_NO_ATTRS: " + identifier + " ms: " + Long.toString(duration));
			}
		} catch (Exception e) {
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}

		if (jndiResults == null)
		{
			return false;
		}
		else
		{
			// True when at least one entry matched; duplicates are not counted or reported here.
			return jndiResults.hasMoreElements();
		}
	}

	public static boolean queryExistenceByDn(String dn, IdentityServiceConnectionIF connection) throws EspException
    {
        if (dn.isEmpty()) {
            return false;
        }

        NamingEnumeration<SearchResult> jndiResults = null;
        // A slash in the DN gets a backslash put in front of it, so "ou=a/b" is passed on as
        // "ou=a\/b".
        String jndiEscapedDN = dn.replaceAll("/", "\\\\/");

        try {
            // Object scope fetches only the named entry itself, not its children.
            jndiResults = connection.fetchByDN(jndiEscapedDN, EMPTY_RESTRICTED_ATTRS, SearchControls.OBJECT_SCOPE);
        }
        catch (Exception e) {
            throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
        }

        if (jndiResults == null)
        {
            return false;
        }
        else
        {
            return jndiResults.hasMoreElements();
        }
    }

	@Deprecated
	public static IdentityServiceQueryResultItem queryForLdapGroupByGloballyUniqueAttribute(String attrName,
			String attrMatch, IdentityServiceConnectionIF connection) throws EspException {
		IdentityServiceQueryResultItem item = null;

		// The filter is built as "(attrName=attrMatch)" with no escaping, and the search runs
		// under the connection's default search base.
		StringBuffer filterBuf = new StringBuffer();
		filterBuf.append("(");
		filterBuf.append(attrName);
		filterBuf.append("=");
		filterBuf.append(attrMatch);
		filterBuf.append(")");

		NamingEnumeration<SearchResult> jndiResults = queryForLdapGroupWithFilter(filterBuf.toString(), connection);

		if (jndiResults != null) {
			try {
				if (jndiResults.hasMoreElements()) {
					item = createResultItemFromJndiSearchResult(jndiResults.next());
					if (jndiResults.hasMoreElements()) {
						CoreServiceLog.warn("Identity service returned more than one result for filter " +
								filterBuf.toString());
					}
				}
			} catch (NamingException ne) {
				throw new EspException("Error scrolling through search results", ne);
			}
		}

		return item;
	}

	@Deprecated
	public static IdentityServiceQueryResultItem queryForLdapOUByDN(String sourceDN,
			IdentityServiceConnectionIF connection) throws EspException {
		IdentityServiceQueryResultItem item = null;
		// Slashes are escaped for the fetch, while the warning below logs the DN as the caller
		// gave it.
		String jndiEscapedDN = sourceDN.replaceAll("/", "\\\\/");
		NamingEnumeration<SearchResult> jndiResults = queryForLdapOU(jndiEscapedDN, connection);
		if (jndiResults != null) {
			try {
				if (jndiResults.hasMoreElements()) {
					item = createResultItemFromJndiSearchResult(jndiResults.next());
					if (jndiResults.hasMoreElements()) {
						CoreServiceLog.warn("Identity service returned more than one result for DN " + sourceDN);
					}
				}
			} catch (NamingException ne) {
				throw new EspException("Error scrolling through search results", ne);
			}
		}

		return item;
	}

	@Deprecated
	public static IdentityServiceQueryResultItem queryForLdapUserByDN(String sourceDN,
			IdentityServiceConnectionIF connection) throws EspException {
		IdentityServiceQueryResultItem item = null;
		String jndiEscapedDN = sourceDN.replaceAll("/", "\\\\/");
		NamingEnumeration<SearchResult> jndiResults = queryForLdapUser(jndiEscapedDN, connection);
		if (jndiResults != null) {
			try {
				if (jndiResults.hasMoreElements()) {

                    SearchResult jndiResult = jndiResults.next();
                    // The returned name must equal the unescaped request exactly (case-sensitive
                    // String.equals). A mismatch leaves the result null and logs a warning instead
                    // of returning a different entry.
                    if(jndiResult != null && jndiResult.getNameInNamespace().equals(sourceDN)) {
                        item = createResultItemFromJndiSearchResult(jndiResult);
                    } else {
                        CoreServiceLog.warn("Identity service did not return object with requested DN - oject may not exist.");
                    }

                    if (jndiResults.hasMoreElements()) {
						CoreServiceLog.warn("Identity service returned more than one result for DN " + sourceDN);
					}
				}
			} catch (NamingException ne) {
				throw new EspException("Error scrolling through search results", ne);
			}
		}

		return item;
	}

	@Deprecated
	public static IdentityServiceQueryResultItem queryForLdapUserByGloballyUniqueAttribute(String attrName, String attrMatch,
			IdentityServiceConnectionIF connection) throws EspException {
		IdentityServiceQueryResultItem item = null;
		NamingEnumeration jndiResults = null;
		StringBuffer filterBuf = new StringBuffer();
		filterBuf.append("(");
		filterBuf.append(attrName);
		filterBuf.append("=");
		filterBuf.append(attrMatch);
		filterBuf.append(")");
		try {
			// Searches the whole subtree under the connection's default search base with the user
			// attribute list, and wraps any failure in an EspException.
			jndiResults = connection.search(connection.getDesc().getDefaultSearchBase(), filterBuf.toString(),
					USER_RESTRICTED_ATTRS, SearchControls.SUBTREE_SCOPE);
		} catch (Exception searchExc) {
			throw new EspException(searchExc);
		}
		try {
			if ((jndiResults != null)) {

				if (jndiResults.hasMoreElements()) {

                    SearchResult jndiResult = (SearchResult)jndiResults.next();
                    // An entry with an empty name in namespace is treated as not found and only
                    // logged.
                    if(jndiResult != null && jndiResult.getNameInNamespace().length() > 0) {
                        item = createResultItemFromJndiSearchResult(jndiResult);
                    } else {
                        CoreServiceLog.warn("Identity service did not return object with requested filter - oject may not exist.");
                    }

					if (jndiResults.hasMoreElements()) {
						CoreServiceLog.warn("Identity service returned more than one result for filter " +
								filterBuf.toString());
					}

				}
			}
		} catch (NamingException ne) {
			throw new EspException("Error scrolling through search results", ne);
		}
		return item;
	}

	public static Collection<IdentityServiceQueryResultItem> queryForOUChildUserOrGroupItems(
			String ouDN, IdentityServiceConnectionIF connection, boolean shallow) throws EspException {
		// The OU DN is slash-escaped before searching; the shallow flag chooses between direct
		// children and the whole subtree below the OU.
		String jndiEscapedDN = ouDN.replaceAll("/", "\\\\/");
		NamingEnumeration<SearchResult> childResults = queryForOUChildUsersOrGroups(jndiEscapedDN, connection, shallow);
		return convertJndiResultsToItems(childResults);
	}

	public static IdentityServiceQueryResultItem queryForLdapUnknownByDN(String sourceDN,
			IdentityServiceConnectionIF connection) throws EspException {
		IdentityServiceQueryResultItem item = null;
		String jndiEscapedDN = sourceDN.replaceAll("/", "\\\\/");
		// Fetches the entry with the combined attribute list, since its kind is not known until
		// the result comes back.
		NamingEnumeration<SearchResult> jndiResults = fetchLdapUnknownByDN(jndiEscapedDN, connection);
		if (jndiResults != null) {
			try {
				if (jndiResults.hasMoreElements()) {
					item = createResultItemFromJndiSearchResult(jndiResults.next());
					if (jndiResults.hasMoreElements()) {
						CoreServiceLog.warn("Identity service returned more than one result for DN " + sourceDN);
					}
				}
			} catch (NamingException ne) {
				throw new EspException("Error scrolling through search results", ne);
			}
		}

		return item;
	}

	public static Collection<IdentityServiceQueryResultItem> queryForLdapUnknownsBySearchFilter(String searchFilter,
			String searchBase,
			IdentityServiceConnectionIF connection, String[] attrs) throws EspException {
		Collection<IdentityServiceQueryResultItem> items = null;
		// The whole filter is slash-escaped, not just the DN parts, so every "/" in it gets a
		// backslash in front of it.
		String jndiEscapedFilter = searchFilter.replaceAll("/", "\\\\/");
		NamingEnumeration<SearchResult> jndiResults =
				queryForLdapUnknownWithFilter(jndiEscapedFilter, searchBase, connection, attrs);
		if (jndiResults != null) {
			// Returns null when the search gave no enumeration, and otherwise a list that may be
			// empty.
			items = convertJndiResultsToItems(jndiResults);
		}
		return items;
	}

	//
	// ***COMMON ROUTINES***
	//
	public static IdentityServiceQueryResultItem createResultItemFromJndiSearchResult(SearchResult jndiResult)
			throws NamingException {
		IdentityServiceQueryResultItem entry = null;

		if (jndiResult != null) {
			entry = new IdentityServiceQueryResultItem();

			// The DN comes from the entry's full name in the namespace, not from the
			// distinguishedName attribute.
			entry.setDn(jndiResult.getNameInNamespace());

			Attributes jndiAttrs = jndiResult.getAttributes();
			NamingEnumeration jndiAttrIds = jndiAttrs.getIDs();
			// Each value of each attribute becomes one dto Attribute, so a three-valued member
			// attribute adds three entries with the same name. Attributes that are absent or have
			// no values add nothing.
			while ((jndiAttrIds != null) && (jndiAttrIds.hasMoreElements())) {
				String attrId = (String)jndiAttrIds.next();
				Attribute attr = jndiAttrs.get(attrId);
				if (attr == null) {
					continue;
				}
				int numValues = attr.size();
				if (numValues == 0) {
					continue;
				} else {
					for (int valueIndex = 0; valueIndex < numValues; valueIndex++) {
						// The default form of a value is its toString(); objectGUID is the one
						// attribute handled differently below.
						Object ldapValue = attr.get(valueIndex).toString();
						if (attr.getID().equalsIgnoreCase("objectGUID")) {
							// this will decode the objectGUID bytes into hex string, then
							// escape the hex string for backslash-hex-hex format. See the
							// documentation in HexByteString for more info on this.
							Object objValue = attr.get(valueIndex);
							// The cast requires the directory to return objectGUID as a byte
							// array; any other value type makes this line throw
							// ClassCastException.
							byte[] guidBytes = ((byte[])objValue);
							HexByteString hexBytes = new HexByteString(guidBytes);
							ldapValue = hexBytes.getEscapedHexString("\\");
						}

						// ranged member attributes are stored as plain "member" values.
						String translatedAttribute = attrId;
						// An id such as "member;range=0-1499" is stored under plain "member", and
						// the full id is recorded as the current range. When several ranged ids
						// appear, the last one read wins.
						if (attrId.startsWith("member;range")) {
							// we augment entry with the last range returned, so we know where to start pagination from.
							translatedAttribute = "member";
							entry.setCurrentMemberRange(attrId);
						}
						entry.addAttribute(new dalveza.esp.dto.Attribute(translatedAttribute, ldapValue.toString()));
					}
				}
			}
		}
		return entry;
	}

	/**
	 * Used on the later paging passes: values from ids starting with "member;range" are added to
	 * the existing item as plain "member" values, and the range is updated to that id.
	 */
	private static IdentityServiceQueryResultItem addMemberAttributes(IdentityServiceQueryResultItem item,
			SearchResult jndiResult)
			throws  NamingException {
		if (jndiResult != null) {
			Attributes jndiAttrs = jndiResult.getAttributes();
			NamingEnumeration jndiAttrIds = jndiAttrs.getIDs();
			while ((jndiAttrIds != null) && (jndiAttrIds.hasMoreElements())) {
				String attrId = (String)jndiAttrIds.next();
				Attribute attr = jndiAttrs.get(attrId);
				if (attr == null) {
					continue;
				}
				int numValues = attr.size();
				if (numValues == 0) {
					continue;
				} else {
					// Other attributes are skipped here because the first pass already recorded
					// them, so adding them again would repeat values.
					if (attrId.startsWith("member;range")) {
						for (int valueIndex = 0; valueIndex < attr.size(); valueIndex++) {
							item.addAttribute(new dalveza.esp.dto.Attribute("member", attr.get(valueIndex).toString()));
							item.setCurrentMemberRange(attrId);
						}
					}
				}
			}
		}

		return (item);
	}

	/**
	 * The enumeration must not be null, since hasMoreElements is called on it right away. Null
	 * items are left out, and results keep the order the enumeration gives.
	 */
	public static Collection<IdentityServiceQueryResultItem> convertJndiResultsToItems(
			NamingEnumeration<SearchResult> jndiResults) throws EspException {
		Collection<IdentityServiceQueryResultItem> resultItems = new ArrayList<IdentityServiceQueryResultItem>();
		SearchResult jndiResult = null;

		try {
			while (jndiResults.hasMoreElements()) {
				jndiResult = (SearchResult)jndiResults.next();
				IdentityServiceQueryResultItem item = createResultItemFromJndiSearchResult(jndiResult);
				if (item != null) {
					resultItems.add(item);
				}
			}
		} catch (NamingException ne) {
			throw new EspException("Error scrolling through search results", ne);
		}

		return resultItems;
	}

	//
	// ***JNDI CORE***
	//
	private static NamingEnumeration<SearchResult> queryForOUChildUsersOrGroups(String ouDN,
			IdentityServiceConnectionIF connection,
			boolean shallow)
	throws EspException {
		NamingEnumeration<SearchResult> result = null;

		try {
			// Searches for users or groups below the OU, asking for the combined attribute list
			// because either kind may come back.
			result = connection.search(ouDN, USER_OR_GROUP_QUERY, ALL_RESTRICTED_ATTRS,
				shallow ? SearchControls.ONELEVEL_SCOPE : SearchControls.SUBTREE_SCOPE);
		} catch (Exception e) {
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}

		return result;
	}

	/**
	 * Attribute list for OU fetches; it has no member or group attributes, only naming, id, class
	 * and change-time fields.
	 */
	private static final String[] OU_RESTRICTED_ATTRS = {
			"distinguishedName", "objectGUID", "apple-generateduid", "name", "cn", "objectClass",
			"whenChanged", "modifyTimestamp"
	};

	private static NamingEnumeration<SearchResult> queryForLdapOU(String ouDN, IdentityServiceConnectionIF connection)
	throws EspException {
		NamingEnumeration<SearchResult> result = null;

		try {
			result = connection.fetchByDN(ouDN, OU_RESTRICTED_ATTRS, SearchControls.OBJECT_SCOPE);
		} catch (Exception e) {
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}

		return result;
	}

	private static NamingEnumeration<SearchResult> queryForLdapGroup(String groupDN,
			IdentityServiceConnectionIF connection) throws EspException {
		NamingEnumeration<SearchResult> result = null;

		try {
			// Object scope fetches just the named group entry with the group attribute list.
			result = connection.fetchByDN(groupDN, GROUP_RESTRICTED_ATTRS, SearchControls.OBJECT_SCOPE);
		} catch (Exception e) {
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}

		return result;
	}

	private static NamingEnumeration<SearchResult> queryForLdapGroupWithFilter(String filter,
			IdentityServiceConnectionIF connection) throws EspException {
		NamingEnumeration<SearchResult> result = null;

		try {
			// Unlike the DN fetches, this searches the whole subtree under the connection's
			// default search base.
			result = connection.search(connection.getDesc().getDefaultSearchBase(), filter, GROUP_RESTRICTED_ATTRS,
				SearchControls.SUBTREE_SCOPE);
		} catch (Exception e) {
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}

		return result;
	}

	private static NamingEnumeration<SearchResult> queryForLdapUser(String userDN,
			IdentityServiceConnectionIF connection) throws EspException {
		NamingEnumeration<SearchResult> result = null;

		try {
			// Object scope fetches only the named user entry, with the user attribute list.
			result = connection.fetchByDN(userDN, USER_RESTRICTED_ATTRS, SearchControls.OBJECT_SCOPE);
		} catch (Exception e) {
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}

		return result;
	}

	private static NamingEnumeration<SearchResult> fetchLdapUnknownByDN(String unknownDN,
			IdentityServiceConnectionIF connection) throws EspException {
		NamingEnumeration<SearchResult> result = null;

		try {
			// The combined list is requested because the caller does not know whether the DN names
			// a user, a group or something else.
			result = connection.fetchByDN(unknownDN, ALL_RESTRICTED_ATTRS, SearchControls.OBJECT_SCOPE);
		} catch (Exception e) {
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}

		return result;
	}

	//
	// subtree search below searchBase with the given filter and attributes
	//
	private static NamingEnumeration<SearchResult> queryForLdapUnknownWithFilter(String filter, String searchBase,
			IdentityServiceConnectionIF connection, String[] attrs) throws EspException {
		NamingEnumeration<SearchResult> result = null;

		try {
			// The caller supplies the attribute list, which lets the paging loop pass in its
			// ranged "member" request.
			result = connection.search(searchBase, filter, attrs, SearchControls.SUBTREE_SCOPE);
		} catch (Exception e) {
			throw new EspException(IDENTITY_SERVICE_QUERY_EXCEPTION_STRING, e);
		}

		return result;
	}
}
