/*
 * Maps animation time to a decaying cosine around 1: output is 0 at input 0, overshoots, then
 * settles toward 1 as the exponential term shrinks.
 */
package com.dalvetix.emtoken.helper;

import android.view.animation.Interpolator;

public class DampedInterpolator implements Interpolator {
    private double decay = 1;
    private double frequency = 10.0;

    public DampedInterpolator(double decay, double frequency) {
        this.decay = decay;
        this.frequency = frequency;
    }

    public float getInterpolation(float input) {
        return (float) ((Math.pow(Math.E, -input / decay) * -1.0 * Math.cos(frequency * input)
                + 1.0));
    }
}
