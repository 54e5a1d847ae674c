/*
 * Translates diagnostic code strings into ErrorInfo records that hold string resource ids for a
 * message, a severity and a component. A fixed, read-only table is built once when the class
 * loads. It maps each known four-character code, and some wildcard patterns that use '_' for any
 * character, to its ErrorInfo. findByCode tries the exact code, then up to three wildcard shapes,
 * then the "UKN" entry, so any non-null code gets an entry back. The severity ids are exposed as
 * an array ordered from catastrophic first to unknown last.
 */
package com.lenovo.diagnostics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static data and static lookups, so nothing here needs an instance.
 */
public class ErrorCodes {
    /**
     * Severity string ids in the order catastrophic, error, warning, info, then unknown; every
     * severity id passed to ErrorInfo in codeMap is one of these five.
     */
    private final static int[] severityNames = new int[]{
            R.string.catastrophic,
            R.string.error,
            R.string.warning,
            R.string.info,
            R.string.unknown,
    };
    /**
     * Component string ids in the same order as the sections of codeMap; every entry in codeMap
     * names one of these as its component except "UKN", which uses the unknown id instead.
     */
    private final static int[] componentNames = new int[]{
            R.string.psu,
            R.string.svp,
            R.string.fans,
            R.string.thermals,
            R.string.sys,
            R.string.fpio,
            R.string.bios
    };

    /**
     * Built once by an anonymous HashMap subclass whose initializer block runs all the puts, then
     * wrapped read-only, so a put on codeMap throws UnsupportedOperationException. Each ErrorInfo
     * takes the code's own message id, then a severity id, then a component id. Keys that contain
     * '_' are wildcard patterns, and only the fallback steps in findByCode reach them. If a key
     * were put twice, the later entry would silently replace the earlier one.
     */
    private final static Map<String, ErrorInfo> codeMap = Collections.unmodifiableMap(new HashMap<String, ErrorInfo>() {
        {
            //PSU
            put("P100", new ErrorInfo(R.string.p100, R.string.warning, R.string.psu));
            put("P101", new ErrorInfo(R.string.p101, R.string.catastrophic, R.string.psu));
            put("P110", new ErrorInfo(R.string.p110, R.string.catastrophic, R.string.psu));
            put("P120", new ErrorInfo(R.string.p120, R.string.catastrophic, R.string.psu));
            // Wildcard of shape XXX_: a P13x code with no exact entry, such as P135, lands here
            // through the first fallback in findByCode.
            put("P13_", new ErrorInfo(R.string.p13_, R.string.warning, R.string.psu));
            put("P14_", new ErrorInfo(R.string.p14_, R.string.catastrophic, R.string.psu));
            put("P150", new ErrorInfo(R.string.p150, R.string.warning, R.string.psu));
            put("P151", new ErrorInfo(R.string.p151, R.string.error, R.string.psu));
            // Wildcard of shape XX_X: P250 first tries P25_, misses, and then matches P2_0 on the
            // second fallback.
            put("P2_0", new ErrorInfo(R.string.p2_0, R.string.warning, R.string.psu));
            put("P2_1", new ErrorInfo(R.string.p2_1, R.string.error, R.string.psu));
            //SVP
            put("S001", new ErrorInfo(R.string.s001, R.string.warning, R.string.svp));
            put("S002", new ErrorInfo(R.string.s002, R.string.error, R.string.svp));
            put("S003", new ErrorInfo(R.string.s003, R.string.warning, R.string.svp));
            put("S004", new ErrorInfo(R.string.s004, R.string.error, R.string.svp));
            put("S005", new ErrorInfo(R.string.s005, R.string.catastrophic, R.string.svp));
            put("S006", new ErrorInfo(R.string.s006, R.string.catastrophic, R.string.svp));
            put("S007", new ErrorInfo(R.string.s007, R.string.warning, R.string.svp));
            put("S008", new ErrorInfo(R.string.s008, R.string.error, R.string.svp));
            put("S009", new ErrorInfo(R.string.s009, R.string.warning, R.string.svp));
            put("S010", new ErrorInfo(R.string.s010, R.string.error, R.string.svp));
            // Filed under SVP although its key starts with N; lookup goes only by the key, so the
            // first letter does not decide the component.
            put("N000", new ErrorInfo(R.string.n000, R.string.info, R.string.svp));
            put("S012", new ErrorInfo(R.string.s012, R.string.catastrophic, R.string.svp));
            put("S013", new ErrorInfo(R.string.s013, R.string.catastrophic, R.string.svp));
            put("S014", new ErrorInfo(R.string.s014, R.string.catastrophic, R.string.svp));
            put("S016", new ErrorInfo(R.string.s016, R.string.catastrophic, R.string.svp));
            put("S017", new ErrorInfo(R.string.s017, R.string.warning, R.string.svp));
            put("S018", new ErrorInfo(R.string.s018, R.string.error, R.string.svp));
            put("S019", new ErrorInfo(R.string.s019, R.string.warning, R.string.svp));
            put("S020", new ErrorInfo(R.string.s020, R.string.error, R.string.svp));
            put("S021", new ErrorInfo(R.string.s021, R.string.catastrophic, R.string.svp));
            put("S022", new ErrorInfo(R.string.s022, R.string.warning, R.string.svp));
            put("S023", new ErrorInfo(R.string.s023, R.string.error, R.string.svp));
            put("S024", new ErrorInfo(R.string.s024, R.string.warning, R.string.svp));
            put("S025", new ErrorInfo(R.string.s025, R.string.error, R.string.svp));
            put("S026", new ErrorInfo(R.string.s026, R.string.catastrophic, R.string.svp));
            put("S027", new ErrorInfo(R.string.s027, R.string.warning, R.string.svp));
            put("S028", new ErrorInfo(R.string.s028, R.string.error, R.string.svp));
            put("S029", new ErrorInfo(R.string.s029, R.string.warning, R.string.svp));
            put("S030", new ErrorInfo(R.string.s030, R.string.error, R.string.svp));
            put("S031", new ErrorInfo(R.string.s031, R.string.catastrophic, R.string.svp));
            put("S033", new ErrorInfo(R.string.s033, R.string.catastrophic, R.string.svp));
            put ("S034", new ErrorInfo (R.string.s034, R.string.warning, R.string.svp));
            put ("S035", new ErrorInfo (R.string.s035, R.string.error, R.string.svp));
            put ("S036", new ErrorInfo (R.string.s036, R.string.warning, R.string.svp));
            put ("S037", new ErrorInfo (R.string.s037, R.string.error, R.string.svp));
            put("S040", new ErrorInfo(R.string.s040, R.string.catastrophic, R.string.svp));
            put("S041", new ErrorInfo(R.string.s041, R.string.catastrophic, R.string.svp));
            put("S042", new ErrorInfo(R.string.s042, R.string.catastrophic, R.string.svp));
            put("S043", new ErrorInfo(R.string.s043, R.string.catastrophic, R.string.svp));
            put("S044", new ErrorInfo(R.string.s044, R.string.catastrophic, R.string.svp));

            //Fans
            put("F110", new ErrorInfo(R.string.f110, R.string.warning, R.string.fans));
            put("F111", new ErrorInfo(R.string.f111, R.string.error, R.string.fans));
            put("F120", new ErrorInfo(R.string.f120, R.string.warning, R.string.fans));
            put("F121", new ErrorInfo(R.string.f121, R.string.error, R.string.fans));
            put("F210", new ErrorInfo(R.string.f210, R.string.warning, R.string.fans));
            put("F211", new ErrorInfo(R.string.f211, R.string.error, R.string.fans));
            put("F220", new ErrorInfo(R.string.f220, R.string.warning, R.string.fans));
            put("F221", new ErrorInfo(R.string.f221, R.string.error, R.string.fans));
            put("F230", new ErrorInfo(R.string.f230, R.string.warning, R.string.fans));
            put("F231", new ErrorInfo(R.string.f231, R.string.error, R.string.fans));
            put("F310", new ErrorInfo(R.string.f310, R.string.warning, R.string.fans));
            put("F311", new ErrorInfo(R.string.f311, R.string.error, R.string.fans));
            put("F320", new ErrorInfo(R.string.f320, R.string.warning, R.string.fans));
            put("F321", new ErrorInfo(R.string.f321, R.string.error, R.string.fans));
            put("F330", new ErrorInfo(R.string.f330, R.string.warning, R.string.fans));
            put("F331", new ErrorInfo(R.string.f331, R.string.error, R.string.fans));
            put("F410", new ErrorInfo(R.string.f410, R.string.warning, R.string.fans));
            put("F411", new ErrorInfo(R.string.f411, R.string.error, R.string.fans));
            put("F420", new ErrorInfo(R.string.f420, R.string.warning, R.string.fans));
            put("F421", new ErrorInfo(R.string.f421, R.string.error, R.string.fans));
            put("F430", new ErrorInfo(R.string.f430, R.string.warning, R.string.fans));
            put("F431", new ErrorInfo(R.string.f431, R.string.error, R.string.fans));

            //Thermals
            put("T110", new ErrorInfo(R.string.t110, R.string.warning, R.string.thermals));
            put("T111", new ErrorInfo(R.string.t111, R.string.warning, R.string.thermals));
            put("T112", new ErrorInfo(R.string.t112, R.string.error, R.string.thermals));
            put("T113", new ErrorInfo(R.string.t113, R.string.catastrophic, R.string.thermals));
            put("T120", new ErrorInfo(R.string.t120, R.string.warning, R.string.thermals));
            put("T121", new ErrorInfo(R.string.t121, R.string.warning, R.string.thermals));
            put("T122", new ErrorInfo(R.string.t122, R.string.error, R.string.thermals));
            put("T123", new ErrorInfo(R.string.t123, R.string.catastrophic, R.string.thermals));
            put("T200", new ErrorInfo(R.string.t200, R.string.warning, R.string.thermals));
            put("T201", new ErrorInfo(R.string.t201, R.string.warning, R.string.thermals));
            put("T202", new ErrorInfo(R.string.t202, R.string.error, R.string.thermals));
            put("T210", new ErrorInfo(R.string.t210, R.string.warning, R.string.thermals));
            put("T211", new ErrorInfo(R.string.t211, R.string.warning, R.string.thermals));
            put("T212", new ErrorInfo(R.string.t212, R.string.error, R.string.thermals));
            put("T220", new ErrorInfo(R.string.t220, R.string.warning, R.string.thermals));
            put("T221", new ErrorInfo(R.string.t221, R.string.warning, R.string.thermals));
            put("T222", new ErrorInfo(R.string.t222, R.string.error, R.string.thermals));
            put("T230", new ErrorInfo(R.string.t230, R.string.warning, R.string.thermals));
            put("T231", new ErrorInfo(R.string.t231, R.string.warning, R.string.thermals));
            put("T232", new ErrorInfo(R.string.t232, R.string.error, R.string.thermals));
            put("T240", new ErrorInfo(R.string.t240, R.string.catastrophic, R.string.thermals));
            put("T310", new ErrorInfo(R.string.t310, R.string.warning, R.string.thermals));
            put("T311", new ErrorInfo(R.string.t311, R.string.error, R.string.thermals));
            put("T400", new ErrorInfo(R.string.t400, R.string.warning, R.string.thermals));
            put("T401", new ErrorInfo(R.string.t401, R.string.error, R.string.thermals));
            put("T402", new ErrorInfo(R.string.t402, R.string.warning, R.string.thermals));
            put("T403", new ErrorInfo(R.string.t403, R.string.error, R.string.thermals));
            put("T410", new ErrorInfo(R.string.t410, R.string.warning, R.string.thermals));
            put("T411", new ErrorInfo(R.string.t411, R.string.error, R.string.thermals));
            put("T420", new ErrorInfo(R.string.t420, R.string.warning, R.string.thermals));
            put("T421", new ErrorInfo(R.string.t421, R.string.error, R.string.thermals));
            put("T430", new ErrorInfo(R.string.t430, R.string.warning, R.string.thermals));
            put("T431", new ErrorInfo(R.string.t431, R.string.error, R.string.thermals));
            put("T510", new ErrorInfo(R.string.t510, R.string.warning, R.string.thermals));
            put("T511", new ErrorInfo(R.string.t511, R.string.error, R.string.thermals));
            put("T520", new ErrorInfo(R.string.t520, R.string.warning, R.string.thermals));
            put("T521", new ErrorInfo(R.string.t521, R.string.error, R.string.thermals));
            // T62_ and T63_ cover any fourth character after T62 and T63, so T620, which has no
            // exact entry, resolves here.
            put("T62_", new ErrorInfo(R.string.t62_, R.string.warning, R.string.thermals));
            put("T63_", new ErrorInfo(R.string.t63_, R.string.error, R.string.thermals));

            //System
            put("S100", new ErrorInfo(R.string.s100, R.string.warning, R.string.sys));
            put("S101", new ErrorInfo(R.string.s101, R.string.warning, R.string.sys));
            put("S110", new ErrorInfo(R.string.s110, R.string.error, R.string.sys));
            put("S111", new ErrorInfo(R.string.s111, R.string.error, R.string.sys));
            put("S120", new ErrorInfo(R.string.s120, R.string.catastrophic, R.string.sys));
            put("S121", new ErrorInfo(R.string.s121, R.string.catastrophic, R.string.sys));
            put("S200", new ErrorInfo(R.string.s200, R.string.catastrophic, R.string.sys));
            put("L000", new ErrorInfo(R.string.l000, R.string.info, R.string.sys));
            put("L001", new ErrorInfo(R.string.l001, R.string.info, R.string.sys));
            put("C000", new ErrorInfo(R.string.c000, R.string.info, R.string.sys));


            //FPIO
            put("U100", new ErrorInfo(R.string.u100, R.string.error, R.string.fpio));
            put("U110", new ErrorInfo(R.string.u110, R.string.warning, R.string.fpio));
            put("U111", new ErrorInfo(R.string.u111, R.string.error, R.string.fpio));
            put("U120", new ErrorInfo(R.string.u120, R.string.warning, R.string.fpio));
            put("U121", new ErrorInfo(R.string.u121, R.string.error, R.string.fpio));

            //BIOS
            put("B0__", new ErrorInfo(R.string.b0__, R.string.catastrophic, R.string.bios));
            put("B100", new ErrorInfo(R.string.b100, R.string.warning, R.string.bios));
            put("B101", new ErrorInfo(R.string.b101, R.string.catastrophic, R.string.bios));
            put("B2__", new ErrorInfo(R.string.b2__, R.string.warning, R.string.bios));
            // B3_0 to B3_4 are chosen by the fourth character. B371 tries B37_, misses, and then
            // hits B3_1. B375 misses B37_, B3_5 and B3__ and ends at UKN.
            put("B3_1", new ErrorInfo(R.string.b3_1, R.string.warning, R.string.bios));
            put("B3_2", new ErrorInfo(R.string.b3_2, R.string.warning, R.string.bios));
            put("B3_3", new ErrorInfo(R.string.b3_3, R.string.warning, R.string.bios));
            put("B3_4", new ErrorInfo(R.string.b3_4, R.string.warning, R.string.bios));
            put("B3_0", new ErrorInfo(R.string.b3_0, R.string.warning, R.string.bios));
            // B412 misses the exact key and B41_, then matches B4_2 here on the second fallback.
            put("B4_1", new ErrorInfo(R.string.b4_1, R.string.catastrophic, R.string.bios));
            put("B4_2", new ErrorInfo(R.string.b4_2, R.string.catastrophic, R.string.bios));
            put("B4_3", new ErrorInfo(R.string.b4_3, R.string.catastrophic, R.string.bios));
            put("B4_4", new ErrorInfo(R.string.b4_4, R.string.catastrophic, R.string.bios));
            put("B4_0", new ErrorInfo(R.string.b4_0, R.string.catastrophic, R.string.bios));
            put("B500", new ErrorInfo(R.string.b500, R.string.info, R.string.bios));

            // This entry must stay, because findByCode resolves every miss by looking up "UKN"
            // again; without the key, that lookup would also miss and recurse without end.
            put("UKN", new ErrorInfo(R.string.unknown_code, R.string.unknown, R.string.unknown));
        }
    });

    /**
     * Resolves a code to its ErrorInfo and never returns null; the code must not be null, because
     * the fallback steps call length() on it. Matching is case-sensitive, and the fallbacks look
     * only at the first four characters, so P1310 misses exactly and then resolves to P13_.
     */
    public static ErrorInfo findByCode(String code) {
        ErrorInfo result;
        // An exact key always wins, so a code such as S100 never reaches the wildcard steps.
        result = codeMap.get(code);
        // Fall back to wildcard entries ("XXX_", "XX_X", "XX__"), then to the unknown code
        if (result == null) {
            // First fallback, shape XXX_: keeps the first three characters and lets the fourth be
            // anything. A code shorter than four characters gets null here and moves on.
            result = code.length() >= 4 ? codeMap.get(code.substring(0, 3) + "_") : null;
            if (result == null) {
                // Second fallback, shape XX_X: keeps the first two characters and the fourth and
                // lets the third be anything. Because it runs after the XXX_ step, a code that
                // fits both shapes takes the XXX_ entry.
                result = code.length() >= 4 ? codeMap.get(code.substring(0, 2) + "_" + code.charAt(3)) : null;
                if (result == null) {
                    // Third fallback, shape XX__: needs only three characters, so B07 skips the
                    // first two steps and reaches B0__ here. Codes of one or two characters drop
                    // straight through to UKN.
                    result = code.length() >= 3 ? codeMap.get(code.substring(0, 2) + "__") : null;
                    // The recursive call with "UKN" finds its exact entry at once, so the
                    // recursion is never more than one level deep.
                    if (result == null)
                        result = findByCode("UKN");
                }
            }
        }
        return result;
    }

    /**
     * Returns the shared static array itself rather than a copy, so a caller that writes into it
     * changes the order every later caller sees.
     */
    public static int[] getSeverityNames() {
        return severityNames;
    }

}
