/*
 * JUnit 3 test methods named after OperationTimer members; each body is empty, so every one of
 * them passes without checking anything.
 */
package dalveza.esp.util;

import junit.framework.TestCase;

public class OperationTimerTest extends TestCase {

	public void testOperationTimerLong() {
		
	}

	public void testOperationTimerStringLong() {
		
	}

	public void testReset() {
		
	}

	public void testSetMaximumDurationInMillis() {
		
	}

	public void testSetStartTime() {
		
	}

	public void testSetDebugName() {
		
	}

	public void testGetCurrentOperationTime() {
		
	}

	public void testIsInOvertime() {
		
	}

	public void testToString() {
		
	}
}
