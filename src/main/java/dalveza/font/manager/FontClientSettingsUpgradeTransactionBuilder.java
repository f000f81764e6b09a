/*
 * Works as a directory-sync transaction builder in two phases joined by FONT_CLIENTSETTINGS_FIX.
 * buildTransactionData gathers users inside and outside workgroups, minus those being deleted in
 * the same sync. It keeps those without a "font.user.clientSettings" relation and stores their
 * guids under that type. executeTransaction reads the set back and updates each user with a marker
 * attribute that requests default details.
 */
package dalveza.font.manager;

import dalveza.esp.core.identity.DirectorySyncDelegate;
import dalveza.esp.core.identity.IdentityConstants;
import dalveza.esp.core.identity.state.DirectorySyncMappingState;
import dalveza.esp.core.identity.state.DirectorySyncTransactionData;
import dalveza.esp.core.identity.state.DirectorySyncTransactionType;
import dalveza.esp.core.identity.state.builder.DirectorySyncTransactionBuilderIF;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.EspException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Directory sync transaction builder that flags users without font client settings
 * so that default details are created for them.
 */

public class FontClientSettingsUpgradeTransactionBuilder implements DirectorySyncTransactionBuilderIF
{
public void buildTransactionData(DirectorySyncTransactionData data, DirectorySyncMappingState mappingState) throws EspException
{
	Set<String> usersNeedingClientSettings = new HashSet<String>();

	Set<String> utsInWgUserGuids = mappingState.getESPUserGuids();
	Set<String> utsOutOfWgLdapUserGuids = mappingState.getESPUsersNotInWorkgroupGuids();

	// This set holds guids recorded for deletion in the same sync, and it is null when none were
	// recorded.
	Set<String> usersBeingDeleted = (Set<String>)data.getData(DirectorySyncTransactionType.DELETE_USERS);

	// Make complete set of relevant UTS user guids.
	Set<String> allRelevantUtsUserGuids = new HashSet<String>();
	// Putting both sources into one set means a guid found in both is handled once.
	allRelevantUtsUserGuids.addAll(utsInWgUserGuids);
	allRelevantUtsUserGuids.addAll(utsOutOfWgLdapUserGuids);

	// If any are being deleted, skip them.
	if ( (null != usersBeingDeleted) && (usersBeingDeleted.size() > 0) )
	{
		// Removing users that are being deleted avoids an update on a user the same sync removes.
		allRelevantUtsUserGuids.removeAll(usersBeingDeleted);
	}

	Iterator<String> iter = allRelevantUtsUserGuids.iterator();

	while (iter.hasNext())
	{
		String utsGuid = iter.next();
		// The workgroup lookup runs first, and the out-of-workgroup lookup only runs when it finds
		// nothing; a guid found in neither is skipped.
		Entity user = mappingState.getESPUserByGuid(utsGuid);

		if (null == user)
		{
			user = mappingState.getESPUserNotInWorkgroup(utsGuid);									
		}
		
		if (null != user)
		{
			String settingsGuid = user.getSoleRelationTargetGUID("font.user.clientSettings");
			
			// A missing or empty relation target guid both count as having no client settings.
			if (null == settingsGuid || settingsGuid.length() == 0)	
			{
				usersNeedingClientSettings.add(utsGuid);
			}
		}
	}

	// Data is appended only when at least one user qualifies, so executeTransaction then gets null
	// or a non-empty set.
	if (usersNeedingClientSettings.size() > 0)
	{
		data.appendData(getTransactionType(), usersNeedingClientSettings, -1, this);
	}
}

public void executeTransaction(DirectorySyncTransactionData data, DirectorySyncDelegate delegate) throws EspException
{
	// The set is read back under the same transaction type it was stored under in
	// buildTransactionData.
	Set<String> usersNeedingClientSettings = (Set)data.getData(getTransactionType());
	
	if ( (null != usersNeedingClientSettings) && (usersNeedingClientSettings.size() > 0) )
	{
		for (String utsGuid : usersNeedingClientSettings)
		{
			// A minimal user entity with version -1 and only the marker attribute is built, so the
			// update carries just that flag for this guid.
			Entity ent = new Entity();
			ent.setEntityDef(IdentityConstants.USER_ENTITY_DEF);
			ent.setVersion(-1);
			ent.setGUID(utsGuid);
			ent.addAttribute( new Attribute("uts.mock-attribute.needsDefaultDetails", "true") );
							
			// One updateUser call is made per user, using the delegate's credentials.
			delegate.getIdentityModel().updateUser(delegate.getCreds(), ent);
		}
	}
}

public DirectorySyncTransactionType getTransactionType()
{
	return DirectorySyncTransactionType.FONT_CLIENTSETTINGS_FIX;
}
}
