/*
 * Robolectric tests of the transaction messages. runTrans, queryTrans and runReversal each
 * broadcast one TRANSACTION_REQUEST with an EFTServiceTransEvent, and
 * Messages.sendTransactionResults broadcasts a TRANSACTION_RESULT. unpackResult turns that result
 * into an EFTServiceTransResult only for this app's own events. Invalid requests send nothing, and
 * events keep their fields through a Parcel.
 */
package eft.com.eftservicelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import eft.com.eftservicelib.messages.Messages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransactionTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Fails unless exactly one broadcast, a TRANSACTION_REQUEST, was sent, then returns its event.
     */
    private EFTServiceTransEvent onlyRequest()
    {
        List<Intent> sent = shadowOf( app ).getBroadcastIntents();
        assertEquals( 1, sent.size() );
        assertEquals( "eft.com.TRANSACTION_REQUEST", sent.get( 0 ).getAction() );
        return sent.get( 0 ).getParcelableExtra( "ServiceEvent" );
    }

    /**
     * Copies p the way an intent crossing processes would: write it, rewind to position 0 so
     * reading starts at the first byte, then rebuild it with the creator. recycle returns the
     * parcel to its pool.
     */
    private static <T> T throughParcel( android.os.Parcelable p, android.os.Parcelable.Creator<T> creator )
    {
        Parcel parcel = Parcel.obtain();
        p.writeToParcel( parcel, 0 );
        parcel.setDataPosition( 0 );
        T copy = creator.createFromParcel( parcel );
        parcel.recycle();
        return copy;
    }

    @Test
    public void saleReachesTransactionRequestBroadcast()
    {
        // The reference ref42 comes back as REF42 and the sale type as SaleAuto, both set by the
        // library; the originating app is filled in from the context's package.
        assertTrue( EFTServiceLib.runTrans( app, 1250, EFTServiceLib.TRANSACTION_TYPE_SALE, "D1", "C1", "pw", "ref42" ) );

        // Passing the event through a Parcel checks that its fields survive the trip to the
        // service.
        EFTServiceTransEvent event = throughParcel( onlyRequest(), EFTServiceTransEvent.CREATOR );
        assertEquals( 1250, event.getAmount() );
        assertEquals( "SaleAuto", event.getTransType() );
        assertEquals( "REF42", event.getReference() );
        assertEquals( "D1", event.getDepartmentId() );
        assertEquals( app.getPackageName(), event.getOriginatingAppName() );
        assertEquals( EFTServiceEvent.EventType.RUN_TRANS, event.getType() );
    }

    @Test
    public void queryByUtiSendsQueryEvent()
    {
        assertTrue( EFTServiceLib.queryTrans( app, "UTI-7" ) );

        EFTServiceTransEvent event = onlyRequest();
        assertEquals( EFTServiceEvent.EventType.QUERY_TRANS, event.getType() );
        assertEquals( "UTI-7", event.getUti() );
        assertEquals( app.getPackageName(), event.getOriginatingAppName() );
    }

    @Test
    public void reversalByReceiptNumber()
    {
        // Amount 500 and receipt 31 give a RUN_TRANS event of type ReversalAuto that names the
        // receipt to reverse.
        assertTrue( EFTServiceLib.runReversal( app, 500, 31 ) );

        EFTServiceTransEvent event = onlyRequest();
        assertEquals( EFTServiceEvent.EventType.RUN_TRANS, event.getType() );
        assertEquals( "ReversalAuto", event.getTransType() );
        assertEquals( 31, event.getReceiptNumberForReversal() );
        assertEquals( 500, event.getAmount() );
    }

    @Test
    public void hiddenReversalByUtiWithoutPrinting()
    {
        // The UTI form with both flags true gives a silent event type and disables printing.
        assertTrue( EFTServiceLib.runReversal( app, 500, "UTI-9", true, true ) );

        EFTServiceTransEvent event = onlyRequest();
        assertEquals( EFTServiceEvent.EventType.RUN_TRANS_SILENT, event.getType() );
        assertEquals( "UTI-9", event.getUti() );
        assertTrue( event.isDisablePrinting() );
    }

    @Test
    public void serviceResultIsUnpackedByTheApp()
    {
        EFTServiceTransEvent event = new EFTServiceTransEvent( EFTServiceEvent.EventType.RUN_TRANS, true, 990,
                EFTServiceLib.TRANSACTION_TYPE_REFUND, 0L, app.getPackageName(), "", "", "" );
        Intent result = new Intent();
        // A parcelled copy goes back in the result, as the service would have received it.
        result.putExtra( "ServiceEvent", throughParcel( event, EFTServiceTransEvent.CREATOR ) );
        result.putExtra( "Approved", true );
        result.putExtra( "ReceiptNumber", 12 );
        result.putExtra( "RRN", "RRN1" );
        Messages.getInstance().sendTransactionResults( app, result );

        Intent received = shadowOf( app ).getBroadcastIntents().get( 0 );
        assertEquals( "eft.com.TRANSACTION_RESULT", received.getAction() );
        // unpackResult takes the amount and transaction type from the carried event, and the
        // approval, receipt and RRN from the extras.
        EFTServiceTransResult unpacked = EFTServiceLib.unpackResult( app, received );
        assertTrue( unpacked.isApproved() );
        assertEquals( 990, unpacked.getAmount() );
        assertEquals( "RefundAuto", unpacked.getTransType() );
        // The receipt number comes back boxed, so it is compared as an Integer.
        assertEquals( Integer.valueOf( 12 ), unpacked.getReceiptNumber() );
        assertEquals( "RRN1", unpacked.getRrn() );
    }

    @Test
    public void resultOfAnotherAppOrActionIsIgnored()
    {
        Intent result = new Intent( "eft.com.TRANSACTION_RESULT" );
        result.putExtra( "ServiceEvent", new EFTServiceTransEvent( EFTServiceEvent.EventType.RUN_TRANS, true, 1,
                EFTServiceLib.TRANSACTION_TYPE_SALE, 0L, "other.app", "", "", "" ) );
        // A result naming another originating app gives null, and so does an intent with a
        // different action, even one without any event.
        assertNull( EFTServiceLib.unpackResult( app, result ) );
        assertNull( EFTServiceLib.unpackResult( app, new Intent( "eft.com.EVENT" ) ) );
    }

    @Test
    public void invalidRequestsSendNothing()
    {
        // Each call here is rejected before anything is sent: a null context, a negative amount, a
        // reversal type through runTrans, a negative txAmount, a negative receipt number and a
        // missing UTI.
        assertFalse( EFTServiceLib.runTrans( null, 100, EFTServiceLib.TRANSACTION_TYPE_SALE ) );
        assertFalse( EFTServiceLib.runTrans( app, -1, EFTServiceLib.TRANSACTION_TYPE_SALE ) );
        assertFalse( EFTServiceLib.runTrans( app, 100, EFTServiceLib.TRANSACTION_TYPE_REVERSAL ) );
        EFTServiceTransEvent negative = new EFTServiceTransEvent( EFTServiceEvent.EventType.RUN_TRANS );
        negative.setTransType( EFTServiceLib.TRANSACTION_TYPE_SALE );
        negative.setTxAmount( -0.5 );
        assertFalse( EFTServiceLib.runTrans( app, negative ) );
        assertFalse( EFTServiceLib.runReversal( app, 100, -1 ) );
        assertFalse( EFTServiceLib.runReversal( app, 100, null, false, false ) );
        assertFalse( EFTServiceLib.queryTrans( null, "U" ) );
        assertTrue( shadowOf( app ).getBroadcastIntents().isEmpty() );
    }

    @Test
    public void eventsSurviveParcelRoundTrip()
    {
        // Every optional field is set, so the round trip checks that each one is written and read
        // back in step.
        EFTServiceTransEvent event = new EFTServiceTransEvent( EFTServiceEvent.EventType.RUN_TRANS, true, 77,
                EFTServiceLib.TRANSACTION_TYPE_SALE, 5L, "app", "T1", "M1", "Shop" );
        event.setCurrencyCode( "826" );
        event.setCbAmount( 2.5 );
        event.setOnslip( true );
        event.setFlightReference( "FL" );
        event.setCashierPwd( "pw" );
        EFTServiceTransEvent copy = throughParcel( event, EFTServiceTransEvent.CREATOR );
        // The timestamp is carried in the parcel rather than taken afresh when the copy is built.
        assertEquals( event.getTimestamp(), copy.getTimestamp() );
        assertTrue( copy.isForceStartPayment() );
        assertEquals( 5L, copy.getReceiptNumberForReversal() );
        assertEquals( "Shop", copy.getVirtualName() );
        assertEquals( "826", copy.getCurrencyCode() );
        assertEquals( 2.5, copy.getCbAmount(), 0 );
        assertTrue( copy.isOnslip() );
        assertEquals( "FL", copy.getFlightReference() );
        assertEquals( "pw", copy.getCashierPwd() );

        EFTServiceEvent base = new EFTServiceEvent( EFTServiceEvent.EventType.AUTO_REBOOT );
        EFTServiceEvent baseCopy = throughParcel( base, EFTServiceEvent.CREATOR );
        assertEquals( EFTServiceEvent.EventType.AUTO_REBOOT, baseCopy.getType() );
        // An event made from the type alone has force start payment off, and it also keeps its
        // timestamp through the parcel.
        assertFalse( baseCopy.isForceStartPayment() );
        assertEquals( base.getTimestamp(), baseCopy.getTimestamp() );
    }
}
