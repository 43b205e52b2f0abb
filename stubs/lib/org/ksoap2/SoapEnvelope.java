/*
 * Stands in for org.ksoap2.SoapEnvelope of the ksoap2 library, which no registry serves.
 * Written from this app's callers only (app/remote/henan/HenanSoapSender.java): the version
 * constants and the bodyOut/bodyIn fields. HttpTransportSE writes bodyOut and fills bodyIn.
 */
package org.ksoap2;

public class SoapEnvelope {

    /** SOAP 1.1 envelope; VER10 and VER11 both use the SOAP 1.1 namespace and text/xml. */
    public static final int VER10 = 100;
    public static final int VER11 = 110;
    /** SOAP 1.2 envelope (application/soap+xml). */
    public static final int VER12 = 120;

    /** The request's body element: a org.ksoap2.serialization.SoapObject. */
    public Object bodyOut;

    /** After HttpTransportSE.call: the reply's first body element as a SoapObject. */
    public Object bodyIn;

    /** One of VER10, VER11, VER12. */
    public final int version;

    public SoapEnvelope(int version) {
        if (version != VER10 && version != VER11 && version != VER12) {
            throw new IllegalArgumentException("unknown SOAP version " + version);
        }
        this.version = version;
    }
}
