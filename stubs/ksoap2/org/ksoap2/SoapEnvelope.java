// Stand-in for kSOAP2's SoapEnvelope: writes a SOAP 1.1 request from bodyOut and reads a response into bodyIn.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public int version;
	public Object bodyOut;
	public Object bodyIn;
	/** true: the method element carries its namespace as the default one, so its children share it (.NET style). */
	public boolean dotNet;
	/** set by MarshalBase64.register: byte[] values are then written as base64 text. */
	protected boolean base64;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	/** The request document for bodyOut (a SoapObject). */
	public String write() {
		SoapObject rpc = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		// The envelope is SOAP 1.1 whatever version holds; kSOAP2 uses the SOAP 1.2 envelope
		// namespace when version is VER12.
		sb.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"" + ENV + "\"><soap:Body>");
		String tag = dotNet ? rpc.getName() : "n0:" + rpc.getName();
		sb.append("<" + tag + (dotNet ? " xmlns=\"" : " xmlns:n0=\"") + escape(rpc.getNamespace()) + "\">");
		for (int i = 0; i < rpc.getPropertyCount(); i++) {
			Object value = rpc.getProperty(i);
			String text;
			if (value == null) {
				text = "";
			} else if (value instanceof byte[] && base64) {
				text = Base64.getEncoder().encodeToString((byte[]) value);
			} else {
				// Anything else goes out as its toString text, including a nested SoapObject or a
				// byte[] without MarshalBase64; kSOAP2 writes nested objects as child elements and
				// refuses a byte[] it has no marshal for.
				text = value.toString();
			}
			sb.append("<" + rpc.getPropertyName(i) + ">" + escape(text) + "</" + rpc.getPropertyName(i) + ">");
		}
		sb.append("</" + tag + "></soap:Body></soap:Envelope>");
		return sb.toString();
	}

	/** Reads a response: the Body's first element becomes bodyIn, its child elements' texts its properties. */
	public void parse(InputStream in) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(in);
			Element body = (Element) doc.getElementsByTagNameNS(ENV, "Body").item(0);
			if (body == null) {
				throw new IOException("no SOAP Body in the response");
			}
			Element first = firstElement(body);
			if (first == null) {
				throw new IOException("empty SOAP Body");
			}
			// A fault is thrown here as IOException, whereas kSOAP2 stores a SoapFault in bodyIn.
			if ("Fault".equals(first.getLocalName())) {
				throw new IOException("SOAP fault: " + first.getTextContent());
			}
			SoapObject result = new SoapObject(first.getNamespaceURI(), first.getLocalName());
			for (Node n = first.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					result.addProperty(n.getLocalName(), n.getTextContent());
				}
			}
			bodyIn = result;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("bad SOAP response: " + e.getMessage(), e);
		}
	}

	private static Element firstElement(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) n;
			}
		}
		return null;
	}

	public static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
