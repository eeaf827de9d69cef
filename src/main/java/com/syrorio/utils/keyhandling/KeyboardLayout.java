/*
 * Turns a Windows keyboard layout ID into a readable name. Names come from a map filled lazily
 * from the registry's Keyboard Layouts key on first lookup. When the full 8-digit ID is missing,
 * the low 16-bit language ID is tried in LanguageTable and then, padded to 8 digits, in the map
 * again. On other systems the result is an empty string.
 */
package com.syrorio.utils.keyhandling;

import java.util.HashMap;

import dortanix.hidden.JWWindowsNativeAPI;

import utils.ostools.OS;

public class KeyboardLayout
{
    public static String toHexLayoutID(long currentKeyboardLayout)
    {
        // Pads to 8 lowercase hex digits, e.g. 0x409 becomes "00000409"; a negative value gives 16
        // digits.
        StringBuilder s = new StringBuilder(Long.toHexString(currentKeyboardLayout));
        while(s.length()<8)
            s.insert(0,"0");
        return s.toString();
    }

    public static String toShortHexVariantLayoutID(long layout)
    {
        // Same padding to 4 digits, e.g. 0x409 becomes "0409", looked up as "0x0409".
        StringBuilder s = new StringBuilder(Long.toHexString(layout));
        while(s.length()<4)
            s.insert(0,"0");
        return s.toString();
    }

    public static String getWindowsKeyboardLayoutDescription(long layoutID)
    {
        if (OS.isWindows())
        {
            String description = getDescriptionForID(KeyboardLayout.toHexLayoutID(layoutID));
            if (description!=null) return description;

            /*
                The full layout ID was not found.
                Fall back to the language ID held in the low 16 bits,
                resolved through the LanguageTable.
            */

            long language = layoutID & 0xFFFFL;

            Language l = LanguageTable.getLanguageByID("0x"+toShortHexVariantLayoutID(language));

            if (l!=null)
            {
                String lang  = l.languageName;
                // The location goes inside an existing bracket: "Chinese (Traditional)" with
                // "Taiwan" gives "Chinese (Traditional, Taiwan)", while "English" with "United
                // States" gives "English (United States)".
                if (l.location.length()==0)
                    return lang;
                else
                {
                    int index = lang.indexOf(')');
                    if (index==-1)
                        return lang+" ("+l.location+")";
                    else
                        return lang.substring(0,index)+", "+l.location+")";
                }
            }

            // Last try is the language ID alone, e.g. layout 0x04090409 falls back to key
            // "00000409"; the result is null if that is absent too.
            String id = toHexLayoutID(language);
            return getDescriptionForID(id);
        }
        return "";
    }

    private static String getDescriptionForID(String id)
    {
        synchronized(layoutIDToDescription)
        {
            if (layoutIDToDescription.size()==0)
                populateLayoutIDMap();
        }

        if (id==null)
            return "Unknown";

        // Keys are stored uppercase but Long.toHexString yields lowercase, so ids are uppercased
        // before lookup.
        id=id.toUpperCase();
        synchronized(layoutIDToDescription)
        {
            return layoutIDToDescription.get(id);
        }
    }

    private static final HashMap<String,String> layoutIDToDescription=new HashMap<>();

    private static void populateLayoutIDMap()
    {
        synchronized(layoutIDToDescription)
        {
            // Rechecked under the lock so concurrent first lookups fill the map once; if no usable
            // layouts are found the map stays empty and every lookup reads the registry again.
            if (layoutIDToDescription.size()>0) return;

            String[] allLayouts=JWWindowsNativeAPI.getInstance().regGetChildren("HKLM", "SYSTEM\\ControlSet001\\Control\\Keyboard Layouts");
            for(String s:allLayouts)
            {
                if (!s.startsWith("----"))
                {
                    String text=JWWindowsNativeAPI.getInstance().regGet("HKLM", "SYSTEM\\ControlSet001\\Control\\Keyboard Layouts\\"+s, "Layout Text");
                    String layoutID=JWWindowsNativeAPI.getInstance().regGet("HKLM", "SYSTEM\\ControlSet001\\Control\\Keyboard Layouts\\"+s, "Layout Id");
                    if (layoutID!=null && layoutID.length()!=0)
                    {
                        // Layout Id replaces the first four characters of the subkey name, e.g.
                        // subkey "00020409" with Layout Id "0001" gives "00010409".
                        String key=layoutID+s.substring(4);
                        key=key.toUpperCase();
                        layoutIDToDescription.put(key,text);
                    }
                    else
                    {
                        layoutIDToDescription.put(s.toUpperCase(),text);
                    }
                }
            }
            System.out.println("[MappingName] Initialised "+layoutIDToDescription.keySet().size()+" layouts");
        }
    }

}
