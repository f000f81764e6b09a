/*
 * Reads one subcommand from the arguments, checks its exact argument count, and forwards it to the
 * matching PreferencesManager method on the product's default preferences node. A wrong count or
 * an unknown word prints the usage and exits.
 */
package dalveza.esp.preferences;

import java.util.Map;

/**
 * Command line tool to add, list and delete the product's default preferences.
 */
public class EspPrefsTool
{
    public static final String USAGE = "Usage: java -jar esprefs.jar [add key value] | [get] | [delete key]";
    
    public EspPrefsTool()
    {

    }

    public static void main(String[] args)
    {
        // die exits the JVM, so control never falls through to the branches below after a failed
        // check.
        if(args == null || args.length < 1)
            die();
        
        // Subcommand names are case-sensitive; for example, 'add k v' has length 3 and passes,
        // while 'add k' exits with the usage.
        if(args[0].equals("add"))
        {
            if(args.length != 3)
                die();
            EspPrefsTool tool = new EspPrefsTool();
            tool.add(args[1], args[2]);
        }
        else if(args[0].equals("get"))
        {
            if(args.length != 1)
                die();
            EspPrefsTool tool = new EspPrefsTool();
            tool.get();
        }
        else if(args[0].equals("delete"))
        {
            if(args.length != 2)
                die();
            EspPrefsTool tool = new EspPrefsTool();
            tool.delete(args[1]);
        }
        else
            die();
    }

    /**
     * Prints the usage and exits with status 1.
     */
    public static void die()
    {
        System.out.println(USAGE);
        System.exit(1);
    }
    
    public void add(String key, String value)
    {
        PreferencesManager prefsMgr = new PreferencesManager();
        prefsMgr.addDefaultPreference(key, value);
    }
    
    public void get()
    {
        PreferencesManager prefsMgr = new PreferencesManager();
        Map<String, String> prefs = prefsMgr.getDefaultPreferences();
        // Prints the map's toString form, e.g. {k1=v1, k2=v2}; entry order follows HashMap
        // iteration, not insertion order.
        System.out.println(prefs);
    }
    
    public void delete(String key)
    {
        PreferencesManager prefsMgr = new PreferencesManager();
        prefsMgr.removeDefaultPreference(key);
    }
}
