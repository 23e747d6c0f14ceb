package com.quatebex;

/**
 * GestureProbability encapsulates a Gesture and a related value reflecting 
 * the probability a handshape corresponds with that Gesture.
 */
public class GestureProbability {
    /**
     * Immutable pair of a gesture and its score.
     */
    private final Gesture gesture;
    private final double probability;
    
    public GestureProbability(Gesture newGesture, double newProbability) {
        gesture = newGesture;
        probability = newProbability;
    }
    
    /**
     * 
     * @return the gesture
     */
    public Gesture getGesture() {
        return gesture;
    }
    
    /**
     * Value correlates to the probability this gesture represents the 
     * current handshape.
     * @return the probability this Gesture represents the current handshape
     */
    public double getProbability() {
        // Returned as given; no range is enforced.
        return probability;
    }
}
