/*
 * Keeps the installed serial-number licenses in one file under the server home, loads it lazily
 * and writes it back after each change. Each query first calls retrieveLicenses, which rereads the
 * file only when its last-modified time differs from the one recorded at the last load or store,
 * and clears the per-seat-type caches when it does. addSerialNumber builds a License, checks its
 * version and whether it is permitted, merges it in through addLicense, stores the file and, for
 * demo licenses, appends to a cookie file whose line count caps how many demo licenses may be
 * added. The file holds XML entities with kobbled serial-number and date-added strings; a
 * serialized collection in the older format is read by reflection and rewritten as XML at once.
 */
package dalveza.esp.license;

import dalveza.esp.db.ExternalDatabase;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.properties.PropertiesManager;
import dalveza.esp.util.ISO8601;
import dalveza.esp.util.StringKobbler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class LicenseManager implements LicenseManagerIF {

    /**
     * Lines appended to a cookie file per added demo license; getDemoCookieCount divides the line
     * count by it, so 200 lines count as two demo licenses.
     */
    protected static final int DEMO_COOKIE_COUNT = 100;
    /**
     * Name of the license ball file, placed in the directory given by the server.home preference.
     */
    protected static final String LICENSE_BALL_FILE_NAME = "licenses";
    /**
     * Cookie names are prefix, delimiter, key, delimiter, extension; with server version "7.2" the
     * main product's cookie is ".lappy.7.486".
     */
    protected static final String DEMO_COOKIE_FILE_NAME_PREFIX = ".lappy";
    protected static final String DEMO_COOKIE_FILE_NAME_DELIMITER = ".";
    protected static final String DEMO_COOKIE_FILE_NAME_EXTENSION = "486";
    /**
     * Final but not static, because the constructor computes it from the WinDir environment
     * variable.
     */
    protected final String WINDOWS_DEMO_COOKIE_DIR;
    protected static final String MAC_DEMO_COOKIE_DIR = "/usr/bin/";
    protected static final String OTHER_OS_DEMO_COOKIE_DIR = "/usr/bin/";

    /** the number of 100-record instances */
    protected static final int MAX_DEMO_LICENSES = 2;

    /** Amount of time to wait between checks of the backing store (ms). */
    protected static final long CHECK_INTERVAL = 1000L * 60L * 60L; // 1 hour

    /** The last modified time of the license ball file. This is -1 until
     *  the file has been read into memory.
     */
    protected long lastModifiedTime = -1;

    /** Licenses owned by this manager */
    protected Collection<License> licenses;

    /** The long that represents the time in the future when we will once more
     *  read the data from the file.
     */
    protected long timeToCheckExpiration = 0;

    /** Cached flag that indicates if license in demo mode */
    protected Map<SEAT_TYPE, Boolean> cachedIsDemoMode = null;

    /** Cached flag that indicates number of seats */
    protected Map<SEAT_TYPE, Integer> cachedNumSeats = null;

    /** Cached value that indicates number of days remaining */
    protected Map<SEAT_TYPE, Integer> cachedDaysRemaining = null;

    /**
     * Replaced by setLicenseBallFile; retrieveLicenses and storeLicenses always use the current
     * value.
     */
    protected File licenseBallFile;

    /**
     * Directory in which cookie files are built, counted, listed and deleted.
     */
    protected String cookieDir = null;

    // ////////////////////////////////////////////////////////////////
    //
    // Constructors
    //
    // ////////////////////////////////////////////////////////////////

    protected LicenseManager() {

        PreferencesManager mgr = new PreferencesManager();

        // The ball file lives directly in the server.home preference directory.
        licenseBallFile = new File(mgr.getDefaultPreference("server.home"), LICENSE_BALL_FILE_NAME);

        /* Ask the system for the windows directory and append "\system32\" to it. If that directory
         * does not exist, fall back to the non-Windows cookie directories.
         */
        String sysDir = System.getenv("WinDir");

        // With WinDir unset, a fixed path is used; it is then tested for existence like any other.
        if (null == sysDir) {
            WINDOWS_DEMO_COOKIE_DIR = "C:/windows/system32/";
        } else {
            // For WinDir "C:\Windows" this gives "C:\Windows\system32\", then
            // "C:/Windows/system32/" after the backslashes become slashes.
            String path = sysDir + "\\" + "system32\\";
            WINDOWS_DEMO_COOKIE_DIR = path.replace('\\', '/');
        }

        // The first existing directory wins; the last choice is taken even if it does not exist,
        // in which case cookie reads and writes fail there.
        if (new File(WINDOWS_DEMO_COOKIE_DIR).exists()) {
            cookieDir = WINDOWS_DEMO_COOKIE_DIR;
        } else if (new File(MAC_DEMO_COOKIE_DIR).exists()) {
            cookieDir = MAC_DEMO_COOKIE_DIR;
        } else {
            cookieDir = OTHER_OS_DEMO_COOKIE_DIR;
        }
    }

    // ////////////////////////////////////////////////////////////////
    //
    // Public Methods
    //
    // ////////////////////////////////////////////////////////////////

    public synchronized void addSerialNumber(String sn) throws SerialNumberException {


        // Checked here so License is never built from null.
        if (sn == null) {
            throw new SerialNumberException("Serial number cannot be null");
        }

        License newLicense = new License(sn);
        ProductId prodId = newLicense.getProductId();
        // Flags are set before any check so the License carries this manager's lite, professional
        // and enterprise classification from the start.
        newLicense.setProductAccessLevelFlags(
                isLiteProduct(prodId),
                isProfessionalProduct(prodId),
                isEnterpriseProduct(prodId)
        );

        // isValidVersion returns true in this class, so this refuses nothing unless a subclass
        // overrides it.
        if (!isValidVersion(newLicense)) {
            throw new SerialNumberException("Invalid version number");
        }

        try {
            // Must come before addLicense: isNewLicensePermitted calls retrieveLicenses, and
            // addLicense iterates licenses without loading it.
            if (!isNewLicensePermitted(newLicense)) {
                throw new SerialNumberException("License not permitted by product");
            }

            addLicense(newLicense);

            // Storing also records the file's new modified time, so the next retrieveLicenses does
            // not reread what was just written.
            storeLicenses();

            // /////////////////////////////////////////////////////////////
            // Add a demo cookie if necessary so demo mode will work.
            // /////////////////////////////////////////////////////////////
            if (newLicense.isDemoMode()) {
                // Done only after the store succeeds, so a refused or failed add never counts
                // against the demo limit.
                addDemoCookie(newLicense);
            }

            // addLicense clears the caches only when it replaces a demo license, so clearing here
            // makes every later per-seat query recompute.
            clearCachedValues();
        }
        catch (IOException e) {
            // Both storing and writing the cookie can raise IOException; callers see only
            // SerialNumberException.
            throw new SerialNumberException(e);
        }

    }

    public synchronized void deleteSerialNumber(String sn) throws SerialNumberException {
        if (sn == null) {
            throw new SerialNumberException("Serial number cannot be null");
        }

        try {
            retrieveLicenses();

            // Matching relies on License equality against a License built from the same serial
            // number.
            if (!licenses.remove(new License(sn))) {
                throw new SerialNumberException("Cannot remove a serial number that was never added to the server.");
            }

            storeLicenses();
        }
        catch (Exception e) {
            throw new SerialNumberException(e);
        }
    }

    public synchronized Collection<License> getLicenses() throws SerialNumberException {
        try {
            retrieveLicenses();
            // The view wraps the current list; a reload assigns a new list, so an older view keeps
            // old contents, except when the file vanishes and the list is cleared in place.
            return Collections.unmodifiableCollection(licenses);
        }
        catch (Exception e) {
            throw new SerialNumberException(e);
        }
    }

    public synchronized Collection<License> getExpiredLicenses() throws SerialNumberException {
        Set<License> expiredLicenses = new HashSet<License>();

        try {
            retrieveLicenses();

            for (License l : licenses) {
                // A demo license counts as expired at zero or negative days remaining; non-demo
                // licenses never do.
                if (l.isDemoMode() && l.getDaysRemaining() < 1) {
                    expiredLicenses.add(l);
                }
            }

            return expiredLicenses;
        }
        catch (Exception e) {
            throw new SerialNumberException(e);
        }
    }

    public synchronized int getNumSeats(SEAT_TYPE seatType) throws SerialNumberException {
        try {
            retrieveLicenses();
        }
        catch (Exception e) {
            throw new SerialNumberException(e);
        }

        // Created lazily because clearCachedValues drops the map by setting it to null.
        if (null == cachedNumSeats) {
            cachedNumSeats = new HashMap<SEAT_TYPE, Integer>();
        }

        Integer numSeats = cachedNumSeats.get(seatType);

        if (null == numSeats) {
            // This class returns null for every seat type, and isMainProduct returns true for any
            // id, so the first license in iteration order supplies the count.
            ProductId matchingProductId = getProductIdForSeatType(seatType);
            for (License license : licenses) {
                // Check main products
                if (null == matchingProductId && isMainProduct(license.getProductId())) {
                    numSeats = new Integer(license.getNumSeats());
                    cachedNumSeats.put(seatType, numSeats);
                    break;
                }
                // Match exact productid
                if (matchingProductId == license.getProductId()) {
                    numSeats = new Integer(license.getNumSeats());
                    cachedNumSeats.put(seatType, numSeats);
                    break;
                }
            }
        }

        // With no matching license nothing is cached, so the search repeats on the next call and
        // the result is 0.
        return numSeats == null ? 0 : numSeats.intValue();
    }

    public ProductId getProductIdForSeatType(SEAT_TYPE seatType) {
        return null;
    }

    public synchronized boolean isDemoMode(SEAT_TYPE seatType) throws SerialNumberException {
        try {
            retrieveLicenses();
        }
        catch (Exception e) {
            throw new SerialNumberException(e);
        }

        // Same lazy cache as for seat counts, cleared by reloads and adds.
        if (null == cachedIsDemoMode) {
            cachedIsDemoMode = new HashMap<SEAT_TYPE, Boolean>();
        }

        Boolean isDemoMode = cachedIsDemoMode.get(seatType);

        if (null == isDemoMode) {
            ProductId matchingProductId = getProductIdForSeatType(seatType);
            for (License license : licenses) {
                // Check main products
                if (null == matchingProductId && isMainProduct(license.getProductId())) {
                    isDemoMode = Boolean.valueOf(license.isDemoMode());
                    cachedIsDemoMode.put(seatType, isDemoMode);
                    break;
                }
                // Match exact productid
                if (matchingProductId == license.getProductId()) {
                    isDemoMode = Boolean.valueOf(license.isDemoMode());
                    cachedIsDemoMode.put(seatType, isDemoMode);
                    break;
                }
            }
        }

        // No matching license reads as not demo.
        return isDemoMode == null ? false : isDemoMode.booleanValue();
    }

    public boolean isMainProductLicensed() throws SerialNumberException {

        boolean mainProductLicensed = false;

        // getLicenses performs the synchronized load, which is why this method needs no lock of
        // its own.
        Collection<License> licenses = getLicenses();
        for (License license : licenses) {
            // Only the first main-product license is examined; its isValidVersion result is the
            // answer.
            if (isMainProduct(license.getProductId())) {
                mainProductLicensed = isValidVersion(license);
                break;
            }
        }

        return mainProductLicensed;
    }


    public synchronized boolean hasTimeBombed(SEAT_TYPE seatType) throws SerialNumberException {

        // An expired demo license has time bombed; otherwise ask the external database.
        if (isDemoMode(seatType) && getDaysRemaining(seatType) < 1) {
            return true;
        }

        return ExternalDatabase.hasTimeBombed(this);
    }

    public synchronized int getDaysRemaining(SEAT_TYPE seatType) throws SerialNumberException {

        try {
            retrieveLicenses();
        }
        catch (Exception e) {
            throw new SerialNumberException(e);
        }

        // The cached count stays until a reload or an add clears the caches, so it does not change
        // as days pass in between.
        if (null == cachedDaysRemaining) {
            cachedDaysRemaining = new HashMap<SEAT_TYPE, Integer>();
        }

        // Lookup order matches getNumSeats: the main-product rule first, then an exact product-id
        // match.
        Integer daysRemaining = cachedDaysRemaining.get(seatType);

        if (null == daysRemaining) {
            ProductId matchingProductId = getProductIdForSeatType(seatType);
            for (License license : licenses) {
                // Check main products
                if (null == matchingProductId && isMainProduct(license.getProductId())) {
                    daysRemaining = new Integer(license.getDaysRemaining());
                    cachedDaysRemaining.put(seatType, daysRemaining);
                    break;
                }
                // Match exact productid
                if (matchingProductId == license.getProductId()) {
                    daysRemaining = new Integer(license.getDaysRemaining());
                    cachedDaysRemaining.put(seatType, daysRemaining);
                    break;
                }
            }
        }

        // No matching license gives 0, which hasTimeBombed reads as expired only when isDemoMode
        // is also true.
        return daysRemaining == null ? 0 : daysRemaining.intValue();
    }

    public boolean isMainProduct(ProductId prodId) {
        // Every product id counts as main in this class; getNumSeats, addLicense and
        // buildDemoCookieFile all branch on this.
        return true;
    }


    public boolean isProfessionalProduct(ProductId prodId) {
        // Every product counts as professional here, which makes addLicense refuse a second main
        // license that is not enterprise.
        return true;
    }

    public boolean isLiteProduct(ProductId prodId) {
        // No product counts as lite here.
        return false;
    }

    public boolean isEnterpriseProduct(ProductId prodId) {
        // No product counts as enterprise here.
        return false;
    }

    public boolean isValidVersion(License license) {
        // Every version is accepted here; addSerialNumber and isMainProductLicensed both rely on
        // it.
        return true;
    }


    public boolean isNewLicensePermitted(License newLicense) throws SerialNumberException {

        boolean permitted = false;

        try {
            // Also loads licenses for addSerialNumber, which calls addLicense right after this.
            retrieveLicenses();

            // Only demo licenses are checked; a non-demo license is permitted once the load
            // succeeds.
            if (newLicense.isDemoMode()) {

                // There is already an identical demo license
                if (licenses.contains(newLicense)) {
                    throw new SerialNumberException("Identical demo license already exists");
                }
                // Refused once the cookie file records MAX_DEMO_LICENSES demo adds, or holds an
                // unexpected line count.
                if (!okToAddDemoLicense(newLicense)) {
                    throw new SerialNumberException("Cannot add additional demo license");
                }

                for (License existingLicense : licenses) {
                    // A demo license cannot be added over a non-demo license with the same product
                    // id.
                    if (existingLicense.getProductId() == newLicense.getProductId() && !existingLicense.isDemoMode()) {
                        throw new SerialNumberException("Cannot downgrade the existing serial number");
                    }
                }

            }

            // A FileNotFoundException while loading also ends here with true, treated as a first
            // license.
            permitted = true;

        }
        catch (FileNotFoundException fnf) {
            // no licenses in ball file - serial number is ok, first license
            permitted = true;
        }
        catch (Exception ex) {
            // Every other failure, including the refusals thrown above, is rewrapped with this
            // message, so callers find the specific reason only as the cause.
            throw new SerialNumberException("Failed to validate license due to i/o or similar error", ex);
        }


        // Refusal is signalled only by exception; when it returns, the result is true.
        return permitted;

    }


    public boolean isDirectoryIntegrationModuleLicensed() throws SerialNumberException {

        // No operating system is licensed for this module in this class.
        return false;
    }

    public boolean isLicensed(ProductId productId) throws SerialNumberException {

        boolean isLicensed = false;

        for (License license : getLicenses()) {
            // A demo license counts while at least one day remains; a non-demo license counts
            // whatever its days.
            if (license.getProductId() == productId &&
                    (!license.isDemoMode() || license.getDaysRemaining() >= 1)) {
                isLicensed = true;
                break;
            }
        }

        return isLicensed;
    }

    public void setLicenseBallFile(File ballFile) {
        // retrieveLicenses rereads only when the new file's modified time differs from the
        // recorded one.
        licenseBallFile = ballFile;
    }

    public void setDemoCookieDirectory(String dir) {
        cookieDir = dir;
    }

    public void deleteDemoCookieFiles() {

        File demoCookieDir = new File(cookieDir);
        // Every name starting with the cookie prefix matches, whatever version or product code it
        // carries.
        File[] demoCookieFiles = demoCookieDir.listFiles(new DemoCookieFilenameFilter());
        // listFiles gives null when the directory is missing or unreadable; there is then nothing
        // to delete.
        if (demoCookieFiles == null) {
            return;
        }
        for (File demoCookieFile : demoCookieFiles) {
            // The result of each delete is ignored, so a file that cannot be removed stays without
            // error.
            demoCookieFile.delete();
        }
    }

    // ////////////////////////////////////////////////////////////////
    //
    // Private Methods
    //
    // ////////////////////////////////////////////////////////////////

    private long getLastModifiedTime() {
        return lastModifiedTime;
    }

    private void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    /**
     * Precondition: licenses has been loaded, since it is iterated here directly; addSerialNumber
     * ensures this through isNewLicensePermitted.
     */
    protected void addLicense(License newLicense) throws SerialNumberException {

        boolean seenProProduct = false;
        Iterator<License> iterator = licenses.iterator();
        while (iterator.hasNext()) {
           License license = iterator.next();
            // ////////////////////////////////////////////////////////
            // If it's an updated demo license, replace the existing license
            // ////////////////////////////////////////////////////////
            if (newLicense.getProductId() == license.getProductId() &&
                    newLicense.isDemoMode() && license.isDemoMode()) {
                // Removal goes through the iterator so the loop can continue without a concurrent
                // modification error.
                clearCachedValues();
                iterator.remove();
            }
            // ////////////////////////////////////////////////////////
            // If they are adding the same license, just throw it out and use the
            // new one.
            // ////////////////////////////////////////////////////////
            else if (license.isSameProduct(newLicense)) {
                // A license for the same product is dropped so the new one takes its place.
                iterator.remove();
            }
            // ////////////////////////////////////////////////////////
            // Only one main product license may be on the server.
            // ////////////////////////////////////////////////////////
            else if (isMainProduct(license.getProductId())) {
                // With this class's defaults, every product is main and professional and none is
                // enterprise, so adding any license whose product id differs from an existing one,
                // with both not demo, throws here.
                if (isMainProduct(newLicense.getProductId())) {
                    // A lite license, or a non-enterprise license over a professional one, is refused
                    if (isLiteProduct(newLicense.getProductId())) {
                        throw new SerialNumberException("Main product license already exists");
                    }
                    else if (isProfessionalProduct(license.getProductId()) &&
                                !isEnterpriseProduct(newLicense.getProductId())) {
                        throw new SerialNumberException("Main product license already exists");
                    }
                    else {
                        iterator.remove();
                    }
                }
                // Remember whether the existing main product is professional.
                else {
                    // Records whether the last existing main license seen is professional, for the
                    // enterprise check after the loop.
                    seenProProduct = isProfessionalProduct(license.getProductId());
                }
            }
        }

        // An enterprise module needs a professional main license already present; since
        // isMainProduct is always true here, this condition never holds in this class.
        if (!isMainProduct(newLicense.getProductId()) &&
            !seenProProduct &&
            newLicense.getProductId() == ProductId.FontServerEnterprise) {
            throw new SerialNumberException("Enter your Client serial number before serializing your Enterprise Module.");
        }

        // Added only after every existing license has been checked, so a throw above leaves the
        // collection unchanged apart from any removals already made.
        licenses.add(newLicense);

    }

    protected void clearCachedValues() {
        // Nulling the maps makes each per-seat getter recreate its map and recompute on next use.
        cachedDaysRemaining = null;
        cachedIsDemoMode = null;
        cachedNumSeats = null;
    }

    /** Is it ok to add the demo license?
     *
     * @param license The license to inspect and compare against existing licenses.
     * @return true if the new demo license is ok to add. False if it's not.
     * @throws IOException
     */
    private boolean okToAddDemoLicense(License license) throws IOException {
        boolean retVal = true;

        File demoCookieFile = buildDemoCookieFile(license);

        // With no cookie file yet, any first demo license is allowed.
        if (demoCookieFile.exists()) {
            int numDemoCookies = getDemoCookieCount(demoCookieFile);
            // 100 lines count as one add, and one is below MAX_DEMO_LICENSES so this is allowed;
            // 200 lines count as two and are refused.
            retVal = numDemoCookies < MAX_DEMO_LICENSES;
        }

        return retVal;
    }

    private File buildDemoCookieFile(License license) {

        String cookieFileName = null;
        if (isMainProduct(license.getProductId())) {
            // For server version "7.2.1" the major part is "7"; a version with no dot is used
            // whole.
            String serverMajorVersion = PropertiesManager.getInstance().getServerVersion().split("\\.")[0];
            cookieFileName = DEMO_COOKIE_FILE_NAME_PREFIX + DEMO_COOKIE_FILE_NAME_DELIMITER + serverMajorVersion + DEMO_COOKIE_FILE_NAME_DELIMITER + DEMO_COOKIE_FILE_NAME_EXTENSION;
        }
        else {
            // Modules get one cookie per product code, so their demo limit is counted apart from
            // the main product's.
            cookieFileName = DEMO_COOKIE_FILE_NAME_PREFIX + DEMO_COOKIE_FILE_NAME_DELIMITER + license.getProductId().productIdCode() + DEMO_COOKIE_FILE_NAME_DELIMITER + DEMO_COOKIE_FILE_NAME_EXTENSION;
        }
        return new File(cookieDir, cookieFileName);
    }

    private void addDemoCookie(License license) throws IOException {

        BufferedWriter writer = null;

        try {

            // The writer opens in append mode, so each demo add grows the file by
            // DEMO_COOKIE_COUNT lines instead of replacing it.
            writer = new BufferedWriter(new FileWriter(buildDemoCookieFile(license), true));

            // /////////////////////////////////////////////////////////////
            // Write 100 entries per added demo license; the line count tells
            // how many demo serial numbers have already been added.
            // /////////////////////////////////////////////////////////////
            for (int i = 0; i < DEMO_COOKIE_COUNT; i++) {
                // Only the number of lines matters to getDemoCookieCount; the text itself is never
                // read back.
                writer.write("fhqwgads\n");
            }
        }
        finally {
            if (writer != null) {
                // Closing flushes the buffered lines; without it the count could come up short.
                writer.close();
            }
        }
    }

    private int getDemoCookieCount(File demoCookieFile) throws IOException {

        BufferedReader reader = null;
        int retVal = 0;
        int lineCount = 0;

        try {
            reader = new BufferedReader(new FileReader(demoCookieFile));

            while (reader.readLine() != null) {
                lineCount++;
            }
            // 200 lines give 2; 150 lines are not a multiple of 100, so the count is treated as
            // MAX_DEMO_LICENSES and further demo adds are refused.
            if (lineCount % DEMO_COOKIE_COUNT == 0) {
                retVal = lineCount / DEMO_COOKIE_COUNT;
            }
            else {
                retVal = MAX_DEMO_LICENSES;
            }
        }
        catch (FileNotFoundException fnfe) {
            // A cookie file removed after the exists check counts as no demo adds.
            retVal = 0;
        }
        finally {
            if (reader != null) {
                reader.close();
            }
        }
        return retVal;
    }

    /**
     * Retrieve the licenses or just return them if we don't have to.
     * 
     * @throws Exception
     */
    private void retrieveLicenses() throws Exception {

        long lastModifiedDate = getLastModifiedTime();
        long fileLastModified = licenseBallFile.lastModified();

        // Load from disk only if the file has changed times.
        if (fileLastModified == lastModifiedDate) {
            return;
        }

        // File.lastModified gives 0 when the file does not exist.
        if (fileLastModified == 0) {

            // if we have no file we should clear the old licenses
            // some other process has deleted our file
            if (null != licenses) {
                // Cleared in place when a list already exists, so views from getLicenses see it
                // empty.
                licenses.clear();
            }
            else {
                licenses = new ArrayList<License>();
            }

            clearCachedValues();

            // Recording 0 makes later calls return early until the file reappears.
            setLastModifiedTime(fileLastModified);
            return;
        }

        boolean oldFileFormat = false;

        try {
            // If the file vanishes here, nothing is changed and the time stays unrecorded, so the
            // next call tries again.
            oldFileFormat = isOldLicenseBallFileFormat();
        }
        catch (FileNotFoundException fnf) {
            // we shouldn't be here, maybe someone else just deleted it after
            // we checked lastModifiedTime
            return;
        }

        Collection<License> retrievedLicenses = new ArrayList<License>();
        // The collection is emptied before parsing; if reading throws, the recorded time is
        // unchanged and the next call reloads.
        licenses = retrievedLicenses;
        clearCachedValues();

        StringKobbler kob = new StringKobbler();

        if (oldFileFormat) {
            licenses = readOldFormatLicenses();
        }
        else {
            licenses = new ArrayList<License>();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(false);
            // Parsing fails on any document that declares a DOCTYPE.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            DocumentBuilder builder = factory.newDocumentBuilder();

            Document document = builder.parse(licenseBallFile);
            Node entListNode = document.getFirstChild();

            Collection<Entity> licenseEnts = Entity.entityListFromXml(entListNode);

            if (licenseEnts != null) {

                for (Entity licenseEnt : licenseEnts) {
                    // Attribute names must match those written by storeLicenses; each value goes
                    // through unkobble before use.
                    String snEncrypted = licenseEnt.getAttributeValueString("esp.license.data");
                    String sn = kob.unkobble(snEncrypted);

                    String encryptedDate = licenseEnt.getAttributeValueString("esp.license.temp");
                    String dateString = kob.unkobble(encryptedDate);
                    // The date-added string is parsed with ISO8601, the inverse of what
                    // storeLicenses writes.
                    Date date = ISO8601.stringToDate(dateString);

                    License lic = new License(sn);
                    ProductId prodId = lic.getProductId();
                    // Flags are set the same way as in addSerialNumber, so loaded licenses carry
                    // the same classification as new ones.
                    lic.setProductAccessLevelFlags(
                            isLiteProduct(prodId),
                            isProfessionalProduct(prodId),
                            isEnterpriseProduct(prodId)
                    );
                    lic.setDateAdded(date);
                    licenses.add(lic);
                }
            }
        }

        // Save lastModifiedTime. This will also convert old files to new
        if (oldFileFormat) {
            // Rewrites an old-format file as XML and records its time, so later loads take the XML
            // path.
            storeLicenses();
        }
        else {
            setLastModifiedTime(fileLastModified);
        }
    }

    /**
     * Sees if the file is the old format. Old license balls are serialized objects of type
     * java.util.Collection; new ones are XML files starting with "<tt>&lt;?xml</tt>".
     * @return <tt>true</tt> if old file format; <tt>false</tt> if file is <i>not</i> of old format.
     * @throws IOException
     */
    private boolean isOldLicenseBallFileFormat() throws IOException {
        boolean bOldFormat = false;

        BufferedInputStream bis = null;

        try {
            bis = new BufferedInputStream(new FileInputStream(licenseBallFile));

            bOldFormat = true;
            byte[] fiveBytes = new byte[5];

            bis.read(fiveBytes, 0, 5);

            // Anything not starting with "<?xml" counts as old format, including a file shorter
            // than five bytes, whose unread bytes stay zero.
            if ((fiveBytes[0] == '<') &&
                    (fiveBytes[1] == '?') &&
                    (fiveBytes[2] == 'x') &&
                    (fiveBytes[3] == 'm') &&
                    (fiveBytes[4] == 'l')) {

                // if the first 5 bytes equal "<?xml" its a new file
                bOldFormat = false;
            }
        }
        finally {
            if (null != bis) {
                bis.close();
            }
        }

        return bOldFormat;
    }

    private Collection<License> readOldFormatLicenses() throws Exception {
        Collection<License> newLicenses = new ArrayList<License>();
        Collection oldLicenses = null;

        try {
            ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(licenseBallFile)));
            // The old format is one serialized Collection; a read or class error propagates to the
            // caller.
            oldLicenses = (Collection) ois.readObject();
            ois.close();
            clearCachedValues();
        }
        catch (FileNotFoundException e) {
            // A file removed since the format check reads as having no licenses.
            return newLicenses;
        }
        catch (IOException e) {
            throw e;
        }
        catch (ClassNotFoundException e) {
            throw e;
        }

        for (Object oldLicense : oldLicenses) {
            Class<?> oldClass = oldLicense.getClass();
            String sn = null;
            Date date = null;

            // get via reflection the values I need out of the license
            Method getSnMethod = oldClass.getDeclaredMethod("getSerialNumber");
            Method getDateAddedMethod = oldClass.getDeclaredMethod("getDateAdded");

            sn = (String) getSnMethod.invoke(oldLicense);
            date = (Date) getDateAddedMethod.invoke(oldLicense);

            License newLicense = new License(sn);
            ProductId prodId = newLicense.getProductId();
            newLicense.setProductAccessLevelFlags(
                    isLiteProduct(prodId),
                    isProfessionalProduct(prodId),
                    isEnterpriseProduct(prodId)
            );
            newLicense.setDateAdded(date);

            // Skip old free modules
            if (newLicense.getProductId() != ProductId.FontServerLdap &&
                    newLicense.getProductId() != ProductId.FontServerSqlServer &&
                    newLicense.getProductId() != ProductId.FontServerPostgres &&
                    newLicense.getProductId() != ProductId.FontServerMySql) {
                newLicenses.add(newLicense);
            }
        }

        return newLicenses;
    }

    private void storeLicenses() throws IOException {
        DataOutputStream dos = null;

        Collection<Entity> licenseRepEntities = new ArrayList<Entity>();
        StringKobbler kob = new StringKobbler();

        for (License lic : licenses) {
            Entity ent = new Entity();
            ent.setEntityDef("esp.license");

            try {
                // Serial number and date added are each kobbled before being stored as attribute
                // values.
                ent.addAttribute(new Attribute("esp.license.data", kob.kobble(lic.getSerialNumber())));
                ent.addAttribute(new Attribute("esp.license.temp", kob.kobble(ISO8601.dateToString(lic.getDateAdded()))));
            }
            catch (GeneralSecurityException e) {
                // A license whose values cannot be kobbled is left out of the written file.
                e.printStackTrace();
                continue;
            }

            licenseRepEntities.add(ent);
        }

        try {
            // FileOutputStream truncates the existing file, so the whole collection is rewritten
            // each time.
            dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(licenseBallFile)));
            // This header is what isOldLicenseBallFileFormat looks for to choose the XML path.
            dos.writeBytes("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            dos.writeBytes(Entity.entityCollectionToXML(licenseRepEntities));
            dos.flush();
            // Recording the written file's time keeps retrieveLicenses from rereading this
            // manager's own write.
            setLastModifiedTime(licenseBallFile.lastModified());
        }
        catch (IOException e) {
            throw e;
        }
        finally {
            if (null != dos) {
                dos.close();
            }
        }
    }

    /**
     * Used only by deleteDemoCookieFiles.
     */
    private class DemoCookieFilenameFilter implements FilenameFilter {
        public boolean accept(File dir, String filename) {

            // Don't care where the hidden files are
            return filename.startsWith(DEMO_COOKIE_FILE_NAME_PREFIX);
        }
    }

    public boolean isKnownProductId(ProductId productId) throws SerialNumberException {
        // No product id is known in this class.
        return false;
    }

    public Collection<Attribute> getLicenseInfoForServerInfo() throws SerialNumberException {
        // This class returns null rather than a collection.
        return null;
    }
}
