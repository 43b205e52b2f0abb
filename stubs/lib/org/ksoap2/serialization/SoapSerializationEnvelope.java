/*
 * Stands in for org.ksoap2.serialization.SoapSerializationEnvelope of the ksoap2 library, which no
 * registry serves. Written from this app's callers only (app/remote/henan/HenanSoapSender.java):
 * the constructor and the dotNet flag.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /**
     * false (the app's setting): the parameters are unqualified child elements of the operation
     * element. true: they are written in the operation's namespace.
     */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }
}
