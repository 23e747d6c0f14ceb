/*
 * Exercises Gesture as a stored record keyed by its name. Constructing with samples stores a new
 * gesture, constructing with a taken name binds to the stored one, and later changes go to the
 * store. Each test uses its own names, because getAvailableGestures is static and lists every
 * stored gesture. The last test ties gestures to libraries: a sample change, a rename or a delete
 * clears isModelSynchronized on the library holding the gesture, but not on a library that doesn't
 * hold it.
 */
package com.quatebex;

import static com.quatebex.TestSupport.assertFails;
import static com.quatebex.TestSupport.assertSamples;
import static com.quatebex.TestSupport.libraryWith;
import static com.quatebex.TestSupport.pose;
import static com.quatebex.TestSupport.samples;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class GestureTest {

	@Test
	public void storesAGestureWithItsSamples() throws Exception {
		Gesture g = new Gesture("stored", samples(10));

		assertTrue(Gesture.getAvailableGestures().contains("stored"));
		assertSamples(samples(10), g.getSamples());
		// a taken name binds to the stored gesture and adds nothing
		assertSamples(samples(10), new Gesture("stored", samples(50)).getSamples());
	}

	@Test
	public void changesASampleSetAndName() throws Exception {
		Gesture g = new Gesture("changed", Arrays.asList(pose(1), pose(1), pose(2)));
		new Gesture("taken", samples(30));

		g.addSample(pose(3));
		g.addSamples(Arrays.asList(pose(4), pose(5)));
		g.removeSample(pose(1)); // removes every row equal to it, and only those
		// pose(9) is not in the set, so removing it does nothing; only pose(4) goes.
		g.removeSamples(Arrays.asList(pose(4), pose(9)));
		// Trace: start with {1,1,2}, add 3, add 4 and 5, drop both 1s, drop 4, leaving {2,3,5}.
		assertSamples(Arrays.asList(pose(2), pose(3), pose(5)), g.getSamples());

		assertFails("Gesture already exists", () -> g.setName("taken"));
		g.setName("renamed");
		assertEquals("renamed", g.getName());
		assertTrue(Gesture.getAvailableGestures().contains("renamed"));
		assertFalse(Gesture.getAvailableGestures().contains("changed"));
		// A fresh lookup by the new name equals g, so equality follows the stored gesture.
		assertEquals(g, new Gesture("renamed"));
		assertFalse(g.equals(new Gesture("taken")));
	}

	@Test
	public void aDeletedGestureIsGoneAndRefusesEveryCall() throws Exception {
		Gesture g = new Gesture("deleted", samples(10));
		Gesture.deleteGesture(g);

		assertFalse(Gesture.getAvailableGestures().contains("deleted"));
		// A new Gesture under the deleted name starts with no samples, so the old ones were
		// removed from the store.
		assertEquals(0, new Gesture("deleted").getSamples().size());
		assertFails("Gesture was deleted", () -> g.getName());
		assertFails("Gesture was deleted", () -> g.getSamples());
		assertFails("Gesture was deleted", () -> g.addSample(pose(0)));
		assertFails("Gesture was deleted", () -> g.addSamples(samples(0)));
		assertFails("Gesture was deleted", () -> g.removeSample(pose(0)));
		assertFails("Gesture was deleted", () -> g.removeSamples(samples(0)));
		assertFails("Gesture was deleted", () -> g.setName("other"));
		// A deleted instance equals nothing, not even the new gesture of the same name.
		assertFalse(g.equals(new Gesture("deleted")));
	}

	@Test
	public void eachChangeMarksTheLibrariesHoldingTheGestureDirty() throws Exception {
		Library l = libraryWith("dirty", "dirty-a", "dirty-b");
		Gesture g = new Gesture("dirty-a");
		Library other = libraryWith("clean", "clean-a", "clean-b");
		// other is built once and never touched, so its model should stay in sync through every
		// change to l's gesture.
		other.buildModel((c, p) -> { });

		// Rebuilding before each change makes every assertFalse below depend on that one change
		// alone.
		l.buildModel((c, p) -> { });
		g.addSample(pose(7));
		assertFalse(l.isModelSynchronized());
		l.buildModel((c, p) -> { });
		g.removeSample(pose(7));
		assertFalse(l.isModelSynchronized());
		l.buildModel((c, p) -> { });
		g.setName("dirty-c");
		assertFalse(l.isModelSynchronized());
		l.buildModel((c, p) -> { });
		Gesture.deleteGesture(g);
		assertFalse(l.isModelSynchronized());
		// Deleting the gesture also removes it from the library, leaving one of the two.
		assertEquals(1, l.getGestures().size());

		assertTrue(other.isModelSynchronized());
	}
}
