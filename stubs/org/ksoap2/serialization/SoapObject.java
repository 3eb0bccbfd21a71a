// Replacement for the ksoap2 SOAP client (not served by a registry): only what this library calls.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/** An element with child properties, kept in the order they were added or read. */
public class SoapObject
{
    final String namespace;
    final String name;
    final List<String[]> attributes = new ArrayList<>();
    final List<Object[]> properties = new ArrayList<>();

    public SoapObject()
    {
        this( "", "" );
    }

    public SoapObject( String namespace, String name )
    {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty( String namespace, String name, Object value )
    {
        properties.add( new Object[]{ namespace, name, value } );
        return this;
    }

    public SoapObject addProperty( String name, Object value )
    {
        return addProperty( null, name, value );
    }

    public Object getProperty( int index )
    {
        return properties.get( index )[2];
    }

    /** The first property of that name, or null when there is none. */
    public Object getProperty( String name )
    {
        for ( Object[] p : properties )
        {
            if ( name.equals( p[1] ) )
                return p[2];
        }
        return null;
    }

    public int getPropertyCount()
    {
        return properties.size();
    }

    public int getAttributeCount()
    {
        return attributes.size();
    }

    public Object getAttribute( int index )
    {
        return attributes.get( index )[1];
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder( name ).append( '{' );
        for ( Object[] p : properties )
        {
            sb.append( p[1] ).append( '=' ).append( p[2] ).append( "; " );
        }
        return sb.append( '}' ).toString();
    }
}
