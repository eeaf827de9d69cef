package utils.serialize.plist.plist;

import java.io.StringReader;
import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XML property lists, such as the output of system_profiler -xml.
 */
public class PListParser {

	public static PListObject<?> parse(String xml) throws PListException {
		if (xml == null) {
			throw new PListException("No plist to parse");
		}
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The plist DOCTYPE names a DTD on the web; it is neither fetched nor needed
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// reports errors by exception only, not on stderr
			builder.setErrorHandler(new DefaultHandler());
			root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw new PListException("Unable to read plist: " + e.getMessage());
		}
		if (root.getTagName().equals("plist")) {
			List<Element> children = childElements(root);
			if (children.isEmpty()) {
				throw new PListException("Empty plist");
			}
			root = children.get(0);
		}
		return parseElement(root);
	}

	private static List<Element> childElements(Element element) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				result.add((Element) n);
			}
		}
		return result;
	}

	private static PListObject<?> parseElement(Element element) throws PListException {
		String tag = element.getTagName();
		String text = element.getTextContent();
		try {
			switch (tag) {
			case "dict": {
				PListDict dict = new PListDict();
				List<Element> children = childElements(element);
				for (int i = 0; i < children.size(); i += 2) {
					PListObject<?> key = parseElement(children.get(i));
					if (!(key instanceof Key) || i + 1 >= children.size()) {
						throw new PListException("Dict entry without key or value at " + i);
					}
					dict.put(key.getString(null), parseElement(children.get(i + 1)));
				}
				return dict;
			}
			case "array": {
				PListArray array = new PListArray();
				for (Element child : childElements(element)) {
					array.add(parseElement(child));
				}
				return array;
			}
			case "key":
				return new Key(text);
			case "string":
				return new PListObject<String>(text);
			case "integer":
				return new PListObject<Long>(new BigInteger(text.trim()).longValue());
			case "real":
				return new PListObject<Double>(Double.parseDouble(text.trim()));
			case "true":
			case "false":
				return new PListObject<Boolean>(tag.equals("true"));
			case "date":
				return new PListObject<Date>(Date.from(Instant.parse(text.trim())));
			case "data":
				return new PListObject<byte[]>(Base64.getMimeDecoder().decode(text.trim()));
			default:
				throw new PListException("Unknown plist element: " + tag);
			}
		} catch (RuntimeException e) {
			throw new PListException("Bad value in <" + tag + ">: " + e.getMessage());
		}
	}
}
