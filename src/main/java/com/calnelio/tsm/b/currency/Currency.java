/*
 * Describes one currency by numeric code, symbol, scale and symbol position. withSymbol looks a
 * code up in CurrencyTable and puts that symbol before or after an amount string.
 */
package com.calnelio.tsm.b.currency;

public class Currency {
    
    public int code;
    public String symbol;
    public int scale;
    public int position;
    
    public static final int POSITION_PREFIX = 0;
    public static final int POSITION_SUFFIX = 1;
    
    public Currency(int code, String symbol, int scale, int position) {
        
        this.code = code;
        this.symbol = symbol;
        this.scale = scale;
        this.position = position;
    }
    
    public static String withSymbol(int currencyCode, String amount) {
        
        int index = CurrencyTable.indexOfCode(currencyCode);
        // An unknown code returns the amount unchanged. Any position other than POSITION_PREFIX
        // places the symbol after the amount.
        if (index != -1) { 
            String symbol = CurrencyTable.CURRENCIES[index].symbol; 
            if (CurrencyTable.CURRENCIES[index].position == POSITION_PREFIX) {
                amount = symbol + amount;
            } else {
                amount = amount  + symbol;
            }
        }
        return amount;      
    }
}
