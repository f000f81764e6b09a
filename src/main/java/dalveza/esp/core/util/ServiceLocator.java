/*
 * Each getter looks up a home interface under a fixed java:comp/env name, narrows it with
 * PortableRemoteObject and calls create to get a remote facade. Nothing is cached, so every call
 * does a fresh JNDI lookup and a fresh create. The catch blocks rethrow unchanged, so a naming
 * failure, a failed narrow or an exception from create reaches the caller as is.
 */
package dalveza.esp.core.util;

import dalveza.esp.core.ejb.DomainFacadeHome;
import dalveza.esp.core.ejb.DomainFacadeRemote;
import dalveza.esp.core.ejb.EntityFacadeHome;
import dalveza.esp.core.ejb.EntityFacadeRemote;
import dalveza.esp.core.ejb.SystemFacadeHome;
import dalveza.esp.core.ejb.SystemFacadeRemote;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * JNDI utility class to centralize access to the domain, entity and system
 * facade beans
 */
public class ServiceLocator
{
    /**
     * java:comp/env names resolve in the calling component's own environment, so each ejb
     * reference must be declared for that component.
     */
    private static final String DOMAIN_FACADE_JNDI_KEY = "java:comp/env/ejb/DomainFacade";
    private static final String ENTITY_FACADE_JNDI_KEY = "java:comp/env/ejb/EntityFacade";
    private static final String SYSTEM_FACADE_JNDI_KEY = "java:comp/env/ejb/SystemFacade";

    public static EntityFacadeRemote getEntityFacade() throws Exception
    {
        try
        {
            Object obj = lookup(ENTITY_FACADE_JNDI_KEY);
            // narrow, not a plain cast, turns an IIOP stub into the home type; it throws
            // ClassCastException if the object does not fit.
            EntityFacadeHome entityFacade = (EntityFacadeHome) PortableRemoteObject.narrow(obj, EntityFacadeHome.class);
            EntityFacadeRemote efr = entityFacade.create();
            return efr;
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    public static DomainFacadeRemote getDomainFacade() throws Exception
    {
        try
        {
            Object obj = lookup(DOMAIN_FACADE_JNDI_KEY);
            DomainFacadeHome domainFacade = (DomainFacadeHome) PortableRemoteObject.narrow(obj, DomainFacadeHome.class);
            DomainFacadeRemote dfr = domainFacade.create();
            return dfr;
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    public static SystemFacadeRemote getSystemFacade() throws Exception
    {
        try
        {
            Object obj = lookup(SYSTEM_FACADE_JNDI_KEY);
            SystemFacadeHome systemFacade = (SystemFacadeHome) PortableRemoteObject.narrow(obj, SystemFacadeHome.class);
            SystemFacadeRemote sfr = systemFacade.create();
            return sfr;
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    private static Object lookup(String key) throws NamingException
    {
        Context ctx = new InitialContext();
        Object obj = ctx.lookup(key);
        ctx.close();
        return obj;
    }
}
