package dalveza.esp.core.manager;

import dalveza.esp.dto.AccessControl;
import dalveza.esp.dto.Attribute;
import dalveza.esp.util.ProductImplLookup;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Loads a permission-to-ACL mapping from XML once, then hands out per-subject copies of the mapped
 * ACL prototypes.
 */
public class AclProducer {

	/** The singleton instance */
	private static AclProducer instance = null;

	/**
	 * The getInstance() static method controls access to the 
	 * singleton instance.
	 */	
	public static AclProducer getInstance() {
		// Built lazily on first call by the private constructor, which reads the XML from the
		// stream supplied by ProductImplLookup.
		if (instance == null) instance = new AclProducer();
		return instance;
	}

	private Document doc;
	/**
	 * Keyed by perm-name text. Each value holds prototypes with only action and target set; grant
	 * and subject are set only on the copies.
	 */
	private Map<String, Collection<AccessControl>> permsToAclsMap;

	/**
	 * Builds the ACL-to-Permission translation from the given XML stream.
	 * 
	 * @param is
	 */
	public AclProducer(InputStream is) {
		// Any parse, read or other failure is rethrown unchecked, so callers handle no checked
		// exceptions. The stream is not closed here.
		try {
			SAXBuilder parser = new SAXBuilder();
			// do not resolve external entities
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = parser.build(is);
		} catch (JDOMException e) {
			throw new RuntimeException(e);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Must follow parsing, because the map is built by walking doc.
		createACLsMap();
	}

	/**
	 * AclProducer is a singleton and should only be accessed through the getInstance() method...
	 */
	private AclProducer() {
		try {
			// A lookup result that is not an InputStream throws ClassCastException, which the
			// generic catch wraps like any other failure.
			InputStream is = (InputStream)ProductImplLookup.getInstance(ProductImplLookup.ImplObjectID.ACL_PRODUCER_XML_INPUTSTREAM);
			SAXBuilder parser = new SAXBuilder();
			// do not resolve external entities
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = parser.build(is);
		} catch (JDOMException e) {
			throw new RuntimeException(e);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		createACLsMap();
	}

	public String mappingToString() {
		return doc.toString();
	}

	/**
	 * For a single permission, make all AccessControls that would result from its being granted or denied to  a subject/user guid
	 * @param permission - permission whose name is looked up in the mapping and whose value is the grant flag
	 * @param permsetSubjectGuid - this is the guid of the subject the ACLs will be about.
	 * @return - A collection of AccessControls copied from the mapped prototypes, or null if the permission is not mapped.
	 */
	public Collection<AccessControl> makeACLsForPermission(Attribute permission, String permsetSubjectGuid) {

		// argument checks
		if (permission == null) {
			throw new IllegalArgumentException("Permission attribute cannot be null");
		}

		String permName = permission.getName();

		// new Boolean(String) is true only for "true" in any case. Every other value, including
		// null, gives false, never null.
		Boolean grant = new Boolean(permission.getValue());

		if (permName == null) {
			throw new IllegalArgumentException("Permission name cannot be null");
		}

		if (grant == null) {
			throw new IllegalArgumentException("Permission value must be a boolean");
		}

		if (permsetSubjectGuid == null) {
			throw new IllegalArgumentException("Subject guid cannot be null");
		}

		// lookup ACLs by permission name
		Collection<AccessControl> aclsToReturn = null;
		// An unmapped name returns null, not an empty collection.
		Collection<AccessControl> acls = permsToAclsMap.get(permName);

		if (acls != null) {
			aclsToReturn = new ArrayList<AccessControl>(acls.size());

			for (AccessControl acl : acls) {
				// copy the prototype so the mapped ACLs stay unchanged
				AccessControl newAcl = new AccessControl(acl);
				newAcl.setGrant(grant);
				newAcl.setSubject(permsetSubjectGuid);
				aclsToReturn.add(newAcl);
			}

		}

		return aclsToReturn;
	}

	private void createACLsMap() {
		permsToAclsMap = new HashMap<String, Collection<AccessControl>>();

		Element root = doc.getRootElement();

		List children = root.getChildren();

		// Each root child is one mapping. A missing perm-name fails here with
		// NullPointerException, and a missing acls child fails in buildAclPrototypes. A repeated
		// perm-name replaces the earlier entry.
		for (Iterator iterator = children.iterator(); iterator.hasNext();) {

			Element mappingChild = (Element)iterator.next();

			// perm element name:
			Element permNameElement = mappingChild.getChild("perm-name"); 

			String permName = permNameElement.getText();

			// acls
			Element aclsElement = mappingChild.getChild("acls");

			Collection<AccessControl> acls = buildAclPrototypes(aclsElement);

			permsToAclsMap.put(permName, acls);
		}
	}

	/**
	 * One prototype per acl child, in document order. A missing action text is passed to
	 * convertAction as null.
	 */
	private Collection<AccessControl> buildAclPrototypes(Element aclsElement) {   

		Collection<AccessControl> acls = new ArrayList<AccessControl>();

		List aclElements = aclsElement.getChildren();

		for (Iterator iterator = aclElements.iterator(); iterator.hasNext();) {
			Element aclElement = (Element) iterator.next();

			String action = aclElement.getChildText("action");
			String defname = aclElement.getChildText("defname");

			//  Make one ACL template
			AccessControl acl = new AccessControl();
			// With a defname the target is that definition; without one only the action target is
			// set.
			if (defname != null) {
				acl.setActionWithDefTarget(AccessControl.convertAction(action), defname);
			} else {
				acl.setActionTarget(AccessControl.convertAction(action));
			}
			
			acls.add(acl);
		}

		return acls;
	}
}
