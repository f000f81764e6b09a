package dalveza.font.domain;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants of the font product: the values of font.license.enforcementMode
 * and the categories of the activity report.
 */
public class FontConstants {

    /** A font whose licensed seats are all in use cannot be used. */
    public static final Integer FONT_LICENSE_ENFORCEMENTMODE_STRICT = Integer.valueOf(1);

    /** Use beyond the licensed seats is allowed and only reported; the default mode. */
    public static final Integer FONT_LICENSE_ENFORCEMENTMODE_NOTIFYONLY = Integer.valueOf(0);

    private static final Set<String> ACTIVITY_CATEGORIES = new HashSet<String>();
    static {
        ACTIVITY_CATEGORIES.add("uts.activity.font-add-delete");
        ACTIVITY_CATEGORIES.add("uts.activity.compliance-notifications");
        ACTIVITY_CATEGORIES.add("uts.activity.workgroup-font-change");
    }

    /**
     * @return every category of font.usage-history events the activity report can be constrained to
     */
    public static Set<String> getActivityCategorySet() {
        return Collections.unmodifiableSet(ACTIVITY_CATEGORIES);
    }

}
