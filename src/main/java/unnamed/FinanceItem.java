/*
 * Plain holder for one quote's text fields, with no behaviour; every field is public and starts
 * null.
 */
package unnamed;

/**
 * One StockInfo entry of the finance feed: id, name, current price, yesterday's close, opening,
 * highest and lowest price, as text.
 */
public class FinanceItem {
    public String symbol;
    public String name;
    public String price;
    public String change;
    public String changePercent;
    public String high;
    public String low;
}
