package dalveza.esp.license;

import dalveza.esp.dto.Attribute;
import dalveza.esp.exception.SerialNumberException;

import java.io.File;
import java.util.Collection;

/**
 * Contract for reading and changing the installed serial numbers. Methods that read the stored
 * licenses report failures as SerialNumberException rather than returning a default.
 * setLicenseBallFile, setDemoCookieDirectory and deleteDemoCookieFiles exist so tests can point
 * the manager at their own files and clear the demo cookies between runs.
 */
public interface LicenseManagerIF {

    /**
     * Keys of the form module.<name>.isLicensed, one for each module.
     */
    public static final String DIRECTORY_SERVICES_MODULE_IS_LICENSED = "module.directoryServices.isLicensed";
    public static final String EXTERNAL_DATABASE_MODULE_IS_LICENSED = "module.externalDatabase.isLicensed";
    public static final String FONT_LICENSING_MODULE_IS_LICENSED = "module.fontLicensing.isLicensed";
   
    /**
     * Attempt to add a specific serial number. This method will validate
     * the serial number and do a couple of basic checks to determine if
     * it's a viable serial number. If it is a not a valid serial number or
     * some exception occurs a SerialNumberException will be thrown.
     * <P>
     * @param sn The serial number to add.
     * @throws SerialNumberException
     */
    public void addSerialNumber(String sn) throws SerialNumberException;

    /**
     * Remove a specific serial number. The supplied serial number must exist in
     * the list of valid serial numbers entered for this operating system.
     * <P>
     * @param sn The serial number to delete.
     * @throws SerialNumberException
     */
    public void deleteSerialNumber(String sn) throws SerialNumberException;

    /** Returns all licenses for this operating system. This will return an
     *  empty collection if there are no licenses registered, but will never return null.
     *  @return Collection of licenses for this OS. Never null, may be empty.
     *  @throws SerialNumberException If anything goes wrong while getting the values
     */
    public Collection<License> getLicenses() throws SerialNumberException;


    /** Returns all expired licenses for this operating system. This will return
     *  an empty collection if there are no expired licenses registered, but will never return null.
     *  @return Collection of expired licenses for this OS. Never null, may be empty.
     *  @throws SerialNumberException If anything goes wrong while getting the values
     */
    public Collection<License> getExpiredLicenses() throws SerialNumberException;
    
    
    /**
     * Gets the number of seats require to associate server install with serial number
     * @return number of seats for the serial number
     * @throws SerialNumberException If anything goes wrong while getting the values
     */
    public int getNumSeats(SEAT_TYPE seatType) throws SerialNumberException;

    /**
     * Gets the number of days remaining for the license of the seat type
     * @return number of days remaining
     * @throws SerialNumberException If anything goes wrong while getting the values
     */
    public int getDaysRemaining(SEAT_TYPE seatType) throws SerialNumberException;

    /**
     * Gets the productId for the seat type
     * @param seat type for which product id of license is needed
     * @return product id
     */
    public ProductId getProductIdForSeatType(SEAT_TYPE seatType);

    /**
     * Determines whether or not the main product is licensed
     * @return true if the main product is licensed, false otherwise
     * @throws SerialNumberException If anything goes wrong while getting the values
     */
    public boolean isMainProductLicensed() throws SerialNumberException;

    /**
     * Determine if any demo copies have gone bad and should NOT yield functionality.
     * Returns true if any of the demo copies have been tampered with, no matter
     * if it's one of the 'added' or one of the 'built in'
     * mechanisms used to prevent the usage of unlicensed keys.
     * @return true if any of the demo copies have been tampered with,
     * no matter if it's one of the 'added demo key' or one of the
     * 'built in within the codebase' mechanisms used to prevent the
     * usage of unlicensed keys. Otherwise false.
     * @throws SerialNumberException If anything goes wrong while getting the values
     */
    public boolean hasTimeBombed(SEAT_TYPE seatType) throws SerialNumberException;


    /**
     * Is the installed serial number a demo mode installed
     * allowed to be used.
     * @return true if this is a demo serial number.
     * @throws SerialNumberException
     */
    public boolean isDemoMode(SEAT_TYPE seatType) throws SerialNumberException;

    /**
     * Is this product the main product (Font Server Client) or some
     * module.
     * @parm prodId The product to check is a main product or not
     * @return true if it is the main product, false otherwise
     */
    public boolean isMainProduct(ProductId prodId);
    
    /**
     * Is this license a Lite product.
     * @parm prodId The product to check is a lite product or not
     * @return true if it is a Lite product, false otherwise
     */
    public boolean isLiteProduct(ProductId prodId);

    /**
     * Is this license a Pro product.
     * @parm prodId The product to check is a pro product or not
     * @return true if it is a pro product, false otherwise
     */
    public boolean isProfessionalProduct(ProductId prodId);

    /**
     * Is this license a Enterprise product.
     * @parm prodId The product to check is a enterprise product or not
     * @return true if it is a enterprise product, false otherwise
     */
    public boolean isEnterpriseProduct(ProductId prodId);

    /**
     * Is this a valid version given the current product on this system?
     * Assumes there is another product on the system somewhere.
     * @param license The license to compare.
     * @return True if it is, false if it's not.
     */
    public boolean isValidVersion(License license);

    /**
     * Is the new license acceptable given the current configuration.
     * @param newLicense The new serial number.
     * @returns true if it is acceptable to add, false otherwise.
     * @throws SerialNumberException
     */
    public boolean isNewLicensePermitted(License newLicense) throws SerialNumberException;

    /**
     * Is this OS licensed to run the Directory Integration Module.
     * @return true if this OS can run the Directory Integration Module, false otherwise
     * @throws SerialNumberException
     */
    public boolean isDirectoryIntegrationModuleLicensed() throws SerialNumberException;

    /**
     * Is the specified product id valid?
     * @param productId The product id in question.
     * @return true if the product id is valid, false otherwise
     * @throws SerialNumberException
     */
     public boolean isKnownProductId(ProductId productId) throws SerialNumberException;

     /**
      * Is the specified product licensed? This method does not consider the
      * historical serial number information that is available via
      * <code>getExpiredLicenses()</code>. Instead, this method considers only
      * serial numbers currently installed.
      *
      * @param productId The product to check
      * @return <code>true</code> if a (possibly demo) serial number was issued
      *  for the specified product and the serial number is not expired
      * @throws SerialNumberException
      */
    public boolean isLicensed(ProductId productId) throws SerialNumberException;

    /**
     * Gets the license info that the server info obect wants to send out to clients.
     * Information returned is for the main product, not modules. NOTE: The main product
     * can change depending on what it's ran on.
     * @return Collection of Attributes with entities indicating everyhting we want to know
     * @throws SerialNumberException If anything goes wrong while getting the values
     */
    public Collection<Attribute> getLicenseInfoForServerInfo() throws SerialNumberException;

    /**
     * Use this only for unit testing.
     * @param ballFile
     */
    public void setLicenseBallFile(File ballFile);

    /**
     * Set the cookie directory. Use only for unit tests.
     * @param dir
     */
    public void setDemoCookieDirectory(String dir);
    
    /**
     * Deletes the cookie files for demo license tracking.
     * Use only for unit tests.
     */
    public void deleteDemoCookieFiles();

    /**
     * Selects which license the seat, demo and days lookups use. LicenseManager caches each of
     * those answers per value of this type.
     */
    public enum SEAT_TYPE { MAIN_PRODUCT, CORE_CLIENT };
}
