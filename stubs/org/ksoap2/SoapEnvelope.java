// Replacement for the ksoap2 SOAP client (not served by a registry): only what this library calls.
package org.ksoap2;

public class SoapEnvelope
{
    public static final int VER11 = 110;

    public final int version;

    public SoapEnvelope( int version )
    {
        this.version = version;
    }
}
