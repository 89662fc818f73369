/*
 * Holds a country's code, name and dial code. Nested classes carry constant values for a few
 * countries. getCountries returns the list from Utils, or an empty list in place of null, and
 * isRechargeEnabled decides from the part of a dial code before any "-".
 */
package com.obvavio.cclib;

import java.util.ArrayList;

public class Country {
    public String code;
    public String name;
    public String dialCode;

    /**
     * Inner classes that hold only compile-time constants, read as for example
     * Country.India.DIALCODE. USA and Canada share dial code "1".
     */
    public class Australia {

        public static final String NAME = "Australia";
        public static final String DIALCODE = "61";
        public static final String COUNTRYCODE = "AU";

    }

    public class USA {

        public static final String NAME = "USA";
        public static final String DIALCODE = "1";
        public static final String COUNTRYCODE = "US";

    }

    public class Canada {

        public static final String NAME = "Canada";
        public static final String DIALCODE = "1";
        public static final String COUNTRYCODE = "CA";

    }

    public class India{

        public static final String NAME = "India";
        public static final String DIALCODE = "91";
        public static final String COUNTRYCODE = "IN";

    }

    public class Iceland {
        public static final String NAME = "Iceland";
        public static final String DIALCODE = "354";
        public static final String COUNTRYCODE = "IS";

    }

    public class HongKong {
        public static final String NAME = "Hong Kong";
        public static final String DIALCODE = "852";
        public static final String COUNTRYCODE = "HK";

    }

    public class Singapore {
        public static final String NAME = "Singapore";
        public static final String DIALCODE = "65";
        public static final String COUNTRYCODE = "SG";

    }

    /**
     * The arguments come in the order code, dial code, name, which differs from the field
     * declaration order.
     */
    public Country(String code, String dialCode, String countryName){
        this.code = code;
        this.dialCode = dialCode;
        this.name = countryName;
    }

    public static ArrayList<Country> getCountries(){
        ArrayList<Country> countrylist = Utils.GetActiveCountriesList();
        if(countrylist == null)
            countrylist = new ArrayList<>();

        return countrylist;
    }

    public static boolean isRechargeEnabled(String dialcode){
        boolean isrechargeenabled = false;
        // Examples: "65" has no dash and gives true. For "91-44", the part before the dash is
        // "91", India's dial code, so the result is true. For "1-204", the part is "1", so the
        // result is false.
        int dashIndex = dialcode.indexOf("-");
        if(dashIndex<=0)
            //< 0: no "-" in the code; == 0: the code starts with "-"
            isrechargeenabled = true;
        else if(dialcode.substring(0, dashIndex).equals(India.DIALCODE))
            isrechargeenabled = true;
        return isrechargeenabled;
    }

}
