/*
 * Produces the intermediate integer values of an animation that runs from startValue to endValue
 * in a fixed number of steps. The easing type selects a linear, logarithmic ease-out or mirrored
 * ease-in curve. Each call to getNextValue returns the current position and then advances one
 * step.
 */
package com.nordedex.utilities;

public class EasedAnimator {
	public enum EaseType {IN, OUT, IN_AND_OUT, NONE};
	
	private EaseType easeType;
	private int startValue;
	private int endValue;
	private int curvature;
	private int stepCount;
	private int currentStep;
	
	public EasedAnimator(int startValue, int endValue, EaseType easeType, int curvature, int stepCount) {
		this.startValue = startValue;
		this.endValue = endValue;
		this.easeType = easeType;
		this.curvature = curvature;
		// Stored as the number of intervals rather than positions, so the last position is exactly
		// endValue.
		this.stepCount = stepCount - 1;
		currentStep = 0;
	}
	
	public boolean hasMoreValues() {
		return currentStep < stepCount;
	}
	
	public int getNextValue() {
		int nextValue = Integer.MAX_VALUE;
		
		switch(easeType) {
			case NONE:
				// For example, start 0, end 100 and 5 steps (4 intervals) yield 0, 25, 50, 75,
				// 100.
				nextValue = (int) ((endValue - startValue) * currentStep / stepCount) + startValue;
				break;
				
			case OUT:
				// A larger curvature bends the logarithm harder, so more of the distance is
				// covered in the early steps.
				nextValue = (int) ((endValue - startValue) * Math.log(curvature * currentStep + 1) / Math.log(curvature * stepCount + 1)) + startValue;
				break;
				
			case IN:
				nextValue = endValue - (int) ((endValue - startValue) * Math.log(curvature * (stepCount - currentStep) + 1) / Math.log(curvature * stepCount + 1))	+ startValue;
				break;
				
			case IN_AND_OUT:
				throw new RuntimeException("In and Out easing is not implementied!");
		}
		
		// The step stops advancing at the last position, so calls past the end keep returning the
		// final value.
		if(currentStep < stepCount) {
			currentStep++;
		}
	
		return nextValue;
	}
}
