/*
 * Declares yes/no checks of whether an indexed item is loaded, pending or failed.
 */
package unnamed;

public interface FlagQuery {
    public boolean isLoaded(int flagIndex);
    public boolean isPending(int flagIndex);
    public boolean isFailed(int flagIndex);
}
