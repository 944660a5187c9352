/*
 * Pairs a freshly created Selection with a visibility flag that starts true.
 */
package unnamed;

class ContentState {
	public Selection content;
	public boolean visible = true;

	public ContentState() {
		this.content = new Selection();
	}
}
