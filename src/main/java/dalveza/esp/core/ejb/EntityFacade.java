/*
 * Exposes entity, asset, query and access-control operations as a session bean by turning each
 * call into a small command object. Each public method wraps its arguments in a matching inner
 * subclass of AbstractFacadeMethod and calls invoke(), casting the result wherever the variable is
 * raw. That subclass's doTransaction forwards the stored arguments and credentials to
 * entityManager or aclManager. The inner classes are non-static, so they read the manager fields
 * of the bean instance that created them. Those fields are assigned only in setSessionContext, so
 * that call must come before any business method.
 */
package dalveza.esp.core.ejb;

import dalveza.esp.core.common.EspSessionBean;
import dalveza.esp.core.manager.AclManager;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.QueryTerm;
import dalveza.esp.exception.EspException;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.SessionContext;

public class EntityFacade 
                    extends EspSessionBean
                    implements EntityFacadeIF
{
    /**
     * Fixed serialization version for the bean class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Runs once when the class is loaded, so the debug line appears before any instance exists.
     */
    static
    {
        CoreServiceLog.debug("LOADING dalveza.esp.core.ejb.EntityFacade");
    }
    
    // Private Data
    private EntityManager entityManager;
    /**
     * Both managers belong to one bean instance and stay null until setSessionContext;
     * entityManager serves the entity, asset and query commands, and aclManager serves the four
     * access-control commands.
     */
    private AclManager aclManager;
   
    //-------------------------------------------------------------------------
    // EntityFacadeIF Implementation
    //-------------------------------------------------------------------------
    
    public Collection addEntities(Collection entities, Credentials creds) throws EspException,RemoteException
    {
        // The command is held in a raw variable, so invoke() yields Object and the result is cast
        // to the raw Collection the interface declares.
        AbstractFacadeMethod method = new AddEntitiesFacadeMethod(entities,creds);
        return (Collection)method.invoke();
    }
    
    public void deleteEntities(Collection entities, Credentials creds) throws EspException,RemoteException
    {
        AbstractFacadeMethod method = new DeleteEntitiesFacadeMethod(entities,creds);
        // The command's doTransaction returns null, so the result of invoke() is not used.
        method.invoke();
     }
    
    public Attribute[] deleteAttributesFromEntities(Collection entities, Credentials creds) throws EspException,RemoteException
    {
        AbstractFacadeMethod method = new DeleteAttributesFromEntitiesFacadeMethod(entities,creds);
        // The command is typed Attribute[], but the variable is raw, so invoke() returns Object
        // and needs the cast; any other result type would raise ClassCastException here.
        return (Attribute[])(Attribute[])method.invoke();
    }
  
    public Attribute[] updateEntities(Collection entities, Credentials creds) throws EspException,RemoteException
    {
        AbstractFacadeMethod method = new UpdateEntitiesFacadeMethod(entities,creds);
        // Same raw-variable cast as deleteAttributesFromEntities.
        return (Attribute[])(Attribute[])method.invoke();
    }
  
    public Entity getCascadedPermissionSet(String permSetDefname, Credentials creds) throws EspException,RemoteException
    {
        // Declared with its type argument, so invoke() returns Entity without a cast.
        AbstractFacadeMethod<Entity> method = new GetCascadedPermissionSetFacadeMethod(permSetDefname,creds);
        return method.invoke();
    }
  
    public Collection prepareToAddAssets(Collection entities, Credentials creds) throws EspException,RemoteException
    {
        AbstractFacadeMethod method = new PrepareToAddAssetsFacadeMethod(entities,creds);
        // Raw variable again, so the typed Collection<Entity> result comes back as Object and is
        // cast.
        return (Collection)method.invoke();
    }
    
    public void abortAddAssets(Collection entities, Credentials creds) throws EspException,RemoteException
    {
        AbstractFacadeMethod method = new AbortAddAssetsFacadeMethod(entities,creds);
        // Void operation; the null from doTransaction is dropped.
        method.invoke();
    }
  
    public Entity[] queryForEntities(Credentials creds, QueryTerm qt, Entity returnTemplate, Attribute[] options) throws EspException, RemoteException
    {
        AbstractFacadeMethod<Entity[]> method = new QueryForEntitiesFacadeMethod(creds,qt,returnTemplate,options);
        // Typed variables in the query methods let invoke() return the array directly.
        return method.invoke();
    }
    
    public String[] queryForGuids(Credentials creds, QueryTerm qt, Attribute[] options) throws EspException, RemoteException
    {
        AbstractFacadeMethod<String[]> method = new QueryForGuidsFacadeMethod(creds,qt,options);
        return method.invoke();
    }
    
    public Long queryForCount(Credentials creds, QueryTerm qt, Attribute[] options) throws EspException, RemoteException
    {
        AbstractFacadeMethod<Long> method = new QueryForCountFacadeMethod(creds,qt,options);
        // The count stays boxed as Long all the way to the caller.
        return method.invoke();
    }
  
    public Entity[] queryByExample(Credentials creds, Entity matchTemplate, Entity returnTemplate, Attribute[] options) throws EspException, RemoteException
    {
        AbstractFacadeMethod<Entity[]> method = new QueryByExampleFacadeMethod(creds,matchTemplate,returnTemplate,options);
        return method.invoke();
    }

    public AccessControl[] addAccessControls(Credentials creds, AccessControl[] acs) throws EspException, RemoteException
    {
        // Access-control commands go to aclManager rather than entityManager.
        AbstractFacadeMethod<AccessControl[]> method = new AddAccessControlsFacadeMethod(creds,acs);
        return method.invoke();
    }
    
    public void deleteAccessControls(Credentials creds, String[] acGUIDs) throws EspException, RemoteException
    {
        // Void operation; the GUID array is passed through unchanged.
        AbstractFacadeMethod method = new DeleteAccessControlsFacadeMethod(creds,acGUIDs);
        method.invoke();
    }
  
    public void updateAccessControls(Credentials creds, AccessControl[] acs) throws EspException, RemoteException
    {
        // Void operation; the null from doTransaction is dropped.
        AbstractFacadeMethod method = new UpdateAccessControlsFacadeMethod(creds,acs);
        method.invoke();
    }

    public AccessControl[] getAccessControls(Credentials creds, Attribute[] conditions) throws EspException, RemoteException
    {
        // Typed variable, so the AccessControl[] comes back without a cast.
        AbstractFacadeMethod<AccessControl[]> method = new GetAccessControlsFacadeMethod(creds,conditions);
        return method.invoke();
    }
  
    //-------------------------------------------------------------------------
    // EspSessionBean Override
    //-------------------------------------------------------------------------
    
    public void setSessionContext(SessionContext sessionContext)
    {
        // Passes the container's context up first, then builds the managers.
        super.setSessionContext(sessionContext);
 
        // Each call creates new managers, replacing any earlier ones; doTransaction dereferences
        // these fields, so running any command before this method would throw
        // NullPointerException.
        entityManager = new EntityManager();
        aclManager = new AclManager();
    }
    
    //-------------------------------------------------------------------------
    // Facade Method Classes
    //-------------------------------------------------------------------------
    
    protected class AddEntitiesFacadeMethod extends AbstractFacadeMethod
    {
        private Collection entities;
        
        /**
         * creds goes only to the superclass constructor; this class stores just the entity
         * collection.
         */
        protected AddEntitiesFacadeMethod(Collection entities, Credentials creds)
        {
            super(creds);
            this.entities = entities;
        }
        
        /**
         * Final so subclasses cannot change the forwarding; passes a fixed true as the third
         * argument, which facade callers cannot alter, and returns the manager's result as Object.
         */
        protected final Object doTransaction() throws EspException
        {
            return entityManager.addEntities(entities,creds,true);
        }
    }
    
    protected class DeleteEntitiesFacadeMethod extends AbstractFacadeMethod
    {
        /**
         * Generic only at compile time: deleteEntities passes a raw Collection in, so nothing
         * checks that the elements are Entity objects.
         */
        private Collection<Entity> entities;
        
        protected DeleteEntitiesFacadeMethod(Collection<Entity> entities, Credentials creds)
        {
            super(creds);
            this.entities = entities;
        }
        
        protected final Object doTransaction() throws EspException
        {
            // Returns null after the delete because the raw base type still requires an Object
            // result.
            entityManager.deleteEntities(entities,creds);
            return null;
        }
    }
    
    protected class DeleteAttributesFromEntitiesFacadeMethod extends AbstractFacadeMethod<Attribute[]>
    {
        private Collection<Entity> entities;
        
        protected DeleteAttributesFromEntitiesFacadeMethod(Collection<Entity> entities, Credentials creds)
        {
            super(creds);
            this.entities = entities;
        }
        
        protected final Attribute[] doTransaction() throws EspException
        {
            // Returns the manager's Attribute[] unchanged; the public method then casts it back
            // from Object.
            return entityManager.deleteAttributesFromEntities(entities,creds);
        }
    }
    
    protected class UpdateEntitiesFacadeMethod extends AbstractFacadeMethod<Attribute[]>
    {
        Collection<Entity> entities;
        
        protected UpdateEntitiesFacadeMethod(Collection<Entity> entities, Credentials creds)
        {
            super(creds);
            this.entities = entities;
        }
        
        protected final Attribute[] doTransaction() throws EspException
        {
            // Hands the collection and creds straight to the manager; the Attribute[] it returns
            // reaches the caller unchanged.
            return entityManager.updateEntities(entities,creds);
        }
    }
    
    protected class GetCascadedPermissionSetFacadeMethod extends AbstractFacadeMethod<Entity>
    {
        private String permSetDefname;
        
        protected GetCascadedPermissionSetFacadeMethod(String permSetDefname, Credentials creds)
        {
            super(creds);
            this.permSetDefname = permSetDefname;
        }
        
        protected final Entity doTransaction() throws EspException
        {
            // The name is passed through as given, so a null or unknown name is handled by the
            // manager.
            return entityManager.getCascadedPermissionSet(permSetDefname,creds);
        }
    }
    
    protected class PrepareToAddAssetsFacadeMethod extends AbstractFacadeMethod<Collection<Entity>>
    {
        private Collection<Entity> entities;
        
        protected PrepareToAddAssetsFacadeMethod(Collection<Entity> entities, Credentials creds)
        {
            super(creds);
            this.entities = entities;
        }
        
        protected final Collection<Entity> doTransaction() throws EspException
        {
            // Returns the typed collection; the public method still casts it because its variable
            // is raw.
            return entityManager.prepareToAddAssets(entities,creds);
        }
    }
    
    protected class AbortAddAssetsFacadeMethod extends AbstractFacadeMethod
    {
        private Collection<Entity> entities;
        
        protected AbortAddAssetsFacadeMethod(Collection<Entity> entities, Credentials creds)
        {
            super(creds);
            this.entities = entities;
        }
        
        protected final Object doTransaction() throws EspException
        {
            // Void operation; null fills the Object return of the raw base type.
            entityManager.abortAddAssets(entities,creds);
            return null;
        }
    }
    
    protected class QueryForEntitiesFacadeMethod extends AbstractFacadeMethod<Entity[]>
    {
        private QueryTerm qt;
        private Entity returnTemplate;
        private Attribute[] options;
        
        protected QueryForEntitiesFacadeMethod(Credentials creds, QueryTerm qt, Entity returnTemplate, Attribute[] options)
        {
            super(creds);
            this.qt = qt;
            this.returnTemplate = returnTemplate;
            this.options = options;
        }
        
        protected final Entity[] doTransaction() throws EspException
        {
            // From the query commands on, creds comes first in the manager call, whereas the
            // entity commands pass it last.
            return entityManager.queryForEntities(creds,qt,returnTemplate,options);
        }
    }
    
    protected class QueryForGuidsFacadeMethod extends AbstractFacadeMethod<String[]>
    {
        private QueryTerm qt;
        private Attribute[] options;
        
        protected QueryForGuidsFacadeMethod(Credentials creds, QueryTerm qt, Attribute[] options)
        {
            super(creds);
            this.qt = qt;
            this.options = options;
        }
        
        protected final String[] doTransaction() throws EspException
        {
            // Returns the matching GUID strings as the manager supplies them.
            return entityManager.queryForGuids(creds,qt,options);
        }
    }
    
    protected class QueryForCountFacadeMethod extends AbstractFacadeMethod<Long>
    {
        private QueryTerm qt;
        private Attribute[] options;
        
        protected QueryForCountFacadeMethod(Credentials creds, QueryTerm qt, Attribute[] options)
        {
            super(creds);
            this.qt = qt;
            this.options = options;
        }
        
        protected final Long doTransaction() throws EspException
        {
            // Same query term and options as queryForGuids, but only a count is returned.
            return entityManager.queryForCount(creds,qt,options);
        }
    }
    
    protected class QueryByExampleFacadeMethod extends AbstractFacadeMethod<Entity[]>
    {
        private Entity matchTemplate;
        private Entity returnTemplate;
        private Attribute[] options;
        
        protected QueryByExampleFacadeMethod(Credentials creds, Entity matchTemplate, Entity returnTemplate, Attribute[] options)
        {
            super(creds);
            this.matchTemplate = matchTemplate;
            this.returnTemplate = returnTemplate;
            this.options = options;
        }
        
        protected final Entity[] doTransaction() throws EspException
        {
            // matchTemplate replaces the QueryTerm used by queryForEntities; returnTemplate and
            // options are passed in the same way.
            return entityManager.queryByExample(creds,matchTemplate,returnTemplate,options);
        }
    }
    
    protected class AddAccessControlsFacadeMethod extends AbstractFacadeMethod<AccessControl[]>
    {
        private AccessControl[] acs;
        
        protected AddAccessControlsFacadeMethod(Credentials creds, AccessControl[] acs)
        {
            super(creds);
            this.acs = acs;
        }
        
        protected final AccessControl[] doTransaction() throws EspException
        {
            // Returns the manager's AccessControl array to addAccessControls without change.
            return aclManager.addAccessControls(creds,acs);
        }
    }
    
    protected class DeleteAccessControlsFacadeMethod extends AbstractFacadeMethod
    {
        private String[] acGUIDs;
        
        protected DeleteAccessControlsFacadeMethod(Credentials creds, String[] acGUIDs)
        {
            super(creds);
            this.acGUIDs = acGUIDs;
        }
        
        protected final Object doTransaction() throws EspException
        {
            // Deletes by GUID string rather than by AccessControl object, and returns null.
            aclManager.deleteAccessControls(creds,acGUIDs);
            return null;
        }
    }
    
    protected class UpdateAccessControlsFacadeMethod extends AbstractFacadeMethod
    {
        private AccessControl[] acs;
        
        protected UpdateAccessControlsFacadeMethod(Credentials creds, AccessControl[] acs)
        {
            super(creds);
            this.acs = acs;
        }
        
        protected final Object doTransaction() throws EspException
        {
            // Void operation; null fills the Object return of the raw base type.
            aclManager.updateAccessControls(creds,acs);
            return null;
        }
    }
    
    protected class GetAccessControlsFacadeMethod extends AbstractFacadeMethod<AccessControl[]>
    {
        private Attribute[] conditions;
        
        protected GetAccessControlsFacadeMethod(Credentials creds, Attribute[] conditions)
        {
            super(creds);
            this.conditions = conditions;
        }
        
        protected final AccessControl[] doTransaction() throws EspException
        {
            // Selects access controls by an Attribute[] of conditions and returns the manager's
            // array.
            return aclManager.getAccessControls(creds,conditions);
        }
    }
    
	/**
	 * Implements EntityFacadeIF.createAssetsWithData; its variable keeps the Collection<Entity>
	 * type argument, so invoke() needs no cast.
	 */
	@Override
	public Collection<Entity> createAssetsWithData(Collection<Entity> assets, Credentials creds) throws EspException, RemoteException
	{
		AbstractFacadeMethod<Collection<Entity>> impl = new CreateAssetsWithDataFacadeMethod(assets, creds);
		return impl.invoke();
	}

  protected class CreateAssetsWithDataFacadeMethod extends AbstractFacadeMethod<Collection<Entity>>
  {
    /**
     * Stored raw, so the element type that the public method declares is not kept at this field.
     */
    private Collection assets;

    protected CreateAssetsWithDataFacadeMethod(Collection assets, Credentials creds)
    {
        super(creds);
        this.assets = assets;
    }

    protected final Collection<Entity> doTransaction() throws EspException
    {
        // Passes the raw collection to the manager and returns its result as the declared
        // Collection<Entity>.
        return entityManager.createAssetsWithData(assets, creds);
    }
  }

}
