/*
 * Mutable pair of spring stiffness and damping, read by SpringAnimationEstimator.configure.
 */
package anim.spring;

/**
 * 弹簧参数：stiffness 为刚度，damping 为阻尼
 *
 */
public class Size {
    /**
     * Shared, mutable default instance.
     */
    public static Size DEFAULT = new Size(176, 26);

    public double stiffness;
    public double damping;

    public Size(double stiffness, double damping) {
        this.stiffness = stiffness;
        this.damping = damping;
    }
}
