/*
 * Pairs a key with a value of any type for a FormScreen. The access argument of the package
 * constructor is not stored and only selects the overload that delegates to the private one.
 */
package unnamed;

public class NamedValue 
{
    public String key;
    public Object value;
    private final FormScreen form;

    NamedValue(FormScreen form, String key, Object value, FormScreenAccess access) 
    {
        this(form, key, value);
    }

    private NamedValue(FormScreen form, String key, Object value) 
    {
        this.form = form;
        this.key = key;
        this.value = value;
    }
}
