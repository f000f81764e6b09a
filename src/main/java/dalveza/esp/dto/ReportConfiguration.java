/*
 * Bundles a report's type identifier, localized title, time label and language with its ordered
 * lists of constraints and columns, and offers first-match lookups over those lists. Both lists
 * are held by reference and may be null; each lookup and toString treats a null list as empty.
 * setLanguage rewrites "us" to "en" as it stores the value.
 */
package dalveza.esp.dto;

import java.util.List;

public class ReportConfiguration extends DTO {
	private static final long serialVersionUID = 1L;
	
	String typeIdentifier;
	String localizedTitle;
	String localizedTimeLabel;
	String language;

	List<ReportConstraint> constraints;
	List<ReportColumn> columns;

	public ReportConfiguration() {}
	
	public String getTypeIdentifier() {
		return typeIdentifier;
	}
	
	public void setTypeIdentifier(String typeIdentifier) {
		this.typeIdentifier = typeIdentifier;
	}
	
	public String getLocalizedTitle() {
		return localizedTitle;
	}
	
	public void setLocalizedTitle(String localizedTitle) {
		this.localizedTitle = localizedTitle;
	}
	
	public String getLocalizedTimeLabel() {
		return localizedTimeLabel;
	}
	
	public void setLocalizedTimeLabel(String localizedTimeLabel) {
		this.localizedTimeLabel = localizedTimeLabel;
	}

	public String getLanguage() {
		return language;
	}

	/**
	 * If the language is "us" (ignoring case) it is stored as "en".
	 */
	public void setLanguage(String language) {
		// A null language is stored as null; values such as "en-US" are kept unchanged, because
		// only a whole-string case-insensitive "us" matches.
		if (null != language && language.equalsIgnoreCase("us")) {
			language = "en";
		}
		this.language = language;
	}
	
	public List<ReportConstraint> getConstraints() {
		return this.constraints;
	}

	public ReportConstraint getFirstConstraintWithTypeId(String constraintTypeId) {
		ReportConstraint theConstraint = null;
		// The null check comes first, so a null id throws even when the constraint list is null or
		// empty.
		if ( null == constraintTypeId ) {
			throw new IllegalArgumentException("constraintTypeId is null");
		}
		if ( null != constraints ) {
			for ( ReportConstraint rc : constraints ) {
				// Constraints whose type id is null are skipped; the first case-insensitive match
				// in list order wins, and null is returned when none matches.
				if ( null != rc.getTypeIdentifier() && rc.getTypeIdentifier().equalsIgnoreCase( constraintTypeId ) ) {
					theConstraint = rc;
					break;
				}
			}
		}
		return theConstraint;
	}

	public void setConstraints(List<ReportConstraint> constraints) {
		this.constraints = constraints;
	}

	public List<ReportColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<ReportColumn> columns) {
		this.columns = columns;
	}

	public ReportColumn findFirstColumnWithSortOption() {
		ReportColumn theColumn = null;
		if ( null != columns ) {
			for ( ReportColumn rc : columns ) {
				// Null and 0 sorts are both skipped; with sorts [null, 0, -1, 1] the third column
				// is returned.
				if ( null != rc.getSort() && rc.getSort() != ReportColumn.SORT_UNDEFINED ) {
					theColumn = rc;
					break;
				}
			}
		}
		return theColumn;
	}		

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("ReportConfiguration");
		
		sb.append("\n- typeIdentifier: ");
		sb.append(this.getTypeIdentifier());
		
		sb.append("\n- language: ");
		sb.append(this.getLanguage());
		
		sb.append("\n- localizedTitle: ");
		sb.append(this.getLocalizedTitle());

		sb.append("\n- localizedTimeLabel: ");
		sb.append(this.getLocalizedTimeLabel());

		// A null list prints only its heading; each column entry supplies its own trailing
		// newline.
		sb.append("\n- constraints:\n");
		if ( null != this.constraints ) {
			for ( ReportConstraint repconst : this.constraints ) {
				sb.append(repconst.toString());
			}
		}
		
		sb.append("- columns:\n");
		if ( null != this.columns ) {
			for ( ReportColumn repcol : this.columns ) {
				sb.append(repcol.toString());
			}
		}

		return sb.toString();
	}
}
