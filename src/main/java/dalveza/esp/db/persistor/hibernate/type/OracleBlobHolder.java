package dalveza.esp.db.persistor.hibernate.type;

import dalveza.esp.core.db.persistor.PersistorFactory;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.Oracle9Dialect;
import org.hibernate.dialect.OracleDialect;

/**
 * Keeps, per thread, the blobs handed out so they can be freed with freeTemporary later without
 * any Oracle class at compile time.
 */
public class OracleBlobHolder {
  private static final transient Log log = LogFactory.getLog(OracleBlobCleanUpInterceptor.class);

  /**
   * Each thread sees only its own list. Within this class the list is created lazily and never
   * removed from the thread local, so after a cleanup an empty list stays attached to the thread.
   */
  private static final transient ThreadLocal blobTL = new ThreadLocal();

  /**
   * 
   * Registers a blob used by the current thread so that it can be freed later by cleanUpUsedBlobs(). The blob is
   * kept as a plain Object so that no Oracle classes are needed at compile time.
   * 
   * @param blob
   */
  public static void registerOracleBlobUsage(Object blob){
    log.debug("Registering usage of Oracle blob for cleanup later");

    Collection usedBlobs = (Collection) blobTL.get();
    
    if (usedBlobs == null) {      
      usedBlobs = new LinkedList();
      
      blobTL.set(usedBlobs);
    }
    
    usedBlobs.add(blob);
  }
  
  /**
   * 
   * Frees the blobs registered by the current thread. Reflection is used to call the Oracle specific methods,
   * because we don't want to have the Oracle libraries as dependencies for the build.
   * 
   */
  public static void cleanUpUsedBlobs(){
    
    // We need to see which database we are using. If this isn't Oracle, then we quit. 
    Dialect hibDialect = PersistorFactory.getPersistor().getSessionIF().getDialect();
    
    // On a non-Oracle dialect this returns before the thread's list is read, so any registered
    // entries stay in it.
    if (!(hibDialect instanceof OracleDialect) && !(hibDialect instanceof Oracle9Dialect)){
      log.debug("Not using Oracle so no Blobs to clean up.");
      return;
    }
    
    Collection usedBlobs = (Collection) blobTL.get();
    
    if (usedBlobs != null && !usedBlobs.isEmpty()){      
      Object nearBlob = null;
      Method nearBlobMeth = null;
      Iterator it = usedBlobs.iterator();
      
      while (it.hasNext()){
        try{
          nearBlob = it.next();
          
          if (nearBlob != null){
            // Look for a method named "freeTemporary" and invoke it. If the class wasn't an Oracle class or 
            // anything with the same method names (unlikely), then perhaps a NoSuchMethodException will be
            // thrown.
            nearBlobMeth = nearBlob.getClass().getMethod("freeTemporary");
            
            nearBlobMeth.invoke(nearBlob);
          }
          
          // This is reached only after freeTemporary returned or the entry was null. A null entry
          // is dropped without a call, and an entry whose call threw stays in the list.
          it.remove();
        }
        catch (Exception e){
          // A problem occurred cleaning up this Blob. OK, let's just log our error and continue to attempt to
          // get the rest of the Blobs cleaned up. The Blob stays registered, so it is tried again on the next call.
          log.warn("Problem cleaning up a used Oracle Blob. Will try again after next flush operation", e);
        }
      }
    }
    else{
      log.debug("Using Oracle but a Blob object was unused. Nothing to clean up.");
    }
  }
}
