/*
 * Callback that receives an AccelerometerReader, its three-axis int array and a moving flag.
 */
package unnamed;

public interface DataListener2 {
    public void dataReceived(AccelerometerReader mgr, int[] XYZ, boolean isMoving) ;
 
}
