/*
 * Exercises Event: default nulls, setter round trips, the category, code and time checks, the copy
 * constructor, and which fields equals compares. Each test builds its own Event from the shared
 * constants. Most constants come in pairs of a value and an alternative, so the equality test can
 * change one field at a time.
 */
package dalveza.esp.dto;

import dalveza.esp.util.EspTestCase;
import dalveza.esp.util.UUID;

import java.util.Date;

public class EventTest extends EspTestCase {
    
    static final String machineName = "dummyName";
    static final String machineName_2 = "dummyName2";
    /**
     * These ids only serve to show that equals ignores machine id, so their actual values affect
     * no assertion.
     */
    static final String machineId = new UUID().toString();
    static final String machineId_2 = new UUID().toString();
    static final String machineIp = "127.0.0.123";
    static final String machineIp_2 = "127.0.0.124";
    /**
     * Times are in seconds: Date.getTime returns milliseconds since the epoch, divided here by
     * 1000. time_2 reads the clock again and adds 1, so it is at least one greater than time and
     * passes setTime's positive check.
     */
    static final Long time = new Date().getTime() / 1000;
    static final Long time_2 = (new Date().getTime() / 1000) + 1;
    static final String data1 = "dummyData1";
    static final String data1_2 = "dummyData1_2";
    static final String data2 = "dummyData2";
    static final String data2_2 = "dummyData2_2";
    static final Integer goodCategory = Event.CATEGORY_TEST1;
    static final Integer goodCategory2 = Event.CATEGORY_TEST2;
    /**
     * goodCode2 is the other code allowed under goodCategory, so setCode accepts it on a copy
     * whose category is still TEST1.
     */
    static final Integer goodCode = Event.CODE_TEST1_TEST1;
    static final Integer goodCode2 = Event.CODE_TEST1_TEST2;
    /**
     * -1 is neither a key of validCategoryCodeMap nor in any of its code sets.
     */
    static final Integer bogusCategory = -1;
    static final Integer bogusCode = -1;
    
    public void testConstructorSuccess() {
        Event e = new Event();
        assertTrue("Uninitialized category expected to be null", e.getCategory() == null);
        assertTrue("Uninitialized code expected to be null", e.getCode() == null);
        assertTrue("Uninitialized machine name expected to be null", e.getMachineName() == null);
        assertTrue("Uninitialized machine id expected to be null", e.getMachineId() == null);
        assertTrue("Uninitialized machine ip expected to be null", e.getMachineIp() == null);
        assertTrue("Uninitialized time expected to be null", e.getTime() == null);
        assertTrue("Uninitialized data1 expected to be null", e.getData1() == null);
        assertTrue("Uninitialized data2 expected to be null", e.getData2() == null);
    }
    
    public void testSettersAndGettersSuccess() {
        Event e = new Event();
        e.setCategory(goodCategory);
        e.setCode(goodCode);
        e.setMachineName(machineName);
        e.setMachineId(machineId);
        e.setMachineIp(machineIp);
        e.setTime(time);
        e.setData1(data1);
        e.setData2(data2);
        // The == comparisons hold because the setters store the exact Integer and Long objects
        // passed in. The time value is far above the small cached Long range, so == depends on
        // that identity alone.
        assertTrue("Expected category does not equal returned value", e.getCategory() == goodCategory);
        assertTrue("Expected code does not equal returned value", e.getCode() == goodCode);
        assertTrue("Expected machine name does not equal returned value", machineName.equals(e.getMachineName()));
        assertTrue("Expected machine id does not equal returned value", machineId.equals(e.getMachineId()));
        assertTrue("Expected machine ip does not equal returned value", machineIp.equals(e.getMachineIp()));
        assertTrue("Expected time does not equal returned value", e.getTime() == time);
        assertTrue("Expected data1 does not equal returned value", data1.equals(e.getData1()));
        assertTrue("Expected data2 does not equal returned value", data2.equals(e.getData2()));
    }

    public void testCategorySetterFailure() {
        Event e = new Event();
        try {
            e.setCategory(bogusCategory);
        }
        catch (IllegalArgumentException iae) {
            return;
        }
        fail("Was able to set category to a bogus value.");
    }
    
    public void testCodeSetterFailure() {
        Event e = new Event();
        boolean gotException = false;
        try {
            // No category is set yet, so setCode looks up a null category and throws before the
            // code itself is checked.
            e.setCode((Integer) goodCode);
        }
        catch (IllegalArgumentException iae) {
            gotException = true;
        }
        if (!gotException) {
            fail("Was able to set code without first setting category.");
        }
        // With TEST1 set, the allowed codes are {1, 2}, so -1 fails the membership test.
        e.setCategory(goodCategory);
        gotException = false;
        try {
            e.setCode((Integer) bogusCode);
        }
        catch (IllegalArgumentException iae) {
            gotException = true;
        }
        if (!gotException) {
            fail("Was able to set code to a bogus value.");
        }
    }
    
    public void testTimeSetterFailure() {
        Event e = new Event();
        boolean gotException = false;
        try {
            // Both 0 and -1 hit the time <= 0 check.
            e.setTime((Long)0L);
        }
        catch (IllegalArgumentException iae) {
            gotException = true;
        }
        if (!gotException) {
            fail("Was able to set time to 0.");
        }
        gotException = false;
        try {
            e.setTime(-1L);
        }
        catch (IllegalArgumentException iae) {
            gotException = true;
        }
        if (!gotException) {
            fail("Was able to set time to -1.");
        }
    }
    
    public void testCopyConstructorSuccess() {
        Event e1 = new Event();
        e1.setCategory(goodCategory);
        e1.setCode(goodCode);
        e1.setMachineName(machineName);
        e1.setMachineId(machineId);
        e1.setMachineIp(machineIp);
        e1.setTime(time);
        e1.setData1(data1);
        e1.setData2(data2);
        Event e2 = new Event(e1);
        // The copy shares the source's boxed objects, so == holds here just as in the setter test.
        assertTrue("Expected category does not equal returned value", e2.getCategory() == goodCategory);
        assertTrue("Expected code does not equal returned value", e2.getCode() == goodCode);
        assertTrue("Expected machine name does not equal returned value", machineName.equals(e2.getMachineName()));
        assertTrue("Expected machine id does not equal returned value", machineId.equals(e2.getMachineId()));
        assertTrue("Expected machine ip does not equal returned value", machineIp.equals(e2.getMachineIp()));
        assertTrue("Expected time does not equal returned value", e2.getTime() == time);
        assertTrue("Expected data1 does not equal returned value", data1.equals(e2.getData1()));
        assertTrue("Expected data2 does not equal returned value", data2.equals(e2.getData2()));
    }
    
    public void testEqualsSuccess() {
        Event e = new Event();
        e.setCategory(goodCategory);
        e.setCode(goodCode);
        e.setMachineName(machineName);
        e.setMachineId(machineId);
        e.setMachineIp(machineIp);
        e.setTime(time);
        e.setData1(data1);
        e.setData2(data2);
        // Compares an event with its own copy, in which every compared field matches.
        assertTrue("Two Events should be equal", e.equals(new Event(e)));
    }
    
    public void testEqualsFailure() {
        Event e1 = new Event();
        e1.setCategory(goodCategory);
        e1.setCode(goodCode);
        e1.setMachineName(machineName);
        e1.setMachineId(machineId);
        e1.setMachineIp(machineIp);
        e1.setTime(time);
        e1.setData1(data1);
        e1.setData2(data2);
        Event e2 = new Event(e1);
        // Only the category changes and code 1 stays, having been validated under TEST1, so equals
        // fails on category alone.
        e2.setCategory(goodCategory2);
        assertFalse("Two Events should not be equal", e1.equals(e2));
        e2 = new Event(e1);
        e2.setCode(goodCode2);
        assertFalse("Two Events should not be equal", e1.equals(e2));
        e2 = new Event(e1);
        e2.setMachineName(machineName_2);
        assertFalse("Two Events should not be equal", e1.equals(e2));
        e2 = new Event(e1);
        e2.setMachineId(machineId_2);
        // Changing machineId or machineIp leaves the events equal, because equals skips those two
        // fields.
        assertTrue("Two Events should be equal", e1.equals(e2));
        e2 = new Event(e1);
        e2.setMachineIp(machineIp_2);
        assertTrue("Two Events should be equal", e1.equals(e2));
        e2 = new Event(e1);
        // time_2 differs from time, so the Long equals check inside Event.equals fails.
        e2.setTime((Long)time_2);
        assertFalse("Two Events should not be equal", e1.equals(e2));
        e2 = new Event(e1);
        e2.setData1(data1_2);
        assertFalse("Two Events should not be equal", e1.equals(e2));
        e2 = new Event(e1);
        e2.setData2(data2_2);
        assertFalse("Two Events should not be equal", e1.equals(e2));
    }

}
