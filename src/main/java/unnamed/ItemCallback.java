package unnamed;

/**
 * Callbacks that receive the ProfileLoader whose item was selected or changed.
 */
public abstract interface ItemCallback
{
  public abstract void onItemSelected(ProfileLoader paramProfileLoader, String paramString);

  public abstract void onItemChanged(ProfileLoader paramProfileLoader);
}
