/*
 * Checks how Handshape lays out its 18 values as six sensors of three axes each. It uses pose(0),
 * whose value at index i is i, so every reading shows its own index.
 */
package com.quatebex;

import static com.quatebex.TestSupport.pose;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import com.quatebex.Handshape.Axis;
import com.quatebex.Handshape.Sensor;

public class HandshapeTest {

	@Test
	public void readsEachSensorAndAxisFromItsIndex() throws Exception {
		int[] values = pose(0).toArray();
		Handshape h = new Handshape(values);
		values[0] = 99; // the handshape keeps its own copy

		// 11 = 3 * 3 + 2: with index = sensor * 3 + axis, RING is sensor 3 and Z is axis 2.
		assertEquals(11, h.getSensorReadingForAxis(Sensor.RING, Axis.Z));
		assertArrayEquals(new int[] {12, 13, 14}, h.getSensorReadings(Sensor.PINKY));
		// Y is index 1 within each sensor's triple, so the readings step by 3 from 1 to 16.
		assertArrayEquals(new int[] {1, 4, 7, 10, 13, 16}, h.getAxisReadings(Axis.Y));
		assertArrayEquals(pose(0).toArray(), h.toArray());
		assertEquals("0 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17", h.toString());
		assertEquals(pose(0), h);
		assertFalse(h.equals(pose(1)));
		assertTrue(new HashSet<Handshape>(Arrays.asList(pose(0))).contains(h));
	}

	@Test
	public void anyCountButEighteenThrows() {
		assertThrows(Handshape.HandshapeException.class, () -> new Handshape(new int[17]));
	}
}
