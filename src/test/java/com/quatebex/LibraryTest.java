/*
 * Covers Library's life cycle in the database: creating, renaming, listing and deleting libraries,
 * holding gestures, building and using the model, and saving and loading files or streams.
 * Fixtures come from libraryWith, which places the k-th gesture's samples at 60 * k up to 60 * k +
 * 2. So with two gestures, a pose near 0 reads as the first gesture and one near 60 as the second.
 * builtLibrary adds a built model on top. forget removes a library and its gestures so that their
 * names can be loaded back from a saved copy.
 */
package com.quatebex;

import static com.quatebex.TestSupport.assertFails;
import static com.quatebex.TestSupport.assertSamples;
import static com.quatebex.TestSupport.libraryWith;
import static com.quatebex.TestSupport.pose;
import static com.quatebex.TestSupport.samples;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryTest {
	/**
	 * Every interpretation and evaluation call gives this message while the model is missing or
	 * stale.
	 */
	private static final String NOT_SYNCHRONIZED =
		"The model is not synchronized with the training instances. Rebuild the model";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Fist samples sit around 0 and open samples around 60, and the model is built so that it
	 * starts in sync.
	 */
	private static Library builtLibrary(String name) throws Exception {
		Library l = libraryWith(name, name + "-fist", name + "-open");
		l.buildModel((c, p) -> { });
		return l;
	}

	private static List<String> names(List<Gesture> gestures) throws Exception {
		List<String> names = new ArrayList<String>();
		for (Gesture g : gestures)
			names.add(g.getName());
		return names;
	}

	/** Deletes a library and its gestures from the database. */
	private static void forget(Library l) throws Exception {
		// Gestures are deleted one by one first; otherwise their names would still be taken when a
		// saved copy is loaded.
		for (Gesture g : l.getGestures())
			Gesture.deleteGesture(g);
		Library.deleteLibrary(l);
	}

	@Test
	public void createsListsRenamesAndDeletesLibraries() throws Exception {
		Library l = Library.createLibrary("first");
		Library.createLibrary("second");
		assertTrue(Library.getAvailableLibraries().contains("first"));
		// The duplicate-name messages differ between createLibrary and setName.
		assertFails("The library already exists", () -> Library.createLibrary("first"));
		assertFails("Library already exists", () -> l.setName("second"));

		l.setName("third");
		assertEquals("third", l.getName());
		assertFalse(Library.getAvailableLibraries().contains("first"));
		assertEquals(l, Library.loadLibrary("third"));
		assertNotEquals(l, Library.loadLibrary("second"));
		// getLibraryName drops the directory and the .lib extension.
		assertEquals("hands", Library.getLibraryName(new File("dir", "hands.lib")));

		Library.deleteLibrary(l);
		assertFalse(Library.getAvailableLibraries().contains("third"));
		assertFails("Library was deleted", () -> l.getName());
		assertFails("Library was deleted", () -> l.getGestures());
		assertFails("Library was deleted", () -> l.addGesture(new Gesture("x")));
		// A null listener still gets the deleted message, so the deleted check comes before the
		// listener is used.
		assertFails("Library was deleted", () -> l.buildModel(null));
		assertFails("Library was deleted", () -> l.interpretHandshape(pose(0)));
		assertFails("Library was deleted", () -> l.saveLibrary(new ByteArrayOutputStream(), false));
	}

	@Test
	public void putsGesturesInALibrary() throws Exception {
		Library l = libraryWith("holder", "holder-a", "holder-b", "holder-c");
		assertEquals(Arrays.asList("holder-a", "holder-b", "holder-c"), names(l.getGestures()));

		l.removeGesture(new Gesture("holder-b"));
		// A rename made through a separate instance shows up in the library's list.
		new Gesture("holder-c").setName("holder-d");
		assertEquals(Arrays.asList("holder-a", "holder-d"), names(l.getGestures()));

		l.removeAllGestures();
		assertEquals(0, l.getGestures().size());
		// removeAllGestures only detaches the gestures; they stay stored.
		assertTrue(Gesture.getAvailableGestures().contains("holder-a"));
	}

	@Test
	public void buildsTheModelWithProgress() throws Exception {
		Library l = libraryWith("built", "built-fist", "built-open");
		List<String> progress = new ArrayList<String>();
		assertFalse(l.isModelSynchronized());

		l.buildModel((caldesc, percent) -> progress.add(caldesc + " " + percent));

		// Only the last report is checked: its description is the library name and its percent is
		// the double 100.0.
		assertEquals("built 100.0", progress.get(progress.size() - 1));
		assertTrue(l.isModelSynchronized());
	}

	@Test
	public void tooFewGesturesOrSamplesDoNotBuild() throws Exception {
		// A single gesture fails, and so does a library whose only gesture has one sample.
		assertFails("Number of gestures or samples too low",
			() -> libraryWith("single", "single-a").buildModel((c, p) -> { }));
		Library l = Library.createLibrary("one-sample-each");
		l.addGesture(new Gesture("one-sample", Arrays.asList(pose(0))));
		assertFails("Number of gestures or samples too low", () -> l.buildModel((c, p) -> { }));
	}

	@Test
	public void interpretsHandshapes() throws Exception {
		Library l = builtLibrary("reader");

		// pose(61) lies among the open samples (60 to 62) and far from fist (0 to 2).
		GestureProbability p = l.interpretHandshape(pose(61));
		assertEquals("reader-open", p.getGesture().getName());
		assertTrue(p.getProbability() > 0.5);
		List<GestureProbability> list = l.interpretHandshapes(Arrays.asList(pose(1), pose(62)));
		assertEquals("reader-fist", list.get(0).getGesture().getName());
		assertEquals("reader-open", list.get(1).getGesture().getName());
		List<GestureProbability> dist = l.getHandshapeDistribution(pose(1));
		assertEquals(2, dist.size());
		// There is one entry per gesture, and the probabilities sum to 1; for pose(1), fist comes
		// out ahead.
		assertEquals(1.0, dist.get(0).getProbability() + dist.get(1).getProbability(), 1e-6);
		assertTrue(dist.get(0).getProbability() > dist.get(1).getProbability());
	}

	@Test
	public void interpretingNeedsAModelInSync() throws Exception {
		Library l = libraryWith("unsynced", "unsynced-fist", "unsynced-open");
		assertFails(NOT_SYNCHRONIZED, () -> l.interpretHandshape(pose(0)));
		assertFails(NOT_SYNCHRONIZED, () -> l.interpretHandshapes(Arrays.asList(pose(0))));
		assertFails(NOT_SYNCHRONIZED, () -> l.getHandshapeDistribution(pose(0)));
		assertFails(NOT_SYNCHRONIZED, () -> l.evaluateModel(Arrays.asList(pose(0)), Arrays.asList("unsynced-fist")));

		l.buildModel((c, p) -> { });
		// Adding a gesture after the build makes the model stale again.
		l.addGesture(new Gesture("unsynced-point", samples(120)));
		assertFails(NOT_SYNCHRONIZED, () -> l.interpretHandshape(pose(0)));
	}

	@Test
	public void evaluatesTheModel() throws Exception {
		Library l = builtLibrary("judged");

		// pose(2) is one of fist's own samples but is labelled open, so it is the one miss: 3
		// evaluated, 2 correct.
		ModelEvaluation e = l.evaluateModel(Arrays.asList(pose(0), pose(60), pose(2)),
			Arrays.asList("judged-fist", "judged-open", "judged-open"));

		assertEquals(3, e.getTotalEvaluatedInstances());
		assertEquals(2, e.getCorrectlyClassifiedInstances());
		assertEquals(1, e.getIncorrectlyClassifiedInstances());
		assertTrue(e.getKappaStatistic() < 1);
		// A second evaluation starts from zero and leaves the first result unchanged.
		ModelEvaluation again = l.evaluateModel(Arrays.asList(pose(60)), Arrays.asList("judged-open"));
		assertEquals(1, again.getTotalEvaluatedInstances());
		assertEquals(3, e.getTotalEvaluatedInstances());
		// A freshly loaded copy gives the same error, so the stored model matches the built one.
		assertEquals(Library.loadLibrary("judged").evaluateModel(Arrays.asList(pose(60)), Arrays.asList("judged-open"))
			.getRelativeAbsoluteError(), again.getRelativeAbsoluteError(), 1e-9);
		// Two labels for one handshape make the list lengths disagree, and this is the message
		// reported.
		assertFails("Array out of bounds exception",
			() -> l.evaluateModel(Arrays.asList(pose(0)), Arrays.asList("judged-fist", "judged-open")));
	}

	@Test
	public void opensAStoredLibraryByName() throws Exception {
		builtLibrary("stored");
		libraryWith("stored-dirty", "stored-dirty-a", "stored-dirty-b");

		Library l = Library.loadLibrary("stored");
		// A built library loads with its model in sync; one that was never built loads out of
		// sync.
		assertTrue(l.isModelSynchronized());
		assertEquals("stored-open", l.interpretHandshape(pose(60)).getGesture().getName());
		assertFalse(Library.loadLibrary("stored-dirty").isModelSynchronized());
		assertFails("There is no library with this name", () -> Library.loadLibrary("unknown"));
	}

	@Test
	public void savesAndLoadsLibraryFilesWithAndWithoutTheModel() throws Exception {
		Library l = builtLibrary("saved");
		File file = folder.newFile("copy.lib");
		l.saveLibrary(file, true);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		l.saveLibrary(stream, false);
		// Both copies are written before forget, so loading them reuses the same gesture names
		// without a clash.
		forget(l);

		Library fromFile = Library.loadLibrary(file, true);
		// Loading from a file takes the name from the file name; loading from a stream keeps the
		// saved name.
		assertEquals("copy", fromFile.getName());
		assertTrue(fromFile.isModelSynchronized());
		assertEquals("saved-open", fromFile.interpretHandshape(pose(61)).getGesture().getName());
		// The gestures come back into the database with their samples.
		assertSamples(samples(0), new Gesture("saved-fist").getSamples());
		forget(fromFile);

		Library fromStream = Library.loadLibrary(new ByteArrayInputStream(stream.toByteArray()), false);
		assertEquals("saved", fromStream.getName());
		assertFalse(fromStream.isModelSynchronized());
		assertEquals(Arrays.asList("saved-fist", "saved-open"), names(fromStream.getGestures()));
	}

	@Test
	public void aFailedLoadLeavesTheDatabaseAsItWas() throws Exception {
		Library l = builtLibrary("kept");
		l.saveLibrary(folder.newFile("other.lib"), true);
		l.saveLibrary(folder.newFile("kept.lib"), false);

		// other.lib fails because kept-fist is still stored, and no library named other is left
		// behind.
		assertFails("The gesture name \"kept-fist\" in the library is already used in the database",
			() -> Library.loadLibrary(new File(folder.getRoot(), "other.lib"), true));
		assertFalse(Library.getAvailableLibraries().contains("other"));

		// kept.lib clashes on the library name, and kept's gestures and samples stay as they were.
		assertFails("The library already exists",
			() -> Library.loadLibrary(new File(folder.getRoot(), "kept.lib"), false));
		assertEquals(Arrays.asList("kept-fist", "kept-open"), names(Library.loadLibrary("kept").getGestures()));
		assertSamples(samples(60), new Gesture("kept-open").getSamples());

		ByteArrayOutputStream notALibrary = new ByteArrayOutputStream();
		// A serialized File is a valid object stream but not a library, so the load names its
		// class in the rejection.
		new ObjectOutputStream(notALibrary).writeObject(new File("kept.lib"));
		assertTrue(assertThrows(Library.LibraryException.class,
			() -> Library.loadLibrary(new ByteArrayInputStream(notALibrary.toByteArray()), false))
			.getMessage().contains("java.io.File; not a class of a library"));
	}
}
