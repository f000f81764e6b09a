package dalveza.esp.core.manager;

import dalveza.esp.db.exception.IllegalQuerySyntaxException;
import dalveza.esp.dto.Attribute;

/**
 * Parses the transaction options for <code>getChangesSince</code>.  Clients
 * should construct objects of this class if they wish to modify the
 * transaction options.
 */
public class ChangelistTransactionOptions
{
    public static final String CHANGENUMBER_KEY = "changeNumber";
    public static final String LAST_N_CHANGES_KEY = "lastNChanges";

    /**
     * null means the option was not given.
     */
    private Integer pivotLastNChanges;
    private Integer pivotChangeNumber;

    /**
     * Constructs an empty set of transactions options.
     *
     */
    public ChangelistTransactionOptions()
    {
    }

    /**
     * Constructs a set of transaction options from an array of transaction
     * attributes.
     *
     * @param options an array of transaction attributes
     * @throws IllegalQuerySyntaxException if the options array is null, contains
     *      a null option, attribute name or value, or an illegal changeNumber or
     *      lastNChanges value
     */
    public ChangelistTransactionOptions(Attribute[] options)
        throws IllegalQuerySyntaxException
    {
        setTransactionOptions(options);
    }

    /**
     * Parses the transaction options and attributes in <code>options</code>.
     *
     * @param options an array of transaction attributes
     * @throws IllegalQuerySyntaxException if the options array is null, contains
     *      a null option, attribute name or value, or an illegal changeNumber or
     *      lastNChanges value
     */
    public void setTransactionOptions(Attribute[] options)
        throws IllegalQuerySyntaxException
    {
        if(options == null)
        {
            throw new IllegalQuerySyntaxException();
        }
        // Unknown option names are ignored, and a repeated key keeps the last value. Fields are
        // not reset, so a second call keeps values it does not overwrite, and options parsed
        // before an error stay set.
        for(int i = 0; i < options.length; i++)
        {
            Attribute option = options[i];
            if(option == null || option.getName()==null  || option.getValue() == null)
            {
                throw new IllegalQuerySyntaxException();
            }
            if(option.getName().equals(CHANGENUMBER_KEY))
            {
                try
                {
                    // Any int is accepted, negatives included.
                    pivotChangeNumber = new Integer(Integer.parseInt(option.getValue()));
                }
                catch(NumberFormatException e)
                {
                    throw new IllegalQuerySyntaxException("Could not parse " + CHANGENUMBER_KEY + ".");
                }
            }
            else if(option.getName().equals(LAST_N_CHANGES_KEY))
            {
                try
                {
                    Integer parsedValue = new Integer(Integer.parseInt(option.getValue()));
                    // Zero is allowed. This exception is not a NumberFormatException, so it passes
                    // the catch below unchanged.
                    if(parsedValue.intValue() < 0)
                    {
                        throw new IllegalQuerySyntaxException("Negative " + LAST_N_CHANGES_KEY + " value.");
                    }
                    pivotLastNChanges = parsedValue;
                }
                catch (NumberFormatException e)
                {
                    throw new IllegalQuerySyntaxException("Could not parse " + LAST_N_CHANGES_KEY + ".");
                }
            }
        }
        // Runs after all options are parsed, so changeNumber wins whatever order the options came
        // in.
        enforceOptionPrecedence();
    }

    /**
     * Ensures that only one retrieval strategy option remains set.  The
     * CHANGENUMBER_KEY option takes precedence over LAST_N_CHANGES_KEY: if a
     * change number is set, the last <i>n</i> changes value is cleared,
     * regardless of the order in which the options were specified.
     */
    private void enforceOptionPrecedence()
    {
        // removing lower priority options when there are options of higher
        // priority
        //
        if(getPivotChangeNumber() != null)
        {
            setPivotLastNChanges(null);
        }
    }

    /**
     * Returns the last <i>n</i> modifications to be returned.
     *
     * @return the last <i>n</i> modifications to be returned
     */
    public Integer getPivotLastNChanges()
    {
        return pivotLastNChanges;
    }

	/**
     * Sets the last <i>n</i> modifications to be returned.
	 *
	 * @param lastNChanges the new last <i>n</i> modifications to be returned
	 */
	public void setPivotLastNChanges(Integer lastNChanges)
    {
		// The setters skip the precedence rule, so both values can be set this way.
		pivotLastNChanges = lastNChanges;
	}

    /**
     * Returns the starting change number in the list of modifications to be
     * returned.
     *
     * @return the starting change number in the list of modifications to be
     *      returned
     */
    public Integer getPivotChangeNumber()
    {
        return pivotChangeNumber;
    }

	/**
     * Sets the starting change number in the list of modifications to be
     * returned.
	 *
	 * @param sinceChangeNumber the new starting change number in the list of
     *      modifications to be returned
	 */
	public void setPivotChangeNumber(Integer sinceChangeNumber)
    {
		pivotChangeNumber = sinceChangeNumber;
	}

    /**
     * Returns a String description of the transaction options.  e.g.
     *
     * ChangelistTransactionOptions <changeNumber=7185>
     *
     *
     * @return a String description of the transaction options
     */
    @Override
    public String toString()
    {
        // With both set through the setters this gives "ChangelistTransactionOptions
        // <changeNumber=5><lastNChanges=3>"; with neither, just the prefix and a trailing space.
        StringBuffer sb = new StringBuffer("ChangelistTransactionOptions ");
        if(getPivotChangeNumber() != null)
        {
            sb.append("<" + CHANGENUMBER_KEY + "=" + getPivotChangeNumber() + ">");
        }
        if(getPivotLastNChanges() != null)
        {
            sb.append("<" + LAST_N_CHANGES_KEY + "=" + getPivotLastNChanges() + ">");
        }
        return sb.toString();
    }
}
