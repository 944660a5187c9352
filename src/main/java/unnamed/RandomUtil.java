/*
 * Random integers in [-range, range) and round-half-up conversion of doubles to int.
 */
package unnamed;

import java.util.Random;

public class RandomUtil {
    public static Random random = new Random();
    
    public static int randomSymmetric(int range) {
        return -range + random.nextInt(range * 2);
    }    
    
    public static int roundToInt(double value) {
		return (int)Math.floor(value + 0.5);
	}
}
