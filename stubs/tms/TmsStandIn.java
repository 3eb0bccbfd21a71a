// Stand-in for the TMS server (a server that commands terminals, not rebuilt): a JDK HTTP server on
// 127.0.0.1 answering the SOAP calls OptoActivation, OptoDownloadCheck, UpdateCfgRequest and
// OptoDeactivate make, from what it is sent and the data it holds (tms-data.json beside this file).
package tms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

public class TmsStandIn
{
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String SER = "http://optomany.com/services";
    static final String MSG = "http://schemas.datacontract.org/2004/07/Optomany.Configuration.Update.Messages";

    private final JSONObject data;
    private final HttpServer server;
    /** Store id -> { issued signature key, installation id, "active" or "inactive" } */
    private final Map<String, String[]> installations = new HashMap<>();

    public TmsStandIn( File dataFile ) throws Exception
    {
        data = new JSONObject( new String( Files.readAllBytes( dataFile.toPath() ), StandardCharsets.UTF_8 ) );
        server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.createContext( "/UpdateServiceEntryPoint.svc/soap", this::soap );
        server.createContext( "/software/", this::software );
        server.start();
    }

    public String getHost()
    {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop( 0 );
    }

    private void software( HttpExchange ex ) throws IOException
    {
        JSONObject sw = data.optJSONObject( "Software" );
        boolean known = ex.getRequestURI().getPath().equals( "/software/" + sw.optString( "Name" ) );
        reply( ex, known ? 200 : 404, known ? sw.optString( "Content" ) : "" );
    }

    private void soap( HttpExchange ex ) throws IOException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware( true );
            Element request = (Element) factory.newDocumentBuilder().parse( ex.getRequestBody() )
                    .getElementsByTagNameNS( SER, "request" ).item( 0 );
            String op = request.getParentNode().getLocalName();
            // like the service, it refuses a body whose operation the SOAPAction header does not name
            String action = ex.getRequestHeaders().getFirst( "SOAPAction" );
            if ( action == null || !action.equals( "\"" + SER + "/IConfigurationUpdateService/" + op + "\"" ) )
                throw new SecurityException( "SOAPAction " + action + " does not name " + op );
            String store = text( request, "MerchantStoreId" );
            String[] inst = installations.get( store );
            String result;

            if ( op.equals( "Activate" ) )
            {
                // the merchant key, or the key last issued to the store (active or deactivated)
                checkSignature( request, data.getString( "MerchantSignatureKey" ), inst == null ? null : inst[0] );
                inst = new String[]{ randomKey(), text( request, "InstallationId" ), "active" };
                installations.put( store, inst );
                result = config( installationConfig( store, inst, data.getString( "PaymentChannelId" ) ) );
            }
            else
            {
                if ( inst == null || !inst[2].equals( "active" ) )
                    throw new SecurityException( "Unknown or inactive installation for store " + store );
                checkSignature( request, inst[0] );
                if ( op.equals( "Deactivate" ) )
                {
                    inst[2] = "inactive";
                    result = config( installationConfig( store, inst, "" ) );
                }
                else if ( op.equals( "UpdateConfig" ) )
                {
                    JSONArray rows = data.getJSONObject( "Tables" ).optJSONArray( text( request, "Name" ) );
                    result = config( rows == null ? new JSONArray() : rows );
                }
                else if ( op.equals( "DownloadCheck" ) )
                {
                    result = downloadCheck( request, ex.getLocalAddress().getPort() );
                }
                else
                {
                    throw new SecurityException( "Unknown operation " + op );
                }
            }
            reply( ex, 200, "<s:Envelope xmlns:s=\"" + ENV + "\"><s:Body><" + op + "Response xmlns=\"" + SER + "\"><" + op + "Result>"
                    + result + "</" + op + "Result></" + op + "Response></s:Body></s:Envelope>" );
        }
        catch ( Exception e )
        {
            reply( ex, 500, "<s:Envelope xmlns:s=\"" + ENV + "\"><s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>"
                    + escape( String.valueOf( e.getMessage() ) ) + "</faultstring></s:Fault></s:Body></s:Envelope>" );
        }
    }

    /** The items whose version differs from the one the terminal reports, every field in DownloadItem's order. */
    private String downloadCheck( Element request, int port ) throws Exception
    {
        Map<String, String> reported = new HashMap<>();
        String deviceId = data.getString( "DeviceId" );
        NodeList items = request.getElementsByTagNameNS( MSG, "DownloadItem" );
        for ( int i = 0; i < items.getLength(); i++ )
        {
            reported.put( text( (Element) items.item( i ), "DownloadType" ), text( (Element) items.item( i ), "Version" ) );
        }
        StringBuilder sb = new StringBuilder( "<DownloadItems xmlns=\"" + MSG + "\">" );
        for ( String type : new String[]{ "Configuration", "Software" } )
        {
            JSONObject held = data.getJSONObject( type );
            if ( held.getString( "Version" ).equals( reported.get( type ) ) )
                continue;
            String url = type.equals( "Software" ) ? "http://127.0.0.1:" + port + "/software/" + held.getString( "Name" ) : "";
            sb.append( "<DownloadItem><DeviceId>" ).append( deviceId ).append( "</DeviceId><DeviceTypeId>" ).append( data.getString( "DeviceTypeId" ) )
                    .append( "</DeviceTypeId><DownloadType>" ).append( type ).append( "</DownloadType><EarliestApplicationTime>" )
                    .append( held.getString( "EarliestApplicationTime" ) ).append( "</EarliestApplicationTime><LatestApplicationTime>" )
                    .append( held.getString( "LatestApplicationTime" ) ).append( "</LatestApplicationTime><Url>" ).append( escape( url ) )
                    .append( "</Url><Version>" ).append( held.getString( "Version" ) ).append( "</Version></DownloadItem>" );
        }
        return sb.append( "</DownloadItems>" ).toString();
    }

    private JSONArray installationConfig( String store, String[] inst, String paymentChannelId ) throws Exception
    {
        JSONObject cfg = new JSONObject();
        cfg.put( "InstallationId", inst[1] );
        cfg.put( "LicenceId", data.getString( "LicenceId" ) );
        cfg.put( "PaymentChannelId", paymentChannelId );
        cfg.put( "DeviceId", data.getString( "DeviceId" ) );
        cfg.put( "DeviceTypeId", data.getString( "DeviceTypeId" ) );
        cfg.put( "MerchantStoreId", store );
        cfg.put( "MerchantStoreSignatureKeyId", "1" );
        cfg.put( "MerchantStoreSignatureKey", inst[0] );
        cfg.put( "ProductId", data.getString( "ProductId" ) );
        cfg.put( "MerchantId", data.getString( "MerchantId" ) );
        return new JSONArray().put( cfg );
    }

    private static String config( JSONArray rows )
    {
        return "<Config xmlns=\"" + MSG + "\">" + escape( rows.toString() ) + "</Config>";
    }

    /** HMAC-SHA256 over key id + request time (dd/MM/yyyy HH:mm:ss) + request type + store id, made with one of the keys. */
    private static void checkSignature( Element request, String... keys ) throws Exception
    {
        String time = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" ).format(
                new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" ).parse( text( request, "RequestDateTimeUtc" ) ) );
        String signed = text( request, "MerchantSignatureKeyId" ) + time + text( request, "RequestType" ) + text( request, "MerchantStoreId" );
        Mac mac = Mac.getInstance( "HmacSHA256" );
        for ( String key : keys )
        {
            if ( key == null )
                continue;
            mac.init( new SecretKeySpec( key.getBytes(), "HmacSHA256" ) );
            if ( Base64.getEncoder().encodeToString( mac.doFinal( signed.getBytes() ) ).equals( text( request, "Signature" ) ) )
                return;
        }
        throw new SecurityException( "Invalid signature" );
    }

    private static String randomKey()
    {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes( key );
        StringBuilder sb = new StringBuilder();
        for ( byte b : key )
            sb.append( String.format( "%02x", b ) );
        return sb.toString();
    }

    private static String text( Element parent, String localName )
    {
        NodeList found = parent.getElementsByTagNameNS( "*", localName );
        return found.getLength() == 0 ? "" : found.item( 0 ).getTextContent();
    }

    private static String escape( String s )
    {
        return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    }

    private static void reply( HttpExchange ex, int code, String body ) throws IOException
    {
        byte[] bytes = body.getBytes( StandardCharsets.UTF_8 );
        ex.getResponseHeaders().set( "Content-Type", code == 404 ? "text/plain" : "text/xml; charset=utf-8" );
        ex.sendResponseHeaders( code, bytes.length );
        try ( OutputStream out = ex.getResponseBody() )
        {
            out.write( bytes );
        }
    }
}
