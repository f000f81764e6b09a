/*
 * Singleton license manager for the font server product line. It turns the installed licenses into
 * module-licensing flags for the server info and answers which modules are licensed. It also maps
 * license version codes to the server versions they accept, maps seat types to product IDs, and
 * adds rules on top of the parent's about which new serial numbers may be entered.
 */
package dalveza.font.manager;

import dalveza.esp.dto.Attribute;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.License;
import dalveza.esp.license.LicenseManager;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.license.ProductId;
import dalveza.esp.properties.PropertiesManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FontLicenseManager extends LicenseManager {

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static FontLicenseManager instance = new FontLicenseManager();

	public static FontLicenseManager getInstance() {
		return instance;
	}

	/** Adds the module licensing flags to the server license info */
	@Override
	public Collection<Attribute> getLicenseInfoForServerInfo() throws SerialNumberException
    {
		Collection<Attribute> info = super.getLicenseInfoForServerInfo();
		if (null == info) {
			info = new ArrayList<Attribute>();
		}

		boolean externalDatabase = false;
		boolean directoryServices = false;
		boolean fontLicensing = false;

		Collection<License> licenses = getLicenses();
		for (License license : licenses)
		{
			// A demo license with fewer than one day remaining is invalid. A non-demo license is
			// always treated as valid here.
			boolean validLicense = !(license.isDemoMode() && (license.getDaysRemaining() < 1));

			if (license.isEnterpriseMode()) {
				// Each flag only changes from false to true, so one valid license of the right
				// mode is enough whatever the order. Enterprise enables all three modules. Pro
				// enables directory services and font licensing but not the external database.
				if (false == externalDatabase) { externalDatabase = validLicense; }
				if (false == directoryServices) { directoryServices = validLicense; }
				if (false == fontLicensing) { fontLicensing = validLicense;	}
			} else if (license.isProMode()) {
				if (false == directoryServices) { directoryServices = validLicense;	}
				if (false == fontLicensing) { fontLicensing = validLicense; }
			}
		}

		// The flags are appended to whatever attributes the parent returned, or to a new list if
		// it returned null.
		info.add(new Attribute("module.externalDatabase.isLicensed", Boolean.toString(externalDatabase)));
		info.add(new Attribute("module.directoryServices.isLicensed", Boolean.toString(directoryServices)));
		info.add(new Attribute("module.fontLicensing.isLicensed",     Boolean.toString(fontLicensing)));

		return info;
	}

    /**
     * Maps a license version code to the server versions it accepts. For example, a license with
     * version "030" is valid on server "3.2". Both the map and its lists are unmodifiable.
     */
    protected static Map<String, Collection<String>> licenseVersionToServerVersionsMap = null;
    static {
        Map<String, Collection<String>> versionsByLicenseVersion = new HashMap<String, Collection<String>>();

        List<String> serverVersions20 = new ArrayList<String>();
        serverVersions20.add("2.0");
        serverVersions20.add("2.0.1");
        serverVersions20.add("2.1");
        serverVersions20.add("2.1.1");
        serverVersions20.add("2.1.3");
        versionsByLicenseVersion.put("020", Collections.unmodifiableList(serverVersions20));

        List<String> serverVersions30 = new ArrayList<String>();
        serverVersions30.add("3.0");
        serverVersions30.add("3.0.1");
        serverVersions30.add("3.0.2");
        serverVersions30.add("3.1");
        serverVersions30.add("3.2");
        serverVersions30.add("3.3");
        versionsByLicenseVersion.put("030", Collections.unmodifiableList(serverVersions30));

        List<String> serverVersions40 = new ArrayList<String>();
        serverVersions40.add("4.0");
        serverVersions40.add("4.1");
        serverVersions40.add("4.2");
        versionsByLicenseVersion.put("040", Collections.unmodifiableList(serverVersions40));

        licenseVersionToServerVersionsMap = Collections.unmodifiableMap(versionsByLicenseVersion);
    }

    protected static Map<LicenseManagerIF.SEAT_TYPE, ProductId> seatTypeToProductIdMap = null;
    static {
        Map<LicenseManagerIF.SEAT_TYPE, ProductId> productIdsBySeatType = new HashMap<LicenseManagerIF.SEAT_TYPE, ProductId>();
        // MAIN_PRODUCT is mapped to null on purpose, so getProductIdForSeatType returns null both
        // for it and for any seat type that is not mapped.
        productIdsBySeatType.put(LicenseManagerIF.SEAT_TYPE.MAIN_PRODUCT, null);

        productIdsBySeatType.put(LicenseManagerIF.SEAT_TYPE.CORE_CLIENT, ProductId.FontServerCoreClient);

        seatTypeToProductIdMap = Collections.unmodifiableMap(productIdsBySeatType);
    }

	public ProductId getProductIdForSeatType(LicenseManagerIF.SEAT_TYPE seatType) {
		return seatTypeToProductIdMap.get(seatType);
	}

	public boolean isMainProduct(ProductId prodId) {
		// FontServer counts as both a main product and a professional product. FontServerLite is a
		// main product only.
		return ProductId.FontServer.equals(prodId) || ProductId.FontServerLite.equals(prodId);
	}

	public boolean isProfessionalProduct(ProductId prodId) {
		return ProductId.FontServer.equals(prodId);
	}

	public boolean isEnterpriseProduct(ProductId prodId) {
		return ProductId.FontServerEnterprise.equals(prodId);
	}

	public boolean isLiteProduct(ProductId prodId) {
		return ProductId.FontServerLite.equals(prodId);
	}

    /**
     * For example, a license version of "040" on server version "4.1" returns true. An unknown
     * license version returns false.
     */
    public boolean isValidVersion(License license) {
        Collection<String> acceptableServerVersions = licenseVersionToServerVersionsMap.get(license.getVersion());
        if (acceptableServerVersions != null) {
            return acceptableServerVersions.contains(PropertiesManager.getInstance().getServerVersion());
        }
        return false;
    }

	/**
	 * Directory integration needs any Pro or Enterprise license, while font compliance below needs
	 * an Enterprise one.
	 */
	public boolean isDirectoryIntegrationModuleLicensed() throws SerialNumberException {
		Collection<License> licenses = getLicenses();
		for (License license : licenses)
		{
			if (license.isProMode() || license.isEnterpriseMode()) { return true; }
		}
		return false;
	}

	public boolean isFontComplianceLicensed() throws SerialNumberException {
		Collection<License> licenses = getLicenses();
		for (License license : licenses)
		{
			if (license.isEnterpriseMode()) { return true; }
		}
		return false;
	}

	@Override
    public boolean isNewLicensePermitted(License newLicense) throws SerialNumberException {
		// Extra checks run only when the parent already permits the license. A rejection is thrown
		// as SerialNumberException rather than returned as false.
		boolean permitted = super.isNewLicensePermitted(newLicense);
		if (permitted) {
			try
			{
				// A Lite license may not replace an existing Pro license
				if (newLicense.isLiteMode())
				{
					for (License existingLicense : licenses) {
						if (existingLicense.isProMode()) { throw new SerialNumberException("Cannot downgrade the existing serial number"); }
					}
				}

				// Enforce parent license existence before permitting new License
				if (newLicense.getProductId() == ProductId.FontServerCoreClient)
				{
					// A Core Client license needs both a Pro and an Enterprise license already
					// present. Pro is checked first, so when both are missing the Client serial
					// number message is the one reported.
					boolean foundENT = false;
					boolean foundPRO = false;

					for (License existingLicense : licenses) {
						if (existingLicense.isEnterpriseMode()) { foundENT = true; }
						if (existingLicense.isProMode()) { foundPRO = true; }
					}

					if (!foundPRO) { throw new SerialNumberException("Enter your Client serial number before serializing your Core Client(s)."); }
					if (!foundENT) { throw new SerialNumberException("Enter your Enterprise Module serial number before serializing your Core Client(s)."); }
				}

				permitted = true;
			}
			catch (IOException ioEx)
			{
				// An I/O failure during validation is wrapped so callers only handle
				// SerialNumberException.
				throw new SerialNumberException("Failed to validate license due to i/o error", ioEx);
			}
		}
		return permitted;
	}

}
