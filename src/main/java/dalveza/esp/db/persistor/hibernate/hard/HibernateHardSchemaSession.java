/*
 * Builds one Hibernate session factory at class load, shared by every instance, from fixed mapping
 * resources plus mappings generated from the domain definitions stored in the database. A
 * temporary factory is built from the fixed mappings and used to read all domains; DomainHelper is
 * initialised with that session. Then one hbm XML document per canonical entity def is written
 * through a SAX transformer and added to the same Configuration. The temporary factory is closed
 * and the final factory is rebuilt with both kinds of mapping. Generated entity and collection
 * names are kept in static sets so clearSecondLevelCache can evict them.
 */
package dalveza.esp.db.persistor.hibernate.hard;

import dalveza.esp.core.db.persistor.PersistorIF;
import dalveza.esp.core.util.CoreServiceLog;
import dalveza.esp.db.ConnectionStringFormat;
import dalveza.esp.db.exception.EntityDefUndefinedException;
import dalveza.esp.db.exception.InternalDatabaseException;
import dalveza.esp.db.exception.PersistenceException;
import dalveza.esp.db.persistor.hibernate.DefsQueries;
import dalveza.esp.db.persistor.hibernate.common.HibernateSession;
import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.AttributeDef;
import dalveza.esp.dto.AuthenticationIdentity;
import dalveza.esp.dto.Change;
import dalveza.esp.dto.Domain;
import dalveza.esp.dto.EntityDef;
import dalveza.esp.dto.LoginSession;
import dalveza.esp.dto.RelationDef;
import dalveza.esp.preferences.PreferencesManager;

import java.io.StringWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Every instance returns the same static factory; the constructor only hands the persistor to
 * HibernateSession, so all mapping work happens once, in the static initializers.
 */
public class HibernateHardSchemaSession extends HibernateSession {

	// Hibernate Session Factory object
	private static SessionFactory sessionFactory;
	/**
	 * Entity names of every generated class element, added while the mappings are built during
	 * class initialisation and read only by clearSecondLevelCache.
	 */
	private static Set<String> hibernateEntityNames = new HashSet<String>();
	/**
	 * Collection role names, formed as entity name, a dot and set name, for each bag generated for
	 * a relation kept in a relation table; filled and read like hibernateEntityNames.
	 */
	private static Set<String> hibernateCollectionNames = new HashSet<String>();

	// Type: Byte Array (BLOB/CLOB)
	private static final String HIBERNATE_TYPE__BLOB = "binary";

	/**
	 * Attribute value types mapped to Hibernate type names. A value type missing here makes the
	 * property builder throw InternalDatabaseException, while the blob check simply treats it as
	 * non-blob.
	 */
	private static final Map<String, String> mapAttributeValueTypeToHibernateType;
    
    static {
    	Map<String, String> m = new HashMap<String, String>();
    	m.put("blob", HIBERNATE_TYPE__BLOB);
    	// Booleans use Hibernate's true_false type, which stores the value as a 'T' or 'F'
    	// character.
    	m.put("boolean", "true_false");
    	m.put("float", "float");
    	m.put("integer", "integer");
    	m.put("string", "string");
    	m.put("timestamp", "timestamp");
    	
    	// Declared before the factory-building initializer, so this map is already filled when the
    	// generated mappings look up types.
    	mapAttributeValueTypeToHibernateType = Collections.unmodifiableMap(m);
    }
    
	static {

		// Only HibernateException is caught and logged here; the other failures are already
		// wrapped in RuntimeException. Either way class initialisation fails and the class cannot
		// be used afterwards.
		try {

			Configuration cfg = new Configuration();
			
			// The driver name comes from the default preferences. When it is absent, a fixed
			// driver name is used so that a dialect can still be chosen.
			String dbDriverName = new PreferencesManager().getDefaultPreference("db.driver.name");
			if (null == dbDriverName) {
				// Default to pure Java PostgreSQL driver
        	    dbDriverName = "esp.database.driver.PostgreSQL";
            }
			String dialect = ConnectionStringFormat.getDialectForDriver(dbDriverName);
			
			// Only the dialect is set explicitly here; the remaining connection settings are not
			// set by this code.
			cfg.setProperty("hibernate.dialect", dialect);

			// Add mapping files
			cfg.addResource("dalveza/esp/db/pom/AccessControl.hbm.xml");
			cfg.addResource("dalveza/esp/db/pom/AuthenticationIdentity.hbm.xml");
			cfg.addResource("dalveza/esp/db/pom/AttributeDef.hbm.xml");
			cfg.addResource("dalveza/esp/db/pom/Changelist.hbm.xml");
			cfg.addResource("dalveza/esp/db/pom/EntityDef.hbm.xml");
			cfg.addResource("dalveza/esp/db/pom/Domain.hbm.xml");
			cfg.addResource("dalveza/esp/db/pom/LoginSession.hbm.xml");
			cfg.addResource("dalveza/esp/db/pom/RelationDef.hbm.xml");
			cfg.addResource("dalveza/esp/db/pom/Event.hbm.xml");
			cfg.addResource("dalveza/esp/core/identity/IdentityServiceDescription.hbm.xml");
			cfg.addResource("dalveza/esp/core/identity/IdentityMapping.hbm.xml");
			cfg.addResource("dalveza/esp/core/identity/IdentityMappingEntry.hbm.xml");

			// The static mappings and named queries must be registered before the first build,
			// because buildDynamicMaps reads Domain objects through a named query on that factory.
			cfg.addResource("dalveza/esp/db/persistor/hibernate/common/NamedDefsQueries.hbm.xml");
			cfg.addResource("dalveza/esp/db/persistor/hibernate/common/NamedQueries.hbm.xml");

			// Creates a temporary session factory used to read the domains and build the dynamic maps
			sessionFactory = cfg.buildSessionFactory();
			// A null factory is treated as fatal. Without it neither the domains nor the dynamic
			// mappings could be read.
			if (sessionFactory == null) {
				throw new RuntimeException("Could not build temporary Hibernate Session Factory.");
			}
			else {
				try {
					Session session = sessionFactory.openSession();
					try {
					    
					    try {
                            // DomainHelper has to be initialised with this session before
                            // buildDynamicMaps, because every builder below reaches it through
                            // DomainHelper.getInstance().
                            DomainHelper.initInstance(session);
                        } catch (PersistenceException e) {
                            throw new RuntimeException("Could not initialize DomainHelper", e);
                        }
					    
						// Generated XML is appended to cfg itself, so it only takes effect in the
						// factory rebuilt below; the temporary factory does not know these
						// entities.
						buildDynamicMaps(cfg,session);
					}
					catch (InternalDatabaseException e) {
						throw new RuntimeException("Could not build dynamic maps.", e);
					}
					finally {
						// The session is closed even when initialisation or map building throws.
						session.close();
						session = null;
					}
				}
				finally {
					// The temporary factory is closed on every path, and the field is cleared
					// before the final factory replaces it.
					sessionFactory.close();
					sessionFactory = null;
				}

				// Rebuild Session Factory
				sessionFactory = cfg.buildSessionFactory();
				if (sessionFactory == null) {
					throw new RuntimeException("Could not build a Hibernate Session Factory.");
				}
			}
		}
		catch (HibernateException e) {
			// The failure is printed, logged and rethrown with the Hibernate cause attached.
			e.printStackTrace();
			String msg = "Could not create a Hibernate Session Factory: " + e.getMessage();
			CoreServiceLog.error(msg);
			throw new RuntimeException(msg, e);
		}
	}

	public HibernateHardSchemaSession(PersistorIF persistor) {
		super(persistor);
	}

    @Override
    public SessionFactory getSessionFactory() {
        // This is the class-wide factory built in the static initializer, not one per instance.
        return sessionFactory;
    }
    
	@SuppressWarnings("unchecked")
	private static void buildDynamicMaps(Configuration cfg, Session session) throws InternalDatabaseException {
		{
			// Domains are copied into a HashSet, so equal domains are processed only once. Each
			// domain's entity defs are mapped in turn.
			Set<Domain> ds = new HashSet<Domain>(session.getNamedQuery("GetAllDomains").list());
			for (Domain d : ds) {
				buildDynamicMapsForDomain(d, ds, cfg,session);
			}
		}
	}

	private static void buildDynamicMapsForDomain(Domain d, Set<? extends Domain> allDomains,
		Configuration cfg, Session session) throws InternalDatabaseException {

		// The helper is fetched once per domain and passed down to the entity-level builders.
		DomainHelper dh = DomainHelper.getInstance();

		Collection<EntityDef> eds = d.getEntityDefsAsCollection();
		for (EntityDef ed : eds) {
			buildDynamicMapForEntityDefInDomain(ed, d, dh, cfg, session);
		}
	}

	/**
	 * Produces one complete hibernate-mapping document per entity def, but only when
	 * canonicalising the def's name leaves it unchanged. Defs with a non-canonical name are
	 * skipped, so no class element is emitted for them. The document is serialised to a string and
	 * registered with cfg.
	 */
	private static void buildDynamicMapForEntityDefInDomain(EntityDef ed, Domain d,
		DomainHelper dh, Configuration cfg, Session session) throws InternalDatabaseException {
		// Only build a mapping for entity defs whose name is already the canonical name
		if (DomainHelper.getInstance().convertAbstractEntityDefNameToCanonicalEntityDefName(ed.getName())
				.equals(ed.getName())) {

			StringWriter stringWriter = new StringWriter();
			StreamResult streamResult = new StreamResult(stringWriter);
			// An identity TransformerHandler accepts SAX events and writes them out as XML text
			// into stringWriter.
			SAXTransformerFactory tf = (SAXTransformerFactory) TransformerFactory.newInstance();
			TransformerHandler hd = null;
			try {
				hd = tf.newTransformerHandler();
			}
			catch (TransformerConfigurationException tce) {
				throw new InternalDatabaseException("SAX transformer factory " +
						"was unable to create new transformer handler", tce);
			}
			Transformer serializer = hd.getTransformer();
			serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// The Hibernate 3.0 mapping DOCTYPE is written so that Configuration parses the
			// generated text against that DTD.
			serializer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC,
				"-//Hibernate/Hibernate Mapping DTD 3.0//EN");
			serializer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,
				"http://hibernate.sourceforge.net/hibernate-mapping-3.0.dtd");
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			hd.setResult(streamResult);

			try {
				// A single hibernate-mapping root wraps the entity's class element and all its
				// relation-table class elements, which are emitted as siblings.
				hd.startDocument();
				hd.startElement("", "", "hibernate-mapping", null);

					buildDynamicMapForEntityDefInDomainEx(hd, ed, d, dh, session);

				hd.endElement("", "", "hibernate-mapping");
				hd.endDocument();
			}
			catch (SAXException se) {
				throw new InternalDatabaseException("SAX transformer handler "
					+ "could not create the XML string", se);
			}

			// The generated text is parsed into cfg here. A malformed mapping surfaces as a
			// Hibernate mapping exception from this call.
			cfg.addXML(stringWriter.toString());
		}
	}

	/**
	 * Writes, in order, the class element with its optional cache, id, GUID, version, the
	 * attribute properties and the relation mappings. Relation-table classes are written only
	 * after the class is closed, because class elements cannot nest.
	 */
	private static void buildDynamicMapForEntityDefInDomainEx(TransformerHandler hd, EntityDef ed,
			Domain d, DomainHelper dh, Session session)
			throws SAXException, InternalDatabaseException {

		String hibernateClassName = DomainHelper
			.getHibernateClassName(ed);
		// The name is recorded before any XML is written, so it stays in the set even if a later
		// step throws.
		hibernateEntityNames.add(hibernateClassName);

		String tableName = dh
			.getTableNameForEntityDefName(ed.getName());

		AttributesImpl attrs = new AttributesImpl();
		attrs.addAttribute("", "", "entity-name", "NMTOKEN", hibernateClassName);
		attrs.addAttribute("", "", "table", "NMTOKEN", tableName);
		hd.startElement("", "", "class", attrs);

			// Check for Blob types
			boolean foundBlob = false;
			// A single blob-typed attribute is enough to drop the cache element. Only the def's
			// own attributes are checked here, not those of its parents.
			for(AttributeDef ad : ed.getAttributeDefsAsCollection()) {
	            String type = mapAttributeValueTypeToHibernateType.get(ad.getValueType());
	            if ((type != null) && (type.equals(HIBERNATE_TYPE__BLOB))) {
	            	foundBlob = true;
	            	break;
	            }
			}
			// Only use CACHE for non BLOB entities
			if (!foundBlob) {
				attrs = new AttributesImpl();
				// Non-blob entities get a transactional second-level cache region, which
				// clearSecondLevelCache evicts by entity name.
				attrs.addAttribute("", "", "usage", "NMTOKEN", "transactional");
				hd.startElement("", "", "cache", attrs);
				hd.endElement("", "", "cache"); // </cache>
			}

			// ID
			attrs = new AttributesImpl();
			// The id is a long in column id, generated natively. The sequence parameter is derived
			// from the table name, so each entity table has its own sequence.
			attrs.addAttribute("", "", "name", "NMTOKEN", "id");
			attrs.addAttribute("", "", "type", "NMTOKEN", "long");
			attrs.addAttribute("", "", "column", "NMTOKEN", "id");
			hd.startElement("", "", "id", attrs);

				attrs = new AttributesImpl();
				attrs.addAttribute("", "", "class", "NMTOKEN", "native");
				hd.startElement("", "", "generator", attrs);

					attrs = new AttributesImpl();
					attrs.addAttribute("", "", "name", "NMTOKEN", "sequence");
					hd.startElement("", "", "param", attrs);

						String sequenceName = dh.getSequenceNameForTableName(tableName);
						// The sequence name goes in as the text content of the param element, not
						// as an attribute.
						hd.characters(sequenceName.toCharArray(), 0, sequenceName.length());

					hd.endElement("", "", "param");

				hd.endElement("", "", "generator");

			hd.endElement("", "", "id");

			// GUID
			attrs = new AttributesImpl();
			// Every generated entity has a non-null string GUID column, in addition to the numeric
			// id.
			attrs.addAttribute("", "", "name", "NMTOKEN", "GUID");
			attrs.addAttribute("", "", "column", "NMTOKEN", "guid");
			attrs.addAttribute("", "", "not-null", "NMTOKEN", "true");
			attrs.addAttribute("", "", "type", "NMTOKEN", "string");
			hd.startElement("", "", "property", attrs);
			hd.endElement("", "", "property");	// </property>

			// version
			attrs = new AttributesImpl();
			// version is mapped as an ordinary integer property, not as a Hibernate version
			// element, so Hibernate does not use it for optimistic locking.
			attrs.addAttribute("", "", "name", "NMTOKEN", "version");
			attrs.addAttribute("", "", "column", "NMTOKEN", "version");
			attrs.addAttribute("", "", "not-null", "NMTOKEN", "true");
			attrs.addAttribute("", "", "type", "NMTOKEN", "integer");
			hd.startElement("", "", "property", attrs);
			hd.endElement("", "", "property");	// </property>

			// Passing ed in both positions makes inherited attributes and relations flatten into
			// this one class element. Names that depend on the entity are taken from this concrete
			// def.
			buildDynamicMapClassPropertiesForEntityDefInDomain(hd, ed, dh, session);
			buildDynamicMapClassRelationsForEntityDefInDomain(hd, ed, ed, dh, session);

		// The class element must be closed here, before any relation classes are emitted after it.
		hd.endElement("", "", "class"); // </class>

		// Relation classes are mapped after the entity's class element
		buildDynamicMapRelationClassesForEntityDefInDomain(hd, ed, ed, dh, session);
	}

	/**
	 * Emits one property per attribute, naming the column through DomainHelper, then repeats this
	 * for the parent def. Inherited attributes therefore become columns of the child's own table.
	 * A chain of child, parent and grandparent yields the child's properties first and the
	 * grandparent's last.
	 */
	private static void buildDynamicMapClassPropertiesForEntityDefInDomain(TransformerHandler hd,
		EntityDef ed, DomainHelper dh, Session session) throws SAXException, InternalDatabaseException {

		Collection<AttributeDef> ads = ed.getAttributeDefsAsCollection();
		for (AttributeDef ad : ads) {

			String type = mapAttributeValueTypeToHibernateType.get(ad.getValueType());
            // Any value type outside the table, for example one not listed in the static map,
            // aborts mapping for the whole factory.
            if (type == null) {
            	throw new InternalDatabaseException("No hibernate type exists in the table " +
            		"for attribute value type '"+ad.getValueType()+"'");
            }

			AttributesImpl attrs = new AttributesImpl();
			attrs.addAttribute("", "", "name", "NMTOKEN",
				DomainHelper.getHibernatePropertyName(ad));
			attrs.addAttribute("", "", "column", "NMTOKEN",
				dh.getFieldNameForAttributeDefName(ed.getName(), ad.getName()));
			attrs.addAttribute("", "", "type", "NMTOKEN", type);
			hd.startElement("", "", "property", attrs);
			hd.endElement("", "", "property");	// </property>
		}
		
		// Add properties for parent(s) of this entity
		String parentEntityDefName = ed.getParentDef();
		// A null or empty parent name ends the recursion. A named parent that cannot be found is
		// rethrown as InternalDatabaseException.
		if ((null != parentEntityDefName) && (parentEntityDefName.length() != 0)) {

		    // Find the parent entity and recurse...

            EntityDef entityDef = null;
		    try {
                entityDef = new DefsQueries().getEntityDefForName(parentEntityDefName, session, true, true);
            } catch (EntityDefUndefinedException e) {
                throw new InternalDatabaseException(e);
            }
		    buildDynamicMapClassPropertiesForEntityDefInDomain(
				    hd, entityDef, dh, session);
		}
	}

	/**
	 * edOrig stays the concrete entity throughout, while ed walks up the parent chain. Inherited
	 * relations are therefore attached to, and named after, the concrete entity.
	 */
	private static void buildDynamicMapClassRelationsForEntityDefInDomain(
			TransformerHandler hd, EntityDef edOrig, EntityDef ed, DomainHelper dh, Session session)
		throws SAXException, InternalDatabaseException {

	    String hibernateEntityName = DomainHelper.getHibernateClassName(edOrig);
	    
		// Add properties for all relation defs for this entity
		Collection<RelationDef> rds = ed.getRelationDefsAsCollection();
		for(RelationDef rd : rds) {

		    // The set name depends only on the relation, since null is passed for the entity.
		    // Inherited and own relations are named the same way.
		    String hibernateSetName = DomainHelper.getHibernateSetName(null, rd);
		    
			// A relation kept in a relation table becomes a bag of relation-class rows joined on
			// eid1. Otherwise it becomes a many-to-one foreign key on the entity's own table plus
			// a GUID column.
			if (DomainHelper.useRelationTable(edOrig.getName(), rd)) {

			    // The role name registered here is the entity name, a dot and the set name, which
			    // is the form evictCollection expects.
			    hibernateCollectionNames.add(hibernateEntityName+"."+hibernateSetName);
			    
				// <bag name="..." inverse="true" lazy="true" cascade="delete-orphan">
				AttributesImpl attrs = new AttributesImpl();
				attrs.addAttribute("", "", "name", "NMTOKEN", hibernateSetName);
				attrs.addAttribute("", "", "inverse", "NMTOKEN", "true");
				attrs.addAttribute("", "", "lazy", "NMTOKEN", "true");
				// With inverse set, the relation-class rows own the eid1 link. delete-orphan
				// deletes rows that are removed from the bag.
				attrs.addAttribute("", "", "cascade", "NMTOKEN", "delete-orphan");
				hd.startElement("", "", "bag", attrs);

					// <cache usage="transactional"/>
					attrs = new AttributesImpl();
					attrs.addAttribute("", "", "usage", "NMTOKEN", "transactional");
					hd.startElement("", "", "cache", attrs);
					hd.endElement("", "", "cache"); // </cache>

					// <key column="eid1"/>
					attrs = new AttributesImpl();
					attrs.addAttribute("", "", "column", "NMTOKEN", "eid1");
					hd.startElement("", "", "key", attrs);
					hd.endElement("", "", "key"); // </key>

					// <one-to-many class="..."/>
					attrs = new AttributesImpl();
					// The element class is the relation class generated for this concrete entity
					// and relation, matching the class emitted later by
					// buildDynamicMapRelationClassesForEntityDefInDomain.
					attrs.addAttribute("", "", "class", "NMTOKEN",
						DomainHelper.getHibernateClassName(
							DomainHelper.ClassType.Relation, edOrig.getName(),
							rd.getRelationName()));
					hd.startElement("", "", "one-to-many", attrs);
					hd.endElement("", "", "one-to-many"); // </one-to-many>

				hd.endElement("", "", "bag"); // </bag>

			} else {

				// <many-to-one>
				AttributesImpl attrs = new AttributesImpl();
				attrs.addAttribute("", "", "name", "NMTOKEN", hibernateSetName);
				// Convert AbstractProxyDef if necessary to AbstractDef (target entities are referenced by AbstractDef
				// and don't get an AbstractProxyDef)
				String targetEntityDefName = rd.getTargetEntityDefName();
				// Target names are canonicalised, because only canonical entity defs get a
				// generated class to point to.
				targetEntityDefName = DomainHelper.getInstance()
														.convertAbstractEntityDefNameToCanonicalEntityDefName(targetEntityDefName);
				attrs.addAttribute("", "", "class", "NMTOKEN",
					DomainHelper.getHibernateClassName(
						DomainHelper.ClassType.Entity, targetEntityDefName, null));
				// The foreign key column is named from the prefix rel and the relation name. The
				// GUID column below reuses that name with a _guid suffix.
				attrs.addAttribute("", "", "column", "NMTOKEN",
					DomainHelper.getColumnName("rel",rd.getRelationName()));
				attrs.addAttribute("", "", "cascade", "NMTOKEN", "none");
				hd.startElement("", "", "many-to-one", attrs);
				hd.endElement("", "", "many-to-one"); // </many-to-one>
				
				// In addition to the many-to-one reference, also add a property for the GUID
				//
				// <property name="[setName]_guid" column="rel[RELATION_NAME]_guid" not-null="false" type="string"/>
				attrs = new AttributesImpl();
				attrs.addAttribute("", "", "name", "NMTOKEN", hibernateSetName+"_guid");
				attrs.addAttribute("", "", "column", "NMTOKEN",
					DomainHelper.getColumnName("rel",rd.getRelationName())+"_guid");
				// The GUID column is nullable, like the many-to-one reference it accompanies.
				attrs.addAttribute("", "", "not-null", "NMTOKEN", "false");				
				attrs.addAttribute("", "", "type", "NMTOKEN", "string");
				hd.startElement("", "", "property", attrs);
				hd.endElement("", "", "property");	// </property>

			}
		}
		
		// Add relations for parent(s) of this entity
		String parentEntityDefName = ed.getParentDef();
		// Same parent walk as for properties, so relations inherited from every ancestor are
		// mapped onto the concrete entity.
		if ((null != parentEntityDefName) && (parentEntityDefName.length() != 0)) {

		    // Find the parent entity and recurse...

			EntityDef entityDef = null;
			try {
				entityDef = new DefsQueries().getEntityDefForName(parentEntityDefName, session, true, true);
			} catch (EntityDefUndefinedException e) {
				throw new InternalDatabaseException(e);
			}
			buildDynamicMapClassRelationsForEntityDefInDomain(
					hd, edOrig, entityDef, dh, session);
		}
	}

	/**
	 * Emits a separate class element, with its own table and sequence, for each relation of this
	 * entity or its ancestors that uses a relation table. Column eid1 holds the source id and eid2
	 * holds the target.
	 */
	private static void buildDynamicMapRelationClassesForEntityDefInDomain(
			TransformerHandler hd, EntityDef edOrig, EntityDef ed, DomainHelper dh, Session session)
		throws SAXException, InternalDatabaseException {
		Collection<RelationDef> rds = ed.getRelationDefsAsCollection();
			for (RelationDef rd : rds) {
				// The decision uses the concrete entity's name, so an inherited relation may or
				// may not get its own table depending on the child.
				if (DomainHelper.useRelationTable(edOrig.getName(), rd)) {

					// <class entity-name="...">
					String hibernateClassName = DomainHelper.getHibernateClassName(
						edOrig, rd);
					// The table name comes from the concrete entity plus the relation name, so
					// each child that inherits a relation gets its own relation table.
					String tableName = dh.getTableNameForRelationDefName(
						edOrig.getName(), rd.getRelationName());
					AttributesImpl attrs = new AttributesImpl();
					attrs.addAttribute("", "", "entity-name", "NMTOKEN", hibernateClassName);
					attrs.addAttribute("", "", "table", "NMTOKEN", tableName);
					hd.startElement("", "", "class", attrs);

						// <cache usage="transactional"/>
						attrs = new AttributesImpl();
						attrs.addAttribute("", "", "usage", "NMTOKEN", "transactional");
						hd.startElement("", "", "cache", attrs);
						hd.endElement("", "", "cache"); // </cache>

						// <id...
						attrs = new AttributesImpl();
						attrs.addAttribute("", "", "name", "NMTOKEN", "id");
						attrs.addAttribute("", "", "type", "NMTOKEN", "long");
						attrs.addAttribute("", "", "column", "NMTOKEN", "id");
						hd.startElement("", "", "id", attrs);

							// <generator class="native">
							attrs = new AttributesImpl();
							attrs.addAttribute("", "", "class", "NMTOKEN", "native");
							hd.startElement("", "", "generator", attrs);

								// <param name="sequence">...</param>
								attrs = new AttributesImpl();
								attrs.addAttribute("", "", "name", "NMTOKEN", "sequence");
								hd.startElement("", "", "param", attrs);

									String sequenceName = dh.getSequenceNameForTableName(tableName);
									hd.characters(sequenceName.toCharArray(), 0, sequenceName.length());

								hd.endElement("", "", "param"); // </param>

							hd.endElement("", "", "generator"); // </generator>

						hd.endElement("", "", "id"); // </id>

						// <property name="sourceEntity"
						//		column="eid1" not-null="true" type="integer"/>
						attrs = new AttributesImpl();
						// The source is a plain value column, not an association. It is the same
						// eid1 column that the entity's bag uses as its key.
						attrs.addAttribute("", "", "name", "NMTOKEN", "sourceEntity");
						attrs.addAttribute("", "", "column", "NMTOKEN", "eid1");
						attrs.addAttribute("", "", "not-null", "NMTOKEN", "true");
						attrs.addAttribute("", "", "type", "NMTOKEN", "integer");
						hd.startElement("", "", "property", attrs);
						hd.endElement("", "", "property");	// </property>

						// <many-to-one class="...">
						// Convert AbstractProxyDef if necessary to AbstractDef (target entities are referenced by AbstractDef
						// and don't get an AbstractProxyDef)
						String targetEntityDefName = rd.getTargetEntityDefName();
						targetEntityDefName = DomainHelper.getInstance()
							.convertAbstractEntityDefNameToCanonicalEntityDefName(targetEntityDefName);
						attrs = new AttributesImpl();
						attrs.addAttribute("", "", "name", "NMTOKEN", "targetEntity");
						attrs.addAttribute("", "", "class", "NMTOKEN",
							DomainHelper.getHibernateClassName(
								DomainHelper.ClassType.Entity, targetEntityDefName, null));
						attrs.addAttribute("", "", "column", "NMTOKEN", "eid2");
						attrs.addAttribute("", "", "not-null", "NMTOKEN", "true");
						// update is false, so the target of an existing relation row is never
						// rewritten by an update; only inserts set eid2.
						attrs.addAttribute("", "", "update", "NMTOKEN", "false");
						attrs.addAttribute("", "", "cascade", "NMTOKEN", "none");
						hd.startElement("", "", "many-to-one", attrs);
						hd.endElement("", "", "many-to-one"); // </many-to-one>

						// <property name="addedBy" column="addedby" type="string"/>
						attrs = new AttributesImpl();
						// addedBy and dateAdded record who added the relation row and when. Both
						// are nullable.
						attrs.addAttribute("", "", "name", "NMTOKEN", "addedBy");
						attrs.addAttribute("", "", "column", "NMTOKEN", "addedby");
						attrs.addAttribute("", "", "type", "NMTOKEN", "string");
						hd.startElement("", "", "property", attrs);
						hd.endElement("", "", "property");	// </property>

						// <property name="dateAdded" column="dateadded" type="timestamp"/>
						attrs = new AttributesImpl();
						attrs.addAttribute("", "", "name", "NMTOKEN", "dateAdded");
						attrs.addAttribute("", "", "column", "NMTOKEN", "dateadded");
						attrs.addAttribute("", "", "type", "NMTOKEN", "timestamp");
						hd.startElement("", "", "property", attrs);
						hd.endElement("", "", "property");	// </property>
	
					hd.endElement("", "", "class"); // </class>

				}

		}
		
		// Add relations for parent(s) of this entity
		String parentEntityDefName = ed.getParentDef();
		// The parent walk uses edOrig unchanged, so ancestor relations produce relation classes
		// named after the concrete entity.
		if ((null != parentEntityDefName) && (parentEntityDefName.length() != 0)) {

		    // Find the parent entity and recurse...
		    
			EntityDef entityDef = null;
			try {
				entityDef = new DefsQueries().getEntityDefForName(parentEntityDefName, session, true, true);
			} catch (EntityDefUndefinedException e) {
				throw new InternalDatabaseException(e);
			}
			buildDynamicMapRelationClassesForEntityDefInDomain(
					hd, edOrig, entityDef, dh, session);
		}
	}

	/**
	 * Evicts the fixed DTO classes and their collections, then every generated entity and
	 * collection region. The generated names are recorded only during class initialisation, so
	 * they reflect the domains that existed at class load.
	 */
	@Override
	public void clearSecondLevelCache() throws PersistenceException {
	    SessionFactory fact = getSessionFactory();
	    fact.evict(Domain.class);
	    fact.evict(EntityDef.class);
	    fact.evict(AttributeDef.class);
	    fact.evict(RelationDef.class);
	    fact.evict(AccessControl.class);
	    fact.evict(AuthenticationIdentity.class);
	    fact.evict(Change.class);
	    fact.evict(LoginSession.class);
	    // Collections of the fixed DTOs are evicted by role name strings, which must match the
	    // property names in their mapping files.
	    fact.evictCollection("dalveza.esp.dto.Domain.entityDefs");
	    fact.evictCollection("dalveza.esp.dto.EntityDef.attributeDefs");
	    fact.evictCollection("dalveza.esp.dto.EntityDef.relationDefs");
	    // Generated entities have no Java class, so they are evicted by entity name.
	    for(String hibernateEntityName : hibernateEntityNames) {
	        fact.evictEntity(hibernateEntityName);
	    }
	    for(String hibernateCollectionName : hibernateCollectionNames) {
	        fact.evictCollection(hibernateCollectionName);
	    }
	}
}
