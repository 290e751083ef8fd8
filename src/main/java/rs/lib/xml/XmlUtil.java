/*
 * Static DOM helpers for finding or creating elements by a slash-separated tag path, reading
 * attributes with empty values treated as absent, and reading float attributes. They also
 * pretty-print a node as text and parse strings or streams into Documents. Lookups and parsing
 * return null or NaN instead of throwing, so callers check results rather than catch exceptions.
 */
package rs.lib.xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import rs.lib.Log2;

public class XmlUtil {
	
	/**
	 * Each path segment is matched with getElementsByTagName, so it picks the first element of
	 * that name anywhere below the current element, not just a direct child. With isCreate,
	 * missing segments are appended as new children: for path "a/b" under a parent with no a, it
	 * creates <a> under the parent and <b> inside it, then returns <b>. Without isCreate, the
	 * first missing segment yields null, and a null parent always yields null.
	 */
	public static Element getElement(Element parent, String path, boolean isCreate) {
		Element out = null;
		if (parent != null) {
			if (path.indexOf("/") != -1) {
				String[] parts = path.split("/");
				Element current = null;
				for (int i = 0; i < parts.length; i++) {
					String s = parts[i];
					NodeList nl = parent.getElementsByTagName(s); 
					current = nl.getLength() != 0 ? (Element)nl.item(0) : null;
					if (current == null && isCreate) {
						current = parent.getOwnerDocument().createElement(s);
						parent.appendChild(current);
					}
					if (current == null) break;
					parent = current;
				}
				out = current;
			}
			else {
				out = (Element)parent.getElementsByTagName(path).item(0);
				if (out == null && isCreate) {
					out = parent.getOwnerDocument().createElement(path);
					parent.appendChild(out);
				}
			}
		}
		return out; 
	}
	
	public static final String getAttributeValue(Element root, String elementName, String attrName) {
		return getAttribute(getElement(root, elementName, false), attrName);
	}
	
	public static final String getAttribute(Element element, String attrName) {
		String out = null;
		if (element != null) out = element.getAttribute(attrName);
		// DOM getAttribute returns an empty string for a missing attribute, so missing and empty
		// values both become null here.
		if (out != null && out.length() == 0) out = null;
		return out;
	}
	
	/**
	 * Returns NaN for a null element, a missing or empty attribute, or text that does not parse;
	 * for example "2.5" gives 2.5f, while "abc" logs a warning and gives NaN.
	 */
	public static final float getFloatAttribute(Element target, String attr) {
		float out = Float.NaN;
		String value = getAttribute(target, attr); 
		if (target != null && value != null) {
			try {
				out = Float.parseFloat(value);
			} catch (NumberFormatException e) {
				Log2.warning("XMLUtil.getNumber(), error parsing integer: "+e.getMessage());
			}
		}
		return out;
	}
	
	public static final String nodeToString(Node node) {
		StringBuffer out = new StringBuffer();
		try {
			DOMSource domSource = new DOMSource(node);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// Requests four-space indentation from transformers that recognize this Apache output
			// property.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			
			transformer.transform(domSource, result);
			// Re-reading the output line by line rewrites every line ending as \n and guarantees a
			// trailing newline; on a transform failure the stack trace is printed and the empty
			// buffer is returned.
			BufferedReader bufReader = new BufferedReader(new StringReader(writer.getBuffer().toString()));
			String line = null;
			while((line=bufReader.readLine()) != null) out.append(line).append("\n");
			bufReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} 
		return out.toString(); 
	}
	
	public static Document parseXml(String xml) {
		// The string is encoded as UTF-8 bytes, so text whose XML declaration names a different
		// encoding would be decoded incorrectly.
		return parseXml(new ByteArrayInputStream(xml.getBytes(Charset.forName("UTF-8"))));
	}
	
	public static Document parseXml(InputStream stream) { 
		Document out = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setIgnoringComments(true);
            dbf.setIgnoringElementContentWhitespace(true);
            try {
                // parsed documents must not pull in external entities
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException e) {
                // the parser does not support these features
            }
            DocumentBuilder builder = dbf.newDocumentBuilder();
            out = builder.parse (stream, "utf-8");
       }
        catch (SAXException e) { e.printStackTrace(); }
        catch (IOException e) { e.printStackTrace(); }
        catch (ParserConfigurationException e) { e.printStackTrace(); }
        // Null when parser configuration, reading or parsing fails; the exception's stack trace is
        // printed first.
        return out;
	}
}
