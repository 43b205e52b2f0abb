/*
 * Turns sampled signals into amplitude spectra. computeWaveformSpectrum decimates int samples into
 * a 1024-point buffer, runs the in-place fft, returns the peak frequency and overwrites the
 * caller's array with display-scaled magnitudes. computeAmplitudeSpectrum uses the Commons Math
 * transformer on doubles and returns a SpectrumBean.
 */
package com.example.util;

import com.example.domain.SpectrumBean;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

public class SpectrumUtil {

	private static final int WAVE_SIZE = 1024;

	private static final double DIVIDE_WAVE_BASE = 16777215.0;

	private static final double WAVE_BASE = 8388607.0;

	private static double absoluteValue(float x) {
		return Math.abs(x);
	}

	// 采用快速傅里叶变换的形式进行数据的转换
	public static float computeWaveformSpectrum(int[] inputData,
			float samplePeriod, int length, int q, float[] rets) {

		int i, k, n, n1;
		float max, cc, fk;

		// log2(1024)+0.1 truncates to 10, which lies within the 8 to 12 clamp, so nFFTLen is
		// always 1024.
		int exponent = (int) (Math.log(WAVE_SIZE) / Math.log(2.0) + 0.1);
		if (exponent > 12)
			exponent = 12;
		if (exponent < 8)
			exponent = 8;
		int nFFTLen = (int) Math.pow(2.0, exponent);

		float[] realBufferTmp = new float[nFFTLen], imageBufferTmp = new float[nFFTLen];

		// Takes every q-th sample and zero-pads when fewer than 1024 result; inputData must reach
		// index (n-1)*q, and cc=2/n sets the amplitude scale.
		if ((float) (length / q) < nFFTLen) {
			n = length / q;
			cc = (float) (2.0 / n);
			for (i = 0; i <= n - 1; i++) {
				realBufferTmp[i] = inputData[i * q];
				imageBufferTmp[i] = 0.0f;
			}
			for (i = n; i <= nFFTLen - 1; i++) {
				realBufferTmp[i] = 0.0f;
				imageBufferTmp[i] = 0.0f;
			}
		} else {
			n = nFFTLen;
			cc = (float) (2.0 / n);
			for (i = 0; i <= n - 1; i++) {
				realBufferTmp[i] = inputData[i * q];
				imageBufferTmp[i] = 0.0f;
			}
		}

		fft(realBufferTmp, imageBufferTmp, nFFTLen, 0);

		fk = (float) (cc * Math.sqrt(realBufferTmp[0] * realBufferTmp[0]
				+ imageBufferTmp[0] * imageBufferTmp[0]));
		realBufferTmp[0] = fk;

		n1 = nFFTLen / 2;
		// Bins k and nFFTLen-k are combined into one magnitude, giving a one-sided spectrum up to
		// n1.
		for (k = 1; k <= n1 - 1; k++) {
			realBufferTmp[k] = (float) (cc * Math.sqrt(realBufferTmp[k] * realBufferTmp[k]
					+ imageBufferTmp[k] * imageBufferTmp[k]
					+ realBufferTmp[nFFTLen - k] * realBufferTmp[nFFTLen - k]
					+ imageBufferTmp[nFFTLen - k] * imageBufferTmp[nFFTLen - k]));
		}
		realBufferTmp[n1] = (float) (cc * Math.sqrt(realBufferTmp[n1] * realBufferTmp[n1]
				+ imageBufferTmp[n1] * imageBufferTmp[n1]));

		i = 0;
		max = (float) absoluteValue(realBufferTmp[0]);
		for (k = 1; k <= n1 - 1; k++) {
			if (absoluteValue(realBufferTmp[k]) > max) {
				max = (float) absoluteValue(realBufferTmp[k]);
				i = k;
			}
		}

		// cc is reused as the bin spacing and returned in rets[0]: samplePeriod 10 and q 1 give
		// 1e6/1024/10 ≈ 97.66, so a peak in bin 5 returns about 488.3.
		cc = (float) (1e6 / nFFTLen / samplePeriod / q);
		rets[0] = cc;
		// A zero peak becomes 1, so scale is never zero.
		max = max == 0.0 ? 1.0f : max;
		// The peak maps to -8388608 and zero magnitude to 8388607; the final loop negates and
		// halves these to 4194304 and -4194303.
		float scale = (float) (max / DIVIDE_WAVE_BASE);

		fk = i * cc;

		// Both loops stop at the end of inputData, so input shorter than nFFTLen keeps its length.
		for (i = 0; i < n1 && i < inputData.length; i++) {
			inputData[i] = -(int) (realBufferTmp[i] / scale - WAVE_BASE);
		}
		for (i = n1; i <= nFFTLen - 1 && i < inputData.length; i++) {
			inputData[i] = inputData[n1 - 1];
		}
		for (i = 0; i < length; i++) {
			inputData[i] = -inputData[i] / 2;
		}

		return fk;
	}

	public static SpectrumBean computeAmplitudeSpectrum(double[] inputData,
			double samplePeriod, boolean isZeroFillingEnabled,
			int desiredNumber) {
		double[] realBufferTmp = inputData;
		// Returns null for null or empty input, or when zero filling asks for fewer points than
		// given; Commons Math accepts only power-of-two lengths.
		if (inputData == null || inputData.length == 0) {
			return null;
		} else {
			int length = inputData.length;
			if (isZeroFillingEnabled) {
				if (desiredNumber < length) {
					return null;
				}
				realBufferTmp = new double[desiredNumber];
				System.arraycopy(inputData, 0, realBufferTmp, 0, length);
				for (int i = length; i < desiredNumber; i++) {
					realBufferTmp[i] = 0;
				}
			} else {
				desiredNumber = length;
			}

			FastFourierTransformer fft = new FastFourierTransformer(
					DftNormalization.STANDARD);
			// 可进行复数桩体的类型转换
			Complex[] fftCoe = fft.transform(realBufferTmp,
					TransformType.FORWARD);
			SpectrumBean spectrumResult = new SpectrumBean();
			// Bin 0 becomes |X0|/length and each later bin becomes 2|Xk|/length, over the input's
			// length only.
			double[] amplitude = new double[length];
			Complex complexTmp = fftCoe[0];
			amplitude[0] = 1.0
					* Math.sqrt(Math.abs(complexTmp.getReal())
							* Math.abs(complexTmp.getReal())
							+ Math.abs(complexTmp.getImaginary())
							* Math.abs(complexTmp.getImaginary()));

			amplitude[0] /= length;

			for (int i = 1; i < length; i++) {
				complexTmp = fftCoe[i];
				amplitude[i] = 2.0
						* Math.sqrt(Math.abs(complexTmp.getReal())
								* Math.abs(complexTmp.getReal())
								+ Math.abs(complexTmp.getImaginary())
								* Math.abs(complexTmp.getImaginary()));

				amplitude[i] /= length;
			}

			spectrumResult.setAmplitude(amplitude);
			// The spacing uses the padded count: samplePeriod 0.001 with 1024 points gives about
			// 0.977.
			spectrumResult.setFrequencyResolution(1.0 / samplePeriod / desiredNumber);
			return spectrumResult;
		}
	}

	private static void swap(float[] x, int i, int n) {
		float tmp;
		tmp = x[i];
		x[i] = x[n];
		x[n] = tmp;
	}

	/**
	 * Transforms x (real) and y (imaginary) in place, and number must be a power of two. isign 0
	 * runs the forward transform with negative sine; any other value scales by 1/N first and uses
	 * positive sine.
	 */
	public static void fft(float[] x, float[] y, int number, int isign) {
		float[] Wcos = new float[number];
		float[] Wsin = new float[number];

		int N = number, M = 0;
		int i, j, k, L;
		int N2, M2 = N / 2, M1, localN, n, nm, n2;
		float sign = -1.0f;
		// 傅里叶反变换的计算
		if (isign != 0) {
			sign = 1.0f;
			for (i = 0; i <= N - 1; i++) {
				x[i] = x[i] / N;
				y[i] = y[i] / N;
			}
		}

		// Bit-reversal reordering lets the butterflies work in place; for N=8 it swaps 1 with 4
		// and 3 with 6.
		for (i = 0, j = 0; i <= N - 2; i++) {
			if (i < j) {
				swap(x, i, j);
				swap(y, i, j);
			}

			k = M2;
			while (k <= j) {
				j = j - k;
				k = k / 2;
			}

			j = j + k;
		}

		localN = N;
		while (localN != 1) {
			M1 = M + 1;
			localN = localN / 2;
			M = M1;
		}
		// 真正的离散傅立叶变换的实现
		float angleStep = (float) (2.0 * Math.PI) / N;
		for (k = 0; k <= N - 1; k++) {
			Wsin[k] = (float) (sign * Math.sin(angleStep * k));
			Wcos[k] = (float) (Math.cos(angleStep * k));
		}

		// Each stage doubles the span n2 and halves the twiddle stride N2; j==0 has a twiddle of
		// 1, so its multiply is skipped.
		for (L = 1, n2 = 2, N2 = M2; L <= M; L++, n2 *= 2, N2 /= 2) {
			for (j = 0, n = 0; j <= n2 / 2 - 1; j++, n += N2) {
				for (k = j; k < N; k += n2) {
					float JReal, JImg;
					nm = k + n2 / 2;

					if (j == 0) {
						JReal = x[nm];
						JImg = y[nm];
					} else {
						JReal = x[nm] * Wcos[n] - y[nm] * Wsin[n];
						JImg = x[nm] * Wsin[n] + y[nm] * Wcos[n];
					}

					x[nm] = x[k] - JReal;
					y[nm] = y[k] - JImg;
					x[k] = x[k] + JReal;
					y[k] = y[k] + JImg;
				}
			}
		}
	}

}
