package eft.com.eftservicelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransactionTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void saleReachesTransactionRequestBroadcast()
    {
        assertTrue( EFTServiceLib.runTrans( app, 1250, EFTServiceLib.TRANSACTION_TYPE_SALE, "D1", "C1", "pw", "ref42" ) );

        List<Intent> sent = shadowOf( app ).getBroadcastIntents();
        assertEquals( 1, sent.size() );
        assertEquals( "eft.com.TRANSACTION_REQUEST", sent.get( 0 ).getAction() );
        EFTServiceTransEvent event = sent.get( 0 ).getParcelableExtra( "ServiceEvent" );
        assertEquals( 1250, event.getAmount() );
        assertEquals( "SaleAuto", event.getTransType() );
        assertEquals( "REF42", event.getReference() );
        assertEquals( EFTServiceEvent.EventType.RUN_TRANS, event.getType() );
    }
}
