package com.quatebex;

/**
 * Receives progress reports while a classifier model is built for a calibration value.
 */
public interface LibraryBuildModelListener {
	/**
	 * Progress notification function for model building.
	 * @param caldesc Calibration value being used for classifier.
	 * @param percentComplete Percentage of work completed by new model.
	 */
	public void libraryBuildProgress(String caldesc, double percentComplete);
}
