// Stand-in for the JBoss EJB container: stateless session bean homes, remotes and SessionContext.
package standin;

import dalveza.esp.core.common.EspSessionBean;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.ejb.SessionContext;

/**
 * Serves the session facades in this JVM. A home's create() makes a bean, gives it a
 * SessionContext and calls ejbCreate() as the container did, and returns a remote that
 * forwards each business call to that bean; the bean's exceptions reach the caller as thrown.
 */
public class EjbContainer
{
    /**
     * Returns a home implementing homeInterface whose create() serves a new beanClass bean.
     */
    public static Object home(Class<?> homeInterface, Class<? extends EspSessionBean> beanClass)
    {
        return proxy(homeInterface, (home, method, args) -> {
            if (!method.getName().equals("create"))
                throw new UnsupportedOperationException(method.getName());
            EspSessionBean bean = beanClass.getDeclaredConstructor().newInstance();
            bean.setSessionContext(sessionContext());
            bean.ejbCreate();
            return proxy(method.getReturnType(), (remote, call, callArgs) -> {
                // the EJBObject methods are not the bean's
                if (!call.getDeclaringClass().isInstance(bean))
                    throw new UnsupportedOperationException(call.getName());
                try {
                    return call.invoke(bean, callArgs);
                }
                catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
        });
    }

    /**
     * A SessionContext that keeps only the rollback-only mark of its bean.
     */
    private static SessionContext sessionContext()
    {
        boolean[] rollbackOnly = new boolean[1];
        return (SessionContext) proxy(SessionContext.class, (ctx, method, args) -> {
            switch (method.getName()) {
                case "setRollbackOnly":
                    rollbackOnly[0] = true;
                    return null;
                case "getRollbackOnly":
                    return rollbackOnly[0];
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    static Object proxy(Class<?> type, InvocationHandler handler)
    {
        return Proxy.newProxyInstance(EjbContainer.class.getClassLoader(), new Class<?>[] { type }, handler);
    }
}
