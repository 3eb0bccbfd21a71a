// Replacement for the ksoap2 SOAP client (not served by a registry): only what this library calls.
package org.ksoap2.serialization;

/** An element of a reply that holds only text. */
public class SoapPrimitive
{
    final String namespace;
    final String name;
    final String value;

    public SoapPrimitive( String namespace, String name, String value )
    {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString()
    {
        return value;
    }
}
