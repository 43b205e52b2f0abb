/*
 * Carries a spectrum as an array of amplitudes plus one frequency-resolution value, with no
 * computation of its own.
 */
package com.example.domain;

/**
 * 频谱图的数据
 * 
 */
public class SpectrumBean {

	/**
	 * 频率幅值数组
	 * @Fields amplitude 频率幅值数组
	 */
	private double[] amplitude;
	
	/**
	 * 频率分辨率
	 * @Fields frequencyResolution 频率分辨率
	 */
	private double frequencyResolution;
	

	/**
	 * Returns the stored array itself, so writes to it change this bean.
	 */
	public double[] getAmplitude() {
		return amplitude;
	}

	public double getFrequencyResolution() {
		return frequencyResolution;
	}

	public void setAmplitude(double[] amplitude) {
		this.amplitude = amplitude;
	}

	public void setFrequencyResolution(double frequencyResolution) {
		this.frequencyResolution = frequencyResolution;
	}
	
}
