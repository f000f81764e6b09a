/*
 * Describes one source of an identity mapping: a directory DN and UUID, a source-type code, an
 * optional role-override GUID, an ordering number and a back-reference to the owning mapping.
 * equals and hashCode compare the DN, UUID, type and role override, so the parent's set treats
 * entries with the same source as one. compareTo puts users first, then lower mappingOrder, then
 * DN text. toXML renders the entry for the parent's toString.
 */
package dalveza.esp.core.identity;

import dalveza.esp.dto.DTO;
import dalveza.esp.util.UUID;

import javax.xml.bind.annotation.XmlTransient;

public class IdentityMappingEntry extends DTO implements Comparable<Object> {
  private static final long serialVersionUID = 1L;

  /**
   * Codes stored in sourceType; UNKNOWN is the default and matches a null type in equals, and USER
   * is ranked first by compareTo.
   */
  public static final int SOURCE_TYPE_UNKNOWN              = 0;
  public static final int SOURCE_TYPE_OU                   = 1;
  public static final int SOURCE_TYPE_GROUP                = 2;
  public static final int SOURCE_TYPE_USER                 = 3;
  public static final int SOURCE_TYPE_USER_EXCLUSION       = 4;
  public static final int SOURCE_TYPE_SAME_NAMED_GROUP     = 5;

  String  sourceDN;
  String  sourceUUID;
  Integer sourceType = SOURCE_TYPE_UNKNOWN;
  String  roleOverrideGuid;
  Integer mappingOrder = 0;
  // Back-reference to parent object, never serialized (through
  // annotation)
  private IdentityMapping mapping;


  public IdentityMappingEntry() {}

  
  public String toString() {
    return toXML(0);
  }
  
  public String toXML(int numTabs) {
    String tabString = "";
    // Builds the indent one tab per level; zero or a negative count gives none.
    for (int n = 0; n < numTabs; n++) {
      tabString = tabString + "\t";
    }
    
    StringBuffer buf = new StringBuffer();
    
    buf.append(tabString);
    buf.append("<entry\n");
    buf.append(tabString);
    // A null DN prints as the text null, while a null UUID or role override leaves that attribute
    // out; mappingOrder is never printed.
    buf.append("\tsourceDN=\"" + this.sourceDN + "\"\n");
    buf.append(tabString);
    buf.append("\tsourceType=\"" + this.sourceType.toString() + "\"\n");
    if (null != this.sourceUUID) {
      buf.append(tabString);
      buf.append("\tsourceUUID=\"" + this.sourceUUID.toString() + "\"\n");
    }
    if (this.roleOverrideGuid != null) {
      buf.append(tabString);
      buf.append("\troleOverrideGuid=\"" + this.roleOverrideGuid + "\"\n");
    }
    buf.append(tabString);
    buf.append("/>\n");
    
    return buf.toString();
  }
  
  /**
   * Copies the five value fields but not the parent back-reference, which stays null until
   * setMapping is called.
   */
  public IdentityMappingEntry(IdentityMappingEntry source) {
    this.sourceDN         = source.sourceDN;;
    this.sourceUUID       = source.sourceUUID;
    this.sourceType       = source.sourceType;
    this.roleOverrideGuid = source.roleOverrideGuid;
    this.mappingOrder     = source.mappingOrder;
  }
  
  
  public String getSourceDN() {
    return sourceDN;
  }

  public void setSourceDN(String sourceDN) {
    this.sourceDN = sourceDN;
  }

  public String getSourceUUID() {
    return sourceUUID;
  }

  public void setSourceUUID(String sourceUUID) {
    this.sourceUUID = sourceUUID;
  }

  public Integer getSourceType() {
    return sourceType;
  }

  public void setSourceType(Integer sourceType) {
    this.sourceType = sourceType;
  }

  public Integer getMappingOrder() {
    return mappingOrder;
  }

  public void setMappingOrder(Integer mappingOrder) {
    this.mappingOrder = mappingOrder;
  }

  public String getRoleOverrideGuid() {
    return roleOverrideGuid;
  }
  
  public void setRoleOverrideGuid(String roleOverrideGuid) {
    if (roleOverrideGuid != null) {
      // The GUID is validated as given and then stored trimmed; an invalid value throws and leaves
      // the old value in place, and null clears it.
      if (!UUID.isValidUUID(roleOverrideGuid)) {
        throw new IllegalArgumentException("Illegal role-override GUID.");
      }
      this.roleOverrideGuid = roleOverrideGuid.trim();
    } else {
      this.roleOverrideGuid = roleOverrideGuid;
    }
  }

  /**
   * Keeps JAXB from following the back-reference, which would lead back to the parent that lists
   * this entry.
   */
  @XmlTransient
  public IdentityMapping getMapping() {
    return mapping;
  }

  public void setMapping(IdentityMapping mapping) {
    this.mapping = mapping;
  }
  
  
  @Override
  public boolean equals(Object obj) {
    // Casts and delegates to the typed overload; a null argument passes the cast and gives false.
    return equals((IdentityMappingEntry) obj);			
  }

  @Override
  public int hashCode() {
    // Standard 17/31 fold over the same four fields that equals checks; mappingOrder and the
    // parent are left out.
    int result = 17;
    result = 31 * result + (sourceDN == null ? 0 : sourceDN.hashCode());
    result = 31 * result + (sourceUUID == null ? 0 : sourceUUID.hashCode());
    result = 31 * result + (sourceType == null ? 0 : sourceType.hashCode());
    result = 31 * result + (roleOverrideGuid == null ? 0 : roleOverrideGuid.hashCode());
    return result;
  }

  
  public boolean equals(IdentityMappingEntry other) {
  	boolean match = true;
  	
  	if (match) {
        if (other == null) {
          match = false;
        } else {
          // Returns at the first mismatch. A null here matches an other that is null or empty, so
          // a null DN here matches an empty DN there, but not the reverse.
          if (this.sourceDN == null) {
            if (other.getSourceDN() != null && other.getSourceDN().length() != 0) {
              match = false;
              return match;
            }
          } else {
            match = (other.getSourceDN() != null && this.sourceDN.equals(other.getSourceDN()));
            if (!match) {
              return match;
            }
          }

          if (this.sourceUUID == null) {
            if (other.getSourceUUID() != null && other.getSourceUUID().length() != 0) {
              match = false;
              return match;
            }
          } else {
            match = (other.getSourceUUID() != null && this.sourceUUID.equals(other.getSourceUUID()));
            if (!match) {
              return match;
            }
          }

          if (this.sourceType == null) {
            // For the type, a null here matches a null or UNKNOWN (0) type on the other side.
            if (other.getSourceType() != null && other.getSourceType() != SOURCE_TYPE_UNKNOWN) {
              match = false;
              return match;
            }
          } else {
            match = (other.getSourceType() != null && this.sourceType.equals(other.getSourceType()));
            if (!match) {
              return match;
            }
          }

          if (this.roleOverrideGuid == null) {
            if (other.getRoleOverrideGuid() != null && other.getRoleOverrideGuid().length() != 0) {
              match = false;
              return match;
            }
          } else {
            match = (other.getRoleOverrideGuid() != null && this.roleOverrideGuid.equals(other.getRoleOverrideGuid()));
          }
      }
  	}

  	return match;
  }
  
  
  public int compareTo(Object o) {
    IdentityMappingEntry other = (IdentityMappingEntry)o;
    int comparison = 0;

    // Lazy equality check - ignore the mapping order
    if (!this.equals(other)) {

        // If source-types differ, users always come first
        if (this.sourceType != null  &&  this.sourceType != other.getSourceType()) {
            // With types 3 and 2, the USER entry sorts first: this one gives -1 and the reverse
            // gives 1; two non-user types fall through to the order check.
            if (this.sourceType.intValue() == SOURCE_TYPE_USER) {
                comparison = -1;
                return comparison;
            }
            if (other.getSourceType().intValue() == SOURCE_TYPE_USER) {
                comparison = 1;
                return comparison;
            }
        }

        // If ord values differ, use that
        if (this.mappingOrder != null  &&  !this.mappingOrder.equals(other.getMappingOrder())) {
            // Lower mappingOrder sorts first, so orders 2 and 5 give -1.
            if (this.mappingOrder.intValue() < other.getMappingOrder().intValue()) {
                comparison = -1;
            } else {
                comparison = 1;
            }

        // Finally, do simple ascending string compare
        } else {
            // With the same order, or a null order here, DNs compare as text with null read as the
            // empty string, so cn=a sorts before cn=b.
            comparison = (this.sourceDN == null ? "" : this.sourceDN).compareTo(other.getSourceDN() == null ? "" : other.getSourceDN());
        }
    }

    return comparison;
  }

}
