/*
 * Callbacks FinanceDataLoader calls from its run thread: the data result first, then the image.
 */
package unnamed;

/**
 * Слушатель, прослушивающий загрузчик.
 */
public interface LoadListener {
  void onError(final FinanceDataLoader loader, String message);
  void onComplete(final FinanceDataLoader loader);
  void onImageLoaded(final FinanceDataLoader loader, BitmapImage bitmap);
}
