/*
 * Translates AWT key codes into the keysym values sent in VNC key events. A static initializer
 * fills three lookup tables, one for ordinary keys and one each for left-hand and right-hand
 * modifiers. It then inverts all three into a single keysym-to-code table. Lookups try the
 * ordinary table first, then the left-hand modifier table, and otherwise return the code itself.
 */
package utils.vnc.utils;

import java.awt.event.KeyEvent;
import java.util.HashMap;

public class KeySymMapper {
    /**
     * Non-modifier keys, from AWT key code to keysym.
     */
    private static HashMap<Integer, Integer> keyMap = new HashMap<Integer, Integer>();
    /**
     * Keysym back to AWT key code, built from all three forward tables; both sides of a modifier
     * map back to the same code, so 0xffe1 and 0xffe2 both give VK_SHIFT.
     */
    private static HashMap<Integer, Integer> reverseMap = new HashMap<Integer, Integer>();
    /**
     * Modifier codes to left-hand keysyms; this is the only modifier table that getKeySymForCode
     * consults.
     */
    private static HashMap<Integer, Integer> leftKeyMap = new HashMap<Integer, Integer>();
    /**
     * Modifier codes to right-hand keysyms; in this class it is read only while building
     * reverseMap.
     */
    private static HashMap<Integer, Integer> rightKeyMap = new HashMap<Integer, Integer>();

    static
    {
        // Non-Printable MiscFunctions
        keyMap.put(KeyEvent.VK_BACK_SPACE, 0xff08);
        keyMap.put(KeyEvent.VK_TAB, 0xff09);
        keyMap.put(13, 0xff0a); // Linefeed
        keyMap.put(KeyEvent.VK_CLEAR, 0xff0b);
        keyMap.put(KeyEvent.VK_ENTER, 0xff0d);
        keyMap.put(KeyEvent.VK_PAUSE, 0xff13);
        keyMap.put(KeyEvent.VK_SCROLL_LOCK, 0xff14);
        keyMap.put(KeyEvent.VK_ESCAPE, 0xff1b);
        keyMap.put(KeyEvent.VK_DELETE, 0xffff);
        
        // Cursor Control & Motion
        keyMap.put(KeyEvent.VK_HOME, 0xff50);
        keyMap.put(KeyEvent.VK_LEFT, 0xff51);
        keyMap.put(KeyEvent.VK_UP, 0xff52);
        keyMap.put(KeyEvent.VK_RIGHT, 0xff53);
        keyMap.put(KeyEvent.VK_DOWN, 0xff54);
        keyMap.put(KeyEvent.VK_PAGE_UP, 0xff55);
        keyMap.put(KeyEvent.VK_PAGE_DOWN, 0xff56);
        keyMap.put(KeyEvent.VK_END, 0xff57);
        keyMap.put(KeyEvent.VK_BEGIN, 0xff58);
        
        // misc Functions
        keyMap.put(KeyEvent.VK_PRINTSCREEN, 0xff61);
        keyMap.put(KeyEvent.VK_INSERT, 0xff63);
        keyMap.put(KeyEvent.VK_UNDO, 0xff65);
        keyMap.put(KeyEvent.VK_AGAIN, 0xff66);
        keyMap.put(KeyEvent.VK_FIND, 0xff68);
        keyMap.put(KeyEvent.VK_CANCEL, 0xff69);
        keyMap.put(KeyEvent.VK_HELP, 0xff6a);
        
        // numeric Keypad
        keyMap.put(KeyEvent.VK_NUM_LOCK, 0xff7f);
        
        // Function Keys
        keyMap.put(KeyEvent.VK_F1, 0xffbe);
        keyMap.put(KeyEvent.VK_F2, 0xffbf);
        keyMap.put(KeyEvent.VK_F3, 0xffc0);
        keyMap.put(KeyEvent.VK_F4, 0xffc1);
        keyMap.put(KeyEvent.VK_F5, 0xffc2);
        keyMap.put(KeyEvent.VK_F6, 0xffc3);
        keyMap.put(KeyEvent.VK_F7, 0xffc4);
        keyMap.put(KeyEvent.VK_F8, 0xffc5);
        keyMap.put(KeyEvent.VK_F9, 0xffc6);
        keyMap.put(KeyEvent.VK_F10, 0xffc7);
        keyMap.put(KeyEvent.VK_F11, 0xffc8);
        keyMap.put(KeyEvent.VK_F12, 0xffc9);
        
        // Modifier Keys
        leftKeyMap.put(KeyEvent.VK_SHIFT, 0xffe1);
        leftKeyMap.put(KeyEvent.VK_CONTROL, 0xffe3);
        leftKeyMap.put(KeyEvent.VK_META, 0xffe7);
        leftKeyMap.put(KeyEvent.VK_ALT, 0xffe9);
        rightKeyMap.put(KeyEvent.VK_SHIFT, 0xffe2);
        rightKeyMap.put(KeyEvent.VK_CONTROL, 0xffe4);
        rightKeyMap.put(KeyEvent.VK_META, 0xffe8);
        // The Windows key maps to the left-hand Super keysym 0xffeb.
        leftKeyMap.put(KeyEvent.VK_WINDOWS, 0xffeb);
        rightKeyMap.put(KeyEvent.VK_ALT_GRAPH, 0xffea);
        
        // Every keysym value across the three tables is distinct, so no reverseMap entry is
        // overwritten, whatever order the tables are inverted in.
        Object[] keys = keyMap.keySet().toArray();
        for (Object key : keys)
        {
            Integer event = (Integer) key;
            Integer sym = keyMap.get(event);
            reverseMap.put(sym, event);
        }
        
        keys = leftKeyMap.keySet().toArray();
        for (Object key : keys)
        {
            Integer event = (Integer) key;
            Integer sym = leftKeyMap.get(event);
            reverseMap.put(sym, event);
        }
        
        keys = rightKeyMap.keySet().toArray();
        for (Object key : keys)
        {
            Integer event = (Integer) key;
            Integer sym = rightKeyMap.get(event);
            reverseMap.put(sym, event);
        }
    }

    /**
     * keyMap wins, then leftKeyMap, so VK_SHIFT yields 0xffe1 and never the right-hand 0xffe2. A
     * code in neither table, such as 65 for 'A', is returned unchanged as its own keysym;
     * VK_ALT_GRAPH, present only in rightKeyMap, likewise comes back as its raw code.
     */
    public static int getKeySymForCode(int code)
    {
        Integer result = keyMap.get(code);
        if (result != null)
        {
            return result.intValue();
        }
        else
        {
            result = leftKeyMap.get(code);
            if (result != null)
            {
                return result.intValue();
            }
            else
            {
                return code;
            }
        }
    }
}
