package dalveza.esp.dto;

import java.io.Serializable;

/**
 * Base class of the data transfer objects. It carries the database primary key
 * (the Hibernate property <code>primaryKey</code>), which is null until the
 * object has been stored.
 */
public abstract class DTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long primaryKey;

    /**
     * Default constructor.
     */
    public DTO() {
    }

    /**
     * Copy constructor.
     * 
     * @param that
     *            DTO to copy
     * @throws IllegalArgumentException
     *             if that is null
     */
    public DTO(DTO that) {
        if (that == null) {
            throw new IllegalArgumentException("Cannot copy a null DTO");
        }
        this.primaryKey = that.getPrimaryKey();
    }

    public Long getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(Long primaryKey) {
        this.primaryKey = primaryKey;
    }
}
