// Stand-in for kSOAP2's MarshalBase64: once registered, the envelope writes byte[] values as base64 text.
package org.ksoap2.serialization;

public class MarshalBase64 {

	public void register(SoapSerializationEnvelope envelope) {
		envelope.useBase64();
	}
}
