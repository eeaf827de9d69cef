package utils.swing.cui.types;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import utils.swing.cui.types.fields.AbstractField;
import utils.swing.cui.types.fields.CheckBoxField;
import utils.swing.cui.types.fields.ComboBoxField;
import utils.swing.cui.types.fields.RadioButtonField;
import utils.swing.cui.types.fields.TextAreaField;
import utils.swing.cui.types.fields.TextField;

/**
 * Builds form fields from XML, as each field's toXML writes them: one element per field, with its
 * type in the "type" attribute (or as the element name), read by that type's fromXML.
 */
public class CUIFieldRepository {

    public static CUIField[] fieldsFromXML(String xml) throws Exception {
        return fieldsFromXML(xml, null);
    }

    public static CUIField[] fieldsFromXML(String xml, AbstractField.ChangeListener changeListener) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();

        ArrayList<CUIField> fields = new ArrayList<>();
        CUIField single = fieldFromXML(root, changeListener);
        if (single != null) {
            fields.add(single);
        } else {
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if (node instanceof Element) {
                    CUIField field = fieldFromXML((Element) node, changeListener);
                    if (field != null)
                        fields.add(field);
                }
            }
        }
        return fields.toArray(new CUIField[0]);
    }

    /**
     * The field an element describes, or null if its type is not a field type.
     */
    public static CUIField fieldFromXML(Element element, AbstractField.ChangeListener changeListener) {
        String type = element.getAttribute("type");
        if (type.isEmpty())
            type = element.getTagName();
        switch (type.toLowerCase()) {
            case "textfield":
                return TextField.fromXML(element, changeListener);
            case "textarea":
                return TextAreaField.fromXML(element, changeListener);
            case "checkbox":
                return CheckBoxField.fromXML(element, changeListener);
            case "combobox":
                return ComboBoxField.fromXML(element, changeListener);
            case "radiobutton":
                return RadioButtonField.fromXML(element, changeListener);
            case "label":
                return LabelField.fromXML(element);
            default:
                return null;
        }
    }

    public static String escape(String s) {
        if (s == null)
            return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static int compareLabels(String a, String b) {
        if (a == null)
            return b == null ? 0 : -1;
        if (b == null)
            return 1;
        return a.compareTo(b);
    }
}
