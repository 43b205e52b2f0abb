/*
 * Rewrites the realY values of SamplingPoint lists in place: mean removal, gain ramping, recursive
 * low-pass filtering, and integration with rescaling. The static methods share no state, so
 * callers chain them in whatever order they need.
 */
package com.example.util;

import com.example.domain.SamplingPoint;

import java.util.List;

public class SamplingFilter {

	private static double absoluteValue(float x) {
		return Math.abs(x);
	}

	/**
	 * Scales point i by e^(i/size): for 4 points the factors are 1, 1.28, 1.65 and 2.12.
	 */
	public static void applyExponentialGain(List<SamplingPoint> points) {
		int size = points.size();
		for (int i = 0; i < size; i++) {
			SamplingPoint point = points.get(i);
			double realY = point.getRealY();
			realY *= Math.exp(1.0 * i / size);
			point.setRealY((float) realY);
		}
	}

	public static void applyLowPassFilter(List<SamplingPoint> points,
			float samplePeriodNs, int cutoffMhz) {
		// 64 leading and 32 trailing zeros let the recursion settle at both ends; the 1124-entry
		// buffers fit lists of up to 1028 points.
		final int padding = 64;
		float RC, l, z0, z1, z2, z3, y1, y2, y3;
		int[] xtmp = new int[1124];
		float[] ytmp = new float[1124];

		int size = points.size();
		final int nPlus = size + padding + 32;

		// 关于滤波函数中必要的数据信息
		float fcut = cutoffMhz;
		float scutoff = 2 * (float) Math.PI * fcut;
		RC = (float) (2.0 / (samplePeriodNs / 1e6));

		// Input taps are weighted z0, 3z0, 3z0, z0; y1 to y3 weight the three previous outputs and
		// l divides the total.
		z0 = scutoff * scutoff * scutoff;
		z1 = (float) (2.25 * scutoff * scutoff) * RC;
		z2 = (float) (scutoff * 1.95) * RC * RC;
		z3 = 1.0f * RC;
		z3 = z3 * RC * RC;
		double z0Triple = z0 * 3.0;
		float z0x3 = (float) z0Triple;
		double rcCubeTriple = 1.0 * 3.0 * RC * RC * RC;
		l = z0 + z1 + z2 + z3;
		y1 = (float) (z0Triple + z1 - z2 - rcCubeTriple);
		y2 = (float) (z0Triple - z1 - z2 + rcCubeTriple);
		y3 = z0 - z1 + z2 - z3;

		// 关于初始化信息
		for (int i = 0; i < padding; i++) {
			xtmp[i] = 0;
			ytmp[i] = 0;
		}

		// 将采样数据放在前置零之后
		for (int i = 0; i < size; i++) {
			SamplingPoint point = points.get(i);
			xtmp[padding + i] = (int) point.getRealY();
		}

		// 采样数据之后补零
		for (int i = 0; i < 32; i++) {
			xtmp[padding + size + i] = 0;
		}

		// 正向滤波
		for (int i = 3; i < nPlus; i++) {
			ytmp[i] = (xtmp[i] * z0 + xtmp[i - 1] * z0x3 + xtmp[i - 2] * z0x3 + xtmp[i
					- 3]
					* z0 - (ytmp[i - 1] * y1 + ytmp[i - 2] * y2 + ytmp[i - 3]
					* y3))
					/ l;
		}

		// The forward output, truncated to int, becomes the reverse pass's input, and ytmp is
		// cleared so that pass starts with fresh history.
		for (int i = 0; i < nPlus; i++) {
			xtmp[i] = (int) ytmp[i];
			ytmp[i] = 0;
		}
		// 反向滤波
		for (int i = nPlus - 4; i >= 0; i--) {
			ytmp[i] = (xtmp[i] * z0 + xtmp[i + 1] * z0x3 + xtmp[i + 2] * z0x3 + xtmp[i
					+ 3]
					* z0 - (ytmp[i + 1] * y1 + ytmp[i + 2] * y2 + ytmp[i + 3]
					* y3))
					/ l;
		}

		for (int i = 0; i < size; i++) {
			points.get(i).setRealY(ytmp[padding + i]);
		}
	}

	public static void normalize(List<SamplingPoint> points, int rangeStart,
			int rangeEnd) {
		int begin = 0;
		int end = rangeEnd;

		float[] real = new float[points.size()];

		real[0] = points.get(0).getRealY();
		for (int i = 1; i < end - begin; i++) {
			real[i] = real[i - 1] + points.get(i + begin).getRealY();
		}

		// k is the running sum's last value divided by rangeEnd, and subtracting k*i removes that
		// average slope from the running sum.
		float k = real[end - begin - 1] / (end - begin + begin);
		for (int i = 0; i < end - begin; i++) {
			real[i] -= (k * (i + begin));
		}

		float max = (float) absoluteValue(real[0]);
		for (int i = 1; i < end - begin; i++) {
			if (absoluteValue(real[i]) > max) {
				max = (float) absoluteValue(real[i]);
			}
		}

		// A peak of 32768 gives scale 2 and ends at 16384; the 0.001 floor keeps near-flat data
		// from being divided by zero.
		float scale = (float) (max / 16384.0);
		if (scale < 0.001) {
			scale = 0.001f;
		}
		for (int i = 0; i < end - begin; i++) {
			points.get(i).setRealY(real[i] / scale);
		}
	}

	public static void removeDcOffset(List<SamplingPoint> points) {
		int size = points.size();
		float sum = 0;
		for (int i = 0; i < size; i++) {
			sum += points.get(i).getRealY();
		}
		float average = sum / size;

		for (int i = 0; i < size; i++) {
			float tmp = points.get(i).getRealY() - average;
			// Differences are clamped to plus or minus 2^(size-1), which is 128 for an 8-point
			// list.
			if (tmp > Math.pow(2.0, size - 1)) {
				tmp = (float) (Math.pow(2.0, size - 1));
			}
			if (tmp < 0 - Math.pow(2.0, size - 1)) {
				tmp = (float) (0 - Math.pow(2.0, size - 1));
			}
			points.get(i).setRealY(tmp);
		}
	}

	public static void applyLowPassFilterInt(List<SamplingPoint> points,
			int samplePeriodNs, int cutoffMhz) {
		applyLowPassFilter(points, (float) samplePeriodNs, cutoffMhz);
	}

}
