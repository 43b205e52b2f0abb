/*
 * Stands in for org.ksoap2.serialization.SoapObject of the ksoap2 library, which no registry
 * serves. Written from this app's callers only (app/remote/henan/HenanSoapSender.java,
 * SoapCallback.java): an element in a namespace with ordered, named properties. As a request,
 * each property becomes a child element; as a reply (built by HttpTransportSE), each child element
 * becomes a property whose value is its text, or a nested SoapObject when it has child elements.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

    private final String namespace;
    private final String name;
    private final List<String> names = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        checkName(name);
        this.namespace = namespace;
        this.name = name;
    }

    /**
     * Appends a property. value may be a String, a number, a Boolean, a nested SoapObject or null
     * (an empty element).
     */
    public SoapObject addProperty(String name, Object value) {
        checkName(name);
        names.add(name);
        values.add(value);
        return this;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public int getPropertyCount() {
        return values.size();
    }

    public String getPropertyName(int index) {
        return names.get(index);
    }

    public Object getProperty(int index) {
        return values.get(index);
    }

    /** The property's text (a nested SoapObject gives its toString); null for a null value. */
    public String getPropertyAsString(int index) {
        Object v = values.get(index);
        return v == null ? null : v.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) sb.append("; ");
            sb.append(names.get(i)).append('=').append(values.get(i));
        }
        return sb.append('}').toString();
    }

    /** An XML element name without a prefix: a letter or '_', then letters, digits, '_', '-', '.'. */
    private static void checkName(String n) {
        boolean ok = n != null && !n.isEmpty() && (Character.isLetter(n.charAt(0)) || n.charAt(0) == '_');
        for (int i = 1; ok && i < n.length(); i++) {
            char c = n.charAt(i);
            ok = Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
        }
        if (!ok) throw new IllegalArgumentException("not an XML element name: " + n);
    }
}
