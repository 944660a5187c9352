/*
 * Callback that receives an integer value together with the listener reporting it.
 */
package unnamed;

public interface ProgressListener
{
    public abstract void onProgress (ProgressListener source, int value);
}
