package unnamed;

/**
 * Name/value pair bound to the FinanceData that owns it. Both fields start as null.
 */
public class Tag {

    public String name;  
    public String value;
    private final FinanceData owner;  

    public Tag(FinanceData owner) {  
        this.owner = owner;  
        name = null;  
        value = null;  
    }  

}
