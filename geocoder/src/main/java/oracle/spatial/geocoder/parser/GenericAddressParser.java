package oracle.spatial.geocoder.parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.StringTokenizer;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.util.Logger;
import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses addresses by an address format profile.
 * <p>
 * The address format string says which parts each line holds and in what order: each
 * &lt;address_line&gt; gives, in document order, the part tags below it (house_number,
 * street_prefix, base_name, street_type, street_suffix, second_unit, po_box, city, sub_area,
 * region, postal_code). Other tags, such as street_address and street_name, only group them.
 * <p>
 * An address with as many unformatted lines as the format string has address lines is parsed
 * line by line; any other is parsed as one text against the parts of all lines. The text is
 * upper-cased, dots are dropped, and it is split into words at blanks and commas; a comma or a
 * line break starts a new piece. The free parts (base_name, city, sub_area) take the words left
 * over (a city that is a keyword of the city table in its output form); the others are
 * recognized:
 * <ul>
 * <li>house_number: a word starting with a digit;
 * <li>postal_code: a word of letters, digits and dashes holding a digit; after a dash comes the
 * add-on code;
 * <li>street_prefix, street_suffix, region: a keyword of their table, matched whole words,
 * longest first;
 * <li>street_type: a keyword of the street type tables (in-line rows first) whose position entry
 * (L before the base name, R after) agrees with its place in the format; a row whose
 * separateness entry is A (attached) also matches the end (R) or start (L) of a word. The
 * entries set streetTypeBefore and streetTypeAttached;
 * <li>second_unit, po_box: a keyword alone, or followed by one word.
 * </ul>
 * In each line the parts before the first free part are taken from the start of the text, in
 * order, and the parts after it from the end, last part first; the first free part takes the
 * words between. A later free part takes the last piece, when the text left has more than one,
 * else the words after the last street type keyword (and a suffix right after it), when the street
 * type follows the base name; the fixed parts of its own format line before it take the first of
 * those words.
 * House number, prefix, street type and suffix leave at least one word for the free part, so
 * "123 N ST" has the base name N. Keywords are put in their output form (the table row's output
 * entry). street and lastline are then written from the parts in output form.
 */
public class GenericAddressParser implements AddressParser
{
    private static Logger log = Logger.getLogger("oracle.spatial.geocoder.parser.GenericAddressParser");

    static final String FREE_PARTS = " base_name city sub_area ";
    static final String PARTS = FREE_PARTS + "house_number street_prefix street_type street_suffix second_unit po_box region postal_code ";
    /** parts that leave at least one word for the free part (street_type does so in takeStreetType) */
    static final String RESERVING_PARTS = " house_number street_prefix street_suffix ";

    AddressFormatProfile profile;
    /** part names of each address line, in the format string's order */
    ArrayList formatLines = new ArrayList(4);
    /** part names of all lines */
    ArrayList allParts = new ArrayList(20);

    /** rows: output, keywords... */
    String[][] prefixes, suffixes, regions, cities, poBoxes;
    /** rows: position, output, keywords... */
    String[][] secondUnits;
    /** rows: position, separateness, output, keywords... */
    String[][] streetTypes;

    /**
     * Creates a parser from a profile.
     * @param profile the country's profile
     * @throws SAXException when the address format string is not XML
     */
    public GenericAddressParser(AddressFormatProfile profile) throws IOException, SAXException
    {
        this.profile = profile;
        prefixes = profile.getStreetPrefixTable();
        suffixes = profile.getStreetSuffixTable();
        regions = profile.getRegionTable();
        cities = profile.getCityTable();
        poBoxes = profile.getPoBoxTable();
        secondUnits = profile.getSecondUnitTable();
        ArrayList types = new ArrayList();
        if (profile.getInLineStreetTypeTable() != null)
            types.addAll(Arrays.asList(profile.getInLineStreetTypeTable()));
        if (profile.getStreetTypeTable() != null)
            types.addAll(Arrays.asList(profile.getStreetTypeTable()));
        streetTypes = (String[][]) types.toArray(new String[types.size()][]);

        DOMParser parser = new DOMParser();
        parser.setValidationMode(0);
        parser.parse(new ByteArrayInputStream(profile.getFormatString().toLowerCase().getBytes("UTF-8")));
        NodeList lineNodes = parser.getDocument().getElementsByTagName("address_line");
        for (int i = 0; i < lineNodes.getLength(); i++) {
            ArrayList parts = new ArrayList(10);
            addParts(lineNodes.item(i), parts);
            formatLines.add(parts);
            allParts.addAll(parts);
        }
    }

    private void addParts(Node node, ArrayList parts)
    {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE)
                continue;
            if (PARTS.indexOf(" " + child.getNodeName() + " ") >= 0)
                parts.add(child.getNodeName());
            else
                addParts(child, parts);
        }
    }

    /**
     * Fills the parsed parts of addr from its unformatted address lines, as the class comment
     * says. An address without unformatted lines is left as it is.
     */
    public void parse(GeocoderAddress addr)
    {
        String[] lines = addr.unformattedAddressLines;
        if (lines == null || lines.length == 0)
            return;
        if (lines.length == formatLines.size()) {
            for (int i = 0; i < lines.length; i++)
                parseLine(addr, lines[i], (ArrayList) formatLines.get(i));
        } else {
            StringBuffer all = new StringBuffer();
            for (int i = 0; i < lines.length; i++)
                all.append(lines[i] == null ? "" : lines[i]).append(',');
            parseLine(addr, all.toString(), allParts);
        }

        if (addr.baseName != null) {
            StringBuffer street = new StringBuffer();
            String typeSeparator = addr.streetTypeAttached ? "" : " ";
            append(street, addr.streetPrefix, " ");
            if (addr.streetTypeBefore) {
                append(street, addr.streetType, " ");
                append(street, addr.baseName, typeSeparator);
            } else {
                append(street, addr.baseName, " ");
                append(street, addr.streetType, typeSeparator);
            }
            append(street, addr.streetSuffix, " ");
            addr.street = street.toString();
        }
        StringBuffer lastline = new StringBuffer();
        append(lastline, addr.builtUpArea, " ");
        append(lastline, addr.order1, " ");
        append(lastline, addr.fullPostalCode, " ");
        if (lastline.length() > 0)
            addr.lastline = lastline.toString();
    }

    private static void append(StringBuffer sb, String s, String separator)
    {
        if (s == null || s.length() == 0)
            return;
        if (sb.length() > 0)
            sb.append(separator);
        sb.append(s);
    }

    private static boolean isFree(String part)
    {
        return FREE_PARTS.indexOf(" " + part + " ") >= 0;
    }

    /**
     * Parses one text against the given parts.
     */
    void parseLine(GeocoderAddress addr, String text, ArrayList parts)
    {
        if (text == null)
            return;
        ArrayList wordList = new ArrayList();
        ArrayList pieceList = new ArrayList();
        int piece = 0;
        StringTokenizer st = new StringTokenizer(text.toUpperCase().replace(".", ""), " \t\r\n,", true);
        while (st.hasMoreTokens()) {
            String word = st.nextToken();
            if (word.equals(","))
                piece++;
            else if (word.trim().length() > 0) {
                wordList.add(word);
                pieceList.add(Integer.valueOf(piece));
            }
        }
        String[] t = (String[]) wordList.toArray(new String[wordList.size()]);
        int lo = 0, hi = t.length;

        int f = 0;
        while (f < parts.size() && !isFree((String) parts.get(f)))
            f++;
        // the parts after the first free part, from the end
        for (int k = parts.size() - 1; k > f; k--) {
            String part = (String) parts.get(k);
            if (isFree(part)) {
                int s = hi - 1;
                while (s > lo && pieceList.get(s - 1).equals(pieceList.get(hi - 1)))
                    s--;
                // one piece: the street name ends at its last street type and a suffix right after it
                GeocoderAddress street = new GeocoderAddress();
                for (int end = hi - 1; s == lo && end > lo && parts.indexOf("street_type") > f; end--) {
                    takeStreetType(street, (String[]) t.clone(), lo, end, false, 1);
                    if (street.streetType != null) {
                        int[] m = match(suffixes, 0, t, end, hi, true, null);
                        s = m == null ? end : end + m[1];
                    }
                }
                if (s > lo) {
                    // the start of its own format line, when that comes after the first free part
                    int start = k;
                    for (int i = 0, n = 0; parts == allParts && i < formatLines.size(); i++)
                        if ((n += ((ArrayList) formatLines.get(i)).size()) > f && n <= k)
                            start = n;
                    // the fixed parts of its line before it take the first of its words
                    int e = s, j = start;
                    for (int n; j < k && (n = take(addr, (String) parts.get(j), t, e, hi, true)) > 0; j++)
                        e += n;
                    setFreePart(addr, part, t, e, hi);
                    hi = s;
                    // when all were found there, the parts before its line come next
                    if (j == k)
                        k = start;
                }
            } else if (part.equals("street_type"))
                hi -= takeStreetType(addr, t, lo, hi, false, 1);
            else if (RESERVING_PARTS.indexOf(" " + part + " ") >= 0)
                hi -= take(addr, part, t, lo + 1, hi, false);
            else
                hi -= take(addr, part, t, lo, hi, false);
        }
        // the parts before it, from the start
        for (int k = 0; k < f; k++) {
            String part = (String) parts.get(k);
            if (part.equals("street_type"))
                lo += takeStreetType(addr, t, lo, hi, true, f < parts.size() ? 1 : 0);
            else if (f < parts.size() && RESERVING_PARTS.indexOf(" " + part + " ") >= 0)
                lo += take(addr, part, t, lo, hi - 1, true);
            else
                lo += take(addr, part, t, lo, hi, true);
        }
        if (f < parts.size())
            setFreePart(addr, (String) parts.get(f), t, lo, hi);
    }

    private void setFreePart(GeocoderAddress addr, String part, String[] t, int lo, int hi)
    {
        if (lo >= hi)
            return;
        StringBuffer sb = new StringBuffer();
        for (int i = lo; i < hi; i++)
            append(sb, t[i], " ");
        if (part.equals("base_name"))
            addr.baseName = sb.toString();
        else if (part.equals("sub_area"))
            addr.subArea = sb.toString();
        else {
            int[] m = match(cities, 0, t, lo, hi, true, null);
            addr.builtUpArea = m != null && m[1] == hi - lo ? cities[m[0]][0] : sb.toString();
        }
    }

    /**
     * Recognizes a part at the start (fromLeft) or the end of the words lo to hi and sets its
     * field.
     * @return the number of words taken
     */
    private int take(GeocoderAddress addr, String part, String[] t, int lo, int hi, boolean fromLeft)
    {
        if (lo >= hi)
            return 0;
        String word = fromLeft ? t[lo] : t[hi - 1];
        if (part.equals("house_number")) {
            if (!Character.isDigit(word.charAt(0)))
                return 0;
            addr.houseNumber = word;
            return 1;
        }
        if (part.equals("postal_code")) {
            if (!word.matches("[\\p{Alnum}-]*\\d[\\p{Alnum}-]*"))
                return 0;
            int dash = word.indexOf('-');
            addr.fullPostalCode = word;
            addr.postalCode = dash < 0 ? word : word.substring(0, dash);
            if (dash >= 0)
                addr.postalAddonCode = word.substring(dash + 1);
            return 1;
        }
        if (part.equals("second_unit") || part.equals("po_box")) {
            boolean poBox = part.equals("po_box");
            String[][] table = poBox ? poBoxes : secondUnits;
            int first = poBox ? 0 : 1;
            String value = null;
            int[] m = match(table, first, t, lo, hi, fromLeft, null);
            int n = m == null ? 0 : m[1];
            if (m != null && fromLeft && lo + n < hi)
                value = t[lo + n++];
            else if (m == null && !fromLeft && (m = match(table, first, t, lo, hi - 1, false, null)) != null) {
                value = word;
                n = m[1] + 1;
            }
            if (m == null)
                return 0;
            String out = table[m[0]][first] + (value == null ? "" : " " + value);
            if (poBox)
                addr.poBox = out;
            else
                addr.secUnit = out;
            return n;
        }
        String[][] table = part.equals("street_prefix") ? prefixes
            : part.equals("street_suffix") ? suffixes : part.equals("region") ? regions : null;
        int[] m = match(table, 0, t, lo, hi, fromLeft, null);
        if (m == null)
            return 0;
        String out = table[m[0]][0];
        if (part.equals("street_prefix"))
            addr.streetPrefix = out;
        else if (part.equals("street_suffix"))
            addr.streetSuffix = out;
        else
            addr.order1 = out;
        return m[1];
    }

    /**
     * Recognizes a street type at the start (fromLeft) or the end of the words lo to hi, leaving
     * reserve words for the base name; an attached one is cut off the outer word.
     * @return the number of words taken
     */
    private int takeStreetType(GeocoderAddress addr, String[] t, int lo, int hi, boolean fromLeft, int reserve)
    {
        if (lo >= hi)
            return 0;
        String side = fromLeft ? "L" : "R";
        int[] m = match(streetTypes, 2, t, fromLeft ? lo : lo + reserve, fromLeft ? hi - reserve : hi, fromLeft, side);
        int n = m == null ? 0 : m[1];
        if (m == null) {
            // an attached keyword: cut it off the outer word, which stays for the base name
            int w = fromLeft ? lo : hi - 1;
            String keyword = null;
            for (int r = 0; r < streetTypes.length; r++) {
                String[] row = streetTypes[r];
                if (!"A".equalsIgnoreCase(row[1]) || "L".equalsIgnoreCase(row[0]) != fromLeft)
                    continue;
                for (int k = 2; k < row.length; k++) {
                    String kw = row[k].toUpperCase().replace(".", "").trim();
                    if (kw.length() > 0 && t[w].length() > kw.length()
                        && (fromLeft ? t[w].startsWith(kw) : t[w].endsWith(kw))
                        && (keyword == null || kw.length() > keyword.length())) {
                        keyword = kw;
                        m = new int[] {r, 0};
                    }
                }
            }
            if (m == null)
                return 0;
            t[w] = fromLeft ? t[w].substring(keyword.length()) : t[w].substring(0, t[w].length() - keyword.length());
        }
        String[] row = streetTypes[m[0]];
        addr.streetType = row[2];
        addr.streetTypeBefore = "L".equalsIgnoreCase(row[0]);
        addr.streetTypeAttached = "A".equalsIgnoreCase(row[1]);
        return n;
    }

    /**
     * Finds the longest keyword, from entry first on in each row of table, that matches whole
     * words at the start (fromLeft) or the end of the words lo to hi. With side "L" only rows
     * whose entry 0 is L count, with side "R" only the others.
     * @return {row, number of words}, or null when none matches
     */
    private static int[] match(String[][] table, int first, String[] t, int lo, int hi, boolean fromLeft, String side)
    {
        int[] best = null;
        for (int r = 0; table != null && r < table.length; r++) {
            if (side != null && side.equals("L") != "L".equalsIgnoreCase(table[r][0]))
                continue;
            for (int k = first; k < table[r].length; k++) {
                String kw = table[r][k].toUpperCase().replace(".", "").trim();
                if (kw.length() == 0)
                    continue;
                String[] words = kw.split("\\s+");
                int n = words.length;
                if (n > hi - lo || (best != null && n <= best[1]))
                    continue;
                int start = fromLeft ? lo : hi - n;
                boolean same = true;
                for (int j = 0; j < n && same; j++)
                    same = words[j].equals(t[start + j]);
                if (same)
                    best = new int[] {r, n};
            }
        }
        return best;
    }

    /**
     * Parses one address whose lines are written in the format string's order from the first
     * row of each keyword table (its last keyword), house number 100, base name SEED, city
     * SEEDVILLE (or the first city keyword), sub area SEEDAREA, second unit and PO box number 1
     * and postal code 12345, and checks that each part comes back in its field in output form.
     * Parts whose table is missing are left out. Each mismatch is logged.
     * @return true when every part came back
     */
    public boolean seedTest()
    {
        GeocoderAddress seed = new GeocoderAddress();
        GeocoderAddress expected = new GeocoderAddress();
        seed.unformattedAddressLines = new String[formatLines.size()];
        for (int i = 0; i < formatLines.size(); i++) {
            ArrayList parts = (ArrayList) formatLines.get(i);
            StringBuffer line = new StringBuffer();
            boolean afterFree = false;
            for (int k = 0; k < parts.size(); k++) {
                String part = (String) parts.get(k);
                String word = seedWord(part, expected, parts.indexOf("street_type") < parts.indexOf("base_name"));
                if (word != null)
                    append(line, word, afterFree && isFree(part) ? ", " : " ");
                afterFree |= isFree(part);
            }
            seed.unformattedAddressLines[i] = line.toString();
        }
        parse(seed);

        String[][] fields = {
            {"house_number", seed.houseNumber, expected.houseNumber},
            {"street_prefix", seed.streetPrefix, expected.streetPrefix},
            {"base_name", seed.baseName, expected.baseName},
            {"street_type", seed.streetType, expected.streetType},
            {"street_suffix", seed.streetSuffix, expected.streetSuffix},
            {"second_unit", seed.secUnit, expected.secUnit},
            {"po_box", seed.poBox, expected.poBox},
            {"city", seed.builtUpArea, expected.builtUpArea},
            {"sub_area", seed.subArea, expected.subArea},
            {"region", seed.order1, expected.order1},
            {"postal_code", seed.postalCode, expected.postalCode}};
        boolean passed = true;
        for (int i = 0; i < fields.length; i++) {
            if (!Objects.equals(fields[i][1], fields[i][2])) {
                log.error("Seed test of profile " + profile.getCountryCode2() + ": " + fields[i][0]
                          + " gave " + fields[i][1] + ", expected " + fields[i][2]);
                passed = false;
            }
        }
        return passed;
    }

    /**
     * Gives the seed text of one part and sets the part's expected field.
     */
    private String seedWord(String part, GeocoderAddress expected, boolean typeBefore)
    {
        if (part.equals("house_number"))
            return expected.houseNumber = "100";
        if (part.equals("base_name"))
            return expected.baseName = "SEED";
        if (part.equals("sub_area"))
            return expected.subArea = "SEEDAREA";
        if (part.equals("postal_code"))
            return expected.postalCode = "12345";
        if (part.equals("city")) {
            if (cities == null || cities.length == 0)
                return expected.builtUpArea = "SEEDVILLE";
            expected.builtUpArea = cities[0][0];
            return cities[0][cities[0].length - 1];
        }
        if (part.equals("street_type")) {
            for (int r = 0; r < streetTypes.length; r++) {
                String[] row = streetTypes[r];
                if ("L".equalsIgnoreCase(row[0]) == typeBefore && !"A".equalsIgnoreCase(row[1])) {
                    expected.streetType = row[2];
                    return row[row.length - 1];
                }
            }
            return null;
        }
        String[][] table = part.equals("street_prefix") ? prefixes : part.equals("street_suffix") ? suffixes
            : part.equals("region") ? regions : part.equals("po_box") ? poBoxes : secondUnits;
        if (table == null || table.length == 0)
            return null;
        String[] row = table[0];
        String word = row[row.length - 1];
        if (part.equals("street_prefix"))
            expected.streetPrefix = row[0];
        else if (part.equals("street_suffix"))
            expected.streetSuffix = row[0];
        else if (part.equals("region"))
            expected.order1 = row[0];
        else if (part.equals("po_box")) {
            expected.poBox = row[0] + " 1";
            word += " 1";
        } else {
            expected.secUnit = row[1] + " 1";
            word += " 1";
        }
        return word;
    }
}
