/*
 * Holds one event record: a category and code checked against a fixed table of allowed pairs,
 * machine details, a time and two free data strings. The static block builds the table once.
 * setCategory checks its argument against the table's keys, and setCode looks up the code set for
 * the category already stored, so the category must be set first. equals and hashCode use
 * category, code, machine name, time and both data strings but leave out machine id and IP, and
 * isEquivalent relies on this by delegating to equals.
 */
package dalveza.esp.dto;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <code>Event</code> represents an event object.
 * 
 * @see DTO
 */
@Deprecated
public class Event extends DTO{

    private static final long serialVersionUID = 1L;

    /**
     * CATEGORY_ESP has no entry in validCategoryCodeMap, so setCategory rejects it; only the font
     * category and the two test categories can be set.
     */
    public static final int CATEGORY_ESP = 1;
    public static final int CATEGORY_FONT = 2;
    public static final int CATEGORY_TEST1 = 3;
    public static final int CATEGORY_TEST2 = 4;
    
    /**
     * Code values are unique only within a category: 1 is a font download under CATEGORY_FONT but
     * the first test code under CATEGORY_TEST1 or CATEGORY_TEST2.
     */
    public static final int CODE_FONT_DOWNLOAD = 1;
    public static final int CODE_FONT_REMOVE = 2;
    public static final int CODE_FONT_ACTIVATE = 3;
    public static final int CODE_FONT_DEACTIVATE = 4;
    
    public static final int CODE_TEST1_TEST1 = 1;
    public static final int CODE_TEST1_TEST2 = 2;
    
    public static final int CODE_TEST2_TEST1 = 1;
    public static final int CODE_TEST2_TEST2 = 2;
    
    /**
     * Maps each settable category to its allowed codes. The map and each set are wrapped
     * unmodifiable, so any put or add through them throws UnsupportedOperationException.
     */
    public static final Map<Integer, Set<Integer>> validCategoryCodeMap;

    /** Static initializing block for building the <code>validCategoryCodeMap</code> object. */
    static {
        Set<Integer> fontCodes = new HashSet<Integer>();
        fontCodes.add(CODE_FONT_DOWNLOAD);
        fontCodes.add(CODE_FONT_REMOVE);
        fontCodes.add(CODE_FONT_ACTIVATE);
        fontCodes.add(CODE_FONT_DEACTIVATE);
        Map<Integer, Set<Integer>> m = new HashMap<Integer, Set<Integer>>();
        m.put(Integer.valueOf(CATEGORY_FONT), Collections.unmodifiableSet(fontCodes));
        Set<Integer> test1Codes = new HashSet<Integer>();
        test1Codes.add(CODE_TEST1_TEST1);
        test1Codes.add(CODE_TEST1_TEST2);
        m.put(Integer.valueOf(CATEGORY_TEST1), Collections.unmodifiableSet(test1Codes));
        Set<Integer> test2Codes = new HashSet<Integer>();
        test2Codes.add(CODE_TEST2_TEST1);
        test2Codes.add(CODE_TEST2_TEST2);
        m.put(Integer.valueOf(CATEGORY_TEST2), Collections.unmodifiableSet(test2Codes));
        validCategoryCodeMap = Collections.unmodifiableMap(m);        
    }
    
    Integer category;
    Integer code;
    String machineName;
    String machineId;
    String machineIp;
    Long time;
    String data1;
    String data2;
    
    public Event() {
        super();
    }
    
    /**
     * Copies field by field, bypassing the setters, so nothing is rechecked. The copy holds the
     * same immutable Integer, Long and String objects as the source.
     */
    public Event(Event that) {
        super(that);
        this.category = that.getCategory();
        this.code = that.getCode();
        this.machineName = that.getMachineName();
        this.machineId = that.getMachineId();
        this.machineIp = that.getMachineIp();
        this.time = that.getTime();
        this.data1 = that.getData1();
        this.data2 = that.getData2();
    }

    public Integer getCategory() {
        return this.category;
    }

    public void setCategory(Integer category) throws IllegalArgumentException {
        // null is never a key, so setCategory(null) also throws, reporting category null as not
        // valid.
        if (!validCategoryCodeMap.containsKey(category)) {
            throw new IllegalArgumentException("Category " + category + " is not valid");
        }
        this.category = category;
    }

    public Integer getCode() {
        return this.code;
    }

    public void setCode(Integer code) {
        // Uses the category stored now. With none set, get(null) returns null and the first
        // exception fires. Changing the category later does not recheck a code already stored.
        Set<Integer> codes = validCategoryCodeMap.get(getCategory());
        if (null == codes) {
            throw new IllegalArgumentException(
                "Category " + category + " is not valid (set the category before setting the code)"
            );
        }
        // Example: with CATEGORY_TEST1 set the allowed set is {1, 2}, so code 2 is stored and code
        // -1 throws.
        if (!codes.contains(code)) {
            throw new IllegalArgumentException("Code " + code + " is not valid within category " + getCategory());
        }
        this.code = code;
    }

    public String getMachineName() {
        return this.machineName;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public String getMachineId() {
        return this.machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String getMachineIp() {
        return this.machineIp;
    }

    public void setMachineIp(String machineIp) {
        this.machineIp = machineIp;
    }

    public Long getTime() {
        return this.time;
    }

    public void setTime(Long time) throws IllegalArgumentException {
        // Unboxing for the comparison makes a null argument throw NullPointerException rather than
        // IllegalArgumentException. Zero and negatives are rejected, so a time stored through this
        // setter is at least 1.
        if (time <= 0) {
            throw new IllegalArgumentException("Event times must be greater then or eqaul to zero");
        }
        this.time = time;
    }

    public String getData1() {
        return this.data1;
    }

    public void setData1(String data1) {
        this.data1 = data1;
    }

    public String getData2() {
        return this.data2;
    }

    public void setData2(String data2) {
        this.data2 = data2;
    }
    
    /**
     * Return a string representation of the <code>Event</code> object.
     * 
     * @return A string which represents the <code>Event</code>.
     */
    public String toString() {
        // Output starts with a newline and a four-space indent, then comma-separated name=value
        // pairs. Null fields print as null, and machine id and IP are included even though equals
        // ignores them.
        StringBuffer sb = new StringBuffer();
        sb.append("\n");
        sb.append("    Category=");
        sb.append(getCategory());
        sb.append(", Code=");
        sb.append(getCode());
        sb.append(", MachineName=");
        sb.append(getMachineName());
        sb.append(", MachineId=");
        sb.append(getMachineId());
        sb.append(", MachineIp=");
        sb.append(getMachineIp());
        sb.append(", Time=");
        sb.append(getTime());
        sb.append(", Data1=");
        sb.append(getData1());
        sb.append(", Data2=");
        sb.append(getData2());
        return sb.toString();
    }
    
    /**
     * instanceof is false for null, so equals(null) returns false; state held by the base class is
     * not compared.
     */
    public boolean equals(Object obj) {
        if (false == (obj instanceof Event)) {
            return false;
        }
        Event that = (Event) obj;
        if (this.category == null) {
            if (that.category != null) {
                return false;
            }
        }
        else {
            if (!this.category.equals(that.category)) {
                return false;
            }
        }
        if (this.code == null) {
            if (that.code != null) {
                return false;
            }
        }
        else {
            if (!this.code.equals(that.code)) {
                return false;
            }
        }
        if (this.machineName == null) {
            if (that.machineName != null) {
                return false;
            }
        }
        else {
            if (!this.machineName.equals(that.machineName)) {
                return false;
            }
        }
        // There is no check on machineId or machineIp between machineName and time, so events that
        // differ only in those two fields are equal.
        if (this.time == null) {
            if (that.time != null) {
                return false;
            }
        }
        else {
            if (!this.time.equals(that.time)) {
                return false;
            }
        }
        if (this.data1 == null) {
            if (that.data1 != null) {
                return false;
            }
        }
        else {
            if (!this.data1.equals(that.data1)) {
                return false;
            }
        }
        if (this.data2 == null) {
            if (that.data2 != null) {
                return false;
            }
        }
        else {
            if (!this.data2.equals(that.data2)) {
                return false;
            }
        }
        return true;
    }
    
    public int hashCode() {
        // Hashes one string built from the same six fields that equals compares, so equal events
        // get equal hashes. Example: category 3, code 1 and the rest null give
        // "31nullnullnullnull". Category 3 with code 11 builds the same string as category 31 with
        // code 1.
        int result = 17;
        result = 37 * result + (
            String.valueOf(category) + code + machineName + time + data1 + data2
        ).hashCode();
        return result;
    }
    
    /**
     * This method determines if the object a given Event is 
     * "equivalent" to this one. Equivalent means that all of the
     * parameters of the Event are the same as, with the exception of
     * the machine id and ip address.
     * 
     * @param obj the event to compare with
     * @return true if the parameters of the two events are equivalent
     */
    public boolean isEquivalent(Object obj) {
        // Needs no logic of its own because equals already leaves out machine id and IP.
        return equals(obj);
    }
}
