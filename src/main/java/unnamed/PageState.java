/*
 * Mutable holder of a title and up to six key/value string pairs.
 */
package unnamed;

public class PageState {
  public String title = null;
  public int count = 0;
  public String[] keys = new String[6];
  public String[] values = new String[6];
}
