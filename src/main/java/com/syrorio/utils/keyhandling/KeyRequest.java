/*
 * A key request carried as a message. On top of the base keycode and modifier it adds whether the
 * key goes down, whether it is released afterwards, a mapped-mode preference and an optional typed
 * character, serialised after the base fields.
 */
package com.syrorio.utils.keyhandling;

import java.awt.event.KeyEvent;

import valriza.message.Message;

public class KeyRequest extends KeyRequestBase
{
    /**
     * Whether to perform a 'press' (and then potential 'release') of the keys stored by
     * keyCode and modifier, or whether to release an already pressed key.
     */
    public boolean keyPressed;
    public boolean preferMappedMode;
    public boolean andRelease;
    /**
     * KeyEvent.CHAR_UNDEFINED when no character is set.
     */
    public int characterTyped;

    /**
     * The fields keep Java defaults until loadFromMessage sets them; here characterTyped starts at
     * 0, not CHAR_UNDEFINED, so charIsValid returns true.
     */
    public KeyRequest()
    {
        super(0,0);
    }

    public KeyRequest(int keycode, int modifier)
    {
        super(keycode,modifier);
        characterTyped = KeyEvent.CHAR_UNDEFINED;
        preferMappedMode = false;
        keyPressed=true;
        andRelease=true;
    }

    @Override
    public Message toMessage()
    {
        // Must write the same fields in the same order that loadFromMessage reads them, or every
        // later field is decoded from the wrong position.
        Message m = super.toMessage();
        m.append(keyPressed);
        m.append(preferMappedMode);
        m.append(characterTyped);
        m.append(andRelease);
        return m;
    }

    @Override
    public void loadFromMessage(Message m)
    {
        super.loadFromMessage(m);
        keyPressed=m.getNextBoolean();
        preferMappedMode=m.getNextBoolean();
        characterTyped=m.getNextInt();
        andRelease=m.getNextBoolean();
    }

    @Override
    public String toString()
    {
        String summary;
        // Newline (10) and tab (9) become whitespace strings that trim() blanks, so the quotes
        // show empty while the number still appears; 65 shows as 'A' /65.
        if (characterTyped==10)
            summary="\n";
        else if (characterTyped==9)
            summary="\t";
        else
            summary=""+(char)characterTyped;

        return "KeyRequest down: "+keyPressed+(keyPressed?" / release: "+andRelease:"")+" preferMap: "+preferMappedMode+" (char: '"+summary.trim()+"' /"+characterTyped+") / charValid: "+charIsValid()+" / javaKeycodeValid: "+javaKeycodeIsValid()+" "+super.toString()+")";
    }

    public boolean charIsValid()
    {
        return characterTyped!=KeyEvent.CHAR_UNDEFINED;
    }

    public boolean isKeyDown()
    {
        return keyPressed;
    }

}
