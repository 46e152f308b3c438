/*
 * Smooths three accelerometer axes: build it with a sample rate and cutoff frequency, pass each
 * reading to addAcceleration, then read the smoothed values through the getters.
 */
package com.elnerio.mttb.android;

public class LowPassFilter
{
	// First-order low-pass filter over the absolute values of accelerometer readings
	private float filterConstant;
	private float x, y, z;
	
	protected LowPassFilter(final double sampleRate, final double cutoffFreq)
	{
		double dt = 1. / sampleRate;
		double RC = 1. / cutoffFreq;
		// Smoothing weight in (0, 1]; e.g. sampleRate 50 and cutoffFreq 5 give dt 0.02, RC 0.2,
		// constant 0.02 / 0.22 ≈ 0.091.
		filterConstant = (float) (dt / (dt + RC));
	}
	
	protected void addAcceleration(final float accelX, final float accelY, final float accelZ)
	{
		// Each call moves the stored value that fraction toward the new magnitude; x, y and z
		// start at 0, so early outputs ramp up from zero.
		x = (float) (filterConstant * Math.abs(accelX) + (1.0 - filterConstant) * x);
		y = (float) (filterConstant * Math.abs(accelY) + (1.0 - filterConstant) * y);
		z = (float) (filterConstant * Math.abs(accelZ) + (1.0 - filterConstant) * z);
	}
	
	protected float getX()
	{
		return this.x;
	}
	
	protected float getY()
	{
		return this.y;
	}
	
	protected float getZ()
	{
		return this.z;
	}
}
