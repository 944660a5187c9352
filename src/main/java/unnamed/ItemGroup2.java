/*
 * Named group of RadioItem entries kept in an ObjectList. findSelected returns the first checked
 * item, or null if the group is empty.
 */
package unnamed;

public class ItemGroup2 {
	private String name = "";
	private ObjectList items;
	
	public ItemGroup2(String name) {
		this.name = name;
		items = new ObjectList();
	}
	
	public RadioItem findSelected() {
		RadioItem selected = null;
		for(int i=0;i<items.size();i++) {
			selected = (RadioItem) items.get(i);
			if(RadioItem.isChecked(selected)) {
				break;
			}
		}
		return selected;
	}
	
	public String getName() {
		return this.name;
	}

	/**
	 * Gives package code direct access to the group's own list, so items added through it become
	 * part of the group.
	 */
	static ObjectList itemsOf(ItemGroup2 group) {
		return group.items;
	}
}
