/*
 * Carries one usage record in a mutable bean. It holds identifying fields of a font face (guid,
 * PostScript name, version, type and fontFaceFontSenseId) together with who used it and on which
 * machine (user name, machine IP, machine ID) and a numeric usage id. Every getter and setter
 * reads or writes its field directly, with no validation or defaulting, so unset fields stay null.
 * equals and hashCode are not overridden, so two instances are equal only when they are the same
 * object.
 */
package dalveza.font.domain;

/**
 * This class represents a font face usage record.
 *
 */
public class FontFaceUsage {
    
    private String fontFaceGuid;
    private String fontFacePostScriptName;
    private String fontFaceFontVersion;
    /**
     * Spelled with a lower-case f, matching the getFontfaceType and setFontfaceType accessors
     * rather than the other fontFace fields.
     */
    private String fontfaceType;
    private String fontFaceFontSenseId;
    /**
     * A boxed Long, so an id that was never set stays null instead of zero, and unboxing it into a
     * long before it is set throws NullPointerException.
     */
    private Long fontUsageId;
    private String fontUsageUserName;
    /**
     * Kept as free-form text, and no address format is checked on set.
     */
    private String fontUsageMachineIp;
    private String fontUsageMachineId;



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

        public String getFontFaceFontVersion() {
            return fontFaceFontVersion;
        }

        public void setFontFaceFontVersion(String fontFaceFontVersion) {
            this.fontFaceFontVersion = fontFaceFontVersion;
        }
            
        
        public String getFontfaceType() {
            return fontfaceType;
        }

        public void setFontfaceType(String fontfaceType) {
            this.fontfaceType = fontfaceType;
        }
            
    public String getFontFaceFontSenseId() {
        return fontFaceFontSenseId;
    }

    public void setFontFaceFontSenseId(String fontFaceFontSenseId) {
        this.fontFaceFontSenseId = fontFaceFontSenseId;
    }
            
            public Long getFontUsageId() {
                return fontUsageId;
            }

            public void setFontUsageId(Long fontUsageId) {
                this.fontUsageId = fontUsageId;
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

}
