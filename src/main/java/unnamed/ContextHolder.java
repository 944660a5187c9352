/*
 * Keeps a fixed reference to the FadingImage passed in at construction.
 */
package unnamed;

public class ContextHolder {
    private final FadingImage owner;

    public ContextHolder(FadingImage owner) {
        this.owner = owner;
    }

}
