/*
 * Callback contract that receives the time as seconds elapsed since UTC midnight.
 */
package org.aw20.util;

public interface SystemClockEvent {

	public void clockEvent( int secondsSinceMidnightUtc );

}
