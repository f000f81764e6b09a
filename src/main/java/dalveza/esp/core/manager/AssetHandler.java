package dalveza.esp.core.manager;

import dalveza.esp.core.repository.RepositoryFactoryOutlet;
import dalveza.esp.core.repository.RepositoryIF;
import dalveza.esp.core.repository.RepositoryTransactionData;
import dalveza.esp.core.repository.exception.InternalRepositoryException;
import dalveza.esp.core.repository.exception.UnknownRepositoryException;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.exception.MockFileVerificationFailedException;
import dalveza.esp.db.exception.MockPersistenceRepositoryException;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.RepositoryInfo;
import dalveza.esp.exception.InternalServerException;
import dalveza.esp.exception.InvalidUuidException;
import dalveza.esp.exception.RequiredParameterNotFoundException;
import dalveza.esp.util.UUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * AssetHandler is a utility class that currently serves to contain static methods needed to
 * manage the transactions with the repository for the preprocessing methods for add and update,
 * and the post processing for update and remove.
 */
public class AssetHandler
{
	/**
	 * Each map is keyed by repository guid. Filled by prepareAssetForUpdate, this one holds the
	 * database copies whose fuids are being replaced, so doAssetPostProcessing can delete their
	 * files afterwards.
	 */
	private Map<String, RepositoryTransactionData>	replacedFuidsMap	= new HashMap<String, RepositoryTransactionData>();
	/**
	 * Holds the updated entities, keyed by the same repository guid, whose new fuids verifyUploads
	 * checks. Unlike the local maps of the same purpose in the static methods, it lives as long as
	 * this handler.
	 */
	private Map<String, RepositoryTransactionData>	verifyUploadMap		= new HashMap<String, RepositoryTransactionData>();
	/**
	 * Filled by preProcessAbortAddAssets and drained by abortAssetAddition. It is a different map
	 * from the local tempRuids in preProcessAddAssets and canonicalizeAssets.
	 */
	private Map<String, RepositoryTransactionData>	tempRuids			= new HashMap<String, RepositoryTransactionData>();

	/**
	 * This method is called during the preprocessing of add, and update. The
	 * purpose of this method is to determine which repository instances are
	 * needed and to obtain them by asking the RepositoryFactoryOutlet. It also
	 * checks to see if the repository is read-only and throws an exception if
	 * so. An exception is thrown if the system is unable to get an instance a
	 * repository. The method populates the map of RepositoryTransactionData
	 * keyed by its repository guid.
	 *
	 * @param rtds
	 *            the map of RepositoryTransactionData keyed by repository guid
	 * @param e
	 *            the entity
	 * @throws UnknownRepositoryException
	 * @throws InternalRepositoryException
	 * @throws InternalServerException
	 * @throws NullPointerException
	 */
	public static void addRepositoryTransactionDataToMap(Map<String, RepositoryTransactionData> rtds, Entity e)
			throws UnknownRepositoryException,
			InternalRepositoryException,
			InternalServerException
	{
		if (null == rtds || null == e)
		{
			throw new NullPointerException();
		}
		// The entity must carry an esp.asset.rep attribute; without one this line throws
		// NullPointerException.
		String ruid = e.getAttribute("esp.asset.rep").getValue();
		// An entry already in the map is reused as it stands, so the read-only check below runs
		// only when this method creates the entry itself.
		RepositoryTransactionData repData = rtds.get(ruid);
		if (null == repData)
		{
			RepositoryInfo repInfo = RepositoryFactoryOutlet.getRepositoryInfo(ruid);
			if (repInfo == null)
			{
				throw new UnknownRepositoryException(ruid);
			}
			if (repInfo.getIsReadOnly())
			{
				throw new InternalRepositoryException("Repository is read-only.");
			}
			RepositoryIF rif = RepositoryFactoryOutlet.getRepositoryInstance(repInfo);
			if (rif == null)
			{
				throw new InternalServerException();
			}
			repData = new RepositoryTransactionData(rif);
			rtds.put(ruid, repData);
		}
		// An entry put in the map by another caller may lack an instance, so this check still
		// matters for reused entries.
		if ((repData == null) || (repData.getRepositoryInstance() == null))
		{
			throw new InternalServerException();
		}
		repData.addEntity(e);
	}

	/**
	 * This method is called during the preprocessing of add, and update. The
	 * purpose of this method is to determine which repository instances are
	 * needed and to obtain them by asking the RepositoryFactoryOutlet. It also
	 * checks to see if the repository is read-only and throws an exception if
	 * so. An exception is thrown if the system is unable to get an instance a
	 * repository. The method populates the map of RepositoryTransactionData
	 * keyed by its repository guid.
	 *
	 * This method differs from addRepositoryTransactionDataToMap() in the fact
	 * that if the entity has no repository, it will create a fictional
	 * repository guid of "cafebabe-cafe-babe-cafe-babecafebabe".
	 *
	 * @param rtds
	 *            the map of RepositoryTransactionData keyed by repository guid
	 * @param e
	 *            the entity
	 * @throws UnknownRepositoryException
	 * @throws InternalRepositoryException
	 * @throws InternalServerException
	 * @throws NullPointerException
	 */
	public static void prepareToAddAssets(Map<String, RepositoryTransactionData> rtds, Entity e)
			throws UnknownRepositoryException,
			InternalRepositoryException,
			InternalServerException
	{
		if (null == rtds || null == e)
		{
			throw new NullPointerException();
		}
		// if this entity has no repository associated with
		// it, attach a fictional
		// guid so we don't choke
		Attribute a = e.getAttribute("esp.asset.rep");
		String ruid = null;
		if (a == null)
		{
			// This fixed guid must be known to getRepositoryInfo, or the add fails with
			// UnknownRepositoryException just as for any unknown guid.
			ruid = "cafebabe-cafe-babe-cafe-babecafebabe";
		}
		else
		{
			ruid = a.getValue();
		}

		RepositoryTransactionData repData = rtds.get(ruid);
		if (null == repData)
		{
			RepositoryInfo repInfo = RepositoryFactoryOutlet.getRepositoryInfo(ruid);
			if (repInfo == null)
			{
				// if this repository is unknown, blow up
				throw new UnknownRepositoryException(ruid);
			}
			if (repInfo.getIsReadOnly())
			{
				// if this repository is read only throw exception
				throw new InternalRepositoryException("Repository is read-only.");
			}
			// we now know we have a valid read/write repository
			RepositoryIF rif = RepositoryFactoryOutlet.getRepositoryInstance(repInfo);
			if (rif == null)
			{
				// if we couldn't actually get an instance,
				// blow up
				throw new InternalServerException();
			}
			// put a new repository transaction data object in
			// the map with this repository guid
			// and the repository instance
			repData = new RepositoryTransactionData(rif);
			rtds.put(ruid, repData);
		}
		// there has to be an instance to be a repository data
		// object, the exception check here is redundant
		if ((repData == null) || (repData.getRepositoryInstance() == null))
		{
			throw new InternalServerException();
		}
		// remove any fuid attribute
		e.clearAttribute("esp.asset.fuid");
		// remove any rep attribute
		e.clearAttribute("esp.asset.rep");
		// add our own fuid attribute
		a = new Attribute();
		a.setName("esp.asset.fuid");
		a.setValue(new UUID().toString());
		e.addAttribute(a);
		// add our own rep attribute
		a = new Attribute();
		a.setName("esp.asset.rep");
		a.setValue(ruid);
		e.addAttribute(a);
		// add the entity.
		repData.addEntity(e);
	}

	/**
	 * Verifies the uploads of valid assets, marks the verified ones as available,
	 * assigns fuids to assets with a filename but no usable repository, and aborts
	 * the uploads that failed verification.
	 */
	public static void preProcessAddAssets(Collection<Entity> entities
			,
			boolean strictAssetValidation) throws UnknownRepositoryException,
			InternalServerException,
			InternalRepositoryException
	{
		// Local map, so repositories gathered here are only verified and aborted within this call.
		Map<String, RepositoryTransactionData> tempRuids = new HashMap<String, RepositoryTransactionData>();
		for (Entity e : entities)
		{
			// Valid assets must have a known, writable repository; otherwise
			// addRepositoryTransactionDataToMap throws and the whole call stops.
			if (e.isValidAsset())
			{
				// for existing entities associated with existing
				// repositories,
				AssetHandler.addRepositoryTransactionDataToMap(tempRuids, e);
				// Cleared so that filestatus is set again only by a verification that succeeds
				// below.
				e.clearAttribute("esp.asset.uploadURL");
				e.clearAttribute("esp.asset.filestatus");
			}
			else
			{
				// for non-existing entities, or entities without
				// repositories

				if (e.getAttribute("esp.asset.filename") != null)
				{
					// clients expect a set fuid if they provide
					// a filename but no rep
					Attribute ruid = e.getAttribute("esp.asset.rep");
					Attribute fuid = e.getAttribute("esp.asset.fuid");
					if (ruid == null)
					{
						// An existing fuid is kept; a new one is only made when none is present.
						if (fuid == null)
						{
							// set fuid even if we don't know if its
							// applicable
							Attribute a = new Attribute("esp.asset.fuid", new UUID().toString());
							e.addAttribute(a);
						}
					}
					else
					{
						// This lookup only decides whether to assign a fuid; the entity is not
						// added to any repository map here.
						RepositoryInfo repInfo = RepositoryFactoryOutlet.getRepositoryInfo(ruid.getValue());
						if (repInfo == null && fuid == null)
						{
							// set fuid even if the repository is invalid
							Attribute a = new Attribute("esp.asset.fuid", new UUID().toString());
							e.addAttribute(a);
						}
					}
				}
			}
		}
		// at this point we are prepared to handle
		// incomplete asset meta data
		// we have added an fuid to the ones that have filenames
		// and set the fuid on all valid existing assets
		for (RepositoryTransactionData repData : tempRuids.values())
		{
			// this will be preparing for one repository type at a
			// time
			Collection<Map<String, Object>> paramMaps = repData.getParameterMaps();
			try
			{
				Map<String, Boolean> result = repData.getRepositoryInstance().verifyUploads(paramMaps.toArray(new Map[]
				{
					}),
						strictAssetValidation);
				ArrayList<Entity> failedEntities = new ArrayList<Entity>();
				for (Entity e : repData.getEntities())
				{
					// The result is keyed by fuid. A fuid missing from it unboxes null and throws,
					// the catch below swallows that, and clearEntities is then skipped, so every
					// entity of that repository is aborted.
					boolean succeeded = result.get(e.getAttribute("esp.asset.fuid").getValue());
					if (!succeeded)
					{
						CoreServiceLog.info("Failed verify for entity");
						failedEntities.add(e);
					}
					else
					{
						// set it to available for any that pass
						Attribute attr = new Attribute();
						attr.setName("esp.asset.filestatus");
						attr.setValue("available");
						e.addAttribute(attr);
					}
				}
				// now we need to clear the entities from this repo trans
				// data
				// so we can add back the fail
				repData.clearEntities();
				for (int i = 0; i < failedEntities.size(); i++)
				{
					repData.addEntity(failedEntities.get(i));
				}
			}
			catch (Exception e)
			{
				// just catching this generically because if we blow up here,
				// we have no options_
				CoreServiceLog.info("verifyUploads threw exception", e);
			}
		}
		// if there are leftovers in any repdatas, we need to abort the uploads
		for (RepositoryTransactionData repData : tempRuids.values())
		{
			// A repository whose entities all passed is left empty and skipped.
			if (repData.getEntities().size() > 0)
			{
				CoreServiceLog.info("Some number of entities need aborting");
				// this will be aborting for one repository type at a
				// time
				Collection<Map<String, Object>> paramMaps = repData.getParameterMaps();
				try
				{
					repData.getRepositoryInstance().abortUploads(paramMaps.toArray(new Map[]
					{
						}));
				}
				catch (Exception e)
				{
					// this is just best effort, if we fail there is
					// not much more we can do
				}
				// clear the repository attribute for all failed entities
				// so that we
				// know that they downloadURL isn't available.
				for (Entity e : repData.getEntities())
				{
					// The rep is cleared even if abortUploads threw.
					e.clearAttribute("esp.asset.rep");
				}
			}
		}
	}

	// ~ Instance Methods *********************************************************************

	/**
	 * For update, we need to check all repository info passed in to see if a fuid is being changed.
	 * We need to keep two maps of repository transaction data. The first map is of repository
	 * transaction data that is being replaced, so we can later tell that repository that some
	 * files have been deleted. The second map is the map for verifying uploads. This method also
	 * does the pre verification behavior on updating existing asset meta data by checking if the
	 * updated asset has a new "esp.asset.fuid".
	 *
	 * @param assetToUpdate
	 *            the entity being updated
	 * @param assetFromDb
	 *            the entity that we retrieved from the database
	 *
	 * @return whether or not we are updating an asset with a file
	 *
	 * @throws MockPersistenceRepositoryException
	 */
	public boolean prepareAssetForUpdate(Entity assetToUpdate, Entity assetFromDb)
			throws MockPersistenceRepositoryException
	{
		// Only assets already valid in the database can have a file replaced; for the rest, only
		// the return value below is computed.
		if (assetFromDb.isValidAsset())
		{
			String ruidValue;
			Attribute ruidAttribute = assetFromDb.getAttribute("esp.asset.rep");
			Attribute oldFuid = assetFromDb.getAttribute("esp.asset.fuid");
			Attribute newFuid = assetToUpdate.getAttribute("esp.asset.fuid");
			// oldFuid and ruidAttribute must be non-null here, which a valid stored asset is
			// expected to give. A change is only recorded when the new fuid has both a name and a
			// value.
			if (!oldFuid.equals(newFuid) && newFuid != null && newFuid.getName() != null && newFuid.getValue() != null)
			{
				// grab the rtd from the map for this repository
				// if we don't have it, create one
				ruidValue = ruidAttribute.getValue();
				RepositoryTransactionData repData = verifyUploadMap.get(ruidValue);
				if (repData == null)
				{
					RepositoryInfo repInfo = RepositoryFactoryOutlet.getRepositoryInfo(ruidValue);

					if (repInfo == null)
					{
						throw new MockPersistenceRepositoryException("UnknownRepositoryException");
					}
					RepositoryIF repository = RepositoryFactoryOutlet.getRepositoryInstance(repInfo);
					if (repository == null)
					{
						throw new MockPersistenceRepositoryException("UnknownRepositoryException");
					}
					repData = new RepositoryTransactionData(repository);
					verifyUploadMap.put(ruidValue, repData);
				}

				// do the same for the map of replaced fuids,
				// which gets the entity from the database
				RepositoryTransactionData replacedRtd = replacedFuidsMap.get(ruidValue);
				if (replacedRtd == null)
				{
					RepositoryInfo repInfo = RepositoryFactoryOutlet.getRepositoryInfo(ruidValue);
					if (repInfo == null)
					{
						throw new MockPersistenceRepositoryException("UnknownRepositoryException");
					}
					RepositoryIF repository = RepositoryFactoryOutlet.getRepositoryInstance(repInfo);
					if (repository == null)
					{
						throw new MockPersistenceRepositoryException("UnknownRepositoryException");
					}
					replacedRtd = new RepositoryTransactionData(repository);
					replacedFuidsMap.put(ruidValue, replacedRtd);
				}
				try
				{
					// The updated entity carries the new fuid for verification; the stored entity
					// carries the old fuid for later deletion.
					repData.addEntity(assetToUpdate);
					replacedRtd.addEntity(assetFromDb);
				}
				catch (InternalServerException e1)
				{
					throw new MockPersistenceRepositoryException("InternalServerException");
				}
			}
		}

		// True only when the update carries a fuid and no esp.asset.unmanaged-status. This holds
		// whether or not the stored asset was valid.
		boolean flagUpdatingAssetWithFuid = false;
		Attribute fuid = assetToUpdate.getAttribute("esp.asset.fuid");
		Attribute ufs = assetToUpdate.getAttribute("esp.asset.unmanaged-status");
		if (fuid != null && ufs == null)
		{
			flagUpdatingAssetWithFuid = true;
		} // if there is an ufs but not an fuid, that is bad input
		// if there is an ufs AND an fuid, this will be set to false and we'll end up
		// ignoring the fuid
		return flagUpdatingAssetWithFuid;
	}

	/**
	 * This should be called as pre-verification upload method, using the data
	 * mapped together into the repository we want information on. This
	 * delegates the verifyUploads call to the appropriate repository.
	 *
	 * If any upload fails verification, a MockFileVerificationFailedException
	 * is thrown.
	 *
	 * @throws MockFileVerificationFailedException
	 * @throws MockPersistenceRepositoryException
	 */
	public void verifyUploads() throws MockFileVerificationFailedException, MockPersistenceRepositoryException
	{
		Collection<String> ruids = verifyUploadMap.keySet();
		if (ruids != null)
		{
			for (String ruid : ruids)
			{
				RepositoryTransactionData rtd = verifyUploadMap.get(ruid);
				if (rtd == null)
				{
					throw new MockPersistenceRepositoryException("UnknownRepositoryException");
				}

				RepositoryIF repo = rtd.getRepositoryInstance();
				if (repo == null)
				{
					throw new MockPersistenceRepositoryException("UnknownRepositoryException");
				}
				Collection<Map<String, Object>> maps = rtd.getParameterMaps();
				try
				{
					// Updates always verify with strict validation, unlike preProcessAddAssets,
					// which takes the flag from its caller.
					Map<String, Boolean> resultsOfVerify = repo.verifyUploads(maps.toArray(new Map[0]), true);
					Collection<Boolean> resultsOfVerifyValues = resultsOfVerify.values();
					for (Boolean succeeded : resultsOfVerifyValues)
					{
						// A false result is thrown so that the catch below turns it into the same
						// MockFileVerificationFailedException as a repository error. The first
						// failing repository ends the loop, and later repositories go unverified.
						if (succeeded.equals(Boolean.FALSE))
						{
							throw new InternalServerException();
						}
					}
				}
				catch (Exception e)
				{
					throw new MockFileVerificationFailedException("Verify file updates failed.");
				}
			}
		}
	}

	/**
	 * This method is the post-verification update method, using the data
	 * mapped together into the repository we want information. The files
	 * replaced during the update are deleted by calling deleteFiles() for
	 * those mappings of ruid to fuid. Failures to delete are only logged.
	 *
	 * @throws MockPersistenceRepositoryException
	 */
	public void doAssetPostProcessing() throws MockPersistenceRepositoryException
	{
		Collection<String> ruids = replacedFuidsMap.keySet();
		if (ruids != null)
		{
			for (String ruid : ruids)
			{
				// The instance is looked up again rather than taken from the stored data. An
				// unknown repository throws outside the try, so the deletions for the repositories
				// after it are skipped.
				RepositoryInfo repositoryInfo = RepositoryFactoryOutlet.getRepositoryInfo(ruid);
				if (repositoryInfo == null)
				{
					throw new MockPersistenceRepositoryException("UnknownRepositoryException");
				}
				RepositoryIF repository = RepositoryFactoryOutlet.getRepositoryInstance(repositoryInfo);
				if (repository == null)
				{
					throw new MockPersistenceRepositoryException("UnknownRepositoryException");
				}
				try
				{
					RepositoryTransactionData rtd = replacedFuidsMap.get(ruid);
					Collection<Map<String, Object>> paramMaps = rtd.getParameterMaps();
					repository.deleteFiles(paramMaps.toArray(new Map[0]));
				}
				catch (Exception e)
				{
					// catching this generically because we don't care
					// if we're successful here or not
					CoreServiceLog.error("Could not delete files: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Use this code snippet when canonicalizing assets in getEntities or
	 * findEntities. <BR>
	 * <BR>
	 * <B>Side effect:</B>
	 * <I>This method adds the esp.asset.rep and esp.asset.fuid attributes to the
	 * return template.</I>
	 *
	 * @param returnTemplate
	 */
	public static void setAssetAttributesInReturnTemplate(Entity returnTemplate)
	{
		// make sure the repository and fuid are returned in the
		// template so the download URL can be determined.
		Attribute a = new Attribute();
		// Attributes with a name and no value only ask for rep and fuid to be returned.
		a.setName("esp.asset.rep");
		returnTemplate.addAttribute(a);

		a = new Attribute();
		a.setName("esp.asset.fuid");
		returnTemplate.addAttribute(a);
	}

	/**
	 * This method is called during the post-processing of findEntities, and getEntities. It goes
	 * through the entities that are being returned, and fills in esp.asset.downloadURL attributes if
	 * they are a valid asset and don't have a downloadURL yet. This method relies on a Map of
	 * RepositoryTransactionData instances. The map needs to be keyed by repository guid.
	 *
	 * The esp.asset.rep and esp.asset.fuid attributes are removed from the entities if the return
	 * template does not have them.
	 *
	 * @param entities
	 * @param returnTemplate
	 * @throws UnknownRepositoryException
	 * @throws InternalRepositoryException
	 * @throws InternalServerException
	 */
	public static void canonicalizeAssets(Entity[] entities, Entity returnTemplate)
			throws UnknownRepositoryException,
			InternalRepositoryException,
			InternalServerException
	{
		Map<String, RepositoryTransactionData> tempRuids = new HashMap<String, RepositoryTransactionData>();

		for (int i = 0; i < entities.length; i++)
		{
			Entity entity = entities[i];
			CoreServiceLog.debug(entity.toString());
			// only valid assets get the downloadURL on them
			if (entity.isValidAsset())
			{
				// if they are valid
				if (entity.getAttribute("esp.asset.downloadURL") == null)
				{
					// if we don't already have a download URL for this entity
					AssetHandler.addReadableRepositoryTransactionDataToMap(tempRuids, entity);
				}
			}
		}
		for (RepositoryTransactionData repData : tempRuids.values())
		{
			Collection<Map<String, Object>> paramMaps = repData.getParameterMaps();
			try
			{
				// If this call throws, none of this repository's entities get a URL or have rep
				// and fuid stripped.
				Map<String, String> result = repData.getRepositoryInstance().getDownloadURLs(paramMaps.toArray(new Map[]
				{
					}));
				for (Entity e : repData.getEntities())
				{
					Attribute a = new Attribute();
					a.setName("esp.asset.downloadURL");
					// The URL is looked up by fuid; a fuid missing from the result gives an
					// attribute with a null value.
					a.setValue(result.get(e.getAttribute("esp.asset.fuid").getValue()));
					e.addAttribute(a);
					if (returnTemplate.getAttribute("esp.asset.fuid") == null)
					{
						e.clearAttribute("esp.asset.fuid");
					}
					if (returnTemplate.getAttribute("esp.asset.rep") == null)
					{
						e.clearAttribute("esp.asset.rep");
					}
				}
			}
			catch (Exception e)
			{
				// catching this generically. if we fail here, none get results
				// not sure what other recourse we can take, we can't lie and set
				// the results.
			}
		}
	}

	/**
	 * Adds the entity to the map of RepositoryTransactionData keyed by repository guid,
	 * for read operations: the entry for the entity's repository is made here, so that
	 * addRepositoryTransactionDataToMap takes it without its read-only check for writes.
	 */
	private static void addReadableRepositoryTransactionDataToMap(Map<String, RepositoryTransactionData> rtds, Entity e)
			throws UnknownRepositoryException,
			InternalRepositoryException,
			InternalServerException
	{
		String ruid = e.getAttribute("esp.asset.rep").getValue();
		// Seeding the entry here means addRepositoryTransactionDataToMap reuses it and skips its
		// read-only check, so read-only repositories can still serve download URLs. If seeding
		// fails, that method's own checks and exceptions apply.
		if (!rtds.containsKey(ruid))
		{
			RepositoryInfo repInfo = RepositoryFactoryOutlet.getRepositoryInfo(ruid);
			RepositoryIF rif = (repInfo == null) ? null : RepositoryFactoryOutlet.getRepositoryInstance(repInfo);
			if (rif != null)
			{
				rtds.put(ruid, new RepositoryTransactionData(rif));
			}
		}
		AssetHandler.addRepositoryTransactionDataToMap(rtds, e);
	}

	/**
	 * This method is called during the preprocessing of abortAssetAddition. The purpose of this
	 * method is to add asset data to an idexed map of repository data
	 *
	 * @param entity
	 *            the entity
	 * @throws UnknownRepositoryException
	 * @throws InternalServerException
	 * @throws InternalRepositoryException
	 */
	public void preProcessAbortAddAssets(Entity entity)
			throws InternalRepositoryException,
			InternalServerException,
			UnknownRepositoryException
	{
		// This goes through the write path, so a read-only repository is rejected here.
		AssetHandler.addRepositoryTransactionDataToMap(tempRuids, entity);
	}

	/**
	 * The purpose of this method is to cancel pending productize transactions, for the entity's
	 * data stored in the map's repository transaction data.
	 *
	 * @return true if aborting the uploads failed for a repository
	 */
	public boolean abortAssetAddition()
	{
		for (RepositoryTransactionData repData : tempRuids.values())
		{
			Collection<Map<String, Object>> paramMaps = repData.getParameterMaps();
			try
			{
				repData.getRepositoryInstance().abortUploads(paramMaps.toArray(new Map[0]));
			}
			catch (Exception e)
			{
				// The first failure returns at once, and repositories later in the map are not
				// aborted.
				return true;
			}
		}
		return false;
	}

	/**
	 * This method is called during the preprocessing of deleteAssets. The purpose of this method is
	 * to add the repository data to the map of RepositoryTransactionData keyed by repository guid.
	 *
	 * @param e
	 *            the entity
	 * @param ruids
	 *            the map of RepositoryTransactionData keyed by repository guid
	 * @throws UnknownRepositoryException
	 * @throws InternalServerException
	 * @throws InternalRepositoryException
	 */
	public static void preProcessDeleteAssets(Entity e, Map<String, RepositoryTransactionData> ruids)
			throws UnknownRepositoryException,
			InternalRepositoryException,
			InternalServerException
	{
		AssetHandler.addRepositoryTransactionDataToMap(ruids, e);
	}

	/**
	 * The purpose of this method is to delete the files for the entities being deleted.
	 *
	 * @param ruids
	 *            the map of RepositoryTransactionData keyed by repository guid
	 */
	public static void deleteFiles(Map<String, RepositoryTransactionData> ruids)
	{
		for (RepositoryTransactionData repData : ruids.values())
		{
			// this will be preparing for one repository type at a
			// time
			Collection<Map<String, Object>> paramMaps = repData.getParameterMaps();

			try
			{
				// Each repository is tried on its own; a failure is logged and the rest still run.
				repData.getRepositoryInstance().deleteFiles(paramMaps.toArray(new Map[]
				{
					}));
			}
			catch (Exception e)
			{
				// if the deleteFiles call fails, that means it failed
				// nothing we can do about it
				CoreServiceLog.warn("Failed to delete files from repository", e);
			}
		}
	}

	/**
	 * This method can be called to give the repository advance notification of an add. The
	 * results of preparing the uploads of every repository are collected in allResults.
	 *
	 * @param allResults
	 *            receives the results of every repository
	 * @param tempRuids
	 *            the map of RepositoryTransactionData keyed by repository guid
	 * @throws InternalRepositoryException
	 * @throws InvalidUuidException
	 * @throws RequiredParameterNotFoundException
	 */
	public static void notifyRepositoryOfUpcomingAdd(Map<String, String> allResults,
			Map<String, RepositoryTransactionData> tempRuids)
			throws InternalRepositoryException,
			InvalidUuidException,
			RequiredParameterNotFoundException
	{
		for (RepositoryTransactionData repData : tempRuids.values())
		{
			Collection<Map<String, Object>> paramMaps = repData.getParameterMaps();
			// Results from all repositories go into one map, and a key repeated by a later
			// repository overwrites the earlier value. An exception stops the loop after earlier
			// repositories have already prepared.
			allResults.putAll(repData.getRepositoryInstance().prepareUploads(paramMaps.toArray(new Map[]
			{
				})));
		}
	}
}
