/* Stand-in for the translation kit's JSON/XML name normalizer: JSON member names that are not XML names are escaped reversibly. */
package oracle.tip.pc.services.translation.xlators.json;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A character that may not stand at its place in an XML local name (NCName) is written as
 * "_xHHHH_" (its UTF-16 code unit in hex); an "_" that would be read back as the start of such an
 * escape is itself written as "_x005F_". So "first name" becomes "first_x0020_name" and "1st"
 * becomes "_x0031_st"; deNormalizeXml reverses it.
 */
public class JsonXmlNormalizer {

    private static final Pattern ESCAPE = Pattern.compile("_x([0-9A-Fa-f]{4})_");

    private JsonXmlNormalizer() {
    }

    /**
     * @throws IllegalArgumentException for null
     */
    public static String normalizeJson(String name) throws IllegalArgumentException {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        StringBuilder sb = new StringBuilder(name.length() + 8);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean ok = i == 0 ? isNameStart(c) : isNamePart(c);
            if (c == '_' && ESCAPE.matcher(name).region(i, name.length()).lookingAt()) {
                ok = false;
            }
            if (ok) {
                sb.append(c);
            } else {
                sb.append(String.format("_x%04X_", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * @throws IllegalArgumentException for null
     */
    public static String deNormalizeXml(String name) throws IllegalArgumentException {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        if (name.indexOf("_x") < 0) {
            return name;
        }
        Matcher m = ESCAPE.matcher(name);
        StringBuilder sb = new StringBuilder(name.length());
        int last = 0;
        while (m.find()) {
            sb.append(name, last, m.start());
            sb.append((char) Integer.parseInt(m.group(1), 16));
            last = m.end();
        }
        sb.append(name.substring(last));
        return sb.toString();
    }

    private static boolean isNameStart(char c) {
        return c == '_' || Character.isLetter(c) && !Character.isSurrogate(c);
    }

    private static boolean isNamePart(char c) {
        if (isNameStart(c) || c == '-' || c == '.' || c == '\u00B7') {
            return true;
        }
        if (Character.isDigit(c)) {
            return true;
        }
        int type = Character.getType(c);
        return type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK ||
            type == Character.ENCLOSING_MARK || type == Character.MODIFIER_LETTER;
    }
}
