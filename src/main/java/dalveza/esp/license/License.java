/*
 * Decodes a serial number into a license record holding seat count, product, platform, version,
 * demo flag and the date it was added, and derives display text and demo time left from these.
 * Both constructors go through initializeFromSerialNumber, which hands decoding to SerialNumber;
 * access-level flags are set afterwards with setProductAccessLevelFlags. getDaysRemaining computes
 * and caches the expiry date, and getFeatureVerbose and toString read it through that method.
 * Equality rests on the serial number alone, and toDto copies the fields into a transfer object.
 */
package dalveza.esp.license;

import dalveza.esp.exception.SerialNumberException;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Represents a Portal Client or Server license.
 */
public class License implements Serializable {

    private static final long CURRENT_PRODUCT_ROLLOFF = 486546L;

    /* Demo-mode factors */
    public static final int DEMO_DAYS_30 = 30;
    public static final int DEMO_DAYS_60 = 60;
    public static final int DEMO_DAYS_90 = 90;

    /**
     * Equals 86,400,000 ms, which fits in an int; divides a millisecond gap into whole days.
     */
    private static final int MILIS_PER_DAY = 24 * 60 * 60 * 1000;


    private String    serialNumber;
    private Date      dateAdded;
    /**
     * Transient, so it is null after deserialization as well as after construction;
     * getDaysRemaining rebuilds it from dateAdded when needed.
     */
    private transient Date      dateExpires;
    private String    feature;
    private ProductId productId;

    private boolean isDemoMode;

    private boolean isLiteMode;
    private boolean isProMode;
    private boolean isEnterpriseMode;

    private int       numSeats;
    private Platform  platform;
    private String    version;

    private static final long serialVersionUID = 6172703937628676641L;

	/**
	 * Platform and productId must be non-null here; dateExpires is passed as is, so it is null
	 * unless getDaysRemaining has already run on a demo license.
	 */
	public dalveza.esp.dto.License toDto() {
		dalveza.esp.dto.License l = new dalveza.esp.dto.License();
		l.setVersion(version);
		l.setPlatform(platform.toString());
		l.setNumSeats(numSeats);
		l.setNumSeats(numSeats);
		l.setProductId(productId.productIdCode());
		l.setFeature(feature);
		l.setDateExpires(dateExpires);
		l.setDateAdded(dateAdded);
		l.setSerialNumber(serialNumber);
		return l;
	}

	/**
	 * Rejects null, lets SerialNumber decode the string, then copies its results: feature becomes
	 * the product id's string form, Lite and Pro start false, and dateAdded is the moment of
	 * construction, so the demo period starts when this object is built.
	 */
	private void initializeFromSerialNumber(
		String serialNumber, SerialNumber.Toolbox4Implementation tb4impl)
		throws SerialNumberException {
		if (serialNumber == null) {
			throw new SerialNumberException("Serial number cannot be null.");
		}
		SerialNumber parser = new SerialNumber(serialNumber, tb4impl);
		numSeats = parser.getNumberOfSeats();
		isDemoMode = parser.isDemoMode();
		productId = parser.getProductId();
		isLiteMode = false;
		isProMode = false;
		feature = productId.toString();

		platform = parser.getPlatform();
		version = parser.getVersion();

		this.serialNumber = serialNumber;
		dateAdded = new Date();
		dateExpires = null;
	}

	public License(String serialNumber) throws SerialNumberException {
		initializeFromSerialNumber(
			serialNumber, SerialNumber.Toolbox4Implementation.eEither);
	}

	public License(
			String serialNumber, SerialNumber.Toolbox4Implementation tb4impl)
			throws SerialNumberException {
		initializeFromSerialNumber(serialNumber, tb4impl);
	}

    /**
     * If the license was created with the tb4 version of the parser then
     * the caller needs to set the Lite/Pro flags after contstructing the
     * license.
     */
    public void setProductAccessLevelFlags(
			boolean isLite, boolean isPro, boolean isEnterprise) {
		isLiteMode = isLite;
		isProMode = isPro;
		isEnterpriseMode = isEnterprise;
    }


    public String getSerialNumber() { return serialNumber; }

    public String getFeature() { return feature; }

    protected void setFeature(String feature) { this.feature = feature; }

    /**
     * Both date accessors copy the Date so callers cannot change the stored value through a shared
     * reference; setDateAdded throws NullPointerException on null.
     */
    public Date getDateAdded() { return new Date(dateAdded.getTime()); }

    public void setDateAdded(Date dt) { dateAdded = new Date(dt.getTime()); }

    public int getNumSeats() { return numSeats; }

    /**
     * Non demo licenses report Integer.MAX_VALUE days remaining.  Demo
     * licenses allow a finite number of days for evaluation, counted
     * from the date the license was added, and never report fewer than
     * zero days.
     */
    public int getDaysRemaining() {
		if (!isDemoMode()) {
			return Integer.MAX_VALUE;
		}
		int numDays = 0;
		// A platform other than the three demo ones leaves numDays at 0, so the expiry equals the
		// date added.
		if (platform.equals(Platform.Demo30Day)) {
			numDays = DEMO_DAYS_30;
		} else if (platform.equals(Platform.Demo60Day)) {
			numDays = DEMO_DAYS_60;
		} else if (platform.equals(Platform.Demo90Day)) {
			numDays = DEMO_DAYS_90;
		}
		// Computed only on the first call after construction or deserialization and reused
		// afterwards.
		if (dateExpires == null) {
			Calendar then = Calendar.getInstance();
			then.setTime(dateAdded);
			then.add(Calendar.DATE, numDays);
			dateExpires = then.getTime();
		}
		// Integer division truncates toward zero: for Demo30Day added 10.5 days ago the gap is
		// 19.5 days, giving 19, and any gap under one day gives 0.
		int daysRemaining = (int)
			((dateExpires.getTime() - System.currentTimeMillis()) /
			 MILIS_PER_DAY);
		// After the expiry date the difference is negative; clamping keeps the reported count at
		// zero or above.
		if (daysRemaining < 0) {
			daysRemaining = 0;
		}
		return daysRemaining;
    }

    public boolean isDemoMode() { return isDemoMode; }
    public boolean isLiteMode() { return isLiteMode; }
    public boolean isProMode() { return isProMode; }
    public boolean isEnterpriseMode() { return isEnterpriseMode; }
    /**
     * Compares product ids only; a null argument throws NullPointerException.
     */
    public boolean isSameProduct(License license) {
        return this.productId.equals(license.productId);
    }

    public Platform getPlatform() { return platform; }
    public void setPlatform(Platform platform) { this.platform = platform; }

    public ProductId getProductId() { return productId; }
    public void setProductId(ProductId productId) { this.productId = productId; }

    public String getVersion() { return version; }

    public String getVersionPretty() {
        // Needs at least three digit characters: the first two form the major number and the third
        // the minor, so "095" gives "9.5" as parseInt drops the leading zero; shorter or
        // non-numeric strings throw.
        int major = Integer.parseInt(version.substring(0, 2));
        int minor = Integer.parseInt(version.substring(2, 3));
        return (major + "." + minor);
    }

    public void setVersion(String version) { this.version = version; }

    // "Font Server Professional Edition"
    public String getFeatureVerbose() {
		ProductId productID = getProductId();

		String featureVerbose = null;

		switch (productID) {
		case FontServer:
		case FontServerLite:
		case FontServerEnterprise:
			featureVerbose = "Font Server";
			// FontServer maps to Professional, FontServerEnterprise to Enterprise, and
			// FontServerLite falls through to Lite.
			if (productID == ProductId.FontServer) {
				featureVerbose = featureVerbose + " Professional Edition";
			} else if (productID == ProductId.FontServerEnterprise) {
				featureVerbose = featureVerbose + " Enterprise Edition";
			} else {
				featureVerbose = featureVerbose + " Lite Edition";
			}
			break;

		case FontServerCoreClient:
			featureVerbose = "CoreClient";
			break;

		default:
			featureVerbose = "Unknown Feature";
		}

		// For example, FontServer with 5 seats in demo mode with 12 days left yields "Font Server
		// Professional Edition with 5 seats (12 days remaining)"; a single seat adds no seat text.
		if (getNumSeats() > 1) {
			featureVerbose = featureVerbose + " with " + getNumSeats() +
				" seats";
		}

		// Calling getDaysRemaining here also fills the cached expiry date.
		if (isDemoMode()) {
			featureVerbose = featureVerbose + " (" + getDaysRemaining() +
				" days remaining)";
		}

		return featureVerbose;
    }

    @Override
    public String toString() {
		// Produces the serial number, two tabs, the added date as MM/dd/yyyy, two tabs, then the
		// verbose feature text.
		StringBuffer sb = new StringBuffer();
		sb.append(getSerialNumber());
		sb.append("\t\t");
		Date dateAdded = getDateAdded();

		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
		String dateFormatted = df.format(dateAdded);
		sb.append(dateFormatted);
		sb.append("\t\t");
		sb.append(getFeatureVerbose());
		return sb.toString();
	}

	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		// Uses only the serial number, matching equals; a null serial hashes to 31.
		result = PRIME * result + ((serialNumber == null) ? 0 : serialNumber.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match is required, so an instance of a subclass never equals a plain
		// License.
		if (getClass() != obj.getClass())
			return false;
		License other = (License) obj;
		if (serialNumber == null) {
			if (other.serialNumber != null)
				return false;
		} else if (!serialNumber.equals(other.serialNumber))
			return false;
		return true;
	}

}
