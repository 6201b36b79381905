/*
 * Thins a stroke's points: fdiReduce copies the list and, for more than two points, DeFitDEx marks
 * points that can be dropped because they lie close to the straight chord between kept neighbours,
 * in windows four and then two points wide. check_range decides per coordinate whether a point is
 * close enough. Unmarked points come back as new PointF copies.
 */
package com.velrelor.mazec.stroke;

import com.velrelor.graphics.PointF;

import java.util.List;

/**
 * 手書き文字のポイント数をFDIアルゴリズムによって削減を行うクラス<br>
 *
 */
public class StrokeFDI {

	private static final float FDI_ALPHA_DEFAULT = 1.f;
	private static final float FDI_EPS_DEFAULT = 1.5f;
	private static final float FDI_EPS_DASH = 0.f;
	private static final float FDI_REDUCE_THRESHOLD_DEFAULT = 1.f;
	private static final int FDI_DIVISION_FACTOR = 4;
	private static final double FDI_WEIGHT = 16.d;

	public static PointF[] fdiReduce(List<PointF> points) {
		return fdiReduce(points, StrokeConstants.GRANULARITY_FDI_HIGH);
	}

	public static PointF[] fdiReduce(List<PointF> points, int granularityType) {
		PointF[] pts = points.toArray(new PointF[0]);

		final int pc = pts.length;
		if (pc > 2) {
			double lambda = FDI_WEIGHT;
			float eps = FDI_EPS_DEFAULT;
			float eps_dash = FDI_EPS_DASH;
			float alpha = FDI_ALPHA_DEFAULT;
			int nDiv = FDI_DIVISION_FACTOR;
			float reduceTH = FDI_REDUCE_THRESHOLD_DEFAULT;

			// Every granularity value gets the same default parameters.
			switch (granularityType) {
			case StrokeConstants.GRANULARITY_FDI_HIGH:
			default:
				eps = FDI_EPS_DEFAULT;
				alpha = FDI_ALPHA_DEFAULT;

				reduceTH = FDI_REDUCE_THRESHOLD_DEFAULT;
				break;
			}

			pts = DeFitDEx(pts, lambda, eps, eps_dash, alpha, reduceTH, nDiv, pc);
		}

		return pts;
	}

	// FDIアルゴリズム：しきい値を調整する
	private static PointF[] DeFitDEx(PointF[] point, double lambda,
				float eps, float eps_dash, float alpha,
				float reduce_th, int n_div, int nData_old) {
		int[] mark_table;	/* 補間可能判定用テーブル */
		int omissible_point_count = 0;	/* 補間可能点の総数 */
		double l = 1.d / lambda;

		/* 判定用テーブルメモリの確保 */
		mark_table = new int[nData_old > 256 ? nData_old : 256];

		for (int dk = n_div; dk > 1; dk >>= 1) {
			for (int i = 0; i < nData_old - dk; i+= dk) {
				int i0, i1, i2, i3;
				boolean b = false;

				// Anchors i0 and i3 flank the chord i1..i2; at the start i0 repeats i1, and near
				// the end i3 repeats i2.
				if (i == 0) {
					i0 = i1 = i;
					i2 = i + dk;
					i3 = i2 + dk;
					if (i3 >= nData_old) {
						break;
					}
				} else if (i + 2 * dk > nData_old - 1) {
					i0 = i - dk;
					i1 = i;
					i3 = i2 = i + dk;
				} else if (i == nData_old - 1) {
					continue;
				} else {
					i0 = i - dk;
					i1 = i;
					i2 = i + dk;
					i3 = i + 2*dk;
				}

				if (mark_table[i1+1] == 1) {
					dk *= 2;
					dk -= dk >> 1;
				} else {
					double x0, y0, x1, y1, x2, y2, x3, y3;

					x0 = point[i0].x;
					y0 = point[i0].y;

					x1 = point[i1].x;
					y1 = point[i1].y;

					x2 = point[i2].x;
					y2 = point[i2].y;

					x3 = point[i3].x;
					y3 = point[i3].y;

					double delta_x = x1 + x2 - x0 - x3; // X成分の曲率評価
					double delta_y = y1 + y2 - y0 - y3; // Y成分の曲率評価

						// 評価値を計算。しきい値より大きければ補間しない。
					{
						// With the defaults lv = 1*1*16*16*4 = 1024, so a window whose curvature
						// vector is longer than 32 keeps all its points.
						double lv = reduce_th * reduce_th * FDI_WEIGHT * FDI_WEIGHT * 4.d;
						if (delta_x * delta_x	+ delta_y * delta_y > lv){
						b = true;
						}
					}

					if (b == false) {
						double splined_x, splined_y;
						int j;

						// From here b means that every point between i1 and i2 fits.
						b = true;

						for(j = i1 + 1; j < i2; j++) {
							double t;
							double x, y;

							x = point[j].x;
							y = point[j].y;

							// t projects the point onto the chord i1..i2 (0 at i1, 1 at i2); a
							// zero-length chord gives 0/0 = NaN, which reaches the last branch and
							// skips the point.
							t = ((x2 - x1) * (x - x1) + (y2 - y1) * (y - y1))
								/ (Math.pow((x2 - x1),2) + Math.pow(y2 - y1, 2));

							if (t == 0.) {
								splined_x = x1;
								splined_y = y1;
							} else if (t == 1.) {
								splined_x = x2;
								splined_y = y2;
							} else if (t == 0.5) {
								splined_x = (x1+x2) / 2.d;
								splined_y = (y1+y2) / 2.d;
							} else {	// t !== 0 or !==1;
								if (x1==x2 && y1== y2) {
									continue;
								}
								splined_x = x1 + (x2-x1) * t;
								splined_y = y1 + (y2-y1) * t;
							}

							if (check_range(l, eps, eps_dash,
									alpha, delta_x, splined_x, x) == false) {
								b = false;
								break;
							}
							if (check_range(l, eps, eps_dash,
									alpha, delta_y, splined_y, y) == false) {
								b = false;
								break;
							}
						}

						if (b) {	// fit ok
							for (j = i1 + 1; j < i2; j++) {
								mark_table[j] = 1;
								omissible_point_count++;
							}
						}
					}
				}
			}
		}

		PointF[] res_point = new PointF[nData_old - omissible_point_count];
		for (int i=0,m=0; i<nData_old; i++) {
			if ( mark_table[i] == 0) {
				PointF p = new PointF();
				p.set(point[i]);
				res_point[m++] = p;
			}
		}

		return res_point;
	}

	// Detect if approximated output is within the given area.
	// Those area are defined with lambda and eps
	private static boolean check_range(double lambda, double eps, double eps_dash,
					float alpha, double delta, double p, double q) {
		// Accepts q within alpha of p; otherwise q must lie between p - eps_dash*delta and p +
		// eps*delta*lambda, on delta's side. Callers pass 1/16 as lambda, so with delta = 32, eps
		// = 1.5 and eps_dash = 0, q must be within [p, p+3].
		boolean b = false;

		if (alpha > Math.abs(p - q)) {
		return true;
		}

		if (delta >= 0.d) {
			if (q >= p - eps_dash * delta
					&& q <= eps * delta * lambda + p) {
				b = true;
			}
		} else {
			if (q >= eps * delta * lambda + p
					&& q <= p - eps_dash * delta) {
				b = true;
			}
		}

		return b;
	}

}
