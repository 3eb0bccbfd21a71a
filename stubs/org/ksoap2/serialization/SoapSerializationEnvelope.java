// Replacement for the ksoap2 SOAP client (not served by a registry): only what this library calls.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Writes the body object as a SOAP 1.1 envelope, each element in the namespace its property
 * gives, and reads a reply's body back: text elements as SoapPrimitive, the others as SoapObject.
 */
public class SoapSerializationEnvelope extends SoapEnvelope
{
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * Neither flag is read anywhere in this stub, while ksoap2 uses implicitTypes to leave out
     * xsi:type attributes and dotNet to shape the written XML for .NET services.
     */
    public boolean implicitTypes;
    public boolean dotNet;
    public Object bodyOut;
    public Object bodyIn;

    public SoapSerializationEnvelope( int version )
    {
        super( version );
    }

    public void setOutputSoapObject( Object soapObject )
    {
        bodyOut = soapObject;
    }

    /** Elements are always written plain, without id or type adornments. */
    public void setAddAdornments( boolean addAdornments )
    {
    }

    /** The replies read here carry no mapped types, so a mapping changes nothing. */
    public void addMapping( String namespace, String name, Class clazz )
    {
    }

    /** The reply's result: the first child of the response element. */
    public Object getResponse() throws SoapFault
    {
        if ( bodyIn instanceof SoapFault )
            throw (SoapFault) bodyIn;
        SoapObject response = (SoapObject) bodyIn;
        // With two or more children this gives only the first, whereas ksoap2 returns a Vector
        // holding them all.
        return response == null || response.getPropertyCount() == 0 ? null : response.getProperty( 0 );
    }

    public String createRequest()
    {
        SoapObject body = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder( "<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"" + ENV + "\"><v:Header /><v:Body>" );
        write( sb, body.namespace, body.name, body );
        return sb.append( "</v:Body></v:Envelope>" ).toString();
    }

    private void write( StringBuilder sb, String namespace, String name, Object value )
    {
        sb.append( '<' ).append( name );
        if ( namespace != null )
            sb.append( " xmlns=\"" ).append( escape( namespace ) ).append( '"' );
        if ( value == null )
        {
            sb.append( " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" i:nil=\"true\" />" );
            return;
        }
        sb.append( '>' );
        if ( value instanceof SoapObject )
        {
            for ( Object[] p : ( (SoapObject) value ).properties )
                write( sb, (String) p[0], (String) p[1], p[2] );
        }
        else if ( value instanceof KvmSerializable )
        {
            KvmSerializable kvm = (KvmSerializable) value;
            for ( int i = 0; i < kvm.getPropertyCount(); i++ )
            {
                PropertyInfo info = new PropertyInfo();
                kvm.getPropertyInfo( i, null, info );
                write( sb, info.namespace, info.name, kvm.getProperty( i ) );
            }
        }
        else
        {
            sb.append( escape( value.toString() ) );
        }
        sb.append( "</" ).append( name ).append( '>' );
    }

    private static String escape( String s )
    {
        return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
    }

    public void parseResponse( InputStream in ) throws XmlPullParserException
    {
        Element body;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware( true );
            // The reply's Header is skipped, so nothing like ksoap2's headerIn is ever filled.
            body = firstChild( factory.newDocumentBuilder().parse( in ).getDocumentElement(), "Body" );
        }
        catch ( Exception ex )
        {
            throw new XmlPullParserException( "Unreadable SOAP reply: " + ex );
        }
        Element response = body == null ? null : firstChild( body, null );
        if ( response == null )
            throw new XmlPullParserException( "SOAP reply without a body" );
        if ( "Fault".equals( response.getLocalName() ) && ENV.equals( response.getNamespaceURI() ) )
        {
            // Only faultcode and faultstring are taken; ksoap2's SoapFault also keeps faultactor
            // and the detail element.
            bodyIn = new SoapFault( text( firstChild( response, "faultcode" ) ), text( firstChild( response, "faultstring" ) ) );
            return;
        }
        bodyIn = read( response );
    }

    private static Object read( Element e )
    {
        SoapObject so = new SoapObject( e.getNamespaceURI(), "anyType" );
        for ( int i = 0; i < e.getAttributes().getLength(); i++ )
        {
            Node a = e.getAttributes().item( i );
            if ( !a.getNodeName().startsWith( "xmlns" ) )
                so.attributes.add( new String[]{ a.getNodeName(), a.getNodeValue() } );
        }
        for ( Node n = e.getFirstChild(); n != null; n = n.getNextSibling() )
        {
            if ( n instanceof Element )
                so.addProperty( n.getNamespaceURI(), n.getLocalName(), read( (Element) n ) );
        }
        String text = e.getTextContent();
        if ( so.getPropertyCount() == 0 && !text.isEmpty() )
            return new SoapPrimitive( e.getNamespaceURI(), e.getLocalName(), text );
        return so;
    }

    private static Element firstChild( Element parent, String localName )
    {
        for ( Node n = parent.getFirstChild(); n != null; n = n.getNextSibling() )
        {
            if ( n instanceof Element && ( localName == null || localName.equals( n.getLocalName() ) ) )
                return (Element) n;
        }
        return null;
    }

    private static String text( Element e )
    {
        return e == null ? "" : e.getTextContent();
    }
}
