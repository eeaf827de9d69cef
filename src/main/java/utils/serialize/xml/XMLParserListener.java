/*
 * Callback set an XML parser drives: document start and end, element start with attributes by
 * name, element end, and text, the only callback declared to throw.
 */
package utils.serialize.xml;

import java.util.HashMap;

public interface XMLParserListener {
    void startElement(String name,HashMap<String,String> attributes);
    void endElement(String name);
    void startDocument();
    void endDocument();
    void text(String chars)throws Exception; 
}
