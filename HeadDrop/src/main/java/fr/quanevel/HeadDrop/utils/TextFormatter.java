package fr.quanevel.HeadDrop.utils;

import java.awt.Color;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;

/**
 * Traduction &amp; manipulation de messages.
 * <ul>
 *   <li>Supporte {@code &#RRGGBB}, {@code <#RRGGBB>} et {@code #RRGGBB}.</li>
 *   <li>Convertit une couleur hex en couleur legacy la plus proche pour {@link #toChatColor}.</li>
 * </ul>
 */
public final class TextFormatter {

    public static final char COLOR_CHAR = '§';

    /**
     * Alternatives are tried left to right, so &# and <#...> are consumed whole before a bare #
     * can match; exactly one group is set per match.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile(
            "(?i)&#([0-9a-f]{6})|<#([0-9a-f]{6})>|#([0-9a-f]{6})");

    /**
     * Removes a section sign plus one code character, so the §x§R§R§G§G§B§B form goes pair by
     * pair. Untranslated & codes stay.
     */
    private static final Pattern STRIP_PATTERN = Pattern.compile(
            "(?i)§[0-9A-FK-ORX]");

    /** Palette des 16 couleurs legacy mappées en RGB pour la conversion hex -> legacy. */
    private static final int[] LEGACY_RGB = {
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA,
            0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF,
            0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };

    /**
     * Same index order as LEGACY_RGB; the nearest RGB index selects the code here.
     */
    private static final char[] LEGACY_CODES = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    private TextFormatter() {}

    /**
     * Traduit les codes couleur &amp;/#hex en couleurs Minecraft.
     */
    public static String colorize(final String input) {
        if (input == null || input.isEmpty()) return input;

        String result = input;
        final Matcher m = HEX_PATTERN.matcher(result);
        if (m.find()) {
            // Traduction hex via forme legacy-long (§x§R§R§G§G§B§B)
            final StringBuilder sb = new StringBuilder(result.length() + 16);
            // The first find only tested for a hex code; reset so the loop starts from the
            // beginning.
            m.reset();
            while (m.find()) {
                final String hex = firstNonNull(m.group(1), m.group(2), m.group(3));
                m.appendReplacement(sb, Matcher.quoteReplacement(toLegacyHex(hex)));
            }
            m.appendTail(sb);
            result = sb.toString();
        }

        // Runs after the hex pass, so only the & codes still present are translated.
        return ChatColor.translateAlternateColorCodes('&', result);
    }

    /**
     * Supprime tous les codes couleur Minecraft d'une chaîne.
     */
    public static String strip(final String input) {
        if (input == null || input.isEmpty()) return input;
        return STRIP_PATTERN.matcher(input).replaceAll("");
    }

    /**
     * Convertit une chaîne de couleur (ChatColor name ou hex) en ChatColor.
     * En cas d'échec, retourne {@code fallback}.
     */
    public static ChatColor toChatColor(final String spec, final ChatColor fallback) {
        if (spec == null || spec.trim().isEmpty()) return fallback;

        final String s = spec.trim();

        // 1. Hex direct ?
        final Integer rgb = parseHex(s);
        if (rgb != null) {
            return nearestLegacy(rgb);
        }

        // 2. Nom ChatColor (ex: "RED", "YELLOW")
        try {
            final ChatColor named = ChatColor.valueOf(s.toUpperCase(Locale.ROOT));
            // Names such as BOLD or RESET parse but are not colors, so they also give the
            // fallback.
            return named.isColor() ? named : fallback;
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    /** Indique si la chaîne est une couleur hex reconnue (ex: {@code &#FF5722}). */
    public static boolean isHex(final String spec) {
        return spec != null && parseHex(spec.trim()) != null;
    }

    private static Integer parseHex(final String s) {
        final Matcher m = HEX_PATTERN.matcher(s);
        // The whole trimmed string must be one hex token; "#FF0000 x" gives null.
        if (!m.matches()) return null;
        final String hex = firstNonNull(m.group(1), m.group(2), m.group(3));
        return Integer.parseInt(hex, 16);
    }

    /** Trouve la couleur legacy la plus proche au sens distance euclidienne dans l'espace RGB. */
    private static ChatColor nearestLegacy(final int rgb) {
        final Color target = new Color(rgb);
        int best = 0;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < LEGACY_RGB.length; i++) {
            final Color c = new Color(LEGACY_RGB[i]);
            final double dr = target.getRed() - c.getRed();
            final double dg = target.getGreen() - c.getGreen();
            final double db = target.getBlue() - c.getBlue();
            // Squared distance keeps the ordering without a square root, e.g. #FF5722 is 2605 from
            // FF5555 and 8045 from FFAA00, so it maps to 'c'. Ties keep the earlier index.
            final double d = dr * dr + dg * dg + db * db;
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return ChatColor.getByChar(LEGACY_CODES[best]);
    }

    /** Construit la séquence {@code §x§R§R§G§G§B§B} pour l'hex fourni. */
    private static String toLegacyHex(final String hex) {
        final StringBuilder sb = new StringBuilder(14);
        sb.append(COLOR_CHAR).append('x');
        for (int i = 0; i < hex.length(); i++) {
            // e.g. "FF5722" becomes §x§f§f§5§7§2§2.
            sb.append(COLOR_CHAR).append(Character.toLowerCase(hex.charAt(i)));
        }
        return sb.toString();
    }

    private static String firstNonNull(final String... values) {
        for (final String v : values) {
            if (v != null) return v;
        }
        return null;
    }
}
