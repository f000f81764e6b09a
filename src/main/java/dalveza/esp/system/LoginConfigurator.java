/*
 * Builds the JAAS login-config.xml that JBoss reads, defining a required Kerberos login module for
 * the com.sun.security.jgss.accept policy. createLoginConfig chooses one of two templates. With a
 * keytab, it fills in the service principal and a keytab path under server.home, and turns on
 * keytab use, the ticket cache and no prompting. Without a keytab, it fills in only the principal
 * and turns those options off. The result overwrites the file at a path built from jboss.home when
 * the class loads.
 */
package dalveza.esp.system;

import dalveza.esp.preferences.PreferencesManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

/**
 * Populates the on-disk XML configuration file JBoss uses to
 * get this application's login configuration information.
 * It basically only needs to know the "service principal name" (SPN)
 * and whether to expect the key tab file itself, in which case
 * it references that file as well.
 */
public class LoginConfigurator {

  /**
   * This must stay declared above LOGINCONFIG_FILE: static fields initialize in textual order, and
   * that constant calls this manager during class initialization.
   */
  private static PreferencesManager preferencesManager = new PreferencesManager();

  /**
   * This is the full template with the JBoss explanatory comment block; createLoginConfig builds
   * its output from the two shorter public templates instead.
   */
  private static final String LOGIN_CONFIG_XML_TEMPLATE =
      "<?xml version=\"1.0\"?>\n" +
      "<!DOCTYPE policy PUBLIC\n" +
      "   \"-//JBoss//DTD JBOSS Security Config 3.0//EN\"\n" +
      "   \"http://www.jboss.org/j2ee/dtd/security_config.dtd\">\n" +
      "<!-- The XML based JAAS login configuration read by the\n" +
      "org.jboss.security.auth.login.XMLLoginConfig mbean. Add\n" +
      "an application-policy element for each security domain.\n" +
      "\n" +
      "The outline of the application-policy is:\n" +
      "<application-policy name=\"security-domain-name\">\n" +
      "  <authentication>\n" +
      "    <login-module code=\"login.module1.class.name\" flag=\"control_flag\">\n" +
      "      <module-option name = \"option1-name\">option1-value</module-option>\n" +
      "      <module-option name = \"option2-name\">option2-value</module-option>\n" +
      "      ...\n" +
      "    </login-module>\n" +
      "\n" +
      "    <login-module code=\"login.module2.class.name\" flag=\"control_flag\">\n" +
      "      ...\n" +
      "    </login-module>\n" +
      "    ...\n" +
      "  </authentication>\n" +
      "</application-policy>\n" +
      "\n" +
      "$Revision: #1 $\n" +
      "-->\n" +
      "\n" +
      "<policy>\n" +
      "\t<!-- BEGIN KRB5 POLICY -->\n" +
      "\t<application-policy name = \"com.sun.security.jgss.accept\">\n" +
      "\t\t<authentication>\n" +
      "\t\t\t<login-module code=\"com.sun.security.auth.module.Krb5LoginModule\"\n" +
      "\t\t\t\tflag=\"required\">\n" +
      "\t\t\t\t<module-option name=\"principal\">REPLACE_WITH_UTS_SPN</module-option> \n" +
      "\t\t\t\t<module-option name=\"keyTab\">REPLACE_WITH_KEYTAB_PATH</module-option> \n" +
      "\t\t\t\t<module-option name=\"useKeyTab\">true</module-option>\n" +
      "\t\t\t\t<module-option name=\"useTicketCache\">true</module-option> \n" +
      "\t\t\t\t<module-option name=\"doNotPrompt\">true</module-option>\n" +
      "\t\t\t\t<module-option name=\"storeKey\">true</module-option> \n" +
      "\t\t\t\t<module-option name=\"refreshKrb5Config\">true</module-option>\n" +
      "\t\t\t</login-module>\n" +
      "\t\t</authentication>\n" +
      "\t</application-policy>\n" +
      "\t<!-- END KRB5 POLICY -->\n" +
      "</policy>\n";
  /**
   * Keytab variant: both placeholders get replaced, and useKeyTab, useTicketCache and doNotPrompt
   * are true, so the module logs in from the keytab without prompting.
   */
  public static final String LOGIN_CONFIG_KEYTAB_XML_TEMPLATE =
      "<?xml version=\"1.0\"?>\n" +
      "<!DOCTYPE policy PUBLIC\n" +
      "   \"-//JBoss//DTD JBOSS Security Config 3.0//EN\"\n" +
      "   \"http://www.jboss.org/j2ee/dtd/security_config.dtd\">\n" +
      "\n" +
      "<policy>\n" +
      "\t<!-- BEGIN KRB5 POLICY -->\n" +
      "\t<application-policy name = \"com.sun.security.jgss.accept\">\n" +
      "\t\t<authentication>\n" +
      "\t\t\t<login-module code=\"com.sun.security.auth.module.Krb5LoginModule\"\n" +
      "\t\t\t\tflag=\"required\">\n" +
      "\t\t\t\t<module-option name=\"principal\">REPLACE_WITH_UTS_SPN</module-option> \n" +
      "\t\t\t\t<module-option name=\"keyTab\">REPLACE_WITH_KEYTAB_PATH</module-option> \n" +
      "\t\t\t\t<module-option name=\"useKeyTab\">true</module-option>\n" +
      "\t\t\t\t<module-option name=\"useTicketCache\">true</module-option> \n" +
      "\t\t\t\t<module-option name=\"doNotPrompt\">true</module-option>\n" +
      "\t\t\t\t<module-option name=\"storeKey\">true</module-option> \n" +
      "\t\t\t\t<module-option name=\"refreshKrb5Config\">true</module-option>\n" +
      "\t\t\t</login-module>\n" +
      "\t\t</authentication>\n" +
      "\t</application-policy>\n" +
      "\t<!-- END KRB5 POLICY -->\n" +
      "</policy>\n";
  /**
   * Principal-only variant: it has no keyTab option, so only the principal placeholder exists, and
   * useKeyTab, useTicketCache and doNotPrompt are false.
   */
  public static final String LOGIN_CONFIG_SPN_XML_TEMPLATE =
      "<?xml version=\"1.0\"?>\n" +
      "<!DOCTYPE policy PUBLIC\n" +
      "   \"-//JBoss//DTD JBOSS Security Config 3.0//EN\"\n" +
      "   \"http://www.jboss.org/j2ee/dtd/security_config.dtd\">\n" +
      "\n" +
      "<policy>\n" +
      "\t<!-- BEGIN KRB5 POLICY -->\n" +
      "\t<application-policy name = \"com.sun.security.jgss.accept\">\n" +
      "\t\t<authentication>\n" +
      "\t\t\t<login-module code=\"com.sun.security.auth.module.Krb5LoginModule\"\n" +
      "\t\t\t\tflag=\"required\">\n" +
      "\t\t\t\t<module-option name=\"principal\">REPLACE_WITH_UTS_SPN</module-option> \n" +
      "\t\t\t\t<module-option name=\"useKeyTab\">false</module-option>\n" +
      "\t\t\t\t<module-option name=\"useTicketCache\">false</module-option> \n" +
      "\t\t\t\t<module-option name=\"doNotPrompt\">false</module-option>\n" +
      "\t\t\t\t<module-option name=\"storeKey\">true</module-option> \n" +
      "\t\t\t\t<module-option name=\"refreshKrb5Config\">true</module-option>\n" +
      "\t\t\t</login-module>\n" +
      "\t\t</authentication>\n" +
      "\t</application-policy>\n" +
      "\t<!-- END KRB5 POLICY -->\n" +
      "</policy>\n";
  /**
   * replaceAll uses these tokens as regex patterns; they contain only letters and underscores, so
   * they match literally.
   */
  private static final String SERVICE_PRINCIPAL_REPLACE_TOKEN = "REPLACE_WITH_UTS_SPN";
  private static final String KEYTAB_PATH_REPLACE_TOKEN = "REPLACE_WITH_KEYTAB_PATH";
  /**
   * The path is resolved once when the class initializes, so a later change to jboss.home does not
   * change this constant.
   */
  public static final String LOGINCONFIG_FILE = preferencesManager.getDefaultPreference("jboss.home") + File.separator + "server" + File.separator + "default" + File.separator + "conf" + File.separator + "login-config.xml";

  /**
   * @param serverSPN String of the desired service principal name.
   * @param useKeytab Whether the keytab file is also expected
   */
  public static void createLoginConfig(String serverSPN, boolean useKeytab)
      throws ConfigException {
    String loginConfigXML = null;
    if (useKeytab) {
      // serverSPN is used as a replaceAll replacement string, in which backslash and dollar sign
      // are special; a plain principal such as HTTP/host@REALM passes through unchanged.
      loginConfigXML = LOGIN_CONFIG_KEYTAB_XML_TEMPLATE.replaceAll(SERVICE_PRINCIPAL_REPLACE_TOKEN, serverSPN);
      String keytabPath = preferencesManager.getDefaultPreference("server.home") + File.separator + "data" + File.separator + "sso" + File.separator + "universaltype.keytab";
      System.out.println("keytabPath: \"" + keytabPath + "\"");
      if (keytabPath.contains(":\\")) { // escape Windows backslashes so replaceAll keeps them
        keytabPath = keytabPath.replace("\\", "\\\\");
      }
      loginConfigXML = loginConfigXML.replaceAll(KEYTAB_PATH_REPLACE_TOKEN, keytabPath);
    } else {
      loginConfigXML = LOGIN_CONFIG_SPN_XML_TEMPLATE.replaceAll(SERVICE_PRINCIPAL_REPLACE_TOKEN, serverSPN);
    }

    try {
      // FileWriter truncates any existing file and writes with the platform default charset.
      BufferedWriter out = new BufferedWriter(new FileWriter(LOGINCONFIG_FILE));
      out.write(loginConfigXML);
      // Closing the writer flushes the buffer, so the XML is only fully written after this call.
      out.close();
    } catch (Throwable e) {
      throw new ConfigException(e.getMessage(), e);
    }
  }


}
