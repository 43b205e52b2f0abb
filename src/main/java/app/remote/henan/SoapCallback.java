/*
 * Adds request properties to a SoapObject before callSoap sends it.
 */
package app.remote.henan;

import org.ksoap2.serialization.SoapObject;

public interface SoapCallback {

    void fill(SoapObject soapObject);
}
