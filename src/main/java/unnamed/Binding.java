package unnamed;

class Binding
{

	private int index;

	private TextLabel target;

	private final OptionMenu owner;

	/**
	 * The private constructor allows creation only from within this class.
	 */
	private Binding(OptionMenu option, int id, TextLabel item)
	{
		owner = option;
		index = id;
		target = item;
	}

}
