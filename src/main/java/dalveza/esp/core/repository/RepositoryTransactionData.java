/*
 * Collects the entities of one repository transaction together with one parameter map per entity,
 * keyed by the FUID_KEY, SIZE_KEY and SHA1_KEY names that RepositoryIF declares. addEntity appends
 * to both collections in step, so the nth map describes the nth entity, and clearEntities empties
 * both.
 */
package dalveza.esp.core.repository;

import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.Entity;
import dalveza.esp.exception.InternalServerException;
import dalveza.esp.util.UUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RepositoryTransactionData {

	private RepositoryIF repositoryInstance;
	private Collection<Map<String, Object>> parameterMaps;
	private Collection<Entity> entities;

	public RepositoryTransactionData(RepositoryIF rep) {
		this.repositoryInstance = rep;
		this.parameterMaps = new ArrayList<Map<String, Object>>();
		this.entities = new ArrayList<Entity>();
	}

	public void clearEntities() {
		entities.clear();
		parameterMaps.clear();
	}

	/**
	 * Throws InternalServerException when the esp.asset.fuid attribute is missing, null or not a
	 * valid UUID; size and SHA1 are optional and are simply left out of the map when absent.
	 */
	public void addEntity(Entity entity) throws InternalServerException {

		entities.add(entity);

		Map<String, Object> map = new HashMap<String, Object>();
		Attribute attr = entity.getAttribute("esp.asset.fuid");
		if (attr == null || attr.getValue() == null || !UUID.isValidUUID(attr.getValue()))
			throw new InternalServerException();
		map.put(RepositoryIF.FUID_KEY, attr.getValue());

		attr = entity.getAttribute("esp.asset.filesize");
		if (attr != null && attr.getValue() != null) {
			try {
				// Text that is not a decimal int, including values above Integer.MAX_VALUE such as
				// 3000000000, throws here, and the map then gets no SIZE_KEY entry.
				int filesize = Integer.parseInt(attr.getValue());
				map.put(RepositoryIF.SIZE_KEY, new Integer(filesize));
			} catch (NumberFormatException e) {
				// unparsable sizes are left out of the map
			}
		}

		attr = entity.getAttribute("esp.asset.sha1");
		// SHA1 is stored as the byte array that UUID.toByteArray returns, not as the attribute's
		// string.
		if (attr != null && attr.getValue() != null)
			map.put(RepositoryIF.SHA1_KEY, UUID.toByteArray(attr.getValue()));

		parameterMaps.add(map);
	}

	public Collection<Entity> getEntities() {
		return entities;
	}

	public void setEntities(Collection<Entity> entities) {
		this.entities = entities;
	}

	/**
	 * Returns the live collection, so changes made by the caller show up in this object.
	 */
	public Collection<Map<String, Object>> getParameterMaps() {
		return parameterMaps;
	}

	public void setParameterMaps(Collection<Map<String, Object>> parameterMaps) {
		this.parameterMaps = parameterMaps;
	}
	public RepositoryIF getRepositoryInstance() {
		return repositoryInstance;
	}

	public void setRepositoryInstance(RepositoryIF repositoryInstance) {
		this.repositoryInstance = repositoryInstance;
	}


}
