package dalveza.font.user;

import java.io.Serializable;

/**
 * A convenience representation of a user preference:
 * a font.clientSettings attribute name and its value.
 */
public class Preference implements Serializable {
    private static final long serialVersionUID = 1L;

    private String key;
    private String value;

    public Preference() {}

    public Preference(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @param key the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }

    // Preferences are equal when their keys and values are equal.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Preference pref = (Preference) o;
        return (key != null ? key.equals(pref.key) : pref.key == null)
                && (value != null ? value.equals(pref.value) : pref.value == null);
    }

    @Override
    public int hashCode() {
        return 31 * (key != null ? key.hashCode() : 0) + (value != null ? value.hashCode() : 0);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("<uma-pref key=\"");
        if (null != this.getKey())
            sb.append(this.getKey());

        sb.append("\" value=\"");
        if (null != this.getValue())
            sb.append(this.getValue());

        sb.append("\"/>\n");

        return sb.toString();
    }
}
