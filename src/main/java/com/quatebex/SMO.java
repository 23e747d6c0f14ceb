package com.quatebex;

import java.util.ArrayList;
import java.util.List;

import weka.core.Instances;

/**
 * Weka's SMO classifier that tells its registered {@link LibraryBuildModelListener}s
 * how far a model build has got.
 */
class SMO extends weka.classifiers.functions.SMO {

	private static final long serialVersionUID = 4521632870561925071L;

	/**
	 * Listeners are not serialized with the model.
	 */
	private transient List<LibraryBuildModelListener> listeners =
		new ArrayList<LibraryBuildModelListener>();

	public void addBuildModelListener(LibraryBuildModelListener l) {
		listeners.add(l);
	}

	public void removeBuildModelListener(LibraryBuildModelListener l) {
		listeners.remove(l);
	}

	/**
	 * Builds the classifier, reporting 0 before the build and 100 once the model is built.
	 *
	 * @param insts the training instances
	 * @param caldesc the description handed to the listeners with each report
	 * @throws Exception if the classifier can't be built
	 */
	public void buildClassifier(Instances insts, String caldesc) throws Exception {
		fireProgress(caldesc, 0);
		buildClassifier(insts);
		fireProgress(caldesc, 100);
	}

	private void fireProgress(String caldesc, double percentComplete) {
		for (LibraryBuildModelListener l :
			listeners.toArray(new LibraryBuildModelListener[0])) {
			l.libraryBuildProgress(caldesc, percentComplete);
		}
	}
}
