/*
 * Holds the literal action strings "add" and "delete" as shared constants.
 */
package dalveza.font.api;

public class ApiConstants
{
  public static final String MODIFY_FONT_LICENSE_ADD = "add";
  public static final String MODIFY_FONT_LICENSE_DELETE = "delete";

}
