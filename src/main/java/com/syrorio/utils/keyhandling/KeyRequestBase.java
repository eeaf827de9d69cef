/*
 * Base request for a key: a Java keycode, a native keycode where -1 marks none, and a modifier
 * mask whose bits are tested through KeyModifierBase. toMessage and loadFromMessage write and read
 * the three ints after the superclass's fields, in the same order. toString turns the set
 * modifiers into letters through a static predicate table.
 */
package com.syrorio.utils.keyhandling;

import com.syrorio.utils.nativeutils.KeyModifierBase;

import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

public class KeyRequestBase extends TypedSerialisableMessage
{
    /**
     * Maps each modifier test to its letter; a HashMap's iteration order is not defined, so the
     * letter order in toString need not match insertion order.
     */
    private static final Map<Predicate<KeyRequestBase>,String> modifierStringCreatorMap;

    static
    {
        HashMap<Predicate<KeyRequestBase>,String> temp = new HashMap<>();
        temp.put(KeyRequestBase::metaDown,"m");
        temp.put(KeyRequestBase::altDown,"a");
        temp.put(KeyRequestBase::altGrDown,"g");
        temp.put(KeyRequestBase::shiftDown,"s");
        temp.put(KeyRequestBase::controlDown,"c");
        modifierStringCreatorMap = Collections.unmodifiableMap(temp);
    }


    public int javaKeycode;
    public int nativeKeycode;
    public int modifier;
    /**
     * Transient and absent from toMessage, so neither pause flag survives serialisation; the copy
     * constructor also leaves both false.
     */
    public transient boolean pauseAfterButtonPress=false;
    public transient boolean pauseBeforeButtonPress=false;


    protected KeyRequestBase(int keycode, int modifiers)
    {
        // -1 marks the native keycode as invalid
        this(keycode, -1, modifiers);
    }

    public KeyRequestBase(int javaKeycode, int nativeKeycode, int modifiers)
    {
        super(65536);
        this.javaKeycode =javaKeycode;
        this.nativeKeycode=nativeKeycode;
        this.modifier=modifiers;
    }

    public KeyRequestBase(KeyRequestBase requestToClone)
    {
        this(requestToClone.javaKeycode, requestToClone.nativeKeycode, requestToClone.modifier);
    }

    public boolean altDown()
    {
        return KeyModifierBase.isAltDown(modifier);
    }

    public boolean shiftDown()
    {
        return KeyModifierBase.isShiftDown(modifier);
    }

    public boolean controlDown()
    {
        return KeyModifierBase.isControlDown(modifier);
    }

    public boolean metaDown()
    {
        return KeyModifierBase.isMetaDown(modifier);
    }

    public boolean altGrDown()
    {
        return KeyModifierBase.isAltGraphDown(modifier);
    }

    /**
     * Exact mask equality: Control with any other bit set, e.g. Control+Shift, gives false.
     */
    public boolean onlyControlDown()
    {
        return modifier==KeyModifierBase.getControlJavaMask();
    }

    public boolean javaKeycodeIsValid()
    {
        return javaKeycode!=KeyEvent.VK_UNDEFINED;
    }

    public boolean nativeKeycodeIsValid()
    {
        // Any negative value, not only -1, counts as having no native keycode.
        return nativeKeycode>=0;
    }

    @Override
    public String toString()
    {
        String mod = KeyRequestBase.modifierStringCreatorMap.entrySet().stream().filter(e->e.getKey().test(this)).map(Map.Entry::getValue).collect(Collectors.joining());

        return "[keycode="+ javaKeycode +"/"+ nativeKeycode +", modifier="+mod+"("+modifier+")]";
    }

    @Override
    public void loadFromMessage(Message m)
    {
        super.loadFromMessage(m);
        javaKeycode =m.getNextInt();
        nativeKeycode=m.getNextInt();
        modifier=m.getNextInt();
    }

    @Override
    public Message toMessage()
    {
        Message m = super.toMessage();
        m.append(javaKeycode);
        m.append(nativeKeycode);
        m.append(modifier);
        return m;
    }




}
