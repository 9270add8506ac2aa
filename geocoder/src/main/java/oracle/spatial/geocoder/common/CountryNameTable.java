package oracle.spatial.geocoder.common;

import java.util.Hashtable;

/**
 * Maps country codes and names to the 2-letter country code. Entries come from the COUNTRY_NAME
 * sections of the parser profiles and are shared by the whole JVM.
 */
public class CountryNameTable
{
    /** Keys are upper-cased codes and names, values the 2-letter code as the entry gives it. */
    private static Hashtable countryCodes = new Hashtable(100);

    /**
     * Registers one country. A later entry naming the same code or name replaces the earlier one.
     * @param entry 2-letter code, 3-letter code, then the country's names; null is ignored
     */
    public static void addCountryEntry(String[] entry)
    {
        if (entry == null || entry.length == 0)
            return;
        for (int i = 0; i < entry.length; i++)
            if (entry[i] != null)
                countryCodes.put(entry[i].toUpperCase(), entry[0]);
    }

    /**
     * Gives the 2-letter code of the country with the given code or name, ignoring case.
     * @param country 2-letter code, 3-letter code or name
     * @return the 2-letter code, or null when no entry holds country
     */
    public static String getCountryCode2(String country)
    {
        if (country == null)
            return null;
        return (String) countryCodes.get(country.toUpperCase());
    }
}
