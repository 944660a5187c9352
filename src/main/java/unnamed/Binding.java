/*
 * Holds an index and a target TextLabel tied to an OptionMenu owner; the four-argument constructor
 * ignores its Accessor, and static getters read both fields.
 */
package unnamed;

class Binding
{

	private int index;

	private TextLabel target;

	private final OptionMenu owner;

	private Binding(OptionMenu option, int id, TextLabel item)
	{
		owner = option;
		index = id;
		target = item;
	}

	Binding(OptionMenu option, int id, TextLabel item, Accessor tag)
	{
		this(option, id, item);
	}

	static TextLabel getTarget(Binding binding)
	{
		return binding.target;
	}

	static int getIndex(Binding binding)
	{
		return binding.index;
	}

}
