package dalveza.esp.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * The <code>License</code> object stores information
 * about license keys.
 */
public class License implements Serializable {

    /**
     * No setter validates its input. Until set, numSeats is 0 and isDemoMode is false.
     */
    private String serialNumber;
    private Date dateAdded;
    private Date dateExpires;
    private String feature;
    private String productId;
    private boolean isDemoMode;
    private int numSeats;
    private String platform;
    private String version;
    
    /**
     * Fixed explicitly so that instances serialized before a compatible change to the fields still
     * deserialize.
     */
    private static final long serialVersionUID = -2349837551298107027L;

    /**
     * @return Returns the serialNumber.
     */
    public String getSerialNumber() {
        return serialNumber;
    }
    
    /**
     * @param sn The serialNumber to set.
     */
    public void setSerialNumber(String sn) {
        serialNumber = sn;
    }
    
    /**
     * @return Returns the dateAdded.
     */
    public Date getDateAdded() {
        return dateAdded;
    }
    
    /**
     * @param d The dateAdded to set.
     */
    public void setDateAdded(Date d) {
        // The Date is stored by reference, so later changes to the passed object, or to the one
        // returned by getDateAdded, change this license.
        dateAdded = d;
    }
    
    /**
     * @return Returns the dateExpires.
     */
    public Date getDateExpires() {
        return dateExpires;
    }

    /**
     * @param d The dateExpires to set.
     */
    public void setDateExpires(Date d) {
        // Stored by reference, like dateAdded.
        dateExpires = d;
    }

    /**
     * @return Returns the feature.
     */
    public String getFeature() {
        return feature;
    }
    
    /**
     * @param f The feature to set.
     */
    public void setFeature(String f) {
        feature = f;
    }
    
    /**
     * @return Returns the productId.
     */
    public String getProductId() {
        return productId;
    }
    
    /**
     * @param p The productId to set.
     */
    public void setProductId(String p) {
        productId = p;
    }
    
    /**
     * @return Returns the isDemoMode.
     */
    public boolean getIsDemoMode() {
        // Named getIsDemoMode rather than isDemoMode, so bean introspection sees the property as
        // isDemoMode.
        return isDemoMode;
    }
    
    /**
     * @param b The isDemoMode to set.
     */
    public void setIsDemoMode(boolean b) {
        isDemoMode = b;
    }

    /**
     * @return Returns the numSeats.
     */
    public int getNumSeats() {
        return numSeats;
    }

    /**
     * @param n The numSeats to set.
     */
    public void setNumSeats(int n) {
        numSeats = n;
    }

    /**
     * @return Returns the platform.
     */
    public String getPlatform() {
        return platform;
    }

    /**
     * @param p The platform to set.
     */
    public void setPlatform(String p) {
        platform = p;
    }

    /**
     * @return Returns the version.
     */
    public String getVersion() {
        return version;
    }
    
    /**
     * @param v The version to set.
     */
    public void setVersion(String v) {
        version = v;
    }
    
}
