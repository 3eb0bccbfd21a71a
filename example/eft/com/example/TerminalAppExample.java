/*
 * Drives a sale and a TMS activation end to end inside Robolectric. EFTServiceLib.runTrans
 * broadcasts a request, the test plays the service's reply through
 * Messages.sendTransactionResults, and unpackResult reads that reply back. OptoTMS then activates
 * and downloads against a local TmsStandIn server. Mal must hold a context before any of these
 * calls, and the main looper is idled after each OptoTMS step before its results are read.
 */
package eft.com.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import eft.com.Mal;
import eft.com.eftservicelib.EFTServiceLib;
import eft.com.eftservicelib.EFTServiceTransEvent;
import eft.com.eftservicelib.EFTServiceTransResult;
import eft.com.eftservicelib.messages.Messages;
import eft.com.eftservicelib.optomanyTMS.OptoSoapCfg;
import eft.com.eftservicelib.optomanyTMS.OptoTMS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import tms.TmsStandIn;

/**
 * The README's example: an app on the terminal, hosted by Robolectric, asks for a sale, reads the
 * service's answer, then activates the terminal at the TMS stand-in and downloads its configuration.
 * It prints what came back and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalAppExample
{
    @Test
    public void run() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Mal.initialise().intitialiseUI( app, null );
        // Runs each AsyncTask on the thread that starts it, so work the library starts in the
        // background has finished when the call returns.
        ShadowPausedAsyncTask.overrideExecutor( Runnable::run );

        EFTServiceLib.runTrans( app, 1250, EFTServiceLib.TRANSACTION_TYPE_SALE, "4521", "alice", "secret", "order-42" );
        List<Intent> sent = shadowOf( app ).getBroadcastIntents();
        // The first recorded broadcast is the request, and its ServiceEvent extra holds the
        // EFTServiceTransEvent.
        EFTServiceTransEvent request = sent.get( 0 ).getParcelableExtra( "ServiceEvent" );
        System.out.println( "Request broadcast: " + sent.get( 0 ).getAction() + " " + request.getTransType() + " amount="
                + request.getAmount() + " reference=" + request.getReference() + " from " + request.getOriginatingAppName() );

        // the EFT service app's answer
        Intent answer = new Intent().putExtra( "ServiceEvent", request ).putExtra( "Approved", true )
                .putExtra( "ReceiptNumber", 17 ).putExtra( "RRN", "000000123456" );
        Messages.getInstance().sendTransactionResults( app, answer );
        // The result is the last broadcast recorded; unpackResult accepts it because the request's
        // originating app is this app.
        EFTServiceTransResult result = EFTServiceLib.unpackResult( app, sent.get( sent.size() - 1 ) );
        System.out.println( "Result: " + result.getTransType() + " amount=" + result.getAmount() + " approved=" + result.isApproved()
                + " receipt=" + result.getReceiptNumber() + " rrn=" + result.getRrn() );

        TmsStandIn tms = new TmsStandIn( new File( "stubs/tms/tms-data.json" ) );
        OptoSoapCfg.selectTMS( OptoSoapCfg.TMS_ENVIRONMENT.TMS_QA );
        OptoSoapCfg.getInstance().setTmsUrl( tms.getHost() );
        OptoTMS.performActivation( app, "183611", "4521", "QA_LICENCE_KEY", "QA_STORE_KEY" );
        // Runs the work that activation posted to the main looper, so the payment gateway id below
        // is read after it has been stored.
        shadowOf( Looper.getMainLooper() ).idle();
        System.out.println( "Activated: payment channel " + OptoSoapCfg.getInstance().getPaymentGatewayId() );
        OptoTMS.performDownloadCheck( false );
        shadowOf( Looper.getMainLooper() ).idle();
        tms.stop();

        // Replacing "><" puts each adjacent XML tag on its own line for printing.
        File liquidpayment = new File( Mal.getInstance().getFile().getInstallDir(), "liquidpayment" );
        System.out.println( "liquidpayment:" );
        System.out.println( new String( Files.readAllBytes( liquidpayment.toPath() ) ).replace( "><", ">\n<" ) );
    }
}
