/*
 * Resamples a 2-D float grid with cubic splines in two passes. First each input row is fitted over
 * column positions scaled to 0..1 and sampled at tgtCols points into temp. Then each column of
 * temp is fitted and sampled at tgtRows points. computeSpline solves a tridiagonal system for the
 * slope at each knot and hands it to computeCoefficients, which packs knots and per-interval
 * cubics into one array that evaluate searches. An instance also reads key=value entries from a
 * CharSource.
 */
package app.core;

import java.io.IOException;

import app.text.CharSource;

public class SplineResampler {
	public SplineResampler() {}

	public static float[][] resample(float[][] data, int inRows, int inCols, int tgtRows, int tgtCols) {
		int maxColsCount = Math.max(inCols, tgtCols);
		int maxRowsCount = Math.max(inRows, tgtRows);

		float[][] temp = new float[inRows][tgtCols];
		float[][] target = new float[tgtRows][tgtCols];
		// Scratch arrays sized for the largest dimension and shared by both passes; computeSpline
		// copies them, so overwriting between fits is harmless.
		float[] x = new float[Math.max(maxColsCount, maxRowsCount)];
		float[] y = new float[Math.max(maxColsCount, maxRowsCount)];

		for (int rowIndex = 0; rowIndex < inRows; rowIndex++) {
			for (int colIndex = 0; colIndex < inCols; colIndex++) {
				// Knots run from 0 to 1; with fewer than 2 input columns computeSpline throws
				// IllegalArgumentException.
				x[colIndex] = (float) colIndex / (inCols - 1);
				y[colIndex] = data[rowIndex][colIndex];
			}
			final float[] spline = computeSpline(x, y, inCols, 0, 0f, 0, 0f);
			for (int colIndex = 0; colIndex < tgtCols; colIndex++) {
				temp[rowIndex][colIndex] = evaluate(spline, (float) colIndex / (tgtCols - 1));
			}
		}

		for (int colIndex = 0; colIndex < tgtCols; colIndex++) {
			for (int rowIndex = 0; rowIndex < inRows; rowIndex++) {
				x[rowIndex] = (float) rowIndex / (inRows - 1);
				y[rowIndex] = temp[rowIndex][colIndex];
			}
			final float[] spline = computeSpline(x, y, inRows, 0, 0f, 0, 0f);
			for (int rowIndex = 0; rowIndex < tgtRows; rowIndex++) {
				target[rowIndex][colIndex] = evaluate(spline, (float) rowIndex / (tgtRows - 1));
			}
		}

		return target;
	}

	private static float[] computeSpline(float[] x, float[] y, int n, int leftBC, float leftBV, int rightBC, float rightBV) {
		if (n < 2) throw new IllegalArgumentException();
		x = copyArray(x);
		y = copyArray(y);

		float[] a = new float[n];  // below diag
		float[] b = new float[n];  // diagonal
		float[] c = new float[n];  // above diag
		float[] r = new float[n];

		// Two knots leave no interior rows, so both ends use code 2; for y 0 and 2 at x 0 and 1
		// the rows 2d0+d1=6 and d0+2d1=6 give d0=d1=2, a straight line.
		if (n == 2) {
			leftBC  = 2;
			rightBC = 2;
		}

		// Orders knots by increasing x with their y; the sort works on the copies, so the caller's
		// arrays are untouched.
		sortPairs(x, y, n);

		// Code 0 makes the two end slopes average to the first secant slope: d0 + d1 =
		// 2(y1-y0)/(x1-x0). Only codes 0 and 2 set a left row.
		if (leftBC == 0) {
			a[0] = 0;
			b[0] = 1;
			c[0] = 1;
			r[0] = 2.0f * (y[1]-y[0]) / (x[1]-x[0]);
		}

		// Code 2 gives 2d0 + d1 = 3 times the first secant slope, the condition for zero second
		// derivative at the end; the zero-multiplied term adds nothing.
		if (leftBC == 2) {
			a[0] = 0;
			b[0] = 2;
			c[0] = 1;
			r[0] = 3.0f * (y[1]-y[0]) / (x[1]-x[0]) - 0 * (x[1]-x[0]);
		}

		// With h the interval widths and s the secant slopes, each row reads h_i*d[i-1] +
		// 2(h_{i-1}+h_i)*d[i] + h_{i-1}*d[i+1] = 3(h_i*s_{i-1} + h_{i-1}*s_i), making the second
		// derivative continuous at interior knots.
		for (int i = 1; i <= n-2; i++) {
			a[i] = x[i+1] - x[i];
			b[i] = 2.0f * (x[i+1] - x[i-1]);
			c[i] = x[i] - x[i-1];
			r[i] = 3.0f * (y[i] - y[i-1]) / (x[i] - x[i-1]) * (x[i+1] - x[i])
			     + 3.0f * (y[i+1] - y[i]) / (x[i+1] - x[i]) * (x[i] - x[i-1]);
		}

		if (rightBC == 0) {
			a[n-1]   = 1;
			b[n-1]   = 1;
			c[n-1]   = 0;
			r[n-1]   = 2.0f * (y[n-1] - y[n-2]) / (x[n-1] - x[n-2]);
		}

		if (rightBC == 1) {
			a[n-1]   = 0;
			b[n-1]   = 1;
			c[n-1]   = 0;
			r[n-1]   = 0;
		}

		if (rightBC == 2) {
			a[n-1]   = 1;
			b[n-1]   = 2;
			c[n-1]   = 0;
			r[n-1]   = 3.0f * (y[n-1] - y[n-2]) / (x[n-1] - x[n-2])
			         + 0 * (x[n-1] - x[n-2]);
		}

		// Solve tridiagonal system and find parameters.
		float[] d = solveTridiagonal(a, b, c, r, n);

		return computeCoefficients(x, y, d, n);
	}

	private static float[] computeCoefficients(float[] x, float[] y, float[] d, int n) {
		if (n < 2) throw new IllegalArgumentException();

		x = copyArray(x);
		y = copyArray(y);
		d = copyArray(d);

		sortTriples(x, y, d, n);

		// Layout: [0] total length, [1] the tag 3 that evaluate checks, [2] n, then n knots, then
		// four values per interval; n=3 gives 3+3+8=14 floats.
		float[] coeff = new float[3+n+ 4*(n-1)];

		// Set header and abscissas.
		coeff[0]   = coeff.length;
		coeff[1]   = 3;
		coeff[2]   = n;
		for (int i = 0; i < n; i++) coeff[3+i] = x[i];

		// Set coefficients.
		for (int i = 0; i < n-1; i++) {
			final float w = x[i+1] - x[i];
			final float w2 = w*w;
			final float w3 = w2*w;

			// Interval i holds y[i], d[i] and the w^2 and w^3 terms of a cubic in w = x - x[i]
			// ending at y[i+1] with slope d[i+1]. For y 0 to 1, zero slopes and width 1 these are
			// 3 and -2, giving 3w^2 - 2w^3.
			coeff[3+n+4*i]   = y[i];
			coeff[3+n+4*i+1] = d[i];
			coeff[3+n+4*i+2] = (3.0f*(y[i+1]-y[i]) - 2.0f*d[i]*w - d[i+1]*w) / w2;
			coeff[3+n+4*i+3] = (2.0f*(y[i]-y[i+1]) + d[i]*w + d[i+1]*w) / w3;
		}

		return coeff;
	}

	private static float evaluate(float[] spline, float x) {
		if ((int) spline[1] != 3) throw new IllegalArgumentException();
		final int n = (int)spline[2];

		// Find the appropriate interval [x[i],x[i+1]) using binary search.
		int i = 3;
		// Knots sit at indices 3 to 3+n-1 and the search narrows until i and j are adjacent. With
		// knots 0, 0.5, 1 and x = 0.75, m = 4 holds 0.5, so i becomes 4. x beyond either end uses
		// that end's cubic.
		int j = i+n-2+1;
		while (i != j-1) {
			int m = (i+j)/2;
			if (spline[m] >= x) {
				j = m;
			} else {
				i = m;
			}
		}

		// From the interval, return this evaluation value.
		final float w = x - spline[i];
		// Maps knot index to its coefficient block: i=4 with n=3 gives 10, and w was 0.25.
		i = 3 + n + 4*(i-3);
		// Horner form of y + d*w + c2*w^2 + c3*w^3.
		return spline[i] + w * (spline[i+1] + w * ( spline[i+2] + w * spline[i+3] ));
	}

	/**
	 * Strictly increasing x returns at once and strictly decreasing x is reversed in place.
	 * Anything else, ties included, goes through a heapsort that builds a max-heap on 1-based
	 * indices, then moves the root to the end and sifts down, swapping y along with x.
	 */
	private static void sortPairs(float[] x, float[] y, int n) {
		boolean inorder = true;
		boolean reverse = true;

		for( int i = 1; i < n; i++ ) {
			inorder &= (x[i] > x[i-1]);
			reverse &= (x[i] < x[i-1]);
		}

		// Already in order.
		if( inorder ) return;
		else if( reverse ) {
			// Reverse the order.
			for( int a = 0, b = n-1-a; a < n && b > a; a++, b = n-1-a ) {
				float t = x[a];
				x[a] = x[b];
				x[b] = t;
				t = y[a];
				y[a] = y[b];
				y[b] = t;
			}
			return;
		} else if( n == 1 ) {
			// Single element, just return.
			return;
		}

		{
			// Create heap.
			int i = 2;
			do {
				int c = i;
				do {
					final int p = c/2;
					if( x[p-1] >= x[c-1] ) {
						c = 1;
					} else {
						float t = x[p-1];
						x[p-1] = x[c-1];
						x[c-1] = t;
						t = y[p-1];
						y[p-1] = y[c-1];
						y[c-1] = t;
						c = p;
					}
				} while( c != 1 );
			} while( i++ <= n );
		}

		int i = n-1;
		do {
			// Sort heap.
			float t = x[i];
			x[i] = x[0];
			x[0] = t;
			t = y[i];
			y[i] = y[0];
			y[0] = t;

			int r = 1;
			int c;
			do {
				c = r*2;

				// No more.
				if( c > i ) {
					c = 0;
				} else {
					// Both children.
					if( c < i && x[c] > x[c-1] ) c++;

					if( x[r-1] >= x[c-1] ) {
						c = 0;
					} else {
						// Re-heap.
						float tx = x[c-1];
						x[c-1] = x[r-1];
						x[r-1] = tx;
						float ty = y[c-1];
						y[c-1] = y[r-1];
						y[r-1] = ty;
						r = c;
					}
				}
			} while( c != 0 );

		} while( i-- > 0 );
	}
	
	/**
	 * Same ordering as sortPairs, moving z with each x too.
	 */
	private static void sortTriples(float[] x, float[] y, float[] z, int n) {
		boolean inorder = true;
		boolean reverse = true;

		for( int i = 1; i < n; i++ ) {
			inorder &= (x[i] > x[i-1]);
			reverse &= (x[i] < x[i-1]);
		}

		if( inorder ) return;
		else if( reverse ) {
			for( int a = 0, b = n-1-a; a < n && b > a; a++, b = n-1-a ) {
				float t = x[a];
				x[a] = x[b];
				x[b] = t;
				t = y[a];
				y[a] = y[b];
				y[b] = t;
				t = z[a];
				z[a] = z[b];
				z[b] = t;
			}
			return;
		} else if( n == 1 ) {
			return;
		}

		{
			// Create heap.
			int i = 2;
			do {
				int c = i;
				do {
					final int p = c/2;
					if( x[p-1] >= x[c-1] ) {
						c = 1;
					} else {
						float t = x[p-1];
						x[p-1] = x[c-1];
						x[c-1] = t;
						t = y[p-1];
						y[p-1] = y[c-1];
						y[c-1] = t;
						t = z[p-1];
						z[p-1] = z[c-1];
						z[c-1] = t;

						c = p;
					}
				} while( c != 1 );
			} while( i++ <= n );
		}

		// Sort heap
		int i = n-1;
		do {
			// Sort heap.
			float t = x[i];
			x[i] = x[0];
			x[0] = t;
			t = y[i];
			y[i] = y[0];
			y[0] = t;
			t = z[i];
			z[i] = z[0];
			z[0] = t;

			int r = 1;
			int c;
			do {
				c = r*2;

				if( c > i ) {
					c = 0;
				} else {
					if( c < i && x[c] > x[c-1] ) c++;

					if( x[r-1] >= x[c-1] ) {
						c = 0;
					} else {
						float tx = x[c-1];
						x[c-1] = x[r-1];
						x[r-1] = tx;
						float ty = y[c-1];
						y[c-1] = y[r-1];
						y[r-1] = ty;
						float tz = z[c-1];
						z[c-1] = z[r-1];
						z[r-1] = tz;
						r = c;
					}
				}
			} while( c != 0 );

		} while( i-- > 0 );
	}

	/**
	 * Thomas algorithm on copies: forward elimination clears the sub-diagonal, then back
	 * substitution fills x from the last row up. It does no pivoting, so it depends on nonzero
	 * reduced diagonals.
	 */
	private static float[] solveTridiagonal(float[] a, float[] b, float[] c, float[] r, int n) {

		float[] _a = copyArray(a);
		float[] _b = copyArray(b);
		float[] _c = copyArray(c);
		float[] _r = copyArray(r);

		/* clip extra elements */
		_a[0]    = 0;
		_c[n-1]  = 0;

		// Solve with the Thomas algorithm.
		for( int i = 1; i <= n-1; i++ ) {
			float m = _a[i] / _b[i-1];
			_b[i] = _b[i] - m * _c[i-1];
			_r[i] = _r[i] - m * _r[i-1];
		}

		float[] x = new float[n];

		x[n-1] = _r[n-1] / _b[n-1];
		for( int i = n-2; i >= 0; i-- ) {
			x[i] = (_r[i] - _c[i] * x[i+1]) / _b[i];
		}

		return x;
	}

	private static float[] copyArray(final float[] src) {
		final float[] dst = new float[src.length];
		System.arraycopy(src, 0, dst, 0, src.length);
		return dst;
	}

	protected CharSource reader;
	
	public SplineResampler(final String path)
	throws IOException {
		this.reader = CharSource.open(path);
	}
	
	public SplineResampler(final CharSource src) {
		this.reader = src;
	}
	
	public void close() throws IOException {
		reader.close();
	}

	/**
	 * Returns one entry per non-blank line: tabs become spaces, carriage returns are dropped, and
	 * text from ';' on is cut before trimming. "size = 12 ; px" yields key "size" and value "12",
	 * and a line without '=' uses itself for both. Returns null when the reader is null or
	 * exhausted.
	 */
	public KeyValue readEntry() throws IOException {
		if (reader == null || reader.available() <= 0) return null;

		while (reader.available() > 0) {
			String line = "";
			char c;

			// read line until line breaks or stream ends
			while (reader.available() > 0 && (c = reader.readChar()) != '\n') {
				if (c == '\t') c = ' ';
				if (c != '\r') line += c;
			}

			// skip line comments
			int commentIndex = line.indexOf(';');
			if (commentIndex >= 0) line = line.substring(0, commentIndex);
			line = line.trim();

			if (line.length() > 0) {
				final KeyValue pair = new KeyValue();
				// Splits at the first '=', so later ones stay in the value.
				int separator = line.indexOf('=');
				if (separator >= 0) {
					pair.key   = line.substring(0, separator).trim();
					pair.value = line.substring(separator+1).trim();
				} else {
					pair.value = line;
					pair.key   = line;
				}
				return pair;
			}
		}

		return null;
	}
}
