/*
 * Holds one page of a ranged LDAP query: its page number and its start and end row numbers, all
 * boxed Integers that may be replaced through the setters.
 */
package dalveza.esp.core.identity;

/**
 * The page number and the start and end row numbers of one page 
 * of a ranged LDAP query.
 *
 */
public class LdapPage {

	private Integer pageNumber;
	private Integer startingRowNumber;
	private Integer endingRowNumber;

	public LdapPage(Integer pNum, Integer start, Integer end) {
		this.pageNumber = pNum;
		this.startingRowNumber = start;
		this.endingRowNumber = end;
		
	}

	public Integer getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(Integer pageNumber) {
		this.pageNumber = pageNumber;
	}

	public Integer getStartingRowNumber() {
		return startingRowNumber;
	}

	public void setStartingRowNumber(Integer startingRowNumber) {
		this.startingRowNumber = startingRowNumber;
	}

	public Integer getEndingRowNumber() {
		return endingRowNumber;
	}

	public void setEndingRowNumber(Integer endingRowNumber) {
		this.endingRowNumber = endingRowNumber;
	}
	
	@Override
	public String toString() {
		// Renders only the row span, so the first page made by LdapPagingUtility prints as
		// "0-1499" and the page number is left out.
		return startingRowNumber + "-" + endingRowNumber;
	}
	
}
