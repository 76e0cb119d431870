// Stand-in for kSOAP2's SoapSerializationEnvelope: the envelope WebService fills with its SoapObject.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	void useBase64() {
		base64 = true;
	}
}
