// Replacement for the kobjects Base64 helper that ksoap2 ships (not served by a registry).
package org.kobjects.base64;

public class Base64
{
    public static String encode( byte[] data )
    {
        return java.util.Base64.getEncoder().encodeToString( data );
    }
}
