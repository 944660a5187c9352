package unnamed;

/**
 * Provides a means to map between values.
 */
public interface IntMapper {

    /**
     * Maps value to another int; the rule is set by each implementation.
     */
    int map(int value);

}
