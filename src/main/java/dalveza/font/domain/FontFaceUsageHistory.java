/*
 * Carries one usage history entry in a mutable bean. It holds font face identifiers (guid,
 * PostScript name, fontFaceFontSenseId, version), the user and machine details (user name, machine
 * IP, machine ID) and an event type string. Compared with FontFaceUsage it has no usage id and no
 * face type but adds fontUsageEventType. Accessors store and return values directly with no
 * checks, and equality is by identity because equals is not overridden.
 */
package dalveza.font.domain;

/**
 * This class represents a font face usage history record.
 *
 */
public class FontFaceUsageHistory {
    
    /**
     * Every field is a String, so each one starts as null until its setter is called.
     */
    private String fontFaceGuid;
    private String fontFacePostScriptName;
    private String fontFaceFontSenseId;
    private String fontFaceFontVersion;
    private String fontUsageUserName;
    /**
     * Kept as text like the other fields, and no address format is checked.
     */
    private String fontUsageMachineIp;
    private String fontUsageMachineId;
    /**
     * A plain String with no fixed set of values enforced here, so any text, including null, is
     * accepted.
     */
    private String fontUsageEventType;



    public String getFontFaceGuid() {
        return fontFaceGuid;
    }

    public void setFontFaceGuid(String fontFaceGuid) {
        this.fontFaceGuid = fontFaceGuid;
    }


        public String getFontFacePostScriptName() {
            return fontFacePostScriptName;
        }

        public void setFontFacePostScriptName(String fontFacePostScriptName) {
            this.fontFacePostScriptName = fontFacePostScriptName;
        }

        

                public String getFontFaceFontSenseId() {
                return fontFaceFontSenseId;
            }

            public void setFontFaceFontSenseId( String fontFaceFontSenseId) {
                this.fontFaceFontSenseId = fontFaceFontSenseId;
            }
        public String getFontFaceFontVersion() {
            return fontFaceFontVersion;
        }

        public void setFontFaceFontVersion(String fontFaceFontVersion) {
            this.fontFaceFontVersion = fontFaceFontVersion;
        }
            
            

            public String getFontUsageUserName() {
                return fontUsageUserName;
            }

            public void setFontUsageUserName(String fontUsageUserName) {
                this.fontUsageUserName = fontUsageUserName;
            }

                public String getFontUsageMachineIp() {
                return fontUsageMachineIp;
            }

            public void setFontUsageMachineIp( String fontUsageMachineIp) {
                this.fontUsageMachineIp = fontUsageMachineIp;
            }
            

            public String getFontUsageMachineId() {
                return fontUsageMachineId;
            }

            public void setFontUsageMachineId(String fontUsageMachineId) {
                this.fontUsageMachineId = fontUsageMachineId;
            }            
            
                        public String getFontUsageEventType() {
                    return fontUsageEventType;
                }

                public void setFontUsageEventType(String fontUsageEventType) {
                    this.fontUsageEventType = fontUsageEventType;
                }
}
