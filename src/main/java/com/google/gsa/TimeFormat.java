package com.google.gsa;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A simple wrapper around a SimpleDateFormat using the HHmmss pattern.
 */
public class TimeFormat {
    private SimpleDateFormat dateFormat = null;

    /**
     * The fixed locale keeps the output the same whatever the default locale of the JVM is.
     */
    public TimeFormat() {
        dateFormat = new SimpleDateFormat("HHmmss", Locale.FRANCE); //initialize with pattern and a fixed locale                
    }
    
    /**
     * Return the defined pattern
     * 
     * @return a String corresponding to the pattern
     */
    public String toPattern() {
        return dateFormat.toPattern();        
    }
    
    /**
     * Parse the input String to translate it in date format
     * 
     * @param time
     *            the String to parse
     * @return a Date
     * @throws ParseException
     */
    public Date parse(String time) throws ParseException {             
        return dateFormat.parse(time);            
    }
    
    /**
     * Format the input date to create a String
     * 
     * @param date
     *            to format
     * @return a String with the pattern applied
     */
    public String format(Date date) {      
        // With the HHmmss pattern, 14:05:09 gives "140509". The date part is not included.
        return dateFormat.format(date);
    }
}
