package com.quatebex;

import weka.classifiers.Evaluation;

public class ModelEvaluation {
	private Evaluation evaluation;
	
	/**
	 * Every getter reads from the wrapped Weka Evaluation.
	 */
	protected ModelEvaluation(Evaluation e) {
		evaluation = e;
	}
	
	/**
	 * Get the sum of correctly classified and incorrectly classified instances.
	 * @return
	 */
	public int getTotalEvaluatedInstances() {
		// Weka keeps counts as doubles, which can be weighted, so these casts drop any fractional
		// part.
		return (int)(evaluation.correct()+evaluation.incorrect());
	}
	
	/**
	 * Get the number of correctly classified instances.
	 * @return
	 */
	public int getCorrectlyClassifiedInstances() {
		return (int)(evaluation.correct());
	}
	
	/**
	 * Get the number of incorrectly classified instances
	 * @return
	 */
	public int getIncorrectlyClassifiedInstances() {
		return (int)(evaluation.incorrect());
	}
	
	/**
	 * Get the kappa value for the test
	 * @return
	 */
	public double getKappaStatistic() {
		return evaluation.kappa();
	}
	
	/**
	 * Get mean absolute error for the test.
	 * @return
	 */
	public double getMeanAbsoluteError() {
		return evaluation.meanAbsoluteError();
	}
	
	/**
	 * Get root mean absolute error for the test.
	 * @return
	 */
	public double getRootMeanAbsoluteError() {
		return evaluation.rootMeanSquaredError();
	}
	
	/**
	 * Get the relative absolute error for the test.
	 * If the test fails to execute, an error is logged, and 0.0 is returned.
	 * @return
	 */
	public double getRelativeAbsoluteError() {
		double d = 0.0;
		try {
			d = evaluation.relativeAbsoluteError();
		} catch (Exception e) {
			// A failure only prints the stack trace, so callers get 0.0 and cannot tell it from a
			// real zero error.
			e.printStackTrace();
		} 
		return d;
	}
	
	/**
	 * Get the root relative absolute error for the test.
	 * If the test fails to execute, an error is logged, and 0.0 is returned.
	 * @return
	 */
	public double getRootRelativeAbsoluteError() {
		double d = 0.0;
		try {
			d = evaluation.rootRelativeSquaredError();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return d;
		
	}
}
