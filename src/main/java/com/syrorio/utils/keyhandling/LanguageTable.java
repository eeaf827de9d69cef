/*
 * Maps a hexadecimal language identifier string to a Language object built from hard-coded text: a
 * language name, a region text, the identifier itself and a hyphenated tag. The single static
 * lookup first makes sure the input begins with "0x", then tests it against one known four-digit
 * identifier after another, ignoring letter case. It returns a newly built Language for the first
 * match, or null when nothing matches. Entries come in two shapes: region-specific ones, such as
 * "French" in "Belgium" with tag "fr-BE", and language-only ones, whose region argument is a
 * single space and whose tag is short, such as "fr". Nothing is stored between calls, so calls may
 * come in any order.
 */
package com.syrorio.utils.keyhandling;

/**
 * Has no fields, so no instance is needed. All work happens in the static lookup below, and its
 * only input is the identifier string it is given.
 */
public class LanguageTable {

    /**
     * Returns the Language whose identifier text equals the argument once a "0x" prefix is
     * ensured, comparing without regard to letter case, or null if no entry matches. Matching is
     * purely textual and the string is never parsed as a number. So "0x409", "0x0409 " with a
     * trailing space, or " 0x0409" with a leading one all match nothing, while "0x0409" does. A
     * null argument fails at the prefix check with a NullPointerException. Each successful call
     * constructs a new object, so two lookups of the same identifier compare unequal with ==.
     */
    public static Language getLanguageByID(String languageID) {
        // Adds the prefix only when it is missing, so both "0c0a" and "0x0c0a" reach the same
        // entry. This test is case-sensitive, while the later comparisons are not. "0X0C0A" fails
        // this check, becomes "0x0X0C0A" and then matches no literal, so the call returns null. An
        // empty argument becomes just "0x" and likewise falls through to null.
        if(!languageID.startsWith("0x"))
            languageID = "0x" + languageID;

        // From here on, each block compares the normalized text with one literal using
        // equalsIgnoreCase, so hex letters may come in either case. "0x7C28" matches this block,
        // and the returned object carries the table's lower-case "0x7c28", not the caller's
        // spelling. A region argument of one space marks a language-only entry. It is neither
        // empty nor null, so a caller's isEmpty() test returns false and only trim().isEmpty()
        // detects it.
        if(languageID.equalsIgnoreCase("0x7c28")) {
            return new Language("Tajik (Cyrillic)"," ","0x7c28","tg-Cyrl");
        }

        // The blocks are neither numerically nor alphabetically sorted. The checks run top to
        // bottom and each one returns at once, so the first block whose literal equals the input
        // decides the result. A new entry can go anywhere before the final return null, as long as
        // its identifier is not already listed; a second block with the same literal further down
        // would never be reached.
        if(languageID.equalsIgnoreCase("0x0820")) {
            return new Language("Urdu","India","0x0820","ur-IN");
        }

        if(languageID.equalsIgnoreCase("0x080c")) {
            return new Language("French","Belgium","0x080c","fr-BE");
        }

        // Spanish appears under many identifiers, one per region. The base name is the same in all
        // of them, and only the second argument (here "Mexico") and the tag region ("MX") tell
        // them apart. Code that groups results by the first argument will collect all of these
        // under one key.
        if(languageID.equalsIgnoreCase("0x080a")) {
            return new Language("Spanish","Mexico","0x080a","es-MX");
        }

        // The tag in each region-specific entry is the language part of the matching language-only
        // entry plus a region part: "en-IE" here and "en" at 0x0009. A caller can recover the
        // short form by taking the text before the first "-". Some entries break that simple
        // shape, such as "ca-ES-valencia" and "es-ES_tradnl"; see those blocks.
        if(languageID.equalsIgnoreCase("0x1809")) {
            return new Language("English","Ireland","0x1809","en-IE");
        }

        if(languageID.equalsIgnoreCase("0x1801")) {
            return new Language("Arabic","Morocco","0x1801","ar-MA");
        }

        if(languageID.equalsIgnoreCase("0x0832")) {
            return new Language("Setswana","Botswana","0x0832","tn-BW");
        }

        if(languageID.equalsIgnoreCase("0x081d")) {
            return new Language("Swedish","Finland","0x081d","sv-FI");
        }

        // Six identifiers share the name "Serbian (Latin)": this one, 0x081a, 0x181a, 0x701a,
        // 0x2c1a and 0x241a. They differ in region text and tag, from plain "sr" here to
        // "sr-Latn-RS". The name alone therefore does not pick out one entry, and code needing one
        // row per key has to key on the identifier or the tag.
        if(languageID.equalsIgnoreCase("0x7c1a")) {
            return new Language("Serbian (Latin)"," ","0x7c1a","sr");
        }

        // The region text here is a long description with parentheses rather than a short country
        // name. It is returned exactly as written, so display code should not assume region
        // strings are short or free of punctuation.
        if(languageID.equalsIgnoreCase("0x081a")) {
            return new Language("Serbian (Latin)","Serbia and Montenegro (Former)","0x081a","sr-Latn-CS");
        }

        if(languageID.equalsIgnoreCase("0x083b")) {
            return new Language("Sami (Northern)","Sweden","0x083b","se-SE");
        }

        // Punjabi has two language-only entries: this one with tag "pa-Arab" and 0x0046 with tag
        // "pa". Both have the same name and a blank region, so they are told apart only by
        // identifier and tag. A lookup by name must decide which of the two it wants.
        if(languageID.equalsIgnoreCase("0x7c46")) {
            return new Language("Punjabi"," ","0x7c46","pa-Arab");
        }

        if(languageID.equalsIgnoreCase("0x0846")) {
            return new Language("Punjabi","Islamic Republic of Pakistan","0x0846","pa-Arab-PK");
        }

        if(languageID.equalsIgnoreCase("0x0845")) {
            return new Language("Bangla","Bangladesh","0x0845","bn-BD");
        }

        if(languageID.equalsIgnoreCase("0x7c43")) {
            return new Language("Uzbek (Latin)"," ","0x7c43","uz-Latn");
        }

        if(languageID.equalsIgnoreCase("0x0849")) {
            return new Language("Tamil","Sri Lanka","0x0849","ta-LK");
        }

        if(languageID.equalsIgnoreCase("0x0843")) {
            return new Language("Uzbek (Cyrillic)","Uzbekistan","0x0843","uz-Cyrl-UZ");
        }

        // This language-only entry gives Lower Sorbian the tag "dsb". The 0x002e entry, by
        // contrast, is named "Upper Sorbian" and carries the text "dsb or hsb" as its tag. Any
        // code that splits tags on "-" or hands them to a tag parser has to allow for that
        // multi-word value.
        if(languageID.equalsIgnoreCase("0x7c2e")) {
            return new Language("Lower Sorbian"," ","0x7c2e","dsb");
        }

        if(languageID.equalsIgnoreCase("0x082e")) {
            return new Language("Lower Sorbian","Germany","0x082e","dsb-DE");
        }

        if(languageID.equalsIgnoreCase("0x082c")) {
            return new Language("Azerbaijani (Cyrillic)","Azerbaijan","0x082c","az-Cyrl-AZ");
        }

        if(languageID.equalsIgnoreCase("0x181a")) {
            return new Language("Serbian (Latin)","Bosnia and Herzegovina","0x181a","sr-Latn-BA");
        }

        if(languageID.equalsIgnoreCase("0x7c59")) {
            return new Language("Sindhi"," ","0x7c59","sd-Arab");
        }

        if(languageID.equalsIgnoreCase("0x0859")) {
            return new Language("Sindhi","Islamic Republic of Pakistan","0x0859","sd-Arab-PK");
        }

        // Mongolian in traditional script has three entries: language-only at this identifier with
        // tag "mn-Mong", and region-specific at 0x0850 and 0x0c50 for the two regions. The
        // Cyrillic-script Mongolian rows at 0x0050, 0x0450 and 0x7850 use a different first
        // argument.
        if(languageID.equalsIgnoreCase("0x7c50")) {
            return new Language("Mongolian (Traditional Mongolian)"," ","0x7c50","mn-Mong");
        }

        if(languageID.equalsIgnoreCase("0x0850")) {
            return new Language("Mongolian (Traditional Mongolian)","People's Republic of China","0x0850","mn-Mong-CN");
        }

        if(languageID.equalsIgnoreCase("0x180c")) {
            return new Language("French","Principality of Monaco","0x180c","fr-MC");
        }

        if(languageID.equalsIgnoreCase("0x083e")) {
            return new Language("Malay","Brunei Darussalam","0x083e","ms-BN");
        }

        if(languageID.equalsIgnoreCase("0x083c")) {
            return new Language("Irish","Ireland","0x083c","ga-IE");
        }

        if(languageID.equalsIgnoreCase("0x180a")) {
            return new Language("Spanish","Panama","0x180a","es-PA");
        }

        // Lule Sami appears three times: language-only here with tag "smj", then 0x143b for Sweden
        // and 0x103b for Norway. The region rows share the language part "smj" of their tags with
        // this one.
        if(languageID.equalsIgnoreCase("0x7c3b")) {
            return new Language("Sami (Lule)"," ","0x7c3b","smj");
        }

        // Worked example: getLanguageByID("809") becomes "0x809". That text has one digit fewer
        // than the literal "0x0809", so every comparison fails and null comes back. Callers
        // holding a numeric value must format it with four lower- or upper-case hex digits, for
        // example String.format("%04x", 0x809), before calling.
        if(languageID.equalsIgnoreCase("0x0809")) {
            return new Language("English","United Kingdom","0x0809","en-GB");
        }

        // Traditional Chinese has a language-only row here with tag "zh-Hant", plus region rows at
        // 0x0c04, 0x1404 and 0x0404. Simplified Chinese splits its language-only form over two
        // identifiers: 0x0004 with tag "zh-Hans" and 0x7804 with tag "zh".
        if(languageID.equalsIgnoreCase("0x7c04")) {
            return new Language("Chinese (Traditional)"," ","0x7c04","zh-Hant");
        }

        if(languageID.equalsIgnoreCase("0x500a")) {
            return new Language("Spanish","Puerto Rico","0x500a","es-PR");
        }

        // This tag has three hyphen-separated parts, and the third, "valencia", is a variant. In
        // entries such as "uz-Cyrl-UZ" the third part is a region code instead. Code that reads
        // the third part of a tag gets different kinds of values depending on the entry.
        if(languageID.equalsIgnoreCase("0x0803")) {
            return new Language("Valencian","Spain","0x0803","ca-ES-valencia");
        }

        if(languageID.equalsIgnoreCase("0x0801")) {
            return new Language("Arabic","Iraq","0x0801","ar-IQ");
        }

        if(languageID.equalsIgnoreCase("0x742c")) {
            return new Language("Azerbaijani (Cyrillic)"," ","0x742c","az-Cyrl");
        }

        if(languageID.equalsIgnoreCase("0x0807")) {
            return new Language("German","Switzerland","0x0807","de-CH");
        }

        if(languageID.equalsIgnoreCase("0x0804")) {
            return new Language("Chinese (Simplified)","People's Republic of China","0x0804","zh-CN");
        }

        if(languageID.equalsIgnoreCase("0x6c1a")) {
            return new Language("Serbian (Cyrillic)"," ","0x6c1a","sr-Cyrl");
        }

        if(languageID.equalsIgnoreCase("0x0819")) {
            return new Language("Russian","Moldova","0x0819","ru-MD");
        }

        if(languageID.equalsIgnoreCase("0x0813")) {
            return new Language("Dutch","Belgium","0x0813","nl-BE");
        }

        // The language-only Bokmal row here uses tag "nb", while 0x0014 further down has the same
        // name and a blank region but tag "no". Both exist side by side, so mapping from tag back
        // to identifier is not one-to-one for this language. The name text is plain ASCII, without
        // an accented letter.
        if(languageID.equalsIgnoreCase("0x7c14")) {
            return new Language("Norwegian (Bokmal)"," ","0x7c14","nb");
        }

        if(languageID.equalsIgnoreCase("0x0814")) {
            return new Language("Norwegian (Nynorsk)","Norway","0x0814","nn-NO");
        }

        if(languageID.equalsIgnoreCase("0x743b")) {
            return new Language("Sami (Skolt)"," ","0x743b","sms");
        }

        if(languageID.equalsIgnoreCase("0x0818")) {
            return new Language("Romanian","Moldova","0x0818","ro-MD");
        }

        if(languageID.equalsIgnoreCase("0x0816")) {
            return new Language("Portuguese","Portugal","0x0816","pt-PT");
        }

        if(languageID.equalsIgnoreCase("0x0810")) {
            return new Language("Italian","Switzerland","0x0810","it-CH");
        }

        if(languageID.equalsIgnoreCase("0x041c")) {
            return new Language("Albanian","Albania","0x041c","sq-AL");
        }

        if(languageID.equalsIgnoreCase("0x380a")) {
            return new Language("Spanish","Uruguay","0x380a","es-UY");
        }

        if(languageID.equalsIgnoreCase("0x041d")) {
            return new Language("Swedish","Sweden","0x041d","sv-SE");
        }

        if(languageID.equalsIgnoreCase("0x041a")) {
            return new Language("Croatian","Croatia","0x041a","hr-HR");
        }

        if(languageID.equalsIgnoreCase("0x041b")) {
            return new Language("Slovak","Slovakia","0x041b","sk-SK");
        }

        // Tajik has three rows: 0x7c28 with tag "tg-Cyrl", 0x0028 with "tg", and this
        // region-specific one with "tg-Cyrl-TJ". Only the tags and identifiers differ between the
        // two language-only forms.
        if(languageID.equalsIgnoreCase("0x0428")) {
            return new Language("Tajik (Cyrillic)","Tajikistan","0x0428","tg-Cyrl-TJ");
        }

        if(languageID.equalsIgnoreCase("0x0429")) {
            return new Language("Persian","Iran","0x0429","fa-IR");
        }

        if(languageID.equalsIgnoreCase("0x0426")) {
            return new Language("Latvian","Latvia","0x0426","lv-LV");
        }

        if(languageID.equalsIgnoreCase("0x0427")) {
            return new Language("Lithuanian","Lithuania","0x0427","lt-LT");
        }

        if(languageID.equalsIgnoreCase("0x0420")) {
            return new Language("Urdu","Islamic Republic of Pakistan","0x0420","ur-PK");
        }

        if(languageID.equalsIgnoreCase("0x0421")) {
            return new Language("Indonesian","Indonesia","0x0421","id-ID");
        }

        if(languageID.equalsIgnoreCase("0x0424")) {
            return new Language("Slovenian","Slovenia","0x0424","sl-SI");
        }

        if(languageID.equalsIgnoreCase("0x0425")) {
            return new Language("Estonian","Estonia","0x0425","et-EE");
        }

        if(languageID.equalsIgnoreCase("0x0422")) {
            return new Language("Ukrainian","Ukraine","0x0422","uk-UA");
        }

        if(languageID.equalsIgnoreCase("0x0423")) {
            return new Language("Belarusian","Belarus","0x0423","be-BY");
        }

        if(languageID.equalsIgnoreCase("0x040f")) {
            return new Language("Icelandic","Iceland","0x040f","is-IS");
        }

        if(languageID.equalsIgnoreCase("0x040d")) {
            return new Language("Hebrew","Israel","0x040d","he-IL");
        }

        if(languageID.equalsIgnoreCase("0x040e")) {
            return new Language("Hungarian","Hungary","0x040e","hu-HU");
        }

        if(languageID.equalsIgnoreCase("0x042a")) {
            return new Language("Vietnamese","Vietnam","0x042a","vi-VN");
        }

        if(languageID.equalsIgnoreCase("0x042d")) {
            return new Language("Basque","Spain","0x042d","eu-ES");
        }

        if(languageID.equalsIgnoreCase("0x0c04")) {
            return new Language("Chinese (Traditional)","Hong Kong S.A.R.","0x0c04","zh-HK");
        }

        if(languageID.equalsIgnoreCase("0x042e")) {
            return new Language("Upper Sorbian","Germany","0x042e","hsb-DE");
        }

        if(languageID.equalsIgnoreCase("0x0c01")) {
            return new Language("Arabic","Egypt","0x0c01","ar-EG");
        }

        if(languageID.equalsIgnoreCase("0x042b")) {
            return new Language("Armenian","Armenia","0x042b","hy-AM");
        }

        if(languageID.equalsIgnoreCase("0x042c")) {
            return new Language("Azerbaijani (Latin)","Azerbaijan","0x042c","az-Latn-AZ");
        }

        if(languageID.equalsIgnoreCase("0x1407")) {
            return new Language("German","Liechtenstein","0x1407","de-LI");
        }

        if(languageID.equalsIgnoreCase("0x0439")) {
            return new Language("Hindi","India","0x0439","hi-IN");
        }

        if(languageID.equalsIgnoreCase("0x0437")) {
            return new Language("Georgian","Georgia","0x0437","ka-GE");
        }

        if(languageID.equalsIgnoreCase("0x0438")) {
            return new Language("Faroese","Faroe Islands","0x0438","fo-FO");
        }

        if(languageID.equalsIgnoreCase("0x1409")) {
            return new Language("English","New Zealand","0x1409","en-NZ");
        }

        if(languageID.equalsIgnoreCase("0x0431")) {
            return new Language("Tsonga","South Africa","0x0431","ts-ZA");
        }

        if(languageID.equalsIgnoreCase("0x0432")) {
            return new Language("Setswana","South Africa","0x0432","tn-ZA");
        }

        if(languageID.equalsIgnoreCase("0x0430")) {
            return new Language("Sotho","South Africa","0x0430","st-ZA");
        }

        if(languageID.equalsIgnoreCase("0x0435")) {
            return new Language("Zulu","South Africa","0x0435","zu-ZA");
        }

        if(languageID.equalsIgnoreCase("0x0436")) {
            return new Language("Afrikaans","South Africa","0x0436","af-ZA");
        }

        if(languageID.equalsIgnoreCase("0x1404")) {
            return new Language("Chinese (Traditional)","Macao S.A.R.","0x1404","zh-MO");
        }

        if(languageID.equalsIgnoreCase("0x1401")) {
            return new Language("Arabic","Algeria","0x1401","ar-DZ");
        }

        if(languageID.equalsIgnoreCase("0x0433")) {
            return new Language("Venda","South Africa","0x0433","ve-ZA");
        }

        if(languageID.equalsIgnoreCase("0x0434")) {
            return new Language("Xhosa","South Africa","0x0434","xh-ZA");
        }

        if(languageID.equalsIgnoreCase("0x041e")) {
            return new Language("Thai","Thailand","0x041e","th-TH");
        }

        if(languageID.equalsIgnoreCase("0x380c")) {
            return new Language("French","Morocco","0x380c","fr-MA");
        }

        if(languageID.equalsIgnoreCase("0x041f")) {
            return new Language("Turkish","Turkey","0x041f","tr-TR");
        }

        if(languageID.equalsIgnoreCase("0x043a")) {
            return new Language("Maltese","Malta","0x043a","mt-MT");
        }

        if(languageID.equalsIgnoreCase("0x043b")) {
            return new Language("Sami (Northern)","Norway","0x043b","se-NO");
        }

        if(languageID.equalsIgnoreCase("0x140c")) {
            return new Language("French","Luxembourg","0x140c","fr-LU");
        }

        if(languageID.equalsIgnoreCase("0x043e")) {
            return new Language("Malay","Malaysia","0x043e","ms-MY");
        }

        if(languageID.equalsIgnoreCase("0x043f")) {
            return new Language("Kazakh","Kazakhstan","0x043f","kk-KZ");
        }

        if(languageID.equalsIgnoreCase("0x140a")) {
            return new Language("Spanish","Costa Rica","0x140a","es-CR");
        }

        if(languageID.equalsIgnoreCase("0x4809")) {
            return new Language("English","Singapore","0x4809","en-SG");
        }

        if(languageID.equalsIgnoreCase("0x0448")) {
            return new Language("Odia","India","0x0448","or-IN");
        }

        if(languageID.equalsIgnoreCase("0x0449")) {
            return new Language("Tamil","India","0x0449","ta-IN");
        }

        if(languageID.equalsIgnoreCase("0x0442")) {
            return new Language("Turkmen","Turkmenistan","0x0442","tk-TM");
        }

        if(languageID.equalsIgnoreCase("0x0443")) {
            return new Language("Uzbek (Latin)","Uzbekistan","0x0443","uz-Latn-UZ");
        }

        if(languageID.equalsIgnoreCase("0x0440")) {
            return new Language("Kyrgyz","Kyrgyzstan","0x0440","ky-KG");
        }

        if(languageID.equalsIgnoreCase("0x0441")) {
            return new Language("Kiswahili","Kenya","0x0441","sw-KE");
        }

        if(languageID.equalsIgnoreCase("0x0446")) {
            return new Language("Punjabi","India","0x0446","pa-IN");
        }

        if(languageID.equalsIgnoreCase("0x0447")) {
            return new Language("Gujarati","India","0x0447","gu-IN");
        }

        if(languageID.equalsIgnoreCase("0x0444")) {
            return new Language("Tatar","Russia","0x0444","tt-RU");
        }

        if(languageID.equalsIgnoreCase("0x0445")) {
            return new Language("Bangla","India","0x0445","bn-IN");
        }

        if(languageID.equalsIgnoreCase("0x0c07")) {
            return new Language("German","Austria","0x0c07","de-AT");
        }

        // The region argument is a long descriptive phrase with parentheses. Like every value
        // here, it goes into the Language object unchanged, so any length or format limits in
        // display code must allow for it.
        if(languageID.equalsIgnoreCase("0x042f")) {
            return new Language("Macedonian","Macedonia (Former Yugoslav Republic of Macedonia)","0x042f","mk-MK");
        }

        if(languageID.equalsIgnoreCase("0x0c09")) {
            return new Language("English","Australia","0x0c09","en-AU");
        }

        if(languageID.equalsIgnoreCase("0x044b")) {
            return new Language("Kannada","India","0x044b","kn-IN");
        }

        if(languageID.equalsIgnoreCase("0x141a")) {
            return new Language("Bosnian (Latin)","Bosnia and Herzegovina","0x141a","bs-Latn-BA");
        }

        if(languageID.equalsIgnoreCase("0x044c")) {
            return new Language("Malayalam","India","0x044c","ml-IN");
        }

        if(languageID.equalsIgnoreCase("0x480a")) {
            return new Language("Spanish","Honduras","0x480a","es-HN");
        }

        if(languageID.equalsIgnoreCase("0x044a")) {
            return new Language("Telugu","India","0x044a","te-IN");
        }

        if(languageID.equalsIgnoreCase("0x044f")) {
            return new Language("Sanskrit","India","0x044f","sa-IN");
        }

        if(languageID.equalsIgnoreCase("0x044d")) {
            return new Language("Assamese","India","0x044d","as-IN");
        }

        if(languageID.equalsIgnoreCase("0x044e")) {
            return new Language("Marathi","India","0x044e","mr-IN");
        }

        if(languageID.equalsIgnoreCase("0x0453")) {
            return new Language("Khmer","Cambodia","0x0453","km-KH");
        }

        if(languageID.equalsIgnoreCase("0x0454")) {
            return new Language("Lao","Lao P.D.R.","0x0454","lo-LA");
        }

        if(languageID.equalsIgnoreCase("0x0451")) {
            return new Language("Tibetan","People's Republic of China","0x0451","bo-CN");
        }

        if(languageID.equalsIgnoreCase("0x0452")) {
            return new Language("Welsh","United Kingdom","0x0452","cy-GB");
        }

        if(languageID.equalsIgnoreCase("0x0c0c")) {
            return new Language("French","Canada","0x0c0c","fr-CA");
        }

        if(languageID.equalsIgnoreCase("0x0457")) {
            return new Language("Konkani","India","0x0457","kok-IN");
        }

        if(languageID.equalsIgnoreCase("0x0455")) {
            return new Language("Burmese","Myanmar","0x0455","my-MM");
        }

        if(languageID.equalsIgnoreCase("0x0c0a")) {
            return new Language("Spanish","Spain","0x0c0a","es-ES");
        }

        if(languageID.equalsIgnoreCase("0x0456")) {
            return new Language("Galician","Spain","0x0456","gl-ES");
        }

        if(languageID.equalsIgnoreCase("0x0450")) {
            return new Language("Mongolian (Cyrillic)","Mongolia","0x0450","mn-MN");
        }

        if(languageID.equalsIgnoreCase("0x085d")) {
            return new Language("Inuktitut (Latin)","Canada","0x085d","iu-Latn-CA");
        }

        if(languageID.equalsIgnoreCase("0x7c68")) {
            return new Language("Hausa (Latin)"," ","0x7c68","ha-Latn");
        }

        if(languageID.equalsIgnoreCase("0x7c67")) {
            return new Language("Fulah"," ","0x7c67","ff-Latn");
        }

        if(languageID.equalsIgnoreCase("0x0867")) {
            return new Language("Fulah","Senegal","0x0867","ff-Latn-SN");
        }

        if(languageID.equalsIgnoreCase("0x2809")) {
            return new Language("English","Belize","0x2809","en-BZ");
        }

        if(languageID.equalsIgnoreCase("0x0861")) {
            return new Language("Nepali","India","0x0861","ne-IN");
        }

        if(languageID.equalsIgnoreCase("0x2801")) {
            return new Language("Arabic","Syria","0x2801","ar-SY");
        }

        // The pseudo-locale rows put a sentence describing their use into the region argument
        // rather than a place name. Their tags start with "qps-" and have no region part. Code
        // that treats the second argument as a country will show this sentence.
        if(languageID.equalsIgnoreCase("0x0501")) {
            return new Language("Pseudo Language","Pseudo locale used for localization testing","0x0501","qps-ploc");
        }

        if(languageID.equalsIgnoreCase("0x183b")) {
            return new Language("Sami (Southern)","Norway","0x183b","sma-NO");
        }

        if(languageID.equalsIgnoreCase("0x280a")) {
            return new Language("Spanish","Peru","0x280a","es-PE");
        }

        if(languageID.equalsIgnoreCase("0x086b")) {
            return new Language("Quechua","Ecuador","0x086b","quz-EC");
        }

        if(languageID.equalsIgnoreCase("0x701a")) {
            return new Language("Serbian (Latin)"," ","0x701a","sr-Latn");
        }

        if(languageID.equalsIgnoreCase("0x0873")) {
            return new Language("Tigrinya","Eritrea","0x0873","ti-ER");
        }

        if(languageID.equalsIgnoreCase("0x7c5f")) {
            return new Language("Tamazight (Latin)"," ","0x7c5f","tzm-Latn");
        }

        if(languageID.equalsIgnoreCase("0x085f")) {
            return new Language("Tamazight (Latin)","Algeria","0x085f","tzm-Latn-DZ");
        }

        if(languageID.equalsIgnoreCase("0x7c5c")) {
            return new Language("Cherokee"," ","0x7c5c","chr-Cher");
        }

        if(languageID.equalsIgnoreCase("0x7c5d")) {
            return new Language("Inuktitut (Latin)"," ","0x7c5d","iu-Latn");
        }

        if(languageID.equalsIgnoreCase("0x281a")) {
            return new Language("Serbian (Cyrillic)","Serbia","0x281a","sr-Cyrl-RS");
        }

        if(languageID.equalsIgnoreCase("0x0406")) {
            return new Language("Danish","Denmark","0x0406","da-DK");
        }

        if(languageID.equalsIgnoreCase("0x0407")) {
            return new Language("German","Germany","0x0407","de-DE");
        }

        if(languageID.equalsIgnoreCase("0x0404")) {
            return new Language("Chinese (Traditional)","Taiwan","0x0404","zh-TW");
        }

        if(languageID.equalsIgnoreCase("0x0405")) {
            return new Language("Czech","Czech Republic","0x0405","cs-CZ");
        }

        if(languageID.equalsIgnoreCase("0x0408")) {
            return new Language("Greek","Greece","0x0408","el-GR");
        }

        // Worked example: getLanguageByID("0409") is prefixed to "0x0409", fails the 150 earlier
        // comparisons, and matches here at the 151st check. It returns a Language built from
        // "English", "United States", "0x0409" and "en-US". An identifier that is not listed goes
        // through all 411 checks before the final null.
        if(languageID.equalsIgnoreCase("0x0409")) {
            return new Language("English","United States","0x0409","en-US");
        }

        if(languageID.equalsIgnoreCase("0x0402")) {
            return new Language("Bulgarian","Bulgaria","0x0402","bg-BG");
        }

        if(languageID.equalsIgnoreCase("0x0403")) {
            return new Language("Catalan","Spain","0x0403","ca-ES");
        }

        if(languageID.equalsIgnoreCase("0x0401")) {
            return new Language("Arabic","Saudi Arabia","0x0401","ar-SA");
        }

        if(languageID.equalsIgnoreCase("0x280c")) {
            return new Language("French","Senegal","0x280c","fr-SN");
        }

        if(languageID.equalsIgnoreCase("0x040b")) {
            return new Language("Finnish","Finland","0x040b","fi-FI");
        }

        if(languageID.equalsIgnoreCase("0x040c")) {
            return new Language("French","France","0x040c","fr-FR");
        }

        // Two rows have the name "Spanish" and the region "Spain": this one and 0x0c0a. Here the
        // tag "es-ES_tradnl" contains an underscore, so String.split("-") gives "es" and
        // "ES_tradnl" rather than a two-letter region. The 0x0c0a row uses plain "es-ES".
        if(languageID.equalsIgnoreCase("0x040a")) {
            return new Language("Spanish","Spain","0x040a","es-ES_tradnl");
        }

        if(languageID.equalsIgnoreCase("0x0417")) {
            return new Language("Romansh","Switzerland","0x0417","rm-CH");
        }

        if(languageID.equalsIgnoreCase("0x0418")) {
            return new Language("Romanian","Romania","0x0418","ro-RO");
        }

        if(languageID.equalsIgnoreCase("0x0415")) {
            return new Language("Polish","Poland","0x0415","pl-PL");
        }

        if(languageID.equalsIgnoreCase("0x0416")) {
            return new Language("Portuguese","Brazil","0x0416","pt-BR");
        }

        if(languageID.equalsIgnoreCase("0x703b")) {
            return new Language("Sami (Inari)"," ","0x703b","smn");
        }

        if(languageID.equalsIgnoreCase("0x0419")) {
            return new Language("Russian","Russia","0x0419","ru-RU");
        }

        if(languageID.equalsIgnoreCase("0x0410")) {
            return new Language("Italian","Italy","0x0410","it-IT");
        }

        if(languageID.equalsIgnoreCase("0x7c92")) {
            return new Language("Central Kurdish"," ","0x7c92","ku-Arab");
        }

        if(languageID.equalsIgnoreCase("0x0413")) {
            return new Language("Dutch","Netherlands","0x0413","nl-NL");
        }

        if(languageID.equalsIgnoreCase("0x3801")) {
            return new Language("Arabic","U.A.E.","0x3801","ar-AE");
        }

        if(languageID.equalsIgnoreCase("0x0414")) {
            return new Language("Norwegian (Bokmal)","Norway","0x0414","nb-NO");
        }

        if(languageID.equalsIgnoreCase("0x0411")) {
            return new Language("Japanese","Japan","0x0411","ja-JP");
        }

        if(languageID.equalsIgnoreCase("0x0412")) {
            return new Language("Korean","Korea","0x0412","ko-KR");
        }

        // The language-only rows from here down mostly use identifiers of the form 0x00xx, with
        // short tags such as "sq". Others use forms such as 0x7c04 or 0x781a. The blank region,
        // not the numeric range, is what marks a row as language-only.
        if(languageID.equalsIgnoreCase("0x001c")) {
            return new Language("Albanian"," ","0x001c","sq");
        }

        if(languageID.equalsIgnoreCase("0x340a")) {
            return new Language("Spanish","Chile","0x340a","es-CL");
        }

        if(languageID.equalsIgnoreCase("0x001d")) {
            return new Language("Swedish"," ","0x001d","sv");
        }

        // This tag is the text "bs, hr, or sr", a list of alternatives rather than a single tag.
        // String.split("-") returns it unchanged, and a comma split gives three pieces with stray
        // spaces and the word "or". Callers that pass tags to a tag parser should expect this
        // value.
        if(languageID.equalsIgnoreCase("0x001a")) {
            return new Language("Croatian"," ","0x001a","bs, hr, or sr");
        }

        if(languageID.equalsIgnoreCase("0x243b")) {
            return new Language("Sami (Inari)","Finland","0x243b","smn-FI");
        }

        if(languageID.equalsIgnoreCase("0x001b")) {
            return new Language("Slovak"," ","0x001b","sk");
        }

        if(languageID.equalsIgnoreCase("0x001e")) {
            return new Language("Thai"," ","0x001e","th");
        }

        if(languageID.equalsIgnoreCase("0x340c")) {
            return new Language("French","Mali","0x340c","fr-ML");
        }

        if(languageID.equalsIgnoreCase("0x001f")) {
            return new Language("Turkish"," ","0x001f","tr");
        }

        if(languageID.equalsIgnoreCase("0x0024")) {
            return new Language("Slovenian"," ","0x0024","sl");
        }

        if(languageID.equalsIgnoreCase("0x0025")) {
            return new Language("Estonian"," ","0x0025","et");
        }

        if(languageID.equalsIgnoreCase("0x0022")) {
            return new Language("Ukrainian"," ","0x0022","uk");
        }

        if(languageID.equalsIgnoreCase("0x0023")) {
            return new Language("Belarusian"," ","0x0023","be");
        }

        if(languageID.equalsIgnoreCase("0x0028")) {
            return new Language("Tajik (Cyrillic)"," ","0x0028","tg");
        }

        if(languageID.equalsIgnoreCase("0x0029")) {
            return new Language("Persian"," ","0x0029","fa");
        }

        if(languageID.equalsIgnoreCase("0x0026")) {
            return new Language("Latvian"," ","0x0026","lv");
        }

        if(languageID.equalsIgnoreCase("0x0027")) {
            return new Language("Lithuanian"," ","0x0027","lt");
        }

        if(languageID.equalsIgnoreCase("0x2c09")) {
            return new Language("English","Trinidad and Tobago","0x2c09","en-TT");
        }

        if(languageID.equalsIgnoreCase("0x0020")) {
            return new Language("Urdu"," ","0x0020","ur");
        }

        if(languageID.equalsIgnoreCase("0x0021")) {
            return new Language("Indonesian"," ","0x0021","id");
        }

        if(languageID.equalsIgnoreCase("0x002d")) {
            return new Language("Basque"," ","0x002d","eu");
        }

        // The name here is "Upper Sorbian", but the tag is the text "dsb or hsb", naming two
        // languages joined by a word. Like 0x001a, this row needs special handling by any code
        // that treats the fourth argument as a single tag.
        if(languageID.equalsIgnoreCase("0x002e")) {
            return new Language("Upper Sorbian"," ","0x002e","dsb or hsb");
        }

        if(languageID.equalsIgnoreCase("0x002b")) {
            return new Language("Armenian"," ","0x002b","hy");
        }

        if(languageID.equalsIgnoreCase("0x002c")) {
            return new Language("Azerbaijani (Latin)"," ","0x002c","az");
        }

        if(languageID.equalsIgnoreCase("0x002f")) {
            return new Language("Macedonian"," ","0x002f","mk");
        }

        if(languageID.equalsIgnoreCase("0x1009")) {
            return new Language("English","Canada","0x1009","en-CA");
        }

        if(languageID.equalsIgnoreCase("0x002a")) {
            return new Language("Vietnamese"," ","0x002a","vi");
        }

        if(languageID.equalsIgnoreCase("0x0035")) {
            return new Language("Zulu"," ","0x0035","zu");
        }

        if(languageID.equalsIgnoreCase("0x0036")) {
            return new Language("Afrikaans"," ","0x0036","af");
        }

        if(languageID.equalsIgnoreCase("0x1004")) {
            return new Language("Chinese (Simplified)","Singapore","0x1004","zh-SG");
        }

        if(languageID.equalsIgnoreCase("0x2c0a")) {
            return new Language("Spanish","Argentina","0x2c0a","es-AR");
        }

        if(languageID.equalsIgnoreCase("0x1001")) {
            return new Language("Arabic","Libya","0x1001","ar-LY");
        }

        if(languageID.equalsIgnoreCase("0x1c3b")) {
            return new Language("Sami (Southern)","Sweden","0x1c3b","sma-SE");
        }

        if(languageID.equalsIgnoreCase("0x0033")) {
            return new Language("Venda"," ","0x0033","ve");
        }

        if(languageID.equalsIgnoreCase("0x0034")) {
            return new Language("Xhosa"," ","0x0034","xh");
        }

        if(languageID.equalsIgnoreCase("0x1007")) {
            return new Language("German","Luxembourg","0x1007","de-LU");
        }

        if(languageID.equalsIgnoreCase("0x0039")) {
            return new Language("Hindi"," ","0x0039","hi");
        }

        if(languageID.equalsIgnoreCase("0x0037")) {
            return new Language("Georgian"," ","0x0037","ka");
        }

        if(languageID.equalsIgnoreCase("0x0038")) {
            return new Language("Faroese"," ","0x0038","fo");
        }

        if(languageID.equalsIgnoreCase("0x2c0c")) {
            return new Language("French","Cameroon","0x2c0c","fr-CM");
        }

        if(languageID.equalsIgnoreCase("0x0031")) {
            return new Language("Tsonga"," ","0x0031","ts");
        }

        // This language-only row has identifier 0x1000, outside the 0x00xx range used by most
        // other language-only rows near it. Code that tries to spot language-only rows by
        // identifier range would miss it; the single-space region still marks it.
        if(languageID.equalsIgnoreCase("0x1000")) {
            return new Language("Afar"," ","0x1000","aa");
        }

        if(languageID.equalsIgnoreCase("0x0c6b")) {
            return new Language("Quechua","Peru","0x0c6b","quz-PE");
        }

        if(languageID.equalsIgnoreCase("0x0032")) {
            return new Language("Setswana"," ","0x0032","tn");
        }

        if(languageID.equalsIgnoreCase("0x0030")) {
            return new Language("Sotho"," ","0x0030","st");
        }

        if(languageID.equalsIgnoreCase("0x100c")) {
            return new Language("French","Switzerland","0x100c","fr-CH");
        }

        if(languageID.equalsIgnoreCase("0x003e")) {
            return new Language("Malay"," ","0x003e","ms");
        }

        if(languageID.equalsIgnoreCase("0x003f")) {
            return new Language("Kazakh"," ","0x003f","kk");
        }

        if(languageID.equalsIgnoreCase("0x003c")) {
            return new Language("Irish"," ","0x003c","ga");
        }

        if(languageID.equalsIgnoreCase("0x100a")) {
            return new Language("Spanish","Guatemala","0x100a","es-GT");
        }

        if(languageID.equalsIgnoreCase("0x3c01")) {
            return new Language("Arabic","Bahrain","0x3c01","ar-BH");
        }

        if(languageID.equalsIgnoreCase("0x681a")) {
            return new Language("Bosnian (Latin)"," ","0x681a","bs-Latn");
        }

        // The region literal contains a long run of spaces in the middle of the sentence, and it
        // is returned with those spaces as written. Any comparison or display of this text must
        // keep them, or it must normalize whitespace itself.
        if(languageID.equalsIgnoreCase("0x09ff")) {
            return new Language("Pseudo Language","Pseudo locale used for localization testing of            mirrored locales","0x09ff","qps-plocm");
        }

        if(languageID.equalsIgnoreCase("0x003a")) {
            return new Language("Maltese"," ","0x003a","mt");
        }

        if(languageID.equalsIgnoreCase("0x4409")) {
            return new Language("English","Malaysia","0x4409","en-MY");
        }

        if(languageID.equalsIgnoreCase("0x003b")) {
            return new Language("Sami (Northern)"," ","0x003b","se");
        }

        if(languageID.equalsIgnoreCase("0x0046")) {
            return new Language("Punjabi"," ","0x0046","pa");
        }

        if(languageID.equalsIgnoreCase("0x0047")) {
            return new Language("Gujarati"," ","0x0047","gu");
        }

        if(languageID.equalsIgnoreCase("0x2c1a")) {
            return new Language("Serbian (Latin)","Montenegro","0x2c1a","sr-Latn-ME");
        }

        if(languageID.equalsIgnoreCase("0x0044")) {
            return new Language("Tatar"," ","0x0044","tt");
        }

        if(languageID.equalsIgnoreCase("0x0045")) {
            return new Language("Bangla"," ","0x0045","bn");
        }

        if(languageID.equalsIgnoreCase("0x0048")) {
            return new Language("Odia"," ","0x0048","or");
        }

        if(languageID.equalsIgnoreCase("0x0049")) {
            return new Language("Tamil"," ","0x0049","ta");
        }

        if(languageID.equalsIgnoreCase("0x0042")) {
            return new Language("Turkmen"," ","0x0042","tk");
        }

        if(languageID.equalsIgnoreCase("0x0043")) {
            return new Language("Uzbek (Latin)"," ","0x0043","uz");
        }

        if(languageID.equalsIgnoreCase("0x0040")) {
            return new Language("Kyrgyz"," ","0x0040","ky");
        }

        if(languageID.equalsIgnoreCase("0x0041")) {
            return new Language("Kiswahili"," ","0x0041","sw");
        }

        if(languageID.equalsIgnoreCase("0x004f")) {
            return new Language("Sanskrit"," ","0x004f","sa");
        }

        if(languageID.equalsIgnoreCase("0x004d")) {
            return new Language("Assamese"," ","0x004d","as");
        }

        if(languageID.equalsIgnoreCase("0x004e")) {
            return new Language("Marathi"," ","0x004e","mr");
        }

        if(languageID.equalsIgnoreCase("0x440a")) {
            return new Language("Spanish","El Salvador","0x440a","es-SV");
        }

        if(languageID.equalsIgnoreCase("0x004b")) {
            return new Language("Kannada"," ","0x004b","kn");
        }

        if(languageID.equalsIgnoreCase("0x101a")) {
            return new Language("Croatian (Latin)","Bosnia and Herzegovina","0x101a","hr-BA");
        }

        if(languageID.equalsIgnoreCase("0x004c")) {
            return new Language("Malayalam"," ","0x004c","ml");
        }

        if(languageID.equalsIgnoreCase("0x004a")) {
            return new Language("Telugu"," ","0x004a","te");
        }

        // The language-only tag "zh" lives at 0x7804, while 0x0004 holds "zh-Hans" for the same
        // name "Chinese (Simplified)". A search by tag "zh" therefore has to match on the fourth
        // argument, because both identifiers share the name.
        if(languageID.equalsIgnoreCase("0x7804")) {
            return new Language("Chinese (Simplified)"," ","0x7804","zh");
        }

        if(languageID.equalsIgnoreCase("0x0057")) {
            return new Language("Konkani"," ","0x0057","kok");
        }

        if(languageID.equalsIgnoreCase("0x0055")) {
            return new Language("Burmese"," ","0x0055","my");
        }

        if(languageID.equalsIgnoreCase("0x0056")) {
            return new Language("Galician"," ","0x0056","gl");
        }

        if(languageID.equalsIgnoreCase("0x0059")) {
            return new Language("Sindhi"," ","0x0059","sd");
        }

        if(languageID.equalsIgnoreCase("0x0050")) {
            return new Language("Mongolian (Cyrillic)"," ","0x0050","mn");
        }

        if(languageID.equalsIgnoreCase("0x0053")) {
            return new Language("Khmer"," ","0x0053","km");
        }

        if(languageID.equalsIgnoreCase("0x3c09")) {
            return new Language("English","Hong Kong","0x3c09","en-HK");
        }

        if(languageID.equalsIgnoreCase("0x0054")) {
            return new Language("Lao"," ","0x0054","lo");
        }

        if(languageID.equalsIgnoreCase("0x0051")) {
            return new Language("Tibetan"," ","0x0051","bo");
        }

        if(languageID.equalsIgnoreCase("0x0052")) {
            return new Language("Welsh"," ","0x0052","cy");
        }

        if(languageID.equalsIgnoreCase("0x1c01")) {
            return new Language("Arabic","Tunisia","0x1c01","ar-TN");
        }

        if(languageID.equalsIgnoreCase("0x045c")) {
            return new Language("Cherokee","United States","0x045c","chr-Cher-US");
        }

        if(languageID.equalsIgnoreCase("0x045d")) {
            return new Language("Inuktitut (Syllabics)","Canada","0x045d","iu-Cans-CA");
        }

        if(languageID.equalsIgnoreCase("0x045a")) {
            return new Language("Syriac","Syria","0x045a","syr-SY");
        }

        if(languageID.equalsIgnoreCase("0x045b")) {
            return new Language("Sinhala","Sri Lanka","0x045b","si-LK");
        }

        if(languageID.equalsIgnoreCase("0x045e")) {
            return new Language("Amharic","Ethiopia","0x045e","am-ET");
        }

        // This tag uses a three-digit numeric region, "029", instead of two letters; so does
        // "es-419" at 0x580a. Code that checks the region part of a tag for two letters rejects
        // these two rows.
        if(languageID.equalsIgnoreCase("0x2409")) {
            return new Language("English","Caribbean","0x2409","en-029");
        }

        if(languageID.equalsIgnoreCase("0x2401")) {
            return new Language("Arabic","Yemen","0x2401","ar-YE");
        }

        if(languageID.equalsIgnoreCase("0x0464")) {
            return new Language("Filipino","Philippines","0x0464","fil-PH");
        }

        if(languageID.equalsIgnoreCase("0x0465")) {
            return new Language("Divehi","Maldives","0x0465","dv-MV");
        }

        if(languageID.equalsIgnoreCase("0x0c1a")) {
            return new Language("Serbian (Cyrillic)","Serbia and Montenegro (Former)","0x0c1a","sr-Cyrl-CS");
        }

        if(languageID.equalsIgnoreCase("0x0462")) {
            return new Language("Frisian","Netherlands","0x0462","fy-NL");
        }

        if(languageID.equalsIgnoreCase("0x0463")) {
            return new Language("Pashto","Afghanistan","0x0463","ps-AF");
        }

        if(languageID.equalsIgnoreCase("0x0468")) {
            return new Language("Hausa (Latin)","Nigeria","0x0468","ha-Latn-NG");
        }

        // The second argument here is "Perso-Arabic", which is the script also named by the "Arab"
        // part of the tag "ks-Arab". The tag has no region part, so for this row the region text
        // is not a place.
        if(languageID.equalsIgnoreCase("0x0460")) {
            return new Language("Kashmiri","Perso-Arabic","0x0460","ks-Arab");
        }

        if(languageID.equalsIgnoreCase("0x0461")) {
            return new Language("Nepali","Nepal","0x0461","ne-NP");
        }

        if(languageID.equalsIgnoreCase("0x046d")) {
            return new Language("Bashkir","Russia","0x046d","ba-RU");
        }

        if(languageID.equalsIgnoreCase("0x143b")) {
            return new Language("Sami (Lule)","Sweden","0x143b","smj-SE");
        }

        if(languageID.equalsIgnoreCase("0x240a")) {
            return new Language("Spanish","Colombia","0x240a","es-CO");
        }

        if(languageID.equalsIgnoreCase("0x046e")) {
            return new Language("Luxembourgish","Luxembourg","0x046e","lb-LU");
        }

        if(languageID.equalsIgnoreCase("0x046b")) {
            return new Language("Quechua","Bolivia","0x046b","quz-BO");
        }

        if(languageID.equalsIgnoreCase("0x046c")) {
            return new Language("Sesotho sa Leboa","South Africa","0x046c","nso-ZA");
        }

        if(languageID.equalsIgnoreCase("0x240c")) {
            return new Language("French","Congo, DRC","0x240c","fr-CD");
        }

        if(languageID.equalsIgnoreCase("0x046f")) {
            return new Language("Greenlandic","Greenland","0x046f","kl-GL");
        }

        if(languageID.equalsIgnoreCase("0x046a")) {
            return new Language("Yoruba","Nigeria","0x046a","yo-NG");
        }

        if(languageID.equalsIgnoreCase("0x0475")) {
            return new Language("Hawaiian","United States","0x0475","haw-US");
        }

        if(languageID.equalsIgnoreCase("0x0473")) {
            return new Language("Tigrinya","Ethiopia","0x0473","ti-ET");
        }

        if(languageID.equalsIgnoreCase("0x0474")) {
            return new Language("Guarani","Paraguay","0x0474","gn-PY");
        }

        if(languageID.equalsIgnoreCase("0x0477")) {
            return new Language("Somali","Somalia","0x0477","so-SO");
        }

        if(languageID.equalsIgnoreCase("0x0478")) {
            return new Language("Yi","People's Republic of China","0x0478","ii-CN");
        }

        if(languageID.equalsIgnoreCase("0x1c09")) {
            return new Language("English","South Africa","0x1c09","en-ZA");
        }

        if(languageID.equalsIgnoreCase("0x0472")) {
            return new Language("Oromo","Ethiopia","0x0472","om-ET");
        }

        if(languageID.equalsIgnoreCase("0x0470")) {
            return new Language("Igbo","Nigeria","0x0470","ig-NG");
        }

        if(languageID.equalsIgnoreCase("0x047e")) {
            return new Language("Breton","France","0x047e","br-FR");
        }

        if(languageID.equalsIgnoreCase("0x580a")) {
            return new Language("Spanish","Latin America","0x580a","es-419");
        }

        if(languageID.equalsIgnoreCase("0x241a")) {
            return new Language("Serbian (Latin)","Serbia","0x241a","sr-Latn-RS");
        }

        if(languageID.equalsIgnoreCase("0x047c")) {
            return new Language("Mohawk","Canada","0x047c","moh-CA");
        }

        if(languageID.equalsIgnoreCase("0x0008")) {
            return new Language("Greek"," ","0x0008","el");
        }

        // Worked example: "0x0009" matches here and gives the language-only English row with tag
        // "en". The region-specific English rows, such as 0x0409, 0x0809 and 0x1009, each have
        // their own block and never fall back to this one. The method finds an exact identifier or
        // nothing.
        if(languageID.equalsIgnoreCase("0x0009")) {
            return new Language("English"," ","0x0009","en");
        }

        if(languageID.equalsIgnoreCase("0x047a")) {
            return new Language("Mapudungun","Chile","0x047a","arn-CL");
        }

        if(languageID.equalsIgnoreCase("0x0c50")) {
            return new Language("Mongolian (Traditional Mongolian)","Mongolia","0x0c50","mn-Mong-MN");
        }

        if(languageID.equalsIgnoreCase("0x0c51")) {
            return new Language("Dzongkha","Bhutan","0x0c51","dz-BT");
        }

        if(languageID.equalsIgnoreCase("0x0002")) {
            return new Language("Bulgarian"," ","0x0002","bg");
        }

        if(languageID.equalsIgnoreCase("0x0486")) {
            return new Language("K'iche","Guatemala","0x0486","quc-Latn-GT");
        }

        if(languageID.equalsIgnoreCase("0x0c3b")) {
            return new Language("Sami (Northern)","Finland","0x0c3b","se-FI");
        }

        if(languageID.equalsIgnoreCase("0x1c0a")) {
            return new Language("Spanish","Dominican Republic","0x1c0a","es-DO");
        }

        if(languageID.equalsIgnoreCase("0x0003")) {
            return new Language("Catalan"," ","0x0003","ca");
        }

        if(languageID.equalsIgnoreCase("0x0487")) {
            return new Language("Kinyarwanda","Rwanda","0x0487","rw-RW");
        }

        if(languageID.equalsIgnoreCase("0x0484")) {
            return new Language("Alsatian","France","0x0484","gsw-FR");
        }

        // Matching depends on the full four-digit text: "1" becomes "0x1" and does not match this
        // "0x0001" block. Only "0001", "0x0001" or the same with upper-case hex letters reaches
        // it, at the 307th comparison.
        if(languageID.equalsIgnoreCase("0x0001")) {
            return new Language("Arabic"," ","0x0001","ar");
        }

        if(languageID.equalsIgnoreCase("0x0485")) {
            return new Language("Sakha","Russia","0x0485","sah-RU");
        }

        if(languageID.equalsIgnoreCase("0x0006")) {
            return new Language("Danish"," ","0x0006","da");
        }

        if(languageID.equalsIgnoreCase("0x0007")) {
            return new Language("German"," ","0x0007","de");
        }

        if(languageID.equalsIgnoreCase("0x0004")) {
            return new Language("Chinese (Simplified)"," ","0x0004","zh-Hans");
        }

        if(languageID.equalsIgnoreCase("0x0488")) {
            return new Language("Wolof","Senegal","0x0488","wo-SN");
        }

        if(languageID.equalsIgnoreCase("0x0005")) {
            return new Language("Czech"," ","0x0005","cs");
        }

        if(languageID.equalsIgnoreCase("0x0482")) {
            return new Language("Occitan","France","0x0482","oc-FR");
        }

        if(languageID.equalsIgnoreCase("0x0483")) {
            return new Language("Corsican","France","0x0483","co-FR");
        }

        if(languageID.equalsIgnoreCase("0x0480")) {
            return new Language("Uyghur","People's Republic of China","0x0480","ug-CN");
        }

        if(languageID.equalsIgnoreCase("0x0481")) {
            return new Language("Maori","New Zealand","0x0481","mi-NZ");
        }

        if(languageID.equalsIgnoreCase("0x000b")) {
            return new Language("Finnish"," ","0x000b","fi");
        }

        if(languageID.equalsIgnoreCase("0x2c01")) {
            return new Language("Arabic","Jordan","0x2c01","ar-JO");
        }

        if(languageID.equalsIgnoreCase("0x000c")) {
            return new Language("French"," ","0x000c","fr");
        }

        if(languageID.equalsIgnoreCase("0x000a")) {
            return new Language("Spanish"," ","0x000a","es");
        }

        if(languageID.equalsIgnoreCase("0x000f")) {
            return new Language("Icelandic"," ","0x000f","is");
        }

        if(languageID.equalsIgnoreCase("0x000d")) {
            return new Language("Hebrew"," ","0x000d","he");
        }

        if(languageID.equalsIgnoreCase("0x000e")) {
            return new Language("Hungarian"," ","0x000e","hu");
        }

        if(languageID.equalsIgnoreCase("0x3409")) {
            return new Language("English","Republic of the Philippines","0x3409","en-PH");
        }

        if(languageID.equalsIgnoreCase("0x0019")) {
            return new Language("Russian"," ","0x0019","ru");
        }

        if(languageID.equalsIgnoreCase("0x048c")) {
            return new Language("Dari","Afghanistan","0x048c","prs-AF");
        }

        if(languageID.equalsIgnoreCase("0x0013")) {
            return new Language("Dutch"," ","0x0013","nl");
        }

        if(languageID.equalsIgnoreCase("0x3401")) {
            return new Language("Arabic","Kuwait","0x3401","ar-KW");
        }

        // Same name as 0x7c14, "Norwegian (Bokmal)", with a blank region, but the tag here is
        // "no". A reverse lookup from "nb" reaches 0x7c14, and one from "no" reaches this
        // identifier.
        if(languageID.equalsIgnoreCase("0x0014")) {
            return new Language("Norwegian (Bokmal)"," ","0x0014","no");
        }

        if(languageID.equalsIgnoreCase("0x1c1a")) {
            return new Language("Serbian (Cyrillic)","Bosnia and Herzegovina","0x1c1a","sr-Cyrl-BA");
        }

        if(languageID.equalsIgnoreCase("0x0011")) {
            return new Language("Japanese"," ","0x0011","ja");
        }

        if(languageID.equalsIgnoreCase("0x0012")) {
            return new Language("Korean"," ","0x0012","ko");
        }

        if(languageID.equalsIgnoreCase("0x0017")) {
            return new Language("Romansh"," ","0x0017","rm");
        }

        if(languageID.equalsIgnoreCase("0x0018")) {
            return new Language("Romanian"," ","0x0018","ro");
        }

        if(languageID.equalsIgnoreCase("0x0015")) {
            return new Language("Polish"," ","0x0015","pl");
        }

        if(languageID.equalsIgnoreCase("0x0016")) {
            return new Language("Portuguese"," ","0x0016","pt");
        }

        if(languageID.equalsIgnoreCase("0x0010")) {
            return new Language("Italian"," ","0x0010","it");
        }

        if(languageID.equalsIgnoreCase("0x0491")) {
            return new Language("Scottish Gaelic","United Kingdom","0x0491","gd-GB");
        }

        if(languageID.equalsIgnoreCase("0x0492")) {
            return new Language("Central Kurdish","Iraq","0x0492","ku-Arab-IQ");
        }

        if(languageID.equalsIgnoreCase("0x300c")) {
            return new Language("French","C\u00f4te d'Ivoire","0x300c","fr-CI");
        }

        if(languageID.equalsIgnoreCase("0x300a")) {
            return new Language("Spanish","Ecuador","0x300a","es-EC");
        }

        if(languageID.equalsIgnoreCase("0x203b")) {
            return new Language("Sami (Skolt)","Finland","0x203b","sms-FI");
        }

        if(languageID.equalsIgnoreCase("0x7850")) {
            return new Language("Mongolian (Cyrillic)"," ","0x7850","mn-Cyrl");
        }

        if(languageID.equalsIgnoreCase("0x785d")) {
            return new Language("Inuktitut (Syllabics)"," ","0x785d","iu-Cans");
        }

        if(languageID.equalsIgnoreCase("0x301a")) {
            return new Language("Serbian (Cyrillic)","Montenegro","0x301a","sr-Cyrl-ME");
        }

        if(languageID.equalsIgnoreCase("0x641a")) {
            return new Language("Bosnian (Cyrillic)"," ","0x641a","bs-Cyrl");
        }

        if(languageID.equalsIgnoreCase("0x4009")) {
            return new Language("English","India","0x4009","en-IN");
        }

        // Like 0x09ff, this region literal holds a descriptive sentence with an inner run of
        // spaces. It is returned verbatim, and its tag "qps-ploca" follows the same "qps-" pattern
        // as the other pseudo rows.
        if(languageID.equalsIgnoreCase("0x05fe")) {
            return new Language("Pseudo Language","Pseudo locale for east Asian/complex script            localization testing","0x05fe","qps-ploca");
        }

        if(languageID.equalsIgnoreCase("0x5c0a")) {
            return new Language("Spanish","Cuba","0x5c0a","es-CU");
        }

        if(languageID.equalsIgnoreCase("0x4001")) {
            return new Language("Arabic","Qatar","0x4001","ar-QA");
        }

        if(languageID.equalsIgnoreCase("0x400a")) {
            return new Language("Spanish","Bolivia","0x400a","es-BO");
        }

        if(languageID.equalsIgnoreCase("0x005e")) {
            return new Language("Amharic"," ","0x005e","am");
        }

        if(languageID.equalsIgnoreCase("0x005f")) {
            return new Language("Tamazight (Latin)"," ","0x005f","tzm");
        }

        if(languageID.equalsIgnoreCase("0x005c")) {
            return new Language("Cherokee"," ","0x005c","chr");
        }

        if(languageID.equalsIgnoreCase("0x005d")) {
            return new Language("Inuktitut (Latin)"," ","0x005d","iu");
        }

        if(languageID.equalsIgnoreCase("0x005a")) {
            return new Language("Syriac"," ","0x005a","syr");
        }

        if(languageID.equalsIgnoreCase("0x005b")) {
            return new Language("Sinhala"," ","0x005b","si");
        }

        if(languageID.equalsIgnoreCase("0x0068")) {
            return new Language("Hausa (Latin)"," ","0x0068","ha");
        }

        // The language-only Nynorsk row uses identifier 0x7814 and tag "nn", while its Norway row
        // is 0x0814 with "nn-NO". Bokmal uses 0x7c14, 0x0014 and 0x0414, so the two Norwegian
        // forms never share an identifier.
        if(languageID.equalsIgnoreCase("0x7814")) {
            return new Language("Norwegian (Nynorsk)"," ","0x7814","nn");
        }

        if(languageID.equalsIgnoreCase("0x0067")) {
            return new Language("Fulah"," ","0x0067","ff");
        }

        if(languageID.equalsIgnoreCase("0x2009")) {
            return new Language("English","Jamaica","0x2009","en-JM");
        }

        if(languageID.equalsIgnoreCase("0x3c0a")) {
            return new Language("Spanish","Paraguay","0x3c0a","es-PY");
        }

        if(languageID.equalsIgnoreCase("0x3c0c")) {
            return new Language("French","Haiti","0x3c0c","fr-HT");
        }

        if(languageID.equalsIgnoreCase("0x0060")) {
            return new Language("Kashmiri"," ","0x0060","ks");
        }

        if(languageID.equalsIgnoreCase("0x0061")) {
            return new Language("Nepali"," ","0x0061","ne");
        }

        if(languageID.equalsIgnoreCase("0x2001")) {
            return new Language("Arabic","Oman","0x2001","ar-OM");
        }

        if(languageID.equalsIgnoreCase("0x0064")) {
            return new Language("Filipino"," ","0x0064","fil");
        }

        if(languageID.equalsIgnoreCase("0x0065")) {
            return new Language("Divehi"," ","0x0065","dv");
        }

        if(languageID.equalsIgnoreCase("0x0062")) {
            return new Language("Frisian"," ","0x0062","fy");
        }

        if(languageID.equalsIgnoreCase("0x0063")) {
            return new Language("Pashto"," ","0x0063","ps");
        }

        if(languageID.equalsIgnoreCase("0x200c")) {
            return new Language("French","Reunion","0x200c","fr-RE");
        }

        if(languageID.equalsIgnoreCase("0x006f")) {
            return new Language("Greenlandic"," ","0x006f","kl");
        }

        if(languageID.equalsIgnoreCase("0x781a")) {
            return new Language("Bosnian (Latin)"," ","0x781a","bs");
        }

        if(languageID.equalsIgnoreCase("0x006a")) {
            return new Language("Yoruba"," ","0x006a","yo");
        }

        if(languageID.equalsIgnoreCase("0x006d")) {
            return new Language("Bashkir"," ","0x006d","ba");
        }

        if(languageID.equalsIgnoreCase("0x103b")) {
            return new Language("Sami (Lule)","Norway","0x103b","smj-NO");
        }

        if(languageID.equalsIgnoreCase("0x200a")) {
            return new Language("Spanish","Bolivarian Republic of Venezuela","0x200a","es-VE");
        }

        if(languageID.equalsIgnoreCase("0x006e")) {
            return new Language("Luxembourgish"," ","0x006e","lb");
        }

        if(languageID.equalsIgnoreCase("0x006b")) {
            return new Language("Quechua"," ","0x006b","quz");
        }

        if(languageID.equalsIgnoreCase("0x006c")) {
            return new Language("Sesotho sa Leboa"," ","0x006c","nso");
        }

        if(languageID.equalsIgnoreCase("0x0077")) {
            return new Language("Somali"," ","0x0077","so");
        }

        if(languageID.equalsIgnoreCase("0x0078")) {
            return new Language("Yi"," ","0x0078","ii");
        }

        if(languageID.equalsIgnoreCase("0x0072")) {
            return new Language("Oromo"," ","0x0072","om");
        }

        if(languageID.equalsIgnoreCase("0x0070")) {
            return new Language("Igbo"," ","0x0070","ig");
        }

        if(languageID.equalsIgnoreCase("0x0075")) {
            return new Language("Hawaiian"," ","0x0075","haw");
        }

        if(languageID.equalsIgnoreCase("0x0073")) {
            return new Language("Tigrinya"," ","0x0073","ti");
        }

        if(languageID.equalsIgnoreCase("0x0074")) {
            return new Language("Guarani"," ","0x0074","gn");
        }

        if(languageID.equalsIgnoreCase("0x540a")) {
            return new Language("Spanish","United States","0x540a","es-US");
        }

        // Azerbaijani has language-only rows for two scripts: this one with "az-Latn" and 0x742c
        // with "az-Cyrl", plus 0x002c with plain "az". The region rows 0x042c and 0x082c carry the
        // script in their tags as well.
        if(languageID.equalsIgnoreCase("0x782c")) {
            return new Language("Azerbaijani (Latin)"," ","0x782c","az-Latn");
        }

        if(languageID.equalsIgnoreCase("0x007a")) {
            return new Language("Mapudungun"," ","0x007a","arn");
        }

        if(languageID.equalsIgnoreCase("0x007e")) {
            return new Language("Breton"," ","0x007e","br");
        }

        if(languageID.equalsIgnoreCase("0x201a")) {
            return new Language("Bosnian (Cyrillic)","Bosnia and Herzegovina","0x201a","bs-Cyrl-BA");
        }

        if(languageID.equalsIgnoreCase("0x007c")) {
            return new Language("Mohawk"," ","0x007c","moh");
        }

        if(languageID.equalsIgnoreCase("0x0088")) {
            return new Language("Wolof"," ","0x0088","wo");
        }

        if(languageID.equalsIgnoreCase("0x0082")) {
            return new Language("Occitan"," ","0x0082","oc");
        }

        if(languageID.equalsIgnoreCase("0x0083")) {
            return new Language("Corsican"," ","0x0083","co");
        }

        if(languageID.equalsIgnoreCase("0x0080")) {
            return new Language("Uyghur"," ","0x0080","ug");
        }

        if(languageID.equalsIgnoreCase("0x0081")) {
            return new Language("Maori"," ","0x0081","mi");
        }

        if(languageID.equalsIgnoreCase("0x0086")) {
            return new Language("K'iche"," ","0x0086","quc");
        }

        if(languageID.equalsIgnoreCase("0x0087")) {
            return new Language("Kinyarwanda"," ","0x0087","rw");
        }

        if(languageID.equalsIgnoreCase("0x0084")) {
            return new Language("Alsatian"," ","0x0084","gsw");
        }

        if(languageID.equalsIgnoreCase("0x0085")) {
            return new Language("Sakha"," ","0x0085","sah");
        }

        // Southern Sami appears as this language-only row with tag "sma", and as 0x183b for Norway
        // and 0x1c3b for Sweden. All three share the language part "sma".
        if(languageID.equalsIgnoreCase("0x783b")) {
            return new Language("Sami (Southern)"," ","0x783b","sma");
        }

        if(languageID.equalsIgnoreCase("0x008c")) {
            return new Language("Dari"," ","0x008c","prs");
        }

        if(languageID.equalsIgnoreCase("0x4c0a")) {
            return new Language("Spanish","Nicaragua","0x4c0a","es-NI");
        }

        if(languageID.equalsIgnoreCase("0x3009")) {
            return new Language("English","Zimbabwe","0x3009","en-ZW");
        }

        if(languageID.equalsIgnoreCase("0x7843")) {
            return new Language("Uzbek (Cyrillic)"," ","0x7843","uz-Cyrl");
        }

        if(languageID.equalsIgnoreCase("0x0091")) {
            return new Language("Scottish Gaelic"," ","0x0091","gd");
        }

        // Central Kurdish has two language-only rows: 0x7c92 with tag "ku-Arab" and this one with
        // "ku". It also has a region row at 0x0492 with "ku-Arab-IQ".
        if(languageID.equalsIgnoreCase("0x0092")) {
            return new Language("Central Kurdish"," ","0x0092","ku");
        }

        if(languageID.equalsIgnoreCase("0x3001")) {
            return new Language("Arabic","Lebanon","0x3001","ar-LB");
        }

        // Reached only when no block matched, for example with "0xffff" or any identifier not
        // listed above. No exception is thrown for unknown input; only a null argument fails, and
        // that happens earlier, at the prefix check. Callers must test the result for null before
        // reading from it.
        return null;
    }

}
