package utils.swing.cui.types;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import utils.swing.cui.layouts.CUIHorizontalPanel;
import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.TextField;
import utils.swing.customlaf.ScaledInsets;

class CUIFieldRepositoryTest {

    private static final String XML = "<Fields>\n"
            + "  <Field type=\"label\" label=\"Please fill in\" />\n"
            + "  <Field type=\"textfield\" subType=\"email\" label=\"Email\"><Remember>false</Remember></Field>\n"
            + "  <Field type=\"textfield\" subType=\"integer\" label=\"Age\" />\n"
            + "</Fields>";

    @Test
    void formFromXmlValidatesAndReturnsResultPairs() throws Exception {
        CUIField[] fields = CUIFieldRepository.fieldsFromXML(XML);
        assertEquals(3, fields.length);
        assertInstanceOf(LabelField.class, fields[0]);
        assertFalse(fields[1].rememberLastInputBetweenSessions());

        CUIHorizontalPanel panel = new CUIHorizontalPanel(new ScaledInsets(5, 5, 5, 5), true);
        panel.addAll(fields);
        int[] changes = new int[1];
        panel.setChangeListener(source -> changes[0]++);

        fields[1].setStorableFilledOutData(new ResultPair("Email", "not-an-email"));
        fields[2].setStorableFilledOutData(new ResultPair("Age", "12x"));
        assertFalse(panel.isValid());
        assertEquals(2, panel.getInvalidFieldTypes().size());

        fields[1].setStorableFilledOutData(new ResultPair("Email", "someone@example.com"));
        assertEquals(Arrays.asList(fields[2]), panel.getInvalidFieldTypes());
        fields[2].setStorableFilledOutData(new ResultPair("Age", "42"));
        assertTrue(panel.isValid());

        ResultPair[] results = panel.getFilledOutResults(null, false);
        assertArrayEquals(new String[] {"Email", "Age"}, Arrays.stream(results).map(ResultPair::getKey).toArray());
        assertArrayEquals(new String[] {"someone@example.com", "42"}, Arrays.stream(results).map(ResultPair::getValue).toArray());

        javax.swing.JComponent email = ((TextField) fields[1]).getComponent();
        java.awt.event.KeyEvent typed = new java.awt.event.KeyEvent(email, java.awt.event.KeyEvent.KEY_RELEASED, 0, 0, java.awt.event.KeyEvent.VK_A, 'a');
        for (java.awt.event.KeyListener listener : email.getKeyListeners())
            listener.keyReleased(typed);
        assertEquals(1, changes[0]);
    }

    @Test
    void fieldWrittenAsXmlReadsBackWithItsValidators() throws Exception {
        CUIField[] fields = CUIFieldRepository.fieldsFromXML(XML);
        String xml = "<Fields>" + fields[1].toXML(1) + fields[0].toXML(1) + "</Fields>";
        CUIField[] back = CUIFieldRepository.fieldsFromXML(xml);
        assertEquals(2, back.length);
        assertEquals("Email", back[0].getLabel());
        assertFalse(back[0].rememberLastInputBetweenSessions());
        back[0].setStorableFilledOutData(new ResultPair("Email", "bad@"));
        assertFalse(((AbstractField) back[0]).isValid());
        assertEquals("Please fill in", back[1].getLabel());
    }

    @Test
    void defaultValueSurvivesSizeConstraints() throws Exception {
        CUIField[] fields = CUIFieldRepository.fieldsFromXML("<Fields>"
                + "<Field type=\"textfield\" label=\"Name\"><Default>Alice</Default><SizeConstraints max=\"20\" min=\"1\" /></Field>"
                + "</Fields>");
        assertEquals("Alice", fields[0].getStorableFilledOutData().getValue());
    }
}
