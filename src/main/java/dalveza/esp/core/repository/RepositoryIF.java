package dalveza.esp.core.repository;

import dalveza.esp.core.repository.exception.InternalRepositoryException;
import dalveza.esp.core.repository.exception.UnknownFileException;
import dalveza.esp.exception.InvalidUuidException;
import dalveza.esp.exception.RequiredParameterNotFoundException;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

/**
 * <p> This interface describes the methods to be provided by 
 * implementations of repositories, such as the Vault.</p>
 *
 */
public interface RepositoryIF {

    /**
     * Selects which attribute getFileInfo returns for a file.
     */
    enum RepositoryFileAttribute {FILE_SIZE, FILE_SHA1}

    /**
     * Keys of the per-item Maps passed to the methods below. RepositoryTransactionData stores the
     * FUID as a String, the size as an Integer and the SHA1 as the byte array from
     * UUID.toByteArray. Implementations must read the values in those types.
     */
    public final static String // parameter map keys
            FUID_KEY = "fuid",
            SHA1_KEY = "SHA1",
            SIZE_KEY = "size";

    /**
     * Each Map describes one upload item using the key constants above. The array order is the
     * order the later verify and abort calls are documented to expect. What the returned Map holds
     * is up to the implementation.
     */
    public Map prepareUploads(Map[] items)
            throws InvalidUuidException,
            RequiredParameterNotFoundException,
            InternalRepositoryException;

    /**
     * Verify that physical files have been copied to the Vault
     * and are valid.  This method is called after file bytes
     * have been uploaded to the server.  Up to now, only
     * attributes have been inserted into the repository.
     * Non-fatal errors should be collected into a Collection
     * and have Status or other error data mapped onto the
     * corresponding individual RepositoryUpload instances.
     * <BR/><HR/>
     *
     * @param results      an array matching the number and
     *                     order of the uploads that were provided to <code>add()</code>
     * @param computeFuids if true, the FUID's of the Entities supplied to
     *                     <code>add()</code>
     *                     will be computed and mapped to the corresponding String in the
     *                     Map returned by this method.
     * @return if <code>computeFuids</code>, a Map mapping the same
     *         upload items supplied to <code>add()</code>
     *         to their new asset FUIDS, else null
     * @throws InvalidUuidException                                         a supplied FUID is
     *                                                                      invalid
     * @throws RequiredParameterNotFoundException a required parameter is missing from a Map
     * @throws dalveza.esp.core.repository.exception.UnknownFileException  a supplied FUID was not previously
     *                                                                      allocated.
     */
    public Map verifyUploads(Map[] results, boolean computeFuids)
            throws InvalidUuidException,
            RequiredParameterNotFoundException,
            UnknownFileException;

    /**
     * Abort uploads.
     * For each item in the supplied array, remove any file
     * data that has been uploaded, as well as any repository
     * attributes.
     * <p/>
     * <p/>
     * <p/>
     * <p><b>Note</b> that the Map objects <b>must</b>
     * have FUID, filesize,
     * and SHA1 elements supplied; these items
     * are <b>not</b> retrieved from the Repository,
     * <i>just in case the repository presents itself in some different way</i>
     * (this imposes extra validation burdens on the caller
     * who should use <code>verify()</code> to get the Map instances
     * if not have them in the correct state when first supplying them
     * to <code>add()</code>.)</p>
     * <BR/><HR/>
     *
     * @param objs the upload items in the same order they were supplied to
     *             <code>add()</code>
     * @throws dalveza.esp.exception.InvalidUuidException         a supplied FUID is
     *                                                             invalid
     * @throws dalveza.esp.exception.RequiredParameterNotFoundException a required parameter is missing
     *                                                             from a Map
     * @throws dalveza.esp.core.repository.exception.UnknownFileException         a supplied FUID was not previously
     *                                                             allocated.
     */
    public void abortUploads(Map[] objs)
            throws InvalidUuidException,
            RequiredParameterNotFoundException,
            UnknownFileException;

    /**
     * Delete files
     * For each item in the supplied array, remove AND/OR mark as deleted
     * physical files corresponding to data that has been uploaded, as
     * well as any repository attributes associated with any and all
     * such files.  The caller registers new file aliases if it desires
     * to keep any existing files.
     * <p/>
     * <p/>
     * <p/>
     * <p><b>Note</b> that the Map objects <b>must</b>
     * have FUID, size, and SHA1 elements supplied; these items
     * are <b>not</b> retrieved from the Repository,
     * <i>just in case the repository presents itself in some different way</i>
     * (this imposes extra validation burdens on the caller
     * who should use <code>findRepositories()</code>  to get the Map instances
     * if not have them in the correct state when first supplying them
     * to <code>delete()</code>.)</p>
     * <BR/><HR/>
     *
     * @param objs the file items to delete
     * @return Map on which key is item FUID and value is a String depicting status of
     *         each information about delete
     *         (e.g. "success", "undeleted_file/info")
     * @throws dalveza.esp.exception.InvalidUuidException         a supplied FUID is
     *                                                             invalid
     * @throws dalveza.esp.exception.RequiredParameterNotFoundException a required parameter is missing
     *                                                             from a Map
     * @throws dalveza.esp.core.repository.exception.UnknownFileException         a supplied FUID was not previously
     *                                                             allocated.
     */
    public Map deleteFiles(Map[] objs)
            throws InvalidUuidException,
            RequiredParameterNotFoundException,
            UnknownFileException;

    /**
     * Check if repository is empty.  A repository is considered empty if
     * it does not contain any assets, asset folders, or collections.
     *
     * @return true if repository is empty
     */
    public boolean isEmpty();

    /**
     * Declared separately from isEmpty(); each implementation defines its own meaning.
     */
    public boolean empty();

    /**
     * <p> Collect download URL's from the provided
     * input array.  Each download URL is expected to provide the
     * full path to the repository the file exists in, along with
     * the full file path relative to the root location of the
     * repository (e.g. /xyz/abc -> /xyz/abc/d/e/fe9af4ab-9bfc-486b-9669-6ff8e597782d).</p>
     * <BR/><HR/>
     *
     * @param objs an array of Maps; each Map in turn MUST have values
     *             mapped for SIZE_KEY and FUID_KEY.
     * @return a Map of URL's for downloading physical file
     *         bytes.
     * @throws dalveza.esp.exception.InvalidUuidException         a supplied FUID is
     *                                                             invalid
     * @throws dalveza.esp.exception.RequiredParameterNotFoundException a required parameter is missing
     *                                                             from a Map
     * @throws dalveza.esp.core.repository.exception.UnknownFileException         a supplied FUID did not
     *                                                             exist in the Repository.
     */
    public Map getDownloadURLs(Map[] objs)
            throws InvalidUuidException,
            RequiredParameterNotFoundException,
            UnknownFileException;

    /**
     * Returns a name for the repository as the implementation chooses to report it.
     */
    public String getRepositoryName();

    // methods for VaultManager

    /**
     * <p>Return a Set containing all physical files in the repository.  Returned
     * FUID's are of the canonical form:</p>
     * <br>1FCF1BA3-A4AE40CC-9571C2B7-BFFB8E10
     * <BR/><HR/>
     *
     * @param fuidForm if true, returned FUID's are in the form 1FCF1BA3A4AE40CC9571C2B7BFFB8E10, else
     *                 1FCF1BA3-A4AE40CC-9571C2B7-BFFB8E10
     * @return a Set containing all physical files in the
     *         repository.
     * @throws dalveza.esp.core.repository.exception.InternalRepositoryException an unseen error during retrieving
     *                                                                    fuids
     */
    public Set<String> enumerateFuids(boolean fuidForm) throws InternalRepositoryException;

    /**
     * A uid that fails validation raises InvalidUuidException. What happens when a file already
     * exists under uid is governed by overwrite and decided by the implementation.
     */
    public void addFile(String uid, boolean overwrite, InputStream in)
            throws InternalRepositoryException,
            InvalidUuidException;

    /**
     * The caller receives the stream and should close it once done.
     */
    public InputStream getFile(String uid)
            throws InternalRepositoryException,
            InvalidUuidException;

    /**
     * Both size and SHA1 come back as text. Callers must parse them into whatever type they need.
     */
    public String getFileInfo(String uid, RepositoryFileAttribute attribute)
            throws InternalRepositoryException,
            InvalidUuidException;

}
