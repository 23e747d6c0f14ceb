/*
 * Event that reports a model-building progress value, with the given Library as its event source.
 */
package weka.classifiers.functions;

import com.quatebex.Library;

import java.util.EventObject;

public class LibraryBuildModelEvent extends EventObject {
	private double progress;
	
	/**
	 * Package-private, so only this package's classes can create these events.
	 */
	LibraryBuildModelEvent(Library library, double progress) {
		super(library);
		this.progress = progress;
	}
	
	public double buildModelProgress() {
		return progress;
	}

}
