/*
 * Exercises the Get and Post HTTP helpers against a local com.sun HttpServer bound to a free
 * loopback port, whose single handler records each request body and answers with a status the test
 * chooses. Each test calls start to install the handler and get a host:port string, builds a Get
 * or a Post for it, then checks the response or the post's final status. The answer field and the
 * received list are shared between the test thread and the server's handler thread, and tearDown
 * stops whatever server the test started. Because a post's status may still be null after
 * startPost returns, finish polls it. The HTTPS test makes key pairs with the JDK keytool and
 * swaps which PEM sits in the common folder, showing that a Get succeeds only when the server's
 * own certificate is that PEM.
 */
package eft.com.eftservicelib.downloader.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import eft.com.Mal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class HttpHelpersTest
{
    /**
     * Request bodies in arrival order; a CopyOnWriteArrayList because the server's handler thread
     * adds to it while the test thread reads and clears it.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private HttpServer server;
    /**
     * Status the handler sends back; tests set it before any request is made, and values of 500 or
     * more get no body.
     */
    private int answer = 200;

    @Before
    public void setUp()
    {
        // The HTTPS test later reads the common folder through Mal.getInstance(), which needs this
        // set-up with the Robolectric application.
        Mal.initialise().intitialiseUI( RuntimeEnvironment.getApplication(), null );
    }

    @After
    public void tearDown()
    {
        // server stays null when a test never starts one, as in the refused-connection test.
        if ( server != null )
            server.stop( 0 );
    }

    /**
     * Replies with "got " plus the method, so a GET gets the 7-byte body "got GET"; for answer 500
     * the length -1 tells HttpServer there is no body, and nothing is written.
     */
    private void handle( HttpExchange ex ) throws java.io.IOException
    {
        received.add( new String( ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ) );
        byte[] body = ( "got " + ex.getRequestMethod() ).getBytes( StandardCharsets.UTF_8 );
        // an error status comes without a body
        ex.sendResponseHeaders( answer, answer < 500 ? body.length : -1 );
        // Closing the response stream ends the exchange, which is needed even when no body is
        // written.
        try ( OutputStream out = ex.getResponseBody() )
        {
            if ( answer < 500 )
                out.write( body );
        }
    }

    private String start( HttpServer s ) throws Exception
    {
        server = s;
        server.createContext( "/", this::handle );
        server.start();
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private static Post.POST_STATUS finish( Post post ) throws InterruptedException
    {
        // Waits at most 20 seconds, checking every 20 ms; a status still null at the deadline is
        // returned as null and fails the caller's assertEquals.
        long end = System.currentTimeMillis() + 20000;
        while ( post.getPost_status() == null && System.currentTimeMillis() < end )
            Thread.sleep( 20 );
        return post.getPost_status();
    }

    @Test
    public void getReturnsTheServersAnswer() throws Exception
    {
        String host = start( HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 ) );
        Get get = new Get( "http://" + host + "/status", null );
        // The response is read straight after construction, with no separate call to send the
        // request.
        assertEquals( 200, get.getResponseCode() );
        assertEquals( "got GET", get.getResponseData().toString() );
    }

    @Test
    public void postDeliversItsBody() throws Exception
    {
        String host = start( HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 ) );
        Post post = new Post( "http://" + host + "/upload", "batch=1" );
        post.startPost();
        assertEquals( Post.POST_STATUS.POST_COMPLETE, finish( post ) );
        assertEquals( List.of( "batch=1" ), received );
        // A 200 answer on the first attempt leaves the try count at 1.
        assertEquals( 1, post.getTryCount() );
    }

    @Test
    public void postRetriesANon200AnswerUpToMaxRetryCount() throws Exception
    {
        // 202 is a success status in HTTP, but this test expects Post to treat it as a failed
        // attempt and try again.
        answer = 202;
        String host = start( HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 ) );
        Post post = new Post( "http://" + host + "/upload", "batch=2" );
        post.setMaxRetryCount( 2 );
        post.startPost();
        assertEquals( Post.POST_STATUS.POST_FAILED_COMMS, finish( post ) );
        // With a maximum of 2, the server sees exactly two bodies, so the count caps all attempts,
        // including the first.
        assertEquals( 2, received.size() );
        assertEquals( 2, post.getTryCount() );

        // an error status is retried too
        answer = 500;
        // Clearing received makes the next count cover only the new post; answer 500 now makes the
        // handler send no body.
        received.clear();
        post = new Post( "http://" + host + "/upload", "batch=2" );
        post.setMaxRetryCount( 2 );
        post.startPost();
        assertEquals( Post.POST_STATUS.POST_FAILED_COMMS, finish( post ) );
        assertEquals( 2, received.size() );
    }

    @Test
    public void postToARefusedConnectionFailsWithoutRetry() throws Exception
    {
        int port;
        // A port that was bound and then released at once is very likely free, so a connection to
        // it is refused.
        try ( ServerSocket closed = new ServerSocket( 0 ) )
        {
            port = closed.getLocalPort();
        }
        Post post = new Post( "http://127.0.0.1:" + port + "/upload", "batch=3" );
        post.startPost();
        // A refused connection ends as POST_FAILED rather than POST_FAILED_COMMS, after a single
        // try.
        assertEquals( Post.POST_STATUS.POST_FAILED, finish( post ) );
        assertEquals( 1, post.getTryCount() );
    }

    private static File keytool( File dir, String name ) throws Exception
    {
        String keytool = System.getProperty( "java.home" ) + "/bin/keytool";
        File store = new File( dir, name + ".p12" );
        File pem = new File( dir, name + ".pem" );
        for ( String[] cmd : new String[][]{
                { keytool, "-genkeypair", "-alias", "s", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                  "-ext", "san=ip:127.0.0.1", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret" },
                { keytool, "-exportcert", "-rfc", "-alias", "s", "-keystore", store.getPath(), "-storepass", "secret", "-file", pem.getPath() } } )
        {
            // waitFor makes the export run only after the store exists; inheritIO sends keytool's
            // output to the test log.
            assertEquals( 0, new ProcessBuilder( cmd ).inheritIO().start().waitFor() );
        }
        return store;
    }

    @Test
    public void getOverHttpsTrustsOnlyThePemInTheCommonFolder() throws Exception
    {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File store = keytool( dir, "server" );
        // A second, unrelated certificate whose PEM serves as the wrong one to trust.
        keytool( dir, "other" );

        KeyStore ks = KeyStore.getInstance( "PKCS12" );
        try ( FileInputStream in = new FileInputStream( store ) )
        {
            ks.load( in, "secret".toCharArray() );
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
        kmf.init( ks, "secret".toCharArray() );
        SSLContext ssl = SSLContext.getInstance( "TLS" );
        // The server presents the key from server.p12; null trust managers and a null random
        // source take the JDK defaults.
        ssl.init( kmf.getKeyManagers(), null, null );
        HttpsServer https = HttpsServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        https.setHttpsConfigurator( new HttpsConfigurator( ssl ) );
        String host = start( https );

        File trusted = new File( Mal.getInstance().getFile().getCommonDir(), "liquidtms.pem" );
        // With the other certificate in the trusted PEM the handshake fails, which Get reports as
        // response code -1.
        assertTrue( new File( dir, "other.pem" ).renameTo( trusted ) );
        assertEquals( -1, new Get( "https://" + host + "/", null ).getResponseCode() );

        // Moving the server's own PEM to the same path makes the same request succeed with 200.
        assertTrue( new File( dir, "server.pem" ).renameTo( trusted ) );
        Get get = new Get( "https://" + host + "/", null );
        assertEquals( 200, get.getResponseCode() );
        assertEquals( "got GET", get.getResponseData().toString() );
    }
}
