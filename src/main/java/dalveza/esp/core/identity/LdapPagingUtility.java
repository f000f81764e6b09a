/*
 * Tracks the pages of a ranged LDAP member query in one growing list. The constructor seeds page 0
 * covering rows 0 to 1499. Each getNextPage call parses the range string returned by the server
 * and appends the following page. The last list entry is always treated as the current page.
 */
package dalveza.esp.core.identity;

import java.util.ArrayList;
import java.util.List;

public final class LdapPagingUtility {

	private List<LdapPage> pages;
	
	private static final Integer LDAPQUERYMAX = 1499;	

	public LdapPagingUtility() {
		this.pages = initializePages();
	}

	public List<LdapPage> getPages() {
		return pages;
	}

	public Integer getPageCount() {
		return getPages().size();
	}

	public void setPages(List<LdapPage> pages) {
		this.pages = pages;
	}	
	
	public LdapPage getCurrentPage() {
		// Reads the last entry, so an empty list set through setPages makes this throw
		// IndexOutOfBoundsException.
		return pages.get(getPageCount()-1);
	}
	
	private List<LdapPage> initializePages() {
		List<LdapPage> pages = new ArrayList<LdapPage>();
		LdapPage firstPage = new LdapPage(0, 0, LDAPQUERYMAX);
		pages.add(firstPage);
		return pages;
	}

	public Boolean getNextPage(String memberRange) {
		String[] members = memberRange.split("=");
		if (members.length != 2) {
			throw new IllegalArgumentException("Member range must be in " +
				"the format 'member;range=n-m'. Did not find two strings on either " +
				"side of a '='.");
		}
		String[] values = members[1].split("-");
		if (values.length != 2) {
			throw new IllegalArgumentException("Range must be in " +
				"the format 'n-m'. Did not find two strings on either " +
				"side of a '-'.");
		}
		String endOfRange = values[1];
		// A "*" end marks the final range, so nothing is added and the caller stops paging.
		if (endOfRange.equals("*")) {
			return false;
		} else {
			Integer pCount = getPageCount() + 1;
			// For "member;range=0-1499" with one page held, this gives start 1500, end 2999 and
			// page number 2. A non-numeric end throws NumberFormatException.
			Integer start = Integer.valueOf(endOfRange.trim()) + 1;
			Integer end = start + LDAPQUERYMAX;
			LdapPage nextPage = new LdapPage(pCount, start, end);
			pages.add(nextPage);
			return true;
		}		
	}

	private Boolean areThereMorePages(Integer members) {
		Integer remainder = members % (LDAPQUERYMAX + 1);
		if (remainder == 0) {
			return true;
		} else {
			return false;
		}
	}	
	
}
