package utils.serialize.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers for reading and writing the small XML documents of the form fields.
 */
public class XML14Util {

    public static String getIndent(int tabs) {
        return "\t".repeat(Math.max(0, tabs));
    }

    /**
     * The first direct child element with the given tag name, or null.
     */
    public static Element getChildByName(Element element, String name) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    public static String getTextContent(Node node) {
        return node == null ? null : node.getTextContent();
    }

    /**
     * The trimmed text of the named child element, or def when there is no such child.
     */
    public static String getChildText(Element element, String name, String def) {
        Element child = getChildByName(element, name);
        return child == null ? def : child.getTextContent().trim();
    }

    /**
     * True only for the text "true" (any case); def when the child element is missing.
     */
    public static boolean getElementAsBoolean(Element element, String name, boolean def) {
        String text = getChildText(element, name, null);
        return text == null ? def : Boolean.parseBoolean(text);
    }
}
