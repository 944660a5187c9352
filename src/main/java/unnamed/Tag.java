package unnamed;

/**
 * Name/value pair bound to the FinanceStore that owns it. Both fields start as null.
 */
public class Tag {

    public String name;  
    public String value;
    private final FinanceStore owner;  

    public Tag(FinanceStore owner) {  
        this.owner = owner;  
        name = null;  
        value = null;  
    }  

}
