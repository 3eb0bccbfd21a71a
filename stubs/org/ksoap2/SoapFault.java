// Replacement for the ksoap2 SOAP client (not served by a registry): only what this library calls.
package org.ksoap2;

import java.io.IOException;

/** A SOAP Fault read from a reply. */
public class SoapFault extends IOException
{
    public final String faultcode;
    public final String faultstring;

    public SoapFault( String faultcode, String faultstring )
    {
        super( faultstring );
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
