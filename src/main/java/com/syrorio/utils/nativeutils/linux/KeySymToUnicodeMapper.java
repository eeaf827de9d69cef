/*
 * Maps Unicode code points to keysym names, and splits an accented keysym name into a dead key and
 * a base key. The constructor fills one HashMap through add, which joins names that share a code
 * point, and after that getKeySymNamesFor only reads the map. splitToUseADeadKey walks the static
 * deadKeys table in array order and takes the first suffix that matches. When nothing matches it
 * falls back to a doubled dead key for a bare accent name, or to null for anything else. The
 * lookup and the split share no state, and neither method calls the other.
 */
package com.syrorio.utils.nativeutils.linux;

import java.util.Arrays;
import java.util.HashMap;

public class KeySymToUnicodeMapper {
  /**
   * Built eagerly when the class initializes, before the static deadKeys array further down is
   * assigned. That order works only because the constructor touches nothing but its own map. The
   * constructor is public, so callers can still build separate instances, and each one fills its
   * own map.
   */
  public static final KeySymToUnicodeMapper INSTANCE = new KeySymToUnicodeMapper();
  /**
   * Keyed by code point, with one keysym name or several comma-joined names as the value. Only add
   * writes to it, and add is called only while the constructor runs, so after construction the
   * content is fixed.
   */
  private final HashMap<Integer, String> unicodeToKeySymMap;

  /**
   * Makes 841 add calls in a fixed order. Order matters only for code points listed more than
   * once, because it decides which name comes first in the joined value; for every other entry the
   * sequence is irrelevant to the HashMap.
   */
  public KeySymToUnicodeMapper() {
    unicodeToKeySymMap = new HashMap<>();
    // Only three codes below 0x20 get entries: backspace, tab, and 0x0a under the name KP_Enter.
    // Any other control code, such as carriage return 0x0d, has no entry, and getKeySymNamesFor
    // returns null for it.
    add(0x00008, 0x0008, "BackSpace");
    add(0x00009, 0x0009, "Tab");
    add(0x0000a, 0x000a, "KP_Enter");
    // From space through 0x7e every printable ASCII character has an entry whose two numbers are
    // equal. 0x7f is absent and looks up as null.
    add(0x00020, 0x0020, "space");
    add(0x00021, 0x0021, "exclam");
    add(0x00022, 0x0022, "quotedbl");
    add(0x00023, 0x0023, "numbersign");
    add(0x00024, 0x0024, "dollar");
    add(0x00025, 0x0025, "percent");
    add(0x00026, 0x0026, "ampersand");
    add(0x00027, 0x0027, "apostrophe");
    // Second entry for 0x27. add puts the newer name in front, so getKeySymNamesFor(0x27) returns
    // "quoteright,apostrophe".
    add(0x00027, 0x0027, "quoteright");
    add(0x00028, 0x0028, "parenleft");
    add(0x00029, 0x0029, "parenright");
    add(0x0002a, 0x002a, "asterisk");
    add(0x0002b, 0x002b, "plus");
    add(0x0002c, 0x002c, "comma");
    add(0x0002d, 0x002d, "minus");
    add(0x0002e, 0x002e, "period");
    add(0x0002f, 0x002f, "slash");
    // Digit keysym names are the digits themselves, so getKeySymNamesFor(0x30) returns the
    // one-character string "0".
    add(0x00030, 0x0030, "0");
    add(0x00031, 0x0031, "1");
    add(0x00032, 0x0032, "2");
    add(0x00033, 0x0033, "3");
    add(0x00034, 0x0034, "4");
    add(0x00035, 0x0035, "5");
    add(0x00036, 0x0036, "6");
    add(0x00037, 0x0037, "7");
    add(0x00038, 0x0038, "8");
    add(0x00039, 0x0039, "9");
    add(0x0003a, 0x003a, "colon");
    add(0x0003b, 0x003b, "semicolon");
    add(0x0003c, 0x003c, "less");
    add(0x0003d, 0x003d, "equal");
    add(0x0003e, 0x003e, "greater");
    add(0x0003f, 0x003f, "question");
    add(0x00040, 0x0040, "at");
    add(0x00041, 0x0041, "A");
    add(0x00042, 0x0042, "B");
    add(0x00043, 0x0043, "C");
    add(0x00044, 0x0044, "D");
    add(0x00045, 0x0045, "E");
    add(0x00046, 0x0046, "F");
    add(0x00047, 0x0047, "G");
    add(0x00048, 0x0048, "H");
    add(0x00049, 0x0049, "I");
    add(0x0004a, 0x004a, "J");
    add(0x0004b, 0x004b, "K");
    add(0x0004c, 0x004c, "L");
    add(0x0004d, 0x004d, "M");
    add(0x0004e, 0x004e, "N");
    add(0x0004f, 0x004f, "O");
    add(0x00050, 0x0050, "P");
    add(0x00051, 0x0051, "Q");
    add(0x00052, 0x0052, "R");
    add(0x00053, 0x0053, "S");
    add(0x00054, 0x0054, "T");
    add(0x00055, 0x0055, "U");
    add(0x00056, 0x0056, "V");
    add(0x00057, 0x0057, "W");
    add(0x00058, 0x0058, "X");
    add(0x00059, 0x0059, "Y");
    add(0x0005a, 0x005a, "Z");
    add(0x0005b, 0x005b, "bracketleft");
    add(0x0005c, 0x005c, "backslash");
    add(0x0005d, 0x005d, "bracketright");
    add(0x0005e, 0x005e, "asciicircum");
    add(0x0005f, 0x005f, "underscore");
    add(0x00060, 0x0060, "grave");
    // Second entry for 0x60, so a lookup of 0x60 returns "quoteleft,grave", with the later name
    // first.
    add(0x00060, 0x0060, "quoteleft");
    add(0x00061, 0x0061, "a");
    add(0x00062, 0x0062, "b");
    add(0x00063, 0x0063, "c");
    add(0x00064, 0x0064, "d");
    add(0x00065, 0x0065, "e");
    add(0x00066, 0x0066, "f");
    add(0x00067, 0x0067, "g");
    add(0x00068, 0x0068, "h");
    add(0x00069, 0x0069, "i");
    add(0x0006a, 0x006a, "j");
    add(0x0006b, 0x006b, "k");
    add(0x0006c, 0x006c, "l");
    add(0x0006d, 0x006d, "m");
    add(0x0006e, 0x006e, "n");
    add(0x0006f, 0x006f, "o");
    add(0x00070, 0x0070, "p");
    add(0x00071, 0x0071, "q");
    add(0x00072, 0x0072, "r");
    add(0x00073, 0x0073, "s");
    add(0x00074, 0x0074, "t");
    add(0x00075, 0x0075, "u");
    add(0x00076, 0x0076, "v");
    add(0x00077, 0x0077, "w");
    add(0x00078, 0x0078, "x");
    add(0x00079, 0x0079, "y");
    add(0x0007a, 0x007a, "z");
    add(0x0007b, 0x007b, "braceleft");
    add(0x0007c, 0x007c, "bar");
    add(0x0007d, 0x007d, "braceright");
    add(0x0007e, 0x007e, "asciitilde");
    // Latin-1 range 0xa0 to 0xff. Every code point in it has at least one entry, and 0xd0 and 0xde
    // each have two.
    add(0x000a0, 0x00a0, "nobreakspace");
    add(0x000a1, 0x00a1, "exclamdown");
    add(0x000a2, 0x00a2, "cent");
    add(0x000a3, 0x00a3, "sterling");
    add(0x000a4, 0x00a4, "currency");
    add(0x000a5, 0x00a5, "yen");
    add(0x000a6, 0x00a6, "brokenbar");
    add(0x000a7, 0x00a7, "section");
    add(0x000a8, 0x00a8, "diaeresis");
    add(0x000a9, 0x00a9, "copyright");
    add(0x000aa, 0x00aa, "ordfeminine");
    add(0x000ab, 0x00ab, "guillemotleft");
    add(0x000ac, 0x00ac, "notsign");
    add(0x000ad, 0x00ad, "hyphen");
    add(0x000ae, 0x00ae, "registered");
    add(0x000af, 0x00af, "macron");
    add(0x000b0, 0x00b0, "degree");
    add(0x000b1, 0x00b1, "plusminus");
    add(0x000b2, 0x00b2, "twosuperior");
    add(0x000b3, 0x00b3, "threesuperior");
    add(0x000b4, 0x00b4, "acute");
    add(0x000b5, 0x00b5, "mu");
    add(0x000b6, 0x00b6, "paragraph");
    add(0x000b7, 0x00b7, "periodcentered");
    add(0x000b8, 0x00b8, "cedilla");
    add(0x000b9, 0x00b9, "onesuperior");
    add(0x000ba, 0x00ba, "masculine");
    add(0x000bb, 0x00bb, "guillemotright");
    add(0x000bc, 0x00bc, "onequarter");
    add(0x000bd, 0x00bd, "onehalf");
    add(0x000be, 0x00be, "threequarters");
    add(0x000bf, 0x00bf, "questiondown");
    // Accented capitals and small letters like these are the names splitToUseADeadKey can split.
    // "Agrave" gives {"dead_grave", "A"} and "Atilde" gives {"dead_tilde", "A"}, because the
    // asciitilde entry's suffix is "tilde".
    add(0x000c0, 0x00c0, "Agrave");
    add(0x000c1, 0x00c1, "Aacute");
    add(0x000c2, 0x00c2, "Acircumflex");
    add(0x000c3, 0x00c3, "Atilde");
    add(0x000c4, 0x00c4, "Adiaeresis");
    // "Aring" ends with none of the deadKeys suffixes; the degree entry's suffix is "abovering".
    // So splitToUseADeadKey returns null for it.
    add(0x000c5, 0x00c5, "Aring");
    add(0x000c6, 0x00c6, "AE");
    add(0x000c7, 0x00c7, "Ccedilla");
    add(0x000c8, 0x00c8, "Egrave");
    add(0x000c9, 0x00c9, "Eacute");
    add(0x000ca, 0x00ca, "Ecircumflex");
    add(0x000cb, 0x00cb, "Ediaeresis");
    add(0x000cc, 0x00cc, "Igrave");
    add(0x000cd, 0x00cd, "Iacute");
    add(0x000ce, 0x00ce, "Icircumflex");
    add(0x000cf, 0x00cf, "Idiaeresis");
    add(0x000d0, 0x00d0, "ETH");
    // Eth is added after ETH, so 0xd0 returns "Eth,ETH". The THORN/Thorn pair below likewise gives
    // "Thorn,THORN" for 0xde.
    add(0x000d0, 0x00d0, "Eth");
    add(0x000d1, 0x00d1, "Ntilde");
    add(0x000d2, 0x00d2, "Ograve");
    add(0x000d3, 0x00d3, "Oacute");
    add(0x000d4, 0x00d4, "Ocircumflex");
    add(0x000d5, 0x00d5, "Otilde");
    add(0x000d6, 0x00d6, "Odiaeresis");
    add(0x000d7, 0x00d7, "multiply");
    add(0x000d8, 0x00d8, "Ooblique");
    add(0x000d9, 0x00d9, "Ugrave");
    add(0x000da, 0x00da, "Uacute");
    add(0x000db, 0x00db, "Ucircumflex");
    add(0x000dc, 0x00dc, "Udiaeresis");
    add(0x000dd, 0x00dd, "Yacute");
    add(0x000de, 0x00de, "THORN");
    add(0x000de, 0x00de, "Thorn");
    add(0x000df, 0x00df, "ssharp");
    add(0x000e0, 0x00e0, "agrave");
    add(0x000e1, 0x00e1, "aacute");
    add(0x000e2, 0x00e2, "acircumflex");
    add(0x000e3, 0x00e3, "atilde");
    add(0x000e4, 0x00e4, "adiaeresis");
    add(0x000e5, 0x00e5, "aring");
    add(0x000e6, 0x00e6, "ae");
    add(0x000e7, 0x00e7, "ccedilla");
    add(0x000e8, 0x00e8, "egrave");
    add(0x000e9, 0x00e9, "eacute");
    add(0x000ea, 0x00ea, "ecircumflex");
    add(0x000eb, 0x00eb, "ediaeresis");
    add(0x000ec, 0x00ec, "igrave");
    add(0x000ed, 0x00ed, "iacute");
    add(0x000ee, 0x00ee, "icircumflex");
    add(0x000ef, 0x00ef, "idiaeresis");
    add(0x000f0, 0x00f0, "eth");
    add(0x000f1, 0x00f1, "ntilde");
    add(0x000f2, 0x00f2, "ograve");
    add(0x000f3, 0x00f3, "oacute");
    add(0x000f4, 0x00f4, "ocircumflex");
    add(0x000f5, 0x00f5, "otilde");
    add(0x000f6, 0x00f6, "odiaeresis");
    add(0x000f7, 0x00f7, "division");
    add(0x000f8, 0x00f8, "oslash");
    add(0x000f9, 0x00f9, "ugrave");
    add(0x000fa, 0x00fa, "uacute");
    add(0x000fb, 0x00fb, "ucircumflex");
    add(0x000fc, 0x00fc, "udiaeresis");
    add(0x000fd, 0x00fd, "yacute");
    add(0x000fe, 0x00fe, "thorn");
    add(0x000ff, 0x00ff, "ydiaeresis");
    // From here on the two numbers in each call differ. The map is keyed by the second one, so
    // getKeySymNamesFor(0x0104) returns "Aogonek". Entries are not in code point order, which
    // makes no difference to the HashMap.
    add(0x001a1, 0x0104, "Aogonek");
    // breve, caron, doubleacute and abovedot in this block equal a singleKey in deadKeys.
    // splitToUseADeadKey therefore returns each of them as a doubled dead key, for example
    // {"dead_breve", "dead_breve"}.
    add(0x001a2, 0x02d8, "breve");
    add(0x001a3, 0x0141, "Lstroke");
    add(0x001a5, 0x013d, "Lcaron");
    add(0x001a6, 0x015a, "Sacute");
    add(0x001a9, 0x0160, "Scaron");
    add(0x001aa, 0x015e, "Scedilla");
    add(0x001ab, 0x0164, "Tcaron");
    add(0x001ac, 0x0179, "Zacute");
    add(0x001ae, 0x017d, "Zcaron");
    add(0x001af, 0x017b, "Zabovedot");
    add(0x001b1, 0x0105, "aogonek");
    // deadKeys has no entry with the suffix "ogonek". Names such as "Aogonek" and "ogonek" itself
    // find no match, and splitToUseADeadKey returns null for them.
    add(0x001b2, 0x02db, "ogonek");
    add(0x001b3, 0x0142, "lstroke");
    add(0x001b5, 0x013e, "lcaron");
    add(0x001b6, 0x015b, "sacute");
    add(0x001b7, 0x02c7, "caron");
    add(0x001b9, 0x0161, "scaron");
    add(0x001ba, 0x015f, "scedilla");
    add(0x001bb, 0x0165, "tcaron");
    add(0x001bc, 0x017a, "zacute");
    add(0x001bd, 0x02dd, "doubleacute");
    add(0x001be, 0x017e, "zcaron");
    add(0x001bf, 0x017c, "zabovedot");
    add(0x001c0, 0x0154, "Racute");
    add(0x001c3, 0x0102, "Abreve");
    add(0x001c5, 0x0139, "Lacute");
    add(0x001c6, 0x0106, "Cacute");
    add(0x001c8, 0x010c, "Ccaron");
    add(0x001ca, 0x0118, "Eogonek");
    add(0x001cc, 0x011a, "Ecaron");
    add(0x001cf, 0x010e, "Dcaron");
    add(0x001d0, 0x0110, "Dstroke");
    add(0x001d1, 0x0143, "Nacute");
    add(0x001d2, 0x0147, "Ncaron");
    add(0x001d5, 0x0150, "Odoubleacute");
    add(0x001d8, 0x0158, "Rcaron");
    add(0x001d9, 0x016e, "Uring");
    add(0x001db, 0x0170, "Udoubleacute");
    add(0x001de, 0x0162, "Tcedilla");
    add(0x001e0, 0x0155, "racute");
    add(0x001e3, 0x0103, "abreve");
    add(0x001e5, 0x013a, "lacute");
    add(0x001e6, 0x0107, "cacute");
    add(0x001e8, 0x010d, "ccaron");
    add(0x001ea, 0x0119, "eogonek");
    add(0x001ec, 0x011b, "ecaron");
    add(0x001ef, 0x010f, "dcaron");
    add(0x001f0, 0x0111, "dstroke");
    add(0x001f1, 0x0144, "nacute");
    add(0x001f2, 0x0148, "ncaron");
    add(0x001f5, 0x0151, "odoubleacute");
    add(0x001f8, 0x0159, "rcaron");
    add(0x001f9, 0x016f, "uring");
    add(0x001fb, 0x0171, "udoubleacute");
    add(0x001fe, 0x0163, "tcedilla");
    add(0x001ff, 0x02d9, "abovedot");
    add(0x002a1, 0x0126, "Hstroke");
    add(0x002a6, 0x0124, "Hcircumflex");
    add(0x002a9, 0x0130, "Iabovedot");
    add(0x002ab, 0x011e, "Gbreve");
    add(0x002ac, 0x0134, "Jcircumflex");
    add(0x002b1, 0x0127, "hstroke");
    add(0x002b6, 0x0125, "hcircumflex");
    add(0x002b9, 0x0131, "idotless");
    add(0x002bb, 0x011f, "gbreve");
    add(0x002bc, 0x0135, "jcircumflex");
    add(0x002c5, 0x010a, "Cabovedot");
    add(0x002c6, 0x0108, "Ccircumflex");
    add(0x002d5, 0x0120, "Gabovedot");
    add(0x002d8, 0x011c, "Gcircumflex");
    add(0x002dd, 0x016c, "Ubreve");
    add(0x002de, 0x015c, "Scircumflex");
    add(0x002e5, 0x010b, "cabovedot");
    add(0x002e6, 0x0109, "ccircumflex");
    add(0x002f5, 0x0121, "gabovedot");
    add(0x002f8, 0x011d, "gcircumflex");
    add(0x002fd, 0x016d, "ubreve");
    add(0x002fe, 0x015d, "scircumflex");
    add(0x003a2, 0x0138, "kra");
    add(0x003a3, 0x0156, "Rcedilla");
    add(0x003a5, 0x0128, "Itilde");
    add(0x003a6, 0x013b, "Lcedilla");
    add(0x003aa, 0x0112, "Emacron");
    add(0x003ab, 0x0122, "Gcedilla");
    add(0x003ac, 0x0166, "Tslash");
    add(0x003b3, 0x0157, "rcedilla");
    add(0x003b5, 0x0129, "itilde");
    add(0x003b6, 0x013c, "lcedilla");
    add(0x003ba, 0x0113, "emacron");
    add(0x003bb, 0x0123, "gcedilla");
    add(0x003bc, 0x0167, "tslash");
    add(0x003bd, 0x014a, "ENG");
    add(0x003bf, 0x014b, "eng");
    add(0x003c0, 0x0100, "Amacron");
    add(0x003c7, 0x012e, "Iogonek");
    add(0x003cc, 0x0116, "Eabovedot");
    add(0x003cf, 0x012a, "Imacron");
    add(0x003d1, 0x0145, "Ncedilla");
    add(0x003d2, 0x014c, "Omacron");
    add(0x003d3, 0x0136, "Kcedilla");
    add(0x003d9, 0x0172, "Uogonek");
    add(0x003dd, 0x0168, "Utilde");
    add(0x003de, 0x016a, "Umacron");
    add(0x003e0, 0x0101, "amacron");
    add(0x003e7, 0x012f, "iogonek");
    add(0x003ec, 0x0117, "eabovedot");
    add(0x003ef, 0x012b, "imacron");
    add(0x003f1, 0x0146, "ncedilla");
    add(0x003f2, 0x014d, "omacron");
    add(0x003f3, 0x0137, "kcedilla");
    add(0x003f9, 0x0173, "uogonek");
    add(0x003fd, 0x0169, "utilde");
    add(0x003fe, 0x016b, "umacron");
    add(0x0047e, 0x203e, "overline");
    // Kana names map into 0x3001 to 0x30fc. 0x30fc is the largest code point in the whole table,
    // so any code point at or above 0x10000 looks up as null.
    add(0x004a1, 0x3002, "kana_fullstop");
    add(0x004a2, 0x300c, "kana_openingbracket");
    add(0x004a3, 0x300d, "kana_closingbracket");
    add(0x004a4, 0x3001, "kana_comma");
    add(0x004a5, 0x30fb, "kana_conjunctive");
    add(0x004a6, 0x30f2, "kana_WO");
    add(0x004a7, 0x30a1, "kana_a");
    add(0x004a8, 0x30a3, "kana_i");
    add(0x004a9, 0x30a5, "kana_u");
    add(0x004aa, 0x30a7, "kana_e");
    add(0x004ab, 0x30a9, "kana_o");
    add(0x004ac, 0x30e3, "kana_ya");
    add(0x004ad, 0x30e5, "kana_yu");
    add(0x004ae, 0x30e7, "kana_yo");
    add(0x004af, 0x30c3, "kana_tsu");
    add(0x004b0, 0x30fc, "prolongedsound");
    add(0x004b1, 0x30a2, "kana_A");
    add(0x004b2, 0x30a4, "kana_I");
    add(0x004b3, 0x30a6, "kana_U");
    add(0x004b4, 0x30a8, "kana_E");
    add(0x004b5, 0x30aa, "kana_O");
    add(0x004b6, 0x30ab, "kana_KA");
    add(0x004b7, 0x30ad, "kana_KI");
    add(0x004b8, 0x30af, "kana_KU");
    add(0x004b9, 0x30b1, "kana_KE");
    add(0x004ba, 0x30b3, "kana_KO");
    add(0x004bb, 0x30b5, "kana_SA");
    add(0x004bc, 0x30b7, "kana_SHI");
    add(0x004bd, 0x30b9, "kana_SU");
    add(0x004be, 0x30bb, "kana_SE");
    add(0x004bf, 0x30bd, "kana_SO");
    add(0x004c0, 0x30bf, "kana_TA");
    add(0x004c1, 0x30c1, "kana_CHI");
    add(0x004c2, 0x30c4, "kana_TSU");
    add(0x004c3, 0x30c6, "kana_TE");
    add(0x004c4, 0x30c8, "kana_TO");
    add(0x004c5, 0x30ca, "kana_NA");
    add(0x004c6, 0x30cb, "kana_NI");
    add(0x004c7, 0x30cc, "kana_NU");
    add(0x004c8, 0x30cd, "kana_NE");
    add(0x004c9, 0x30ce, "kana_NO");
    add(0x004ca, 0x30cf, "kana_HA");
    add(0x004cb, 0x30d2, "kana_HI");
    add(0x004cc, 0x30d5, "kana_FU");
    add(0x004cd, 0x30d8, "kana_HE");
    add(0x004ce, 0x30db, "kana_HO");
    add(0x004cf, 0x30de, "kana_MA");
    add(0x004d0, 0x30df, "kana_MI");
    add(0x004d1, 0x30e0, "kana_MU");
    add(0x004d2, 0x30e1, "kana_ME");
    add(0x004d3, 0x30e2, "kana_MO");
    add(0x004d4, 0x30e4, "kana_YA");
    add(0x004d5, 0x30e6, "kana_YU");
    add(0x004d6, 0x30e8, "kana_YO");
    add(0x004d7, 0x30e9, "kana_RA");
    add(0x004d8, 0x30ea, "kana_RI");
    add(0x004d9, 0x30eb, "kana_RU");
    add(0x004da, 0x30ec, "kana_RE");
    add(0x004db, 0x30ed, "kana_RO");
    add(0x004dc, 0x30ef, "kana_WA");
    add(0x004dd, 0x30f3, "kana_N");
    add(0x004de, 0x309b, "voicedsound");
    add(0x004df, 0x309c, "semivoicedsound");
    // The Arabic letters map to consecutive code points 0x0621 to 0x063a, then 0x0640 to 0x0652.
    // Each has a single name.
    add(0x005ac, 0x060c, "Arabic_comma");
    add(0x005bb, 0x061b, "Arabic_semicolon");
    add(0x005bf, 0x061f, "Arabic_question_mark");
    add(0x005c1, 0x0621, "Arabic_hamza");
    add(0x005c2, 0x0622, "Arabic_maddaonalef");
    add(0x005c3, 0x0623, "Arabic_hamzaonalef");
    add(0x005c4, 0x0624, "Arabic_hamzaonwaw");
    add(0x005c5, 0x0625, "Arabic_hamzaunderalef");
    add(0x005c6, 0x0626, "Arabic_hamzaonyeh");
    add(0x005c7, 0x0627, "Arabic_alef");
    add(0x005c8, 0x0628, "Arabic_beh");
    add(0x005c9, 0x0629, "Arabic_tehmarbuta");
    add(0x005ca, 0x062a, "Arabic_teh");
    add(0x005cb, 0x062b, "Arabic_theh");
    add(0x005cc, 0x062c, "Arabic_jeem");
    add(0x005cd, 0x062d, "Arabic_hah");
    add(0x005ce, 0x062e, "Arabic_khah");
    add(0x005cf, 0x062f, "Arabic_dal");
    add(0x005d0, 0x0630, "Arabic_thal");
    add(0x005d1, 0x0631, "Arabic_ra");
    add(0x005d2, 0x0632, "Arabic_zain");
    add(0x005d3, 0x0633, "Arabic_seen");
    add(0x005d4, 0x0634, "Arabic_sheen");
    add(0x005d5, 0x0635, "Arabic_sad");
    add(0x005d6, 0x0636, "Arabic_dad");
    add(0x005d7, 0x0637, "Arabic_tah");
    add(0x005d8, 0x0638, "Arabic_zah");
    add(0x005d9, 0x0639, "Arabic_ain");
    add(0x005da, 0x063a, "Arabic_ghain");
    add(0x005e0, 0x0640, "Arabic_tatweel");
    add(0x005e1, 0x0641, "Arabic_feh");
    add(0x005e2, 0x0642, "Arabic_qaf");
    add(0x005e3, 0x0643, "Arabic_kaf");
    add(0x005e4, 0x0644, "Arabic_lam");
    add(0x005e5, 0x0645, "Arabic_meem");
    add(0x005e6, 0x0646, "Arabic_noon");
    add(0x005e7, 0x0647, "Arabic_ha");
    add(0x005e8, 0x0648, "Arabic_waw");
    add(0x005e9, 0x0649, "Arabic_alefmaksura");
    add(0x005ea, 0x064a, "Arabic_yeh");
    add(0x005eb, 0x064b, "Arabic_fathatan");
    add(0x005ec, 0x064c, "Arabic_dammatan");
    add(0x005ed, 0x064d, "Arabic_kasratan");
    add(0x005ee, 0x064e, "Arabic_fatha");
    add(0x005ef, 0x064f, "Arabic_damma");
    add(0x005f0, 0x0650, "Arabic_kasra");
    add(0x005f1, 0x0651, "Arabic_shadda");
    add(0x005f2, 0x0652, "Arabic_sukun");
    // Cyrillic entries are not in code point order; Cyrillic_yu at 0x044e comes before Cyrillic_a
    // at 0x0430. Only the key counts in a HashMap, so reordering these lines changes nothing.
    add(0x006a1, 0x0452, "Serbian_dje");
    add(0x006a2, 0x0453, "Macedonia_gje");
    add(0x006a3, 0x0451, "Cyrillic_io");
    add(0x006a4, 0x0454, "Ukrainian_ie");
    add(0x006a5, 0x0455, "Macedonia_dse");
    add(0x006a6, 0x0456, "Ukrainian_i");
    add(0x006a7, 0x0457, "Ukrainian_yi");
    add(0x006a8, 0x0458, "Cyrillic_je");
    add(0x006a9, 0x0459, "Cyrillic_lje");
    add(0x006aa, 0x045a, "Cyrillic_nje");
    add(0x006ab, 0x045b, "Serbian_tshe");
    add(0x006ac, 0x045c, "Macedonia_kje");
    add(0x006ae, 0x045e, "Byelorussian_shortu");
    add(0x006af, 0x045f, "Cyrillic_dzhe");
    // numerosign sits among the Cyrillic names but is keyed by 0x2116.
    add(0x006b0, 0x2116, "numerosign");
    add(0x006b1, 0x0402, "Serbian_DJE");
    add(0x006b2, 0x0403, "Macedonia_GJE");
    add(0x006b3, 0x0401, "Cyrillic_IO");
    add(0x006b4, 0x0404, "Ukrainian_IE");
    add(0x006b5, 0x0405, "Macedonia_DSE");
    add(0x006b6, 0x0406, "Ukrainian_I");
    add(0x006b7, 0x0407, "Ukrainian_YI");
    add(0x006b8, 0x0408, "Cyrillic_JE");
    add(0x006b9, 0x0409, "Cyrillic_LJE");
    add(0x006ba, 0x040a, "Cyrillic_NJE");
    add(0x006bb, 0x040b, "Serbian_TSHE");
    add(0x006bc, 0x040c, "Macedonia_KJE");
    add(0x006be, 0x040e, "Byelorussian_SHORTU");
    add(0x006bf, 0x040f, "Cyrillic_DZHE");
    add(0x006c0, 0x044e, "Cyrillic_yu");
    add(0x006c1, 0x0430, "Cyrillic_a");
    add(0x006c2, 0x0431, "Cyrillic_be");
    add(0x006c3, 0x0446, "Cyrillic_tse");
    add(0x006c4, 0x0434, "Cyrillic_de");
    add(0x006c5, 0x0435, "Cyrillic_ie");
    add(0x006c6, 0x0444, "Cyrillic_ef");
    add(0x006c7, 0x0433, "Cyrillic_ghe");
    add(0x006c8, 0x0445, "Cyrillic_ha");
    add(0x006c9, 0x0438, "Cyrillic_i");
    add(0x006ca, 0x0439, "Cyrillic_shorti");
    add(0x006cb, 0x043a, "Cyrillic_ka");
    add(0x006cc, 0x043b, "Cyrillic_el");
    add(0x006cd, 0x043c, "Cyrillic_em");
    add(0x006ce, 0x043d, "Cyrillic_en");
    add(0x006cf, 0x043e, "Cyrillic_o");
    add(0x006d0, 0x043f, "Cyrillic_pe");
    add(0x006d1, 0x044f, "Cyrillic_ya");
    add(0x006d2, 0x0440, "Cyrillic_er");
    add(0x006d3, 0x0441, "Cyrillic_es");
    add(0x006d4, 0x0442, "Cyrillic_te");
    add(0x006d5, 0x0443, "Cyrillic_u");
    add(0x006d6, 0x0436, "Cyrillic_zhe");
    add(0x006d7, 0x0432, "Cyrillic_ve");
    add(0x006d8, 0x044c, "Cyrillic_softsign");
    add(0x006d9, 0x044b, "Cyrillic_yeru");
    add(0x006da, 0x0437, "Cyrillic_ze");
    add(0x006db, 0x0448, "Cyrillic_sha");
    add(0x006dc, 0x044d, "Cyrillic_e");
    add(0x006dd, 0x0449, "Cyrillic_shcha");
    add(0x006de, 0x0447, "Cyrillic_che");
    add(0x006df, 0x044a, "Cyrillic_hardsign");
    add(0x006e0, 0x042e, "Cyrillic_YU");
    add(0x006e1, 0x0410, "Cyrillic_A");
    add(0x006e2, 0x0411, "Cyrillic_BE");
    add(0x006e3, 0x0426, "Cyrillic_TSE");
    add(0x006e4, 0x0414, "Cyrillic_DE");
    add(0x006e5, 0x0415, "Cyrillic_IE");
    add(0x006e6, 0x0424, "Cyrillic_EF");
    add(0x006e7, 0x0413, "Cyrillic_GHE");
    add(0x006e8, 0x0425, "Cyrillic_HA");
    add(0x006e9, 0x0418, "Cyrillic_I");
    add(0x006ea, 0x0419, "Cyrillic_SHORTI");
    add(0x006eb, 0x041a, "Cyrillic_KA");
    add(0x006ec, 0x041b, "Cyrillic_EL");
    add(0x006ed, 0x041c, "Cyrillic_EM");
    add(0x006ee, 0x041d, "Cyrillic_EN");
    add(0x006ef, 0x041e, "Cyrillic_O");
    add(0x006f0, 0x041f, "Cyrillic_PE");
    add(0x006f1, 0x042f, "Cyrillic_YA");
    add(0x006f2, 0x0420, "Cyrillic_ER");
    add(0x006f3, 0x0421, "Cyrillic_ES");
    add(0x006f4, 0x0422, "Cyrillic_TE");
    add(0x006f5, 0x0423, "Cyrillic_U");
    add(0x006f6, 0x0416, "Cyrillic_ZHE");
    add(0x006f7, 0x0412, "Cyrillic_VE");
    add(0x006f8, 0x042c, "Cyrillic_SOFTSIGN");
    add(0x006f9, 0x042b, "Cyrillic_YERU");
    add(0x006fa, 0x0417, "Cyrillic_ZE");
    add(0x006fb, 0x0428, "Cyrillic_SHA");
    add(0x006fc, 0x042d, "Cyrillic_E");
    add(0x006fd, 0x0429, "Cyrillic_SHCHA");
    add(0x006fe, 0x0427, "Cyrillic_CHE");
    add(0x006ff, 0x042a, "Cyrillic_HARDSIGN");
    // Spelling decides the split. Greek_IOTAdiaeresis ends with "diaeresis" and splits into
    // {"dead_diaeresis", "Greek_IOTA"}. Greek_UPSILONdieresis and the "accent" names match no
    // suffix, so they return null.
    add(0x007a1, 0x0386, "Greek_ALPHAaccent");
    add(0x007a2, 0x0388, "Greek_EPSILONaccent");
    add(0x007a3, 0x0389, "Greek_ETAaccent");
    add(0x007a4, 0x038a, "Greek_IOTAaccent");
    add(0x007a5, 0x03aa, "Greek_IOTAdiaeresis");
    add(0x007a7, 0x038c, "Greek_OMICRONaccent");
    add(0x007a8, 0x038e, "Greek_UPSILONaccent");
    add(0x007a9, 0x03ab, "Greek_UPSILONdieresis");
    add(0x007ab, 0x038f, "Greek_OMEGAaccent");
    add(0x007ae, 0x0385, "Greek_accentdieresis");
    add(0x007af, 0x2015, "Greek_horizbar");
    add(0x007b1, 0x03ac, "Greek_alphaaccent");
    add(0x007b2, 0x03ad, "Greek_epsilonaccent");
    add(0x007b3, 0x03ae, "Greek_etaaccent");
    add(0x007b4, 0x03af, "Greek_iotaaccent");
    add(0x007b5, 0x03ca, "Greek_iotadieresis");
    add(0x007b6, 0x0390, "Greek_iotaaccentdieresis");
    add(0x007b7, 0x03cc, "Greek_omicronaccent");
    add(0x007b8, 0x03cd, "Greek_upsilonaccent");
    add(0x007b9, 0x03cb, "Greek_upsilondieresis");
    add(0x007ba, 0x03b0, "Greek_upsilonaccentdieresis");
    add(0x007bb, 0x03ce, "Greek_omegaaccent");
    add(0x007c1, 0x0391, "Greek_ALPHA");
    add(0x007c2, 0x0392, "Greek_BETA");
    add(0x007c3, 0x0393, "Greek_GAMMA");
    add(0x007c4, 0x0394, "Greek_DELTA");
    add(0x007c5, 0x0395, "Greek_EPSILON");
    add(0x007c6, 0x0396, "Greek_ZETA");
    add(0x007c7, 0x0397, "Greek_ETA");
    add(0x007c8, 0x0398, "Greek_THETA");
    add(0x007c9, 0x0399, "Greek_IOTA");
    add(0x007ca, 0x039a, "Greek_KAPPA");
    add(0x007cb, 0x039b, "Greek_LAMBDA");
    // Greek_LAMDA repeats 0x039b, so that code point returns "Greek_LAMDA,Greek_LAMBDA".
    add(0x007cb, 0x039b, "Greek_LAMDA");
    add(0x007cc, 0x039c, "Greek_MU");
    add(0x007cd, 0x039d, "Greek_NU");
    add(0x007ce, 0x039e, "Greek_XI");
    add(0x007cf, 0x039f, "Greek_OMICRON");
    add(0x007d0, 0x03a0, "Greek_PI");
    add(0x007d1, 0x03a1, "Greek_RHO");
    add(0x007d2, 0x03a3, "Greek_SIGMA");
    add(0x007d4, 0x03a4, "Greek_TAU");
    add(0x007d5, 0x03a5, "Greek_UPSILON");
    add(0x007d6, 0x03a6, "Greek_PHI");
    add(0x007d7, 0x03a7, "Greek_CHI");
    add(0x007d8, 0x03a8, "Greek_PSI");
    add(0x007d9, 0x03a9, "Greek_OMEGA");
    add(0x007e1, 0x03b1, "Greek_alpha");
    add(0x007e2, 0x03b2, "Greek_beta");
    add(0x007e3, 0x03b3, "Greek_gamma");
    add(0x007e4, 0x03b4, "Greek_delta");
    add(0x007e5, 0x03b5, "Greek_epsilon");
    add(0x007e6, 0x03b6, "Greek_zeta");
    add(0x007e7, 0x03b7, "Greek_eta");
    add(0x007e8, 0x03b8, "Greek_theta");
    add(0x007e9, 0x03b9, "Greek_iota");
    add(0x007ea, 0x03ba, "Greek_kappa");
    add(0x007eb, 0x03bb, "Greek_lambda");
    add(0x007ec, 0x03bc, "Greek_mu");
    add(0x007ed, 0x03bd, "Greek_nu");
    add(0x007ee, 0x03be, "Greek_xi");
    add(0x007ef, 0x03bf, "Greek_omicron");
    add(0x007f0, 0x03c0, "Greek_pi");
    add(0x007f1, 0x03c1, "Greek_rho");
    add(0x007f2, 0x03c3, "Greek_sigma");
    add(0x007f3, 0x03c2, "Greek_finalsmallsigma");
    add(0x007f4, 0x03c4, "Greek_tau");
    add(0x007f5, 0x03c5, "Greek_upsilon");
    add(0x007f6, 0x03c6, "Greek_phi");
    add(0x007f7, 0x03c7, "Greek_chi");
    add(0x007f8, 0x03c8, "Greek_psi");
    add(0x007f9, 0x03c9, "Greek_omega");
    // These technical symbols land between 0x2190 and 0x23b7. function, at 0x0192, is the one
    // exception in the group.
    add(0x008a1, 0x23b7, "leftradical");
    add(0x008a4, 0x2320, "topintegral");
    add(0x008a5, 0x2321, "botintegral");
    add(0x008a7, 0x23a1, "topleftsqbracket");
    add(0x008a8, 0x23a3, "botleftsqbracket");
    add(0x008a9, 0x23a4, "toprightsqbracket");
    add(0x008aa, 0x23a6, "botrightsqbracket");
    add(0x008ab, 0x239b, "topleftparens");
    add(0x008ac, 0x239d, "botleftparens");
    add(0x008ad, 0x239e, "toprightparens");
    add(0x008ae, 0x23a0, "botrightparens");
    add(0x008af, 0x23a8, "leftmiddlecurlybrace");
    add(0x008b0, 0x23ac, "rightmiddlecurlybrace");
    add(0x008bc, 0x2264, "lessthanequal");
    add(0x008bd, 0x2260, "notequal");
    add(0x008be, 0x2265, "greaterthanequal");
    add(0x008bf, 0x222b, "integral");
    add(0x008c0, 0x2234, "therefore");
    add(0x008c1, 0x221d, "variation");
    add(0x008c2, 0x221e, "infinity");
    add(0x008c5, 0x2207, "nabla");
    add(0x008c8, 0x223c, "approximate");
    add(0x008c9, 0x2243, "similarequal");
    add(0x008cd, 0x21d4, "ifonlyif");
    add(0x008ce, 0x21d2, "implies");
    add(0x008cf, 0x2261, "identical");
    add(0x008d6, 0x221a, "radical");
    add(0x008da, 0x2282, "includedin");
    add(0x008db, 0x2283, "includes");
    add(0x008dc, 0x2229, "intersection");
    add(0x008dd, 0x222a, "union");
    add(0x008de, 0x2227, "logicaland");
    add(0x008df, 0x2228, "logicalor");
    add(0x008ef, 0x2202, "partialderivative");
    add(0x008f6, 0x0192, "function");
    add(0x008fb, 0x2190, "leftarrow");
    add(0x008fc, 0x2191, "uparrow");
    add(0x008fd, 0x2192, "rightarrow");
    add(0x008fe, 0x2193, "downarrow");
    // ht, ff, cr, lf, nl and vt map to symbol code points between 0x2409 and 0x2424, not to the
    // control codes themselves. A lookup of 0x09 therefore still returns only "Tab".
    add(0x009e0, 0x25c6, "soliddiamond");
    add(0x009e1, 0x2592, "checkerboard");
    add(0x009e2, 0x2409, "ht");
    add(0x009e3, 0x240c, "ff");
    add(0x009e4, 0x240d, "cr");
    add(0x009e5, 0x240a, "lf");
    add(0x009e8, 0x2424, "nl");
    add(0x009e9, 0x240b, "vt");
    add(0x009ea, 0x2518, "lowrightcorner");
    add(0x009eb, 0x2510, "uprightcorner");
    add(0x009ec, 0x250c, "upleftcorner");
    add(0x009ed, 0x2514, "lowleftcorner");
    add(0x009ee, 0x253c, "crossinglines");
    add(0x009ef, 0x23ba, "horizlinescan1");
    add(0x009f0, 0x23bb, "horizlinescan3");
    add(0x009f1, 0x2500, "horizlinescan5");
    add(0x009f2, 0x23bc, "horizlinescan7");
    add(0x009f3, 0x23bd, "horizlinescan9");
    add(0x009f4, 0x251c, "leftt");
    add(0x009f5, 0x2524, "rightt");
    add(0x009f6, 0x2534, "bott");
    add(0x009f7, 0x252c, "topt");
    add(0x009f8, 0x2502, "vertbar");
    // The named spaces map to 0x2002 through 0x200a. They are separate keys from space at 0x20 and
    // nobreakspace at 0xa0, so each lookup returns one name.
    add(0x00aa1, 0x2003, "emspace");
    add(0x00aa2, 0x2002, "enspace");
    add(0x00aa3, 0x2004, "em3space");
    add(0x00aa4, 0x2005, "em4space");
    add(0x00aa5, 0x2007, "digitspace");
    add(0x00aa6, 0x2008, "punctspace");
    add(0x00aa7, 0x2009, "thinspace");
    add(0x00aa8, 0x200a, "hairspace");
    add(0x00aa9, 0x2014, "emdash");
    add(0x00aaa, 0x2013, "endash");
    add(0x00aae, 0x2026, "ellipsis");
    add(0x00aaf, 0x2025, "doubbaselinedot");
    add(0x00ab0, 0x2153, "onethird");
    add(0x00ab1, 0x2154, "twothirds");
    add(0x00ab2, 0x2155, "onefifth");
    add(0x00ab3, 0x2156, "twofifths");
    add(0x00ab4, 0x2157, "threefifths");
    add(0x00ab5, 0x2158, "fourfifths");
    add(0x00ab6, 0x2159, "onesixth");
    add(0x00ab7, 0x215a, "fivesixths");
    add(0x00ab8, 0x2105, "careof");
    add(0x00abb, 0x2012, "figdash");
    add(0x00ac3, 0x215b, "oneeighth");
    add(0x00ac4, 0x215c, "threeeighths");
    add(0x00ac5, 0x215d, "fiveeighths");
    add(0x00ac6, 0x215e, "seveneighths");
    add(0x00ac9, 0x2122, "trademark");
    add(0x00ad0, 0x2018, "leftsinglequotemark");
    add(0x00ad1, 0x2019, "rightsinglequotemark");
    add(0x00ad2, 0x201c, "leftdoublequotemark");
    add(0x00ad3, 0x201d, "rightdoublequotemark");
    add(0x00ad4, 0x211e, "prescription");
    add(0x00ad6, 0x2032, "minutes");
    add(0x00ad7, 0x2033, "seconds");
    add(0x00ad9, 0x271d, "latincross");
    add(0x00aec, 0x2663, "club");
    add(0x00aed, 0x2666, "diamond");
    add(0x00aee, 0x2665, "heart");
    add(0x00af0, 0x2720, "maltesecross");
    add(0x00af1, 0x2020, "dagger");
    add(0x00af2, 0x2021, "doubledagger");
    add(0x00af3, 0x2713, "checkmark");
    add(0x00af4, 0x2717, "ballotcross");
    add(0x00af5, 0x266f, "musicalsharp");
    add(0x00af6, 0x266d, "musicalflat");
    add(0x00af7, 0x2642, "malesymbol");
    add(0x00af8, 0x2640, "femalesymbol");
    add(0x00af9, 0x260e, "telephone");
    add(0x00afa, 0x2315, "telephonerecorder");
    add(0x00afb, 0x2117, "phonographcopyright");
    add(0x00afc, 0x2038, "caret");
    add(0x00afd, 0x201a, "singlelowquotemark");
    add(0x00afe, 0x201e, "doublelowquotemark");
    add(0x00bc2, 0x22a5, "downtack");
    add(0x00bc4, 0x230a, "downstile");
    add(0x00bca, 0x2218, "jot");
    add(0x00bcc, 0x2395, "quad");
    add(0x00bce, 0x22a4, "uptack");
    add(0x00bcf, 0x25cb, "circle");
    add(0x00bd3, 0x2308, "upstile");
    add(0x00bdc, 0x22a2, "lefttack");
    add(0x00bfc, 0x22a3, "righttack");
    // Hebrew letters with two spellings are added twice, the later spelling first. 0x05d1 returns
    // "hebrew_beth,hebrew_bet", and 0x05ea returns "hebrew_taw,hebrew_taf".
    add(0x00cdf, 0x2017, "hebrew_doublelowline");
    add(0x00ce0, 0x05d0, "hebrew_aleph");
    add(0x00ce1, 0x05d1, "hebrew_bet");
    add(0x00ce1, 0x05d1, "hebrew_beth");
    add(0x00ce2, 0x05d2, "hebrew_gimel");
    add(0x00ce2, 0x05d2, "hebrew_gimmel");
    add(0x00ce3, 0x05d3, "hebrew_dalet");
    add(0x00ce3, 0x05d3, "hebrew_daleth");
    add(0x00ce4, 0x05d4, "hebrew_he");
    add(0x00ce5, 0x05d5, "hebrew_waw");
    add(0x00ce6, 0x05d6, "hebrew_zain");
    add(0x00ce6, 0x05d6, "hebrew_zayin");
    add(0x00ce7, 0x05d7, "hebrew_chet");
    add(0x00ce7, 0x05d7, "hebrew_het");
    add(0x00ce8, 0x05d8, "hebrew_tet");
    add(0x00ce8, 0x05d8, "hebrew_teth");
    add(0x00ce9, 0x05d9, "hebrew_yod");
    add(0x00cea, 0x05da, "hebrew_finalkaph");
    add(0x00ceb, 0x05db, "hebrew_kaph");
    add(0x00cec, 0x05dc, "hebrew_lamed");
    add(0x00ced, 0x05dd, "hebrew_finalmem");
    add(0x00cee, 0x05de, "hebrew_mem");
    add(0x00cef, 0x05df, "hebrew_finalnun");
    add(0x00cf0, 0x05e0, "hebrew_nun");
    add(0x00cf1, 0x05e1, "hebrew_samech");
    add(0x00cf1, 0x05e1, "hebrew_samekh");
    add(0x00cf2, 0x05e2, "hebrew_ayin");
    add(0x00cf3, 0x05e3, "hebrew_finalpe");
    add(0x00cf4, 0x05e4, "hebrew_pe");
    add(0x00cf5, 0x05e5, "hebrew_finalzade");
    add(0x00cf5, 0x05e5, "hebrew_finalzadi");
    add(0x00cf6, 0x05e6, "hebrew_zade");
    add(0x00cf6, 0x05e6, "hebrew_zadi");
    add(0x00cf7, 0x05e7, "hebrew_kuf");
    add(0x00cf7, 0x05e7, "hebrew_qoph");
    add(0x00cf8, 0x05e8, "hebrew_resh");
    add(0x00cf9, 0x05e9, "hebrew_shin");
    add(0x00cfa, 0x05ea, "hebrew_taf");
    add(0x00cfa, 0x05ea, "hebrew_taw");
    // Thai entries run from 0x0e01 to 0x0e59 with gaps. For example, 0x0e3b through 0x0e3e and
    // 0x0e4e to 0x0e4f have no entry and look up as null.
    add(0x00da1, 0x0e01, "Thai_kokai");
    add(0x00da2, 0x0e02, "Thai_khokhai");
    add(0x00da3, 0x0e03, "Thai_khokhuat");
    add(0x00da4, 0x0e04, "Thai_khokhwai");
    add(0x00da5, 0x0e05, "Thai_khokhon");
    add(0x00da6, 0x0e06, "Thai_khorakhang");
    add(0x00da7, 0x0e07, "Thai_ngongu");
    add(0x00da8, 0x0e08, "Thai_chochan");
    add(0x00da9, 0x0e09, "Thai_choching");
    add(0x00daa, 0x0e0a, "Thai_chochang");
    add(0x00dab, 0x0e0b, "Thai_soso");
    add(0x00dac, 0x0e0c, "Thai_chochoe");
    add(0x00dad, 0x0e0d, "Thai_yoying");
    add(0x00dae, 0x0e0e, "Thai_dochada");
    add(0x00daf, 0x0e0f, "Thai_topatak");
    add(0x00db0, 0x0e10, "Thai_thothan");
    add(0x00db1, 0x0e11, "Thai_thonangmontho");
    add(0x00db2, 0x0e12, "Thai_thophuthao");
    add(0x00db3, 0x0e13, "Thai_nonen");
    add(0x00db4, 0x0e14, "Thai_dodek");
    add(0x00db5, 0x0e15, "Thai_totao");
    add(0x00db6, 0x0e16, "Thai_thothung");
    add(0x00db7, 0x0e17, "Thai_thothahan");
    add(0x00db8, 0x0e18, "Thai_thothong");
    add(0x00db9, 0x0e19, "Thai_nonu");
    add(0x00dba, 0x0e1a, "Thai_bobaimai");
    add(0x00dbb, 0x0e1b, "Thai_popla");
    add(0x00dbc, 0x0e1c, "Thai_phophung");
    add(0x00dbd, 0x0e1d, "Thai_fofa");
    add(0x00dbe, 0x0e1e, "Thai_phophan");
    add(0x00dbf, 0x0e1f, "Thai_fofan");
    add(0x00dc0, 0x0e20, "Thai_phosamphao");
    add(0x00dc1, 0x0e21, "Thai_moma");
    add(0x00dc2, 0x0e22, "Thai_yoyak");
    add(0x00dc3, 0x0e23, "Thai_rorua");
    add(0x00dc4, 0x0e24, "Thai_ru");
    add(0x00dc5, 0x0e25, "Thai_loling");
    add(0x00dc6, 0x0e26, "Thai_lu");
    add(0x00dc7, 0x0e27, "Thai_wowaen");
    add(0x00dc8, 0x0e28, "Thai_sosala");
    add(0x00dc9, 0x0e29, "Thai_sorusi");
    add(0x00dca, 0x0e2a, "Thai_sosua");
    add(0x00dcb, 0x0e2b, "Thai_hohip");
    add(0x00dcc, 0x0e2c, "Thai_lochula");
    add(0x00dcd, 0x0e2d, "Thai_oang");
    add(0x00dce, 0x0e2e, "Thai_honokhuk");
    add(0x00dcf, 0x0e2f, "Thai_paiyannoi");
    add(0x00dd0, 0x0e30, "Thai_saraa");
    add(0x00dd1, 0x0e31, "Thai_maihanakat");
    add(0x00dd2, 0x0e32, "Thai_saraaa");
    add(0x00dd3, 0x0e33, "Thai_saraam");
    add(0x00dd4, 0x0e34, "Thai_sarai");
    add(0x00dd5, 0x0e35, "Thai_saraii");
    add(0x00dd6, 0x0e36, "Thai_saraue");
    add(0x00dd7, 0x0e37, "Thai_sarauee");
    add(0x00dd8, 0x0e38, "Thai_sarau");
    add(0x00dd9, 0x0e39, "Thai_sarauu");
    add(0x00dda, 0x0e3a, "Thai_phinthu");
    add(0x00ddf, 0x0e3f, "Thai_baht");
    add(0x00de0, 0x0e40, "Thai_sarae");
    add(0x00de1, 0x0e41, "Thai_saraae");
    add(0x00de2, 0x0e42, "Thai_sarao");
    add(0x00de3, 0x0e43, "Thai_saraaimaimuan");
    add(0x00de4, 0x0e44, "Thai_saraaimaimalai");
    add(0x00de5, 0x0e45, "Thai_lakkhangyao");
    add(0x00de6, 0x0e46, "Thai_maiyamok");
    add(0x00de7, 0x0e47, "Thai_maitaikhu");
    add(0x00de8, 0x0e48, "Thai_maiek");
    add(0x00de9, 0x0e49, "Thai_maitho");
    add(0x00dea, 0x0e4a, "Thai_maitri");
    add(0x00deb, 0x0e4b, "Thai_maichattawa");
    add(0x00dec, 0x0e4c, "Thai_thanthakhat");
    add(0x00ded, 0x0e4d, "Thai_nikhahit");
    add(0x00df0, 0x0e50, "Thai_leksun");
    add(0x00df1, 0x0e51, "Thai_leknung");
    add(0x00df2, 0x0e52, "Thai_leksong");
    add(0x00df3, 0x0e53, "Thai_leksam");
    add(0x00df4, 0x0e54, "Thai_leksi");
    add(0x00df5, 0x0e55, "Thai_lekha");
    add(0x00df6, 0x0e56, "Thai_lekhok");
    add(0x00df7, 0x0e57, "Thai_lekchet");
    add(0x00df8, 0x0e58, "Thai_lekpaet");
    add(0x00df9, 0x0e59, "Thai_lekkao");
    add(0x013bc, 0x0152, "OE");
    add(0x013bd, 0x0153, "oe");
    // Ydiaeresis ends with the diaeresis suffix, so splitToUseADeadKey turns it into
    // {"dead_diaeresis", "Y"}.
    add(0x013be, 0x0178, "Ydiaeresis");
    add(0x020ac, 0x20ac, "EuroSign");
    // These two entries sit outside the Cyrillic block, which the HashMap does not care about.
    // Neither code point is listed elsewhere, so each returns a single name.
    add(0x006ad, 0x0491, "Ukrainian_ghe_with_upturn");
    add(0x006bd, 0x0490, "Ukrainian_GHE_WITH_UPTURN");
  }

  // Several keysyms can share a code point; their names are joined with commas.
  private void add(int keySymCode, int unicode, String name) {
    // get returns null the first time a code point is added. existingName is non-null only when an
    // earlier add used the same code point.
    var existingName = unicodeToKeySymMap.get(unicode);
    // The new name goes in front, so the most recent add comes first. A third add for the same
    // code point would produce "c,b,a".
    if (existingName != null) name += "," + existingName;
    // put replaces the earlier value with the joined string, so the map keeps exactly one entry
    // per code point however many names share it.
    unicodeToKeySymMap.put(unicode, name);
  }

  /**
   * Returns the stored value unchanged: one name, a comma-joined list, or null when the code point
   * has no entry. For example, 0x41 gives "A", 0x27 gives "quoteright,apostrophe" and 0x0d gives
   * null. A char argument widens to its own code value.
   */
  public String getKeySymNamesFor(int unicode) {
    return unicodeToKeySymMap.get(unicode);
  }

  /**
   * Pairs the standalone keysym name of an accent with the suffix that marks letters carrying that
   * accent. The same suffix, with "dead_" prepended, names the dead keysym.
   */
  static class DeadKeyConfig {
    /**
     * Matched against the whole keysym name to spot the bare accent. It can differ from deadKey,
     * as with asciicircum versus circumflex or degree versus abovering.
     */
    String singleKey;
    /**
     * Tested as a suffix of keysym names, and used as the stem of the dead keysym name that split
     * and splitToUseADeadKey return.
     */
    String deadKey;

    public DeadKeyConfig(String keysym, String deadKeySym) {
      this.singleKey = keysym;
      this.deadKey = deadKeySym;
    }

    /**
     * Requires that keySymName ends with deadKey and is longer than it; splitToUseADeadKey checks
     * this before calling. The substring drops exactly deadKey.length() characters from the end,
     * so "Eacute" with "acute" gives {"dead_acute", "E"}. A name shorter than deadKey would give a
     * negative end index and throw StringIndexOutOfBoundsException.
     */
    public String[] split(String keySymName) {
      return new String[]{"dead_" + deadKey, keySymName.substring(0, keySymName.length() - deadKey.length())};
    }

  }

  /**
   * Tried in array order, and the first match wins. Any entry whose suffix ends with another
   * entry's suffix must therefore come first. A suffix absent from this array, such as ogonek, can
   * never be split.
   */
  private static final DeadKeyConfig[] deadKeys = {
      new DeadKeyConfig("grave", "grave"),
      // Before "acute", which ends it, so "Odoubleacute" splits as dead_doubleacute and "O".
      new DeadKeyConfig("doubleacute", "doubleacute"),
      new DeadKeyConfig("acute", "acute"),
      new DeadKeyConfig("asciicircum", "circumflex"),
      new DeadKeyConfig("asciitilde", "tilde"),
      new DeadKeyConfig("macron", "macron"),
      new DeadKeyConfig("breve", "breve"),
      new DeadKeyConfig("abovedot", "abovedot"),
      new DeadKeyConfig("diaeresis", "diaeresis"),
      new DeadKeyConfig("degree", "abovering"),
      new DeadKeyConfig("caron", "caron"),
      new DeadKeyConfig("cedilla", "cedilla"),
  };

  /**
   * Prints "[dead_circumflex, i]". "icircumflex" fails the grave, doubleacute and acute entries,
   * then matches the suffix "circumflex" of the asciicircum entry, leaving "i".
   */
  public static void main(String[] args) {
    System.out.println(Arrays.toString(INSTANCE.splitToUseADeadKey("icircumflex")));
  }

  /**
   * Returns {dead key, base name} for an accented name, {dead key, same dead key} for a bare
   * accent name, or null when neither applies, as for "a", "Aring" or "Aogonek". A null argument
   * throws NullPointerException at the first equals call.
   */
  public String[] splitToUseADeadKey(String keySymName) {
    for (var config : deadKeys) {
      // A standalone accent name such as "doubleacute" stops here, before a later suffix such as
      // "acute" can split it, and gets its own dead key in the loop below.
      if (keySymName.equals(config.singleKey)) break;
      // The length test stops a name that equals a suffix from splitting into an empty base.
      // "circumflex" is not asciicircum's singleKey and has the same length as the suffix, so it
      // fails here. No singleKey matches it later either, so it returns null rather than
      // {"dead_circumflex", ""}.
      if (keySymName.length() > config.deadKey.length() && keySymName.endsWith(config.deadKey)) {
        return config.split(keySymName);
      }
    }
    // Reached when no suffix matched or the name is a standalone accent. A name equal to a
    // dead-key suffix, such as "acute", lands here and gets the dead key twice.
    for (var config : deadKeys) {
      // Searches again from the start because the first loop does not keep the index where it
      // broke off. "degree" reaches this point and returns {"dead_abovering", "dead_abovering"}.
      if (keySymName.equals(config.singleKey)) {
        return new String[]{"dead_" + config.deadKey, "dead_" + config.deadKey};
      }
    }
    // Reached only when no suffix matched and the name is not any entry's singleKey. Callers that
    // index into the result must check for null first.
    return null;
  }
}
