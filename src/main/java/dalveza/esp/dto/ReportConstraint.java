/*
 * Holds one report constraint as a type identifier plus two lists, the raw values and their
 * display forms. The setters keep the caller's list objects rather than copies, and toString
 * renders all three fields on one indented line.
 */
package dalveza.esp.dto;

import java.util.List;

/**
 * A constraint of a report configuration: its type (e.g. "uts.date-start") and
 * its values, with the values as displayed in the report.
 */
public class ReportConstraint extends DTO {
    private static final long serialVersionUID = 1L;

    String typeIdentifier;
    List<String> values;
    List<String> displayValues;

    public ReportConstraint() {}

    public String getTypeIdentifier() {
        return typeIdentifier;
    }

    public void setTypeIdentifier(String typeIdentifier) {
        this.typeIdentifier = typeIdentifier;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public List<String> getDisplayValues() {
        return displayValues;
    }

    public void setDisplayValues(List<String> displayValues) {
        this.displayValues = displayValues;
    }

    /**
     * Null fields print as "null" and lists use their own toString, so type "uts.date-start" with
     * values [a] and display values [A] gives "  ReportConstraint (uts.date-start, [a], [A])"
     * followed by a newline.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("  ReportConstraint (");
        sb.append(this.getTypeIdentifier());
        sb.append(", ");
        sb.append(this.getValues());
        sb.append(", ");
        sb.append(this.getDisplayValues());
        sb.append(")\n");
        return sb.toString();
    }
}
