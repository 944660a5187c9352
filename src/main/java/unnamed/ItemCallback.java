/*
 * Callback for a ProfileLoader being selected, with an error message, or changed.
 */
package unnamed;

public abstract interface ItemCallback
{
  public abstract void onItemSelected(ProfileLoader loader, String errorMessage);

  public abstract void onItemChanged(ProfileLoader loader);
}
