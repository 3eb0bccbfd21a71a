// Replacement for the ksoap2 SOAP client (not served by a registry): only what this library calls.
package org.ksoap2.serialization;

import java.util.Hashtable;

/** An object written as an element whose children are its properties 0..count-1. */
public interface KvmSerializable
{
    Object getProperty( int index );

    int getPropertyCount();

    void setProperty( int index, Object value );

    void getPropertyInfo( int index, Hashtable properties, PropertyInfo info );
}
