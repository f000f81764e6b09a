package dalveza.font.manager;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.identity.DirectorySyncJob;
import dalveza.esp.core.identity.IdentityMapping;
import dalveza.esp.core.identity.IdentityServiceDescription;
import dalveza.esp.core.manager.DatastoreManager;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.core.util.CriticalOperationSemaphore;
import dalveza.esp.db.Query;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;
import dalveza.esp.product.CredentialsValidator;
import dalveza.esp.util.WebUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Class to handle any one-time application configuration tasks which could not
 * be done when the DB upgrade was performed during install.
 * On startup, checks for the first-run notification indicating that this is a first run 
 * following DB upgrade.
 */
public class FirstRunDelegate
{
	/**
	 * Method that creates a FirstRunDelegate and checks for completion of first-run tasks.
	 * NOTE: Enters a critical operation block - should be called on server startup.
	 */
	public static void handleFirstRunAfterInstall()
	{
		CoreServiceLog.debug("In FirstRunDelegate, checking to see if this is a first run.");

		/*
		 * Use administrator credentials with a mock login ID.
		 */
		Credentials creds = Credentials.getAdministratorCreds();
		// Administrator credentials get the internal cookie value both as this attribute and as
		// the login ID. This lets the calls below carry a login ID with no user logged in.
		Attribute cookie = new Attribute("C3E5C2AD-57D2-EA4A-C316-5DDB90323F17", CredentialsValidator.INTERNAL_COOKIE_VALUE);
		creds.addOrReplaceAttribute(cookie);
		Attribute mockLoginID = new Attribute("credentials.esp.loginID", CredentialsValidator.INTERNAL_COOKIE_VALUE);
		creds.addOrReplaceAttribute(mockLoginID);

		/*
		 * Initialize ESP Core and run checks.  The first time this method runs following upgrade, a first-run
		 * notification will contain the information needed to perform any pending first-run configuration tasks.
		 * If the notification is not found, we'll assume this is not a first-run and just return.  After
		 * tasks are completed, the notification will be deleted and a second run of this method will result
		 * in an immediate return.
		 */
		EntityManager entityMgr = new EntityManager(true);

		try
		{
			// The semaphore is entered before the transaction begins and released in the outer
			// finally.
			CriticalOperationSemaphore.getInstance().enter();
			boolean success = false;

			try
			{					
				// All first-run work shares one transaction. If any task fails, the license
				// conversion, the mapping updates and the notification delete all roll back
				// together. The notification then survives, and every task runs again on the next
				// start.
				entityMgr.getPersistor().getTransactionIF().beginTransaction();
				FirstRunDelegate delegate = new FirstRunDelegate(creds, entityMgr);
				delegate.checkForAndHandleFirstRun();
					
				success = true;
			}
			catch (Throwable exc)
			{
				// Errors are logged and swallowed here. Because success stays false, the finally
				// block rolls back.
				CoreServiceLog.error("Unexpected FirstRunDelegate error", exc);
			}
			finally
			{
				if (success)
				{
					entityMgr.getPersistor().getTransactionIF().commitTransaction();
				}
				else
				{
					entityMgr.getPersistor().getTransactionIF().rollbackTransaction();
				}
			}
		}
		catch (Throwable exc)
		{
			// Failures from commit or rollback are logged at debug level only, frame by frame, so
			// server startup carries on.
			CoreServiceLog.debug("Error in first-run delegate transaction", exc);
			CoreServiceLog.debug(exc.toString());
			StackTraceElement[] stArray = exc.getStackTrace();
			
			if (stArray != null)
			{
				for(StackTraceElement st:stArray)
				{
					CoreServiceLog.debug(st.toString());
				}
			}
		}
		finally
		{
			CriticalOperationSemaphore.getInstance().leave();
		}
	}

	/**
	 * Constructor for FirstRunDelegate.
	 * @param creds the Credentials for administration
	 * @param entityMgr EntityManager instance
	 */
	public FirstRunDelegate(Credentials creds, EntityManager entityMgr)
	{
		this.credentials = creds;
		this.entityMgr = entityMgr;
	}

	/**
	 * Main method to check for pending first run tasks and perform them.
	 * Reads the first-run notification and calls individual methods to perform
	 * upgrade actions.  If there's no notification, assumes this is not a first-run 
	 * and immediately returns.  If there is a notification, performs individual 
	 * upgrade actions and then removes the notification.
	 * @throws EspException
	 */
	public void checkForAndHandleFirstRun() throws EspException
	{
		// Read the first-run notification if it exists.  If it doesn't, assume this is not a first-run.
		if ( !readFirstRunNotificationGuid() )
		{
			return;
		}

		// The notification is deleted last on purpose. If an earlier task throws, the notification
		// stays and the whole sequence repeats on the next run.
		CoreServiceLog.debug("In FirstRunDelegate - read notification " + firstRunNotificationGuid);
		CoreServiceLog.info("Handling UTS first-run configuration tasks.");

		/*
		 * Perform any one-time operations that need to be executed when this first notification is present.
		 */
		checkForFontLicenseURLUpgrade();

		/*
		 * Mark the identity mappings dirty so the next directory sync processes them.
		 */
		addMissingLdapObjects();

		// All first-run tasks have been completed - delete the first-run notification.
		deleteFirstRunNotification();
	}

	/**
	 * Reads the first-run notification.
	 * @return true if the notification was found and its guid was read, otherwise false.
	 * @throws EspException
	 */
	boolean readFirstRunNotificationGuid() throws EspException
	{
		// Any notification whose message equals FIRST_RUN_NOTIFICATION_MESSAGE counts. If several
		// match, only the first guid is kept and later deleted.
		Entity[] results =
			entityMgr.getPersistor().getCommonQueriesIF().getEntitiesWithAttributeValue(
				"esp.notification",
				"esp.notification.message",
				FIRST_RUN_NOTIFICATION_MESSAGE,
				new Entity(),
				null,
				credentials);

		if ((null != results) && (results.length > 0))
		{
			firstRunNotificationGuid = results[0].getGUID();
			return true;
		}
		else
		{
			CoreServiceLog.debug("FirstRunDelegate - notification query returned null/empty");
			return false;
		}
	}

	/**
	 * Deletes the first-run notification.  This implies that all first-run tasks
	 * have been completed.
	 * @throws EspException
	 */
	void deleteFirstRunNotification() throws EspException
	{
		CoreServiceLog.debug("FirstRunDelegate - deleting first-run notification");

		entityMgr.getPersistor().getCrudIF().deleteEntity(
			"esp.notification",
			firstRunNotificationGuid,
			credentials);
	}

	/**
	 * Checks for license locations defined using the font.license.location/location2/location3 attribute definitions,
	 * and converts them into font.licenseDocument objects.
	 * @throws EspException
	 */	
	void checkForFontLicenseURLUpgrade() throws EspException
	{
		CoreServiceLog.debug("FirstRunDelegate: Upgrading font licenses, if needed...");

		Set<Entity> licenses = entityMgr.getPersistor().getCommonQueriesIF().getEntitiesForDefname("font.license", Query.makeReturnTemplate(true, false), credentials);

		if (null != licenses && licenses.size() != 0)
		{
			CoreServiceLog.info("Upgrading font.license data...");
			
			Collection<Entity> licenseDocsToAdd = new ArrayList<Entity>();
			// Each license contributes at most one partial entity holding all of its attributes to
			// delete.
			Collection<Entity> licensesToUpdate = new HashSet<Entity>();
		
			for (Entity license : licenses)
			{
				Entity licenseToUpdate = null;
				// The same licenseToUpdate is passed through all three location pairs, so one
				// license yields one partial entity. Each complete pair produces its own license
				// document.
				licenseToUpdate = handleLicenseLocationConversion(license, licenseToUpdate, licenseDocsToAdd, "font.license.location", "font.license.locationURL");
				licenseToUpdate = handleLicenseLocationConversion(license, licenseToUpdate, licenseDocsToAdd, "font.license.location2", "font.license.location2URL");
				licenseToUpdate = handleLicenseLocationConversion(license, licenseToUpdate, licenseDocsToAdd, "font.license.location3", "font.license.location3URL");
			
				if (null != licenseToUpdate)
				{
					licensesToUpdate.add(licenseToUpdate);
				}
			}
			
			// Documents are created before the source attributes are removed. Both steps sit in
			// the caller's transaction.
			for (Entity licenseDoc : licenseDocsToAdd)
			{
				CoreServiceLog.debug("FirstRunDelegate - creating license document " + licenseDoc.getAttributeValueString("font.licenseDocument.name"));
				entityMgr.getPersistor().getCrudIF().createEntity(licenseDoc, credentials);
			}
			
			// Only deletes attributes on license entities to be updated.
			if (licensesToUpdate.size() > 0)
			{
				// Only the attributes listed on each partial entity are removed. Licenses with no
				// complete pair are left untouched.
				entityMgr.deleteAttributesFromEntities(licensesToUpdate, credentials);
			}
		}
	}
	
	/**
	 * Handles conversion of a single attr:value pair into a font.licenseDocument sub-type.
	 * @param license font.license entity
	 * @param licenseToUpdate if not null new pairs are added to this entity otherwise a new entity is created
	 * @param licenseDocsToCreate collection the new license document is added to
	 * @param locNameAttrDef attribute def name for the location, e.g. font.license.location2
	 * @param locURLAttrDef attribute def name for the location url, e.g. font.license.location2URL
	 * @return the license entity holding the attributes to delete, or null if nothing was converted
	 */
	private Entity handleLicenseLocationConversion(Entity license, Entity licenseToUpdate, Collection<Entity> licenseDocsToCreate, String locNameAttrDef, String locURLAttrDef)
	{
		String docURL = license.getAttributeValueString(locURLAttrDef);
		String docName = license.getAttributeValueString(locNameAttrDef);
					
		// Name and URL must both be non-empty. A pair with only one of them is not converted and
		// stays on the license.
		if ( (null != docURL) && (null != docName) && (docURL.length() > 0) && (docName.length() > 0) )
		{
			Entity newLicenseDoc = new Entity();
			// Takes the text after the last slash; for example, "a/b/terms.pdf" gives "terms.pdf".
			// With no slash, lastIndexOf is -1, so the whole URL is used. A trailing slash gives
			// an empty name, which the check below replaces with the URL.
			String fileName = docURL.substring(docURL.lastIndexOf("/") + 1);
			
			// Fall back to the whole URL if no file name could be extracted.
			if (null == fileName || fileName.length() == 0)
			{
				fileName = docURL;
			}

			newLicenseDoc.setEntityDef("font.licenseDocument");
			newLicenseDoc.setVersion(1);
			newLicenseDoc.setAttribute(new Attribute("font.licenseDocument.name", docName));
			newLicenseDoc.setAttribute(new Attribute("esp.asset.unmanagedURL", docURL));
			// Each document gets a fresh random UUID in upper case.
			newLicenseDoc.setAttribute(new Attribute("esp.asset.fuid", UUID.randomUUID().toString().toUpperCase()));
			newLicenseDoc.setAttribute(new Attribute("esp.asset.filename", fileName));
			newLicenseDoc.setAttribute(new Attribute("esp.asset.mime-type", WebUtilities.getMimeTypeForFileName(fileName)));
			newLicenseDoc.addRelation(new Relation("font.licenseDocument.license", license.getGUID()));
			licenseDocsToCreate.add(newLicenseDoc);
			
			if (null == licenseToUpdate)
			{
				licenseToUpdate = new Entity();
				licenseToUpdate.setEntityDef("font.license");
				licenseToUpdate.setGUID(license.getGUID());
				// The partial entity carries only the def, the guid, this version and the
				// attributes to delete, not the full license.
				licenseToUpdate.setVersion(-1);
			}
			
			// Set attribute on license for delete.
			licenseToUpdate.addAttribute(license.getAttribute(locNameAttrDef));
			licenseToUpdate.addAttribute(license.getAttribute(locURLAttrDef));
		}
	
		return licenseToUpdate;
	}

	private void addMissingLdapObjects() throws EspException
	{
		// if configured for ldap
		// if ldap mappings > 0
		// set ldap mappings dirty
		
		PersistorIF persistor = entityMgr.getPersistor();
		
		// Mappings are dirtied only when an identity service is configured and at least one
		// mapping exists.
		IdentityServiceDescription idservice = persistor.getCrudIF().readIdentityService(credentials);
		
		if (null != idservice)
		{
			Collection<IdentityMapping> mappings = persistor.getCrudIF().readAllIdentityMappings(credentials);
			
			if ( (null != mappings) && (mappings.size() > 0) )
			{
				CoreServiceLog.debug("FirstRunDelegate: dirtying mappings...");
	
				// The server is put into standby if it is not already there. The original state
				// goes to DirectorySyncJob to restore after the sync. This happens even when every
				// mapping is already dirty.
				DatastoreManager.ServerState origServerState = DatastoreManager.getInstance().getServerState();
				
				if (origServerState != DatastoreManager.ServerState.standby)
				{
					DatastoreManager.getInstance().setServerState(DatastoreManager.ServerState.standby);
				}
	
				DirectorySyncJob.setRestoreStateAfterSync(origServerState);
	
				for (IdentityMapping mapping : mappings)
				{
					// Mappings that are already dirty are not written again.
					if (! mapping.isDirty())
					{
						mapping.setDirty(true);
						persistor.getCrudIF().updateIdentityMapping(mapping, credentials);
					}
				}
			}
		}
	}

	/*State.*/

	Credentials credentials;
	boolean createTransaction;
	EntityManager entityMgr;
	String firstRunNotificationGuid = null;
	static final String FIRST_RUN_NOTIFICATION_MESSAGE = "uts.first-run";
}
