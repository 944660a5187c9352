/*
 * Callback that receives a parser, an event type and its data.
 */
package unnamed;

public interface EventHandler {
   void handle(WmlPageParser parser, int type, Object data);
}
