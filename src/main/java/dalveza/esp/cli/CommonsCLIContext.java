package dalveza.esp.cli;

import dalveza.esp.cli.config.CLIConfigurator;

import java.util.Map;

import org.apache.commons.chain.impl.ContextBase;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;

/**
 * This is a Context subclass for passing Apache Commons CLI objects around
 * with the commons-chain framework.
 *
 * You can add command line options and values with CommandLine put method.  Then
 * they'll be accessable via the traditional context "get" method.
 *
 * Callers and subclasses can add more data/variables from login cookies etc
 * with a simple put method.  They'll then be available to other commands via 
 * the get method the same way.
 *
 */

public class CommonsCLIContext extends ContextBase {
    /**
	 * 	Version ID for the serialization process.  Change it when you 
	 *  change the class format.
	 */
    private static final long serialVersionUID = 1L;

    /**
	 *  Key used to hold the CommandLine object in the ESP command chain Context.
	 */
    public static final String COMMAND_LINE_KEY = "dalveza.esp.cli.command-line";
    
    /**
     * The name of the "verbose" option.
     */
    public static final String VERBOSE = "verbose";
    
    /**
     * The name of the "force" option.
     */
    public static final String FORCE = "force";

    /** 
	 * The key used in the Context for the generated cli output map
	 */
    public static final String RESULT_MESSAGE_MAP_KEY = "dalveza.esp.cli.result-map";
    
    /*
     * Fields
     */
    String[] args;


    /*
     * Public methods
     */

    public String[] getArgs() {
        return args;
    }

    /**
     * The caller's array is kept, not copied, so the lowercasing below also changes the array the
     * caller passed in.
     */
    public CommonsCLIContext(String[] args) {
        this.args = args;

        // Lower case any options on the CLI to make them easier to compare
        for (int argIndex = 0; argIndex < this.args.length; argIndex++) {
            // Only tokens starting with "-" are lowercased, so option names like "--Verbose"
            // become "--verbose". A value token that starts with "-" is lowercased too.
            if (this.args[argIndex].startsWith("-")) {
                this.args[argIndex] = this.args[argIndex].toLowerCase();
            }
        }

        // The args are parsed against the option set from CLIConfigurator.
        CommandLineParser parser = new GnuParser();
        CommandLine line = null;
        try {
            line = parser.parse(CLIConfigurator.getCLIConfiguration().getOptions(), this.args);
        }
        catch (ParseException pe) {
            // If it can't parse the args, just whine and bomb.
            System.err.println("Parsing failed.  Reason: " + pe.getMessage());
            // The process exits on a bad command line, so a constructed context always holds a
            // parsed CommandLine.
            System.exit(1);
        }

        // This must be stored before the loop below, because getCommandLineOptions reads it back
        // from the context.
        put(COMMAND_LINE_KEY, line);

        // Put all the parsed CLI options in the context too.
        for (Option o : getCommandLineOptions()) {
            // Each entry is keyed by the option's short name; an option that takes no argument
            // stores its (null) value.
            put(o.getOpt(), o.getValue());
        }
    }

    /**
     * A convenience method for getting the "--verbose" option from the
     * command line.
     */
    public boolean verbose() {
        // This is true only when the stored value is the text "true" in any case. A missing
        // option, or one given without a value, gives false.
        return Boolean.parseBoolean((String)get(VERBOSE));
    }
    
    /**
     * A convenience method for testing if the flag "--force" is present.
     */
    public boolean force() {
        // Only presence counts here; any value given with "force" is ignored.
        return containsOption(FORCE);
    }

    /**
     * This method will get the native CommandLine object from the context
     * for use by other calling classes.  Command chains should use it to pull
     * the options, switches, and other command-line arguments.
     */
    private CommandLine getCommandLine() {
        // This returns null when COMMAND_LINE_KEY is absent from the context.
        Object o = get(COMMAND_LINE_KEY);

        // It might not be in there for some contexts, so cope gracefully.
        // Caller should always first run Context.containsKey(COMMAND_LINE_KEY)
        // to check if this is safe.
        if (null != o) {
            return (CommandLine)o;
        }
        else {
            return null;
        }
    }

    /**
     * Tells the caller whether the command-line options have the specified
     * option in them.  Options without an argument are usually "flags".
     * 
     * @param optionName The name of the option to check (e.g "flag" to test
     * for the "-flag" or "--flag" in the CLI arguments).
     * @return TRUE if the flag is present in the command-line, FALSE if not.
     */
    public boolean containsOption(String optionName) {
        if (null == optionName) {
            return false;
        }

        // The constructor always stores a CommandLine, so this is non-null unless that key was
        // later removed.
        Option[] options = getCommandLineOptions();
        for (Option o : options) {
            // The match is exact and case-sensitive, so pass the lowercase short option name.
            if (o.getOpt().equals(optionName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the list of options from the command-line for external use.  
     * @return The list of options or NULL if there were none.
     */
    public Option[] getCommandLineOptions() {
        CommandLine cl = getCommandLine();

        if (null != cl) {
            return cl.getOptions();
        }
        else {
            return null;
        }
    }

    /**
     * Returns the final results from the chain execution.  Commands will put
     * the key/value messages for successful commands in (e.g. "group":"groupguid")
     */
    public Map getResultMap() {
        // This is null until setResultMessageMap has been called.
        return (Map) get(RESULT_MESSAGE_MAP_KEY);
    }

    /**
     * A convenience method that lets the commands slap a resulting message Map
     * into the Context.  It's just a simple top-level key/value list.  
     *
     * What this means is the commands should use keys like "group" and "user"
     * depending on what type of data/operation they were functionally acting on.  
     * The values will be the UUID of the resulting entity.
     * 
     * @param m A Map containing a series of name/value pairs with the string of where
     * the commands get data and what resulted (e.g "group":"GUID for group").
     */
    public void setResultMessageMap(Map m) {
        // Any earlier result map is replaced, not merged.
        put(RESULT_MESSAGE_MAP_KEY, m);
    }    
    

}
