package anim.spring;

/**
 * 弹簧动画参数
 *
 */
public class SpringConfig {
    public float startPosition;
    public float endPosition;
    public float velocity;
    /**
     * Float.MIN_VALUE is the smallest positive float, so these defaults mean "converge almost
     * exactly".
     */
    public float epsilon = Float.MIN_VALUE;
    public float tolerance = Float.MIN_VALUE;
    public float dampingRatio = 2.2f;
}
