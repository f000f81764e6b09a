package dalveza.esp.product;

import dalveza.esp.core.CoreEventListenerIF;
import dalveza.esp.core.db.persistor.PersistorFactory;
import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.manager.EntityManager;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.Query;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Credentials;
import dalveza.esp.dto.Entity;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.Relation;
import dalveza.esp.exception.EspException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Font product handling of Core Services events.
 * <p/>
 * When a user's last login session on a machine ends, the font license seats that the user
 * holds on that machine are released: the user/machine font.usage-record is removed from its
 * fonts and deleted, as the FontUsageCuller does later for sessions that end without a logout.
 */
public class CoreEventListener implements CoreEventListenerIF {

    public void loginSessionEnding(LoginSession loginSession, Credentials creds) throws EspException {
        String userName = loginSession.getUserShortName();
        String machineID = loginSession.getMachineUUID();

        PersistorIF persistor = PersistorFactory.getPersistor();

        // the session's credentials are no longer valid: work as the server's internal jobs do
        Credentials jobCreds = Credentials.getAdministratorCreds();
        jobCreds.addOrReplaceAttribute(new Attribute(CredentialsValidator.INTERNAL_COOKIE_NAME,
                CredentialsValidator.INTERNAL_COOKIE_VALUE));
        jobCreds.addOrReplaceAttribute(new Attribute("credentials.esp.loginID", CredentialsValidator.INTERNAL_COOKIE_VALUE));

        // the seats stay taken while the user has another login session on the machine
        for (LoginSession session : persistor.getCommonQueriesIF().getLoginSessionsForUserAndMachine(userName, machineID, jobCreds)) {
            if (!session.getSessionUUID().equals(loginSession.getSessionUUID())) {
                return;
            }
        }

        Query usageQuery = new Query("font.usage-record");
        usageQuery.eq("font.usage-record.machine-id", machineID);
        usageQuery.and();
        usageQuery.eq("font.usage-record.user-shortname", userName);
        Attribute[] caseInsensitiveAttr = { new Attribute("query.option.case-sensitive", "false") };
        Entity[] usageRecs = persistor.getQueryIF().queryForEntities(usageQuery.toQueryTerm(),
                Query.makeReturnTemplate(true, false), caseInsensitiveAttr, jobCreds);
        if (null == usageRecs || 0 == usageRecs.length) {
            return;
        }

        EntityManager entityMgr = new EntityManager(persistor, true);
        for (Entity usageRec : usageRecs) {
            // remove the usage record from each font that references it
            Query fontsQuery = new Query("font.face");
            fontsQuery.relationSources("font.face.usage-record", usageRec.getGUID());
            Entity[] fonts = persistor.getQueryIF().queryForEntities(fontsQuery.toQueryTerm(),
                    Query.makeReturnTemplate(false, false), null, jobCreds);
            Set<Entity> removeRelationsParam = new HashSet<Entity>();
            if (null != fonts) {
                for (Entity font : fonts) {
                    Entity removeParamFont = new Entity();
                    removeParamFont.setEntityDef("font.face");
                    removeParamFont.setVersion(-1);
                    removeParamFont.setGUID(font.getGUID());
                    removeParamFont.addRelation(new Relation("font.face.usage-record", usageRec.getGUID()));
                    removeRelationsParam.add(removeParamFont);
                }
            }
            if (removeRelationsParam.size() > 0) {
                entityMgr.deleteAttributesFromEntities(removeRelationsParam, jobCreds);
            }
        }
        entityMgr.deleteEntities(Arrays.asList(usageRecs), jobCreds);

        CoreServiceLog.debug("Released the font license seats of " + userName + " on machine " + machineID);
    }
}
