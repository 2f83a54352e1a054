/*
 * Estimates how long a damped spring takes to settle by solving the mass-spring equation in closed
 * form and searching that solution for the time its offset falls within epsilon. configure clamps
 * the parameters and picks a frame step from the refresh rate. It then classifies the spring by
 * the sign of damping² − 4·mass·stiffness and builds the matching Solution, whose constructor runs
 * the whole search and stores the result in duration. The Solution subclasses are inner classes
 * that read epsilon, tolerance, deltaTimeSec and the spring fields from the enclosing estimator,
 * so those must be set before a solution is built. A duration of -1 marks a search that hit its
 * step limit.
 */
package anim.spring;

import android.content.Context;

import com.evmerel.widget.common.util.VivoLog;
import common.util.DisplayUtils;

import java.lang.ref.WeakReference;

public class SpringAnimationEstimator {

    /**
     * Set by configure to one of the three subclasses; null before the first configure call.
     */
    public Solution solution;

    /**
     * Critically damped case: offset x(t) = (A + B·t)·e^(r·t), with A = constantA, B = constantB
     * and r = rate.
     */
    public class CriticallyDampedSolution extends Solution {
        public float constantA;
        public float constantB;
        public float rate;

        public CriticallyDampedSolution(float constantA, float constantB, float rate) {
            VivoLog.d("SpringEstimateUtils", "Solution3 c1=" + constantA + " , c2=" + constantB + " , r=" + rate);
            this.constantA = constantA;
            this.constantB = constantB;
            this.rate = rate;
            // The Newton search starts at the inflection point: x''(t) = e^(r·t)·(r²·(A + B·t) +
            // 2·r·B) is zero at t = -2/r - A/B.
            float k0 = -(((this.constantB * 2.0f) / this.rate) + this.constantA) / this.constantB;
            // A negative time, or B = 0 (which gives an infinite or NaN quotient), falls back to
            // starting at t = 0.
            if ((k0 < 0.0f) || Float.isInfinite(k0) || Float.isNaN(k0)) {
                k0 = 0.0f;
            } else {
                // 位移过小时先将起点减半
                float position0 = positionAt(k0);
                int num = 0;
                // If the offset at the start is already within epsilon, halve the start toward 0
                // until it is not, so the search begins before the threshold is crossed; after 999
                // halvings the current start becomes the duration.
                while (Math.abs(position0) < SpringAnimationEstimator.this.epsilon) {
                    num++;
                    if (num > 999) {
                        this.duration = k0;
                        return;
                    }
                    k0 = (k0 + 0.0f) / 2.0f;
                    position0 = positionAt(k0);
                }
            }
            // 牛顿迭代求位移收敛的时间
            float position0 = positionAt(k0);
            float velocity0 = velocityAt(k0);
            int num = 0;
            // Newton's method on x(t) = 0, stopping as soon as |x| ≤ epsilon, with at most 999
            // steps.
            while (Math.abs(position0) > SpringAnimationEstimator.this.epsilon) {
                num++;
                if (num > 999) {
                    break;
                }
                k0 -= position0 / velocity0;
                // A step that lands before 0 or at a non-finite time gives duration 0.
                if ((k0 < 0.0f) || Float.isNaN(k0) || Float.isInfinite(k0)) {
                    this.duration = 0.0f;
                    return;
                } else {
                    position0 = positionAt(k0);
                    velocity0 = velocityAt(k0);
                }
            }
            // -1 signals that Newton did not reach the threshold within the step limit.
            if (num > 999) {
                this.duration = -1.0f;
            } else {
                this.duration = k0;
            }
        }

        @Override
        public float positionAt(float time) {
            // Also stores the result in the shared position field.
            double position = (this.constantA + (this.constantB * time)) * Math.pow(Math.E, this.rate * time);
            this.position = (float) position;
            return this.position;
        }

        @Override
        public float velocityAt(float time) {
            // Derivative by the product rule, r·(A + B·t)·e^(r·t) + B·e^(r·t), stored in velocity
            // as well.
            float velocity = (this.rate * (this.constantA + (this.constantB * time)) * ((float) Math.pow(Math.E, this.rate * time))) + (this.constantB * ((float) Math.pow(Math.E, this.rate * time)));
            this.velocity = velocity;
            return velocity;
        }

        @Override
        public float getDuration() {
            return this.duration;
        }
    }

    /**
     * Overdamped case: x(t) = A·e^(r1·t) + B·e^(r2·t), where configure always passes two distinct
     * negative rates; the halving and Newton search mirror the critically damped case.
     */
    public class OverdampedSolution extends Solution {
        public float constantA;
        public float constantB;
        public float rateA;
        public float rateB;

        public OverdampedSolution(float constantA, float constantB, float rateA, float rateB) {
            VivoLog.d("SpringEstimateUtils", "Solution2 c1=" + constantA + " , c2=" + constantB + " , r1=" + rateA + " , r2=" + rateB);
            this.constantA = constantA;
            this.constantB = constantB;
            this.rateA = rateA;
            this.rateB = rateB;
            VivoLog.d("SpringEstimateUtils", "Solution2 doEstimateDuration");
            // Inflection point again: x'' = A·r1²·e^(r1·t) + B·r2²·e^(r2·t) is zero where
            // ln|A·r1²| − ln|−B·r2²| = (r2 − r1)·t. A zero coefficient makes a logarithm infinite,
            // so the start falls back to 0.
            float expr0 = (float) Math.log(Math.abs((this.constantA * this.rateA) * this.rateA));
            float expr1 = (float) Math.log(Math.abs((-this.constantB * this.rateB) * this.rateB));
            float k0 = (expr0 - expr1) / (this.rateB - this.rateA);
            if ((k0 < 0.0f) || Float.isInfinite(k0) || Float.isNaN(k0)) {
                k0 = 0.0f;
            } else {
                // 位移过小时先将起点减半
                float position0 = positionAt(k0);
                int num = 0;
                while (Math.abs(position0) < SpringAnimationEstimator.this.epsilon) {
                    num++;
                    if (num > 999) {
                        this.duration = k0;
                        return;
                    }
                    k0 = (k0 + 0.0f) / 2.0f;
                    position0 = positionAt(k0);
                }
            }
            // 牛顿迭代求位移收敛的时间
            float position0 = positionAt(k0);
            float velocity0 = velocityAt(k0);
            int num = 0;
            while (Math.abs(position0) > SpringAnimationEstimator.this.epsilon) {
                num++;
                if (num > 999) {
                    break;
                }
                k0 -= position0 / velocity0;
                if ((k0 < 0.0f) || Float.isNaN(k0) || Float.isInfinite(k0)) {
                    this.duration = 0.0f;
                    return;
                } else {
                    position0 = positionAt(k0);
                    velocity0 = velocityAt(k0);
                }
            }
            if (num > 999) {
                this.duration = -1.0f;
            } else {
                this.duration = k0;
            }
        }

        @Override
        public float positionAt(float time) {
            double position = (this.constantA * ((float) Math.pow(Math.E, this.rateA * time))) + (this.constantB * ((float) Math.pow(Math.E, this.rateB * time)));
            this.position = (float) position;
            return this.position;
        }

        @Override
        public float velocityAt(float time) {
            double velocity = (this.constantA * this.rateA * ((float) Math.pow(Math.E, this.rateA * time))) + (this.constantB * this.rateB * ((float) Math.pow(Math.E, this.rateB * time)));
            this.velocity = (float) velocity;
            return this.velocity;
        }

        @Override
        public float getDuration() {
            return this.duration;
        }
    }

    /**
     * Underdamped case: x(t) = e^(σ·t)·(A·cos ω·t + B·sin ω·t), with ω = angularFrequency and σ =
     * decayRate, which is negative. Because the offset oscillates, the search walks zero crossings
     * instead of starting from an inflection point.
     */
    public class UnderdampedSolution extends Solution {
        public float angularFrequency;
        public float constantA;
        public float constantB;
        public float decayRate;

        public UnderdampedSolution(float constantA, float constantB, float angularFrequency, float decayRate) {
            this.constantA = constantA;
            this.constantB = constantB;
            this.angularFrequency = angularFrequency;
            this.decayRate = decayRate;
            VivoLog.d("SpringEstimateUtils", "Solution3 doEstimateDuration");
            // Recomputes from the estimator fields the damping ratio ζ = b/(2·√(m·k)) (dr), the
            // natural frequency √(k/m) (ar) and the damped frequency ar·√(1 − ζ²) (ad); ad equals
            // angularFrequency as configure builds it.
            float square = SpringAnimationEstimator.this.dampingCoefficient * SpringAnimationEstimator.this.dampingCoefficient;
            float dr = (float) Math.sqrt(square / ((4.0f * SpringAnimationEstimator.this.mass) * SpringAnimationEstimator.this.stiffness));
            float ar = (float) Math.sqrt(SpringAnimationEstimator.this.stiffness / SpringAnimationEstimator.this.mass);
            float ad = ((float) Math.sqrt(1.0f - (dr * dr))) * ar;
            // Half a damped period: consecutive zero crossings are this far apart, and so are
            // consecutive turning points.
            float itp = 3.1415927f / ad;
            // The bracket equals R·cos(ω·t − phi) with tan(phi) = B/A. A = B = 0 gives 0/0 and a
            // NaN phase; the offset is then identically zero, so the duration is 0.
            float phi = (float) Math.atan(this.constantB / constantA);
            if (Float.isNaN(phi)) {
                this.duration = 0.0f;
                return;
            }
            // phi lies in (−π/2, π/2), so π/2 + phi lies in (0, π) and tx is the first time the
            // offset is zero.
            float v = 1.5707964f + phi;
            float tx = (v % 3.1415927f) / this.angularFrequency;
            float vx = velocityAt(tx);
            // ti is the first turning point. With θ = ω·t − phi, the velocity bracket σ·cos θ −
            // ω·sin θ vanishes at θ = π − atan(ζ·ar/ad), which equals π/2 + atan(ad/(ζ·ar)).
            float ti = ((1.5707964f + ((float) Math.atan(ad / (dr * ar)))) + phi) % 3.1415927f / ad;
            float tx0 = tx;
            VivoLog.d("SpringEstimateUtils", "tx0=" + tx0 + " , ti=" + ti);
            float elapsed = 0.0f;
            int cnt = 0;
            // 按半周期推进，直到速度足够小
            while (!(Math.abs(vx) <= SpringAnimationEstimator.this.tolerance)) {
                if (cnt >= 999) {
                    break;
                }
                cnt++;
                tx0 += itp;
                vx = velocityAt(tx0);
                elapsed += itp;
                ti += itp;
            }
            // Stays -1 when the step limit was hit or neither window below applies.
            float res = -1.0f;
            if (cnt < 999) {
                // If the turning point falls between the start of the last step and the crossing
                // (or tx was 0), search the half period after ti. If the crossing comes first,
                // search the half period ending at ti, clamped at 0.
                if ((elapsed <= ti && ti < tx0) || elapsed == tx0) {
                    res = findRoot(ti, ti + itp);
                    VivoLog.d("SpringEstimateUtils", "res=" + res);
                } else if (elapsed < tx0 && tx0 < ti) {
                    res = findRoot(Math.max(0.0f, ti - itp), ti);
                }
            }
            this.duration = res;
        }

        @Override
        public float positionAt(float time) {
            float v = this.constantA * ((float) Math.cos(this.angularFrequency * time));
            float v1 = this.constantB * ((float) Math.sin(this.angularFrequency * time));
            float f2 = (float) Math.pow(Math.E, this.decayRate * time);
            this.position = (v + v1) * f2;
            return this.position;
        }

        @Override
        public float velocityAt(float time) {
            float f2 = (float) Math.pow(Math.E, this.decayRate * time);
            float v1 = (float) Math.cos(this.angularFrequency * time);
            float v2 = (float) Math.sin(this.angularFrequency * time);
            // Product rule: σ·e^(σt)·(A·cos + B·sin) plus e^(σt)·ω·(B·cos − A·sin).
            this.velocity = (((this.constantA * v1) + (this.constantB * v2)) * (this.decayRate * f2)) + (((this.constantB * this.angularFrequency * v1) - (this.angularFrequency * this.constantA * v2)) * f2);
            return this.velocity;
        }

        @Override
        public float getDuration() {
            return this.duration;
        }
    }

    /**
     * Shared state and search helpers for the three closed-form solutions. positionAt and
     * velocityAt overwrite position and velocity on each call, and findRoot fills samples before
     * interpolate reads them.
     */
    public abstract class Solution {
        /**
         * Settle time: 0 when the start is invalid or the offset is zero throughout, -1 when a
         * search exceeded its limit.
         */
        public float duration = 0.0f;
        public float position = 0.0f;
        public float velocity = 0.0f;
        public float[] samples = new float[17];

        public abstract float getDuration();

        public abstract float positionAt(float time);

        public abstract float velocityAt(float time);

        /**
         * Finds the settle time inside [s, e]. It samples the window, finds the first adjacent
         * pair that straddles +epsilon or −epsilon, interpolates a time there, narrows toward
         * earlier crossings, then refines with Newton's method. It returns s when no pair
         * straddles the threshold and -1 when Newton does not converge.
         */
        public float findRoot(float s, float e) {
            boolean found = true;
            // Sample spacing is the window divided by deltaTimeSec, so with the 60 Hz value 16 the
            // 17 samples span exactly s to e; other frame steps change the spread.
            float delta = (e - s) / SpringAnimationEstimator.this.deltaTimeSec;
            int i = 0;
            float eps = SpringAnimationEstimator.this.epsilon;
            for (int k = 0; k < 17; k++) {
                this.samples[k] = positionAt((delta * k) + s);
            }
            int prev = 0;
            int next = 1;
            // 找到跨越 ±eps 的相邻采样点
            while (true) {
                if (next >= 17) {
                    found = false;
                    break;
                } else if ((this.samples[next] - eps) * (this.samples[prev] - eps) < 0.0f) {
                    break;
                } else {
                    float prevSum = this.samples[prev] + eps;
                    float nextSum = this.samples[next] + eps;
                    if (prevSum * nextSum < 0.0f) {
                        eps = -eps;
                        break;
                    }
                    prev = next;
                    next++;
                }
            }
            if (!found) {
                return s;
            }
            float root;
            while (true) {
                root = interpolate(eps, s, e);
                // While the interpolated time is already within epsilon and at least 0.0625 before
                // the window end, resample the shorter window [s, root] to look for an earlier
                // crossing.
                if (!(Math.abs(positionAt(root)) < SpringAnimationEstimator.this.epsilon) || !(e - root >= 0.0625f)) {
                    break;
                }
                float d = (root - s) / SpringAnimationEstimator.this.deltaTimeSec;
                for (int k = 0; k < 17; k++) {
                    this.samples[k] = positionAt((k * d) + s);
                }
                e = root;
            }
            float x0 = root;
            float v = positionAt(x0);
            float vx = velocityAt(x0);
            // Newton's method from the interpolated time, up to 999 steps; i passes 999 only when
            // the limit is hit, which yields -1.
            while (!(Math.abs(v) <= SpringAnimationEstimator.this.epsilon)) {
                if (i >= 999) {
                    i++;
                    break;
                }
                x0 -= v / vx;
                v = positionAt(x0);
                vx = velocityAt(x0);
                i++;
            }
            if (i <= 999) {
                return x0;
            }
            return -1.0f;
        }

        /**
         * Linear interpolation over samples: returns the time where the sampled offset first
         * reaches eps in the direction of travel, or e when no sample does.
         */
        public final float interpolate(float eps, float s, float e) {
            float delta = (e - s) / SpringAnimationEstimator.this.deltaTimeSec;
            VivoLog.d("SpringEstimateUtils", "delta=" + delta);
            // The direction comes from the velocity at the window midpoint, not from the samples.
            boolean increasing = velocityAt((s + e) / 2.0f) > 0.0f;
            for (int i = 1; i < 17; i++) {
                float dx2 = this.samples[i] - this.samples[i - 1];
                float dx;
                if (increasing && !(this.samples[i] < eps)) {
                    if (dx2 != 0.0f) {
                        // Fractional sample index of the crossing; a flat pair uses the earlier
                        // index.
                        dx = ((eps - this.samples[i - 1]) / dx2) + (i - 1);
                    } else {
                        dx = i - 1;
                    }
                } else if (!increasing && !(this.samples[i] > eps)) {
                    if (dx2 != 0.0f) {
                        // Same interpolation, counted back from index i. For example, 2.0 at index
                        // 2 and 0.5 at index 3 with eps 0.75 give 3 − (−0.25/−1.5) ≈ 2.833, which
                        // is then multiplied by delta and offset by s.
                        return ((i - ((this.samples[i] - eps) / dx2)) * delta) + s;
                    }
                    dx = i - 1;
                } else {
                    continue;
                }
                return (dx * delta) + s;
            }
            return e;
        }
    }

    /**
     * Offset threshold for settling; configure replaces it with |epsilonParams|.
     */
    public float epsilon = Float.MIN_VALUE;
    public WeakReference<Context> mContextWeakReference = null;
    /**
     * Speed threshold for the underdamped crossing walk; configure stores it without taking an
     * absolute value.
     */
    public float tolerance = Float.MIN_VALUE;
    public float startPosition = 0.0f;
    public float targetPosition = 0.0f;
    public float initialVelocity = 0.0f;
    /**
     * Defaults only: configure overwrites mass, stiffness and damping before it builds a solution.
     */
    public float dampingCoefficient = 15.0f;
    public float stiffness = 800.0f;
    public float mass = 1.0f;
    /**
     * Frame step used as the sample divisor; stays 16 until a listed refresh rate sets it.
     */
    public float deltaTimeSec = 16.0f;

    /**
     * The context is held weakly. The initial thresholds are 0.75 and 0.75 × 62.5 = 46.875 until
     * configure replaces them.
     */
    public SpringAnimationEstimator(Context context) {
        this.mContextWeakReference = new WeakReference<>(context);
        this.epsilon = 0.75f;
        this.tolerance = this.epsilon * 62.5f;
    }

    /**
     * Maps the display refresh rate to a whole-number frame step (for example 120 → 8). Unlisted
     * rates, a null reference and a collected context all keep the current value; every path only
     * logs the outcome.
     */
    private void setMaxDeltaTimeSec() {
        String message;
        VivoLog.d("SpringEstimateUtils", "setMaxDeltaTimeSec");
        if (this.mContextWeakReference == null) {
            message = "null == mContextWeakReference";
        } else {
            Context context = this.mContextWeakReference.get();
            if (context == null) {
                message = "null == context";
            } else {
                int refreshRate = DisplayUtils.getRefreshRate(context);
                switch (refreshRate) {
                    case 30:
                        this.deltaTimeSec = 33.0f;
                        break;
                    case 60:
                        this.deltaTimeSec = 16.0f;
                        break;
                    case 72:
                        this.deltaTimeSec = 14.0f;
                        break;
                    case 90:
                        this.deltaTimeSec = 11.0f;
                        break;
                    case 120:
                        this.deltaTimeSec = 8.0f;
                        break;
                    case 144:
                        this.deltaTimeSec = 7.0f;
                        break;
                    default:
                        break;
                }
                message = "DELTA_TIME_SEC=" + this.deltaTimeSec;
            }
        }
        VivoLog.d("SpringEstimateUtils", message);
    }

    /**
     * Resets the spring and builds the matching solution, whose constructor runs the full duration
     * search, so solution.getDuration() holds the result on return. The order of steps ensures
     * every field the solution reads is set first.
     */
    public void configure(float targetPosition, float startPosition, int velocity, Size size, float epsilonParams, float toleranceParams) {
        setMaxDeltaTimeSec();
        this.mass = 1.0f;
        // Stiffness is clamped to [1, 999] and damping to [1, 99]; mass is fixed at 1.
        this.stiffness = Math.min(Math.max(1.0f, (float) size.stiffness), 999.0f);
        this.dampingCoefficient = Math.min(Math.max(1.0f, (float) size.damping), 99.0f);
        this.solution = null;
        this.targetPosition = targetPosition;
        this.startPosition = startPosition;
        this.initialVelocity = (float) velocity;
        this.epsilon = Math.abs(epsilonParams);
        this.tolerance = toleranceParams;
        // The solutions start with x(0) = c1 = target − start and x'(0) = c2, the given velocity
        // converted to float.
        float c1 = this.targetPosition - this.startPosition;
        float c2 = this.initialVelocity;
        float a = this.mass;
        float b = this.dampingCoefficient;
        float t = this.stiffness;
        // The sign of the discriminant of m·r² + b·r + k = 0 picks the case. For example, the
        // default 176/26 gives 676 − 704 < 0, which is underdamped.
        int td = Float.compare(b * b, 4.0f * a * t);
        VivoLog.d("SpringEstimateUtils", "compare=" + td);
        if (td == 0) {
            float r = (-b) / (2.0f * a);
            // With r = −b/2m, choosing B = c2 − c1·r makes x'(0) = r·A + B equal c2.
            this.solution = new CriticallyDampedSolution(c1, c2 - (c1 * r), r);
        } else if (td > 0) {
            double dt = b * b - 4.0f * a * t;
            float r1 = (float) (((-b) - Math.sqrt(dt)) / (a * 2.0f));
            float r2 = (float) (((-b) + Math.sqrt(dt)) / (a * 2.0f));
            // Solving A + B = c1 and r1·A + r2·B = c2 gives B = (c2 − c1·r1)/(r2 − r1) and A = c1
            // − B.
            float c22 = (c2 - (c1 * r1)) / (r2 - r1);
            float c12 = c1 - c22;
            this.solution = new OverdampedSolution(c12, c22, r1, r2);
        } else {
            // ω = √(4mk − b²)/2m and σ = −b/2m; B = (c2 − c1·σ)/ω satisfies x'(0) = σ·A + ω·B. For
            // 176/26 this gives ω = √28/2 ≈ 2.65 and σ = −13.
            float af = (float) (Math.sqrt((double) (4.0f * a * t) - (b * b)) / (a * 2.0f));
            float ar = (-b) / (2.0f * a);
            this.solution = new UnderdampedSolution(c1, (c2 - (c1 * ar)) / af, af, ar);
        }
    }
}
