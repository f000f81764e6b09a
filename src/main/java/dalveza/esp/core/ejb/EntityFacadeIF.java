/*
 * Declares the entity, asset, query and access-control operations that EntityFacade implements and
 * EntityFacadeRemote exposes to remote clients. Every method takes Credentials and declares both
 * EspException and RemoteException.
 */
package dalveza.esp.core.ejb;

import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.exception.EspException;

import java.rmi.RemoteException;
import java.util.Collection;

public interface EntityFacadeIF
{
    /**
     * The entity methods take raw Collections and, like the permission-set and asset methods, take
     * creds last.
     */
    public Collection addEntities(Collection entities, Credentials creds) throws EspException,RemoteException;
    /**
     * The parameter is named collection here and entities in EntityFacade; callers depend only on
     * its position.
     */
    public void deleteEntities(Collection collection, Credentials creds) throws EspException,RemoteException;
    public Attribute[] deleteAttributesFromEntities(Collection entities, Credentials creds) throws EspException,RemoteException;
    public Attribute[] updateEntities(Collection entities, Credentials creds) throws EspException,RemoteException;
    
    public Entity getCascadedPermissionSet(String permSetDefname, Credentials creds) throws EspException,RemoteException;
    
    /**
     * prepareToAddAssets and abortAddAssets use raw Collections, while createAssetsWithData is
     * typed Collection<Entity>.
     */
    public Collection prepareToAddAssets(Collection entities, Credentials creds) throws EspException,RemoteException;
    public void abortAddAssets(Collection entities, Credentials creds) throws EspException,RemoteException;
    public Collection<Entity> createAssetsWithData(Collection<Entity> assets, Credentials creds) throws EspException, RemoteException;

    /**
     * From here on creds comes first; every query method takes an Attribute[] of options, and
     * queryForCount returns a boxed Long.
     */
    public Entity[] queryForEntities(Credentials creds, QueryTerm qt, Entity returnTemplate, Attribute[] options) throws EspException,RemoteException;
    public String[] queryForGuids(Credentials creds, QueryTerm qt, Attribute[] options) throws EspException,RemoteException;
    public Long queryForCount(Credentials creds, QueryTerm qt, Attribute[] options) throws EspException,RemoteException;
    public Entity[] queryByExample(Credentials creds, Entity matchTemplate, Entity returnTemplate, Attribute[] options) throws EspException,RemoteException;
    
    /**
     * Access controls are added and updated as AccessControl arrays, deleted by GUID strings and
     * fetched by attribute conditions.
     */
    public AccessControl[] addAccessControls(Credentials creds, AccessControl[] acs) throws EspException,RemoteException;
    public void deleteAccessControls(Credentials creds, String[] acGUIDs) throws EspException,RemoteException;
    public void updateAccessControls(Credentials creds, AccessControl[] acs) throws EspException,RemoteException;
    public AccessControl[] getAccessControls(Credentials creds, Attribute[] conditions) throws EspException, RemoteException;
}
