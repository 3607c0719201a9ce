package net.beltaza.auction.lib.text;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text from the settings: {@code %key%} placeholders, the {@code &} colour
 * codes and {@code &#RRGGBB} hex colours.
 */
public final class Text {

    /** The section sign Minecraft reads colour codes from. */
    private static final char SECTION = '\u00A7';
    /** {@code &#RRGGBB} as the settings write a hex colour. */
    private static final Pattern HEX = Pattern.compile("&#([0-9A-Fa-f]{6})");
    /** The characters that form a colour or format code after {@code &} or the section sign. */
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
    /** Every colour code, hex forms first, in both the {@code &} and the section-sign form. */
    private static final Pattern ALL_CODES = Pattern.compile("[&\u00A7]#[0-9A-Fa-f]{6}|[&\u00A7][0-9A-FK-ORXa-fk-orx]");

    private Text() {}

    /**
     * Replaces each {@code %key%} whose key is in {@code values}; other percent
     * signs stay as they are. Null text gives "".
     */
    public static String apply(String text, Map<String, String> values) {
        if (text == null) {
            return "";
        }
        // One pass from left to right, so a value that itself contains %key% is not replaced
        // again. Example: "100% of %item%" keeps "100% of " and fills %item%.
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = c == '%' ? text.indexOf('%', i + 1) : -1;
            if (end > i) {
                String value = values.get(text.substring(i + 1, end));
                if (value != null) {
                    out.append(value);
                    i = end + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /** Turns {@code &} codes and {@code &#RRGGBB} into section-sign codes for chat. */
    public static String chat(String text) {
        return colour(text);
    }

    /** The same translation as {@link #chat} for item names and lore lines. */
    public static String item(String text) {
        return colour(text);
    }

    /** Removes every colour and format code, in the {@code &} and section-sign forms, hex too. */
    public static String strip(String text) {
        if (text == null) {
            return "";
        }
        // The section-sign hex form is a run of single codes, so the second alternative removes it.
        return ALL_CODES.matcher(text).replaceAll("");
    }

    private static String colour(String text) {
        if (text == null) {
            return "";
        }
        // Hex first: &#71F521 becomes the section-sign form x 7 1 f 5 2 1.
        Matcher hex = HEX.matcher(text);
        StringBuilder withHex = new StringBuilder(text.length() + 16);
        while (hex.find()) {
            StringBuilder code = new StringBuilder().append(SECTION).append('x');
            for (char digit : hex.group(1).toCharArray()) {
                code.append(SECTION).append(Character.toLowerCase(digit));
            }
            hex.appendReplacement(withHex, Matcher.quoteReplacement(code.toString()));
        }
        hex.appendTail(withHex);

        char[] chars = withHex.toString().toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            // An & only becomes a code when a code character follows, so "Tom & Jerry" stays.
            if (chars[i] == '&' && CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = SECTION;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
