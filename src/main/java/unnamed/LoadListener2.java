/*
 * Callback for a FeedLoader finishing, either successfully or with an error message.
 */
package unnamed;

public interface LoadListener2 {

	public void onComplete(FeedLoader loader);
	public void onError(FeedLoader loader, String error);
	
}
