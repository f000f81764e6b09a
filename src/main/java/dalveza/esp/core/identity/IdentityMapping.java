/*
 * Holds one identity mapping: a target group GUID, its identity service, a dirty flag and a set of
 * entries naming directory sources. The copy constructor and setEntries point each entry's
 * back-reference at this mapping, while addEntry adds entries as given. Package-private helpers
 * query entries by source type and UUID, and the remove methods drop the first entry matching a
 * UUID or DN.
 */
package dalveza.esp.core.identity;

import dalveza.esp.dto.DTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IdentityMapping extends DTO {
  private static final long serialVersionUID = 1L;

  String                      uuid;
  String                      targetGroupGuid;
  String                      identityServiceUuid;
  Boolean                     dirty     = false;
  /**
   * A HashSet keyed by each entry's DN, UUID, type and role override, so two entries differing
   * only in mappingOrder are stored once.
   */
  Collection<IdentityMappingEntry> entries   = new HashSet<IdentityMappingEntry>();
  
  public IdentityMapping() {}

  
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("<identityMapping\n");
    buf.append("  uuid=\"" + getUuid() + "\"\n");
    buf.append("  targetGroupGuid=\"" + getTargetGroupGuid() + "\"\n");
    buf.append("  identityServiceUuid=\"" + getIdentityServiceUuid() + "\"\n");
    buf.append("   dirty=\"" + dirty.toString() + "\">\n");
    if (entries != null) {
	  	for (IdentityMappingEntry entry : entries) {
	  	  // Entries render one tab deep, under the mapping's attributes.
	  	  buf.append(entry.toXML(1));
	  	}
    }
    return buf.toString();
  }
  
  // Initializes new object by copying field values and entries from the
  // specified source object
  public IdentityMapping(IdentityMapping source) {
    // Copy fields
    this.uuid                  = source.uuid;
    this.targetGroupGuid       = source.targetGroupGuid;
    this.identityServiceUuid   = source.identityServiceUuid;
    this.dirty                 = source.dirty;
    // Copy entries
    if (null != source.entries) {
      // The entry copy constructor leaves the back-reference unset, so setMapping(this) ties each
      // copy to the new mapping.
      for (IdentityMappingEntry sourceEntry : source.entries) {
        IdentityMappingEntry entryCopy = new IdentityMappingEntry(sourceEntry);
        entryCopy.setMapping(this);
        this.entries.add(entryCopy);
      }
    }
  }

  
  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getTargetGroupGuid() {
    return targetGroupGuid;
  }

  public void setTargetGroupGuid(String targetGroupGuid) {
    this.targetGroupGuid = targetGroupGuid;
  }

  public String getIdentityServiceUuid() {
    return identityServiceUuid;
  }

  public void setIdentityServiceUuid(String identityServiceUuid) {
    this.identityServiceUuid = identityServiceUuid;
  }

  public Collection<IdentityMappingEntry> getEntries() {
    return entries;
  }

  public List<IdentityMappingEntry> getEntriesAsList() {
    List<IdentityMappingEntry> list = new ArrayList<IdentityMappingEntry>();
    // A fresh list on each call, in set iteration order rather than compareTo order.
    list.addAll(getEntries());
    return list;
  }
  
  public void setEntries(Collection<IdentityMappingEntry> entries) {
  	if (entries != null) {
  		for (IdentityMappingEntry entry : entries) {
  			entry.setMapping(this);
  		}
    	// The caller's collection becomes the field itself, so later changes through either
    	// reference affect this mapping.
    	this.entries = entries;
  	} else {
  		// Null empties the current set rather than nulling the field, so the helpers below see no
  		// entries.
  		this.entries.clear();
  	}
  }

  public void addEntry(IdentityMappingEntry entry) {
    if (null != entry) {
      if (null == entries) {
        entries = new HashSet<IdentityMappingEntry>();
      }
      entries.add(entry);
    }
  }
	  
  public Boolean isDirty() {
    return dirty;
  }

  public void setDirty(Boolean dirty) {
    this.dirty = dirty;
  }
	
  
  // *******************************************************************
  // Internal use methods
  // *******************************************************************

  boolean hasEntryOfSourceType(int sourceType) {
    // Stops at the first match: for entries of types 1 and 3, asking for 3 gives true and asking
    // for 2 gives false.
    boolean result = false;
    if (null != entries) {
      for (IdentityMappingEntry entry : entries) {
        if (entry.getSourceType().intValue() == sourceType) {
          result = true;
          break;
        }
      }
    }
    return result;
  }
  
  Set<String> getAllEntryLdapUUIDs() {
    Set<String> uuids = new HashSet<String>();
    if (null != entries) {
      for (IdentityMappingEntry entry : entries) {
        // Null and empty UUIDs are skipped and the set collapses duplicates, so two entries
        // sharing a UUID yield one element.
        if (entry.getSourceUUID() != null && entry.getSourceUUID().length() > 0) {
          uuids.add(entry.getSourceUUID());
        }
      }
    }
    return uuids;
  }
  
  Set<String> getAllEntryLdapUUIDsBySourceType(int sourceType) {
    Set<String> uuids = new HashSet<String>();
    if (null != entries) {
      for (IdentityMappingEntry entry : entries) {
        if (sourceType == entry.getSourceType().intValue()) {
          if (entry.getSourceUUID() != null && entry.getSourceUUID().length() > 0) {
          	uuids.add(entry.getSourceUUID());
          }
        }
      }
    }
    return uuids;
  }
  
  public void removeEntryByLdapUUID(String ldapUUID) {
    IdentityMappingEntry foundEntry = null;
    // ldapUUID must be non-null; only the first match is removed, and only after the loop, so the
    // set is not changed while it is iterated.
    for (IdentityMappingEntry entry : entries) {
      if (ldapUUID.equals(entry.getSourceUUID())) {
        foundEntry = entry;
        break;
      }
    }
    if (null != foundEntry) {
      entries.remove(foundEntry);
    }
  }
  
  public void removeEntryByLdapDN(String ldapDN) {
    IdentityMappingEntry foundEntry = null;
    for (IdentityMappingEntry entry : entries) {
      // Exact string match on the stored DN, with the same first-match removal as by UUID.
      if (ldapDN.equals(entry.getSourceDN())) {
        foundEntry = entry;
        break;
      }
    }
    if (null != foundEntry) {
      entries.remove(foundEntry);
    }
  }
}
