/*
 * Checks rules of the OptoCfgDB table store: how updateTable writes a JSON array of rows into a
 * table, and how getCardProducts, getCtlsLimits and getEmvGroup derive card and contactless
 * settings from the tables. Before calling Initialise, setUp clears the static instance field by
 * reflection, so a new OptoCfgDB is built rather than reusing one an earlier test left behind.
 * Values are read back through getValueFromQuery and getValueFromTable, sometimes with SQLite's
 * typeof, to see both the stored value and its storage type.
 */
package eft.com.eftservicelib.optomanyTMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import eft.com.Mal;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The rules of the local configuration store. */
@RunWith(RobolectricTestRunner.class)
public class OptoCfgRulesTest
{
    final Application app = RuntimeEnvironment.getApplication();
    OptoCfgDB db;

    @Before
    public void setUp() throws Exception
    {
        Mal.initialise().intitialiseUI( app, null );
        // clearStatic comes from TmsJobsTest; resetting instance first makes Initialise build a
        // new store for this test's application.
        TmsJobsTest.clearStatic( OptoCfgDB.class, "instance" );
        OptoCfgDB.Initialise( app );
        db = OptoCfgDB.getInstance();
    }

    @Test
    public void updateTableRollsBackABadPageAndConvertsValues() throws Exception
    {
        // Columns declared without a type have no affinity in SQLite, so typeof shows exactly the
        // type updateTable bound for each value.
        db.getWritableDatabase().execSQL( "CREATE TABLE Untyped (Code, Amount, Note, Missing)" );
        // One row covers every conversion. The string "0012" stays text with its leading zeros,
        // 12.50 becomes real, the number -3 is stored as text, and the string "NULL" becomes SQL
        // null. Deleted has no column here, yet the update still succeeds.
        assertTrue( db.updateTable( "Untyped", new JSONArray(
                "[{\"Code\":\"0012\",\"Amount\":12.50,\"Note\":-3,\"Missing\":\"NULL\",\"Deleted\":false}]" ) ) );
        assertEquals( "text,real,text,null", db.getValueFromQuery(
                "select typeof(Code)||','||typeof(Amount)||','||typeof(Note)||','||typeof(Missing) from Untyped" ) );
        assertEquals( "0012", db.getValueFromTable( "Untyped", "Code" ) );
        // This page replaces the previous one: afterwards the table holds one row, with Code 7
        // stored as an integer.
        assertTrue( db.updateTable( "Untyped", new JSONArray( "[{\"Code\":7}]" ) ) );
        assertEquals( "integer", db.getValueFromQuery( "select typeof(Code) from Untyped" ) );

        // This page is rejected, and the group_concat check below shows that its first row, Code
        // 8, was rolled back with it.
        assertFalse( db.updateTable( "Untyped", new JSONArray( "[{\"Code\":8},{\"Code\":9,\"Amount\":1}]" ) ) );
        // An empty array also returns false and leaves the existing row in place.
        assertFalse( db.updateTable( "Untyped", new JSONArray() ) );
        assertEquals( "7", db.getValueFromQuery( "select group_concat(Code) from Untyped" ) );
    }

    @Test
    public void cardProductsMergeRangesAndLeaveOutExcludedSchemes() throws Exception
    {
        // Schemes 11 and 14 are both allowed and both get product rows, yet only 11 comes back
        // from getCardProducts below.
        db.updateTable( "CardScheme", new JSONArray( "[{\"CardSchemeId\":11,\"CardSchemeName\":\"Visa\"},{\"CardSchemeId\":14,\"CardSchemeName\":\"Diners Club\"}]" ) );
        db.updateTable( "AllowedCardScheme", new JSONArray( "[{\"CardSchemeId\":11,\"MerchantNumber\":\"1\"},{\"CardSchemeId\":14,\"MerchantNumber\":\"2\"}]" ) );
        db.updateTable( "IssuerIdentificationNumberRangeConfiguration", new JSONArray( "[{\"ConfigId\":1,\"PanLengthId\":1,\"LuhnCheck\":3,"
                + "\"ExpiryDate\":2,\"IssueNumber\":1,\"EMVChip\":3,\"EMVChipContactless\":1,\"MagneticStripeContactless\":1,\"KeyedCardNotPresent\":3,"
                + "\"Refund\":1,\"Purchase\":2,\"PurchaseWithCash\":1,\"AllowCallFailureKeyedLocalAuthorisation\":true,"
                + "\"AllowCallFailureMagneticSwipeLocalAuthorisation\":false}]" ) );
        // The keys spelled Authorisation and MagneticSwipe land in columns spelled Authorization
        // and MagneticStripe, with the booleans stored as the text true and false.
        assertEquals( "true,false", db.getValueFromQuery( "select AllowCallFailureKeyedLocalAuthorization||','||"
                + "AllowCallFailureMagneticStripeLocalAuthorization from IssuerIdentificationNumberRangeConfiguration" ) );
        // "3" is looked up in the validation matrix of the range configuration (1), not of the scheme (11)
        db.updateTable( "IssuerIdentificationNumberRangeValidationMatrix", new JSONArray( "[{\"ConfigId\":1,\"CardholderEngagementMethodTypeId\":1}]" ) );
        // Products 1 and 2 of scheme 11 have the same range, 400000-409999, and appear once in the
        // merged range below; the 480000-489999 range of product 3, in collection 2, is not part
        // of it.
        db.updateTable( "IssuerIdentificationNumberRangeProductConfiguration", new JSONArray( "[{\"IINProductId\":1,\"ConfigId\":1,\"CardSchemeId\":11,"
                + "\"CardCollectionId\":1},{\"IINProductId\":2,\"ConfigId\":1,\"CardSchemeId\":11,\"CardCollectionId\":1},{\"IINProductId\":3,\"ConfigId\":1,"
                + "\"CardSchemeId\":11,\"CardCollectionId\":2},{\"IINProductId\":1,\"ConfigId\":1,\"CardSchemeId\":14,\"CardCollectionId\":1}]" ) );
        db.updateTable( "IssuerIdentificationNumberRangeProduct", new JSONArray( "[{\"IINProductId\":1,\"IINFrom\":\"400000\",\"IINTo\":\"409999\"},"
                + "{\"IINProductId\":2,\"IINFrom\":\"400000\",\"IINTo\":\"409999\"},{\"IINProductId\":3,\"IINFrom\":\"480000\",\"IINTo\":\"489999\"}]" ) );

        List<OptoCfgDB.CardProduct> cards = db.getCardProducts();
        assertEquals( 1, cards.size() );
        OptoCfgDB.CardProduct visa = cards.get( 0 );
        // Each range is written as from-to followed by a comma, so a single range still ends with
        // one.
        assertEquals( "400000-409999,", visa.iinRange );
        assertEquals( "N", visa.parent );
        assertEquals( "V", visa.psi );
        // LuhnCheck, EMVChip and KeyedCardNotPresent all hold 3, yet they come out as N, Y and N,
        // so the letter depends on the lookup and not on the number alone.
        assertEquals( "N", visa.luhnCheck );
        assertEquals( "Y", visa.emvSupported );
        assertEquals( "N", visa.manualPanEntry );
        assertEquals( "Y", visa.sa_sale );
        // No PAN length rows were loaded, and panLength is an empty string.
        assertEquals( "", visa.panLength );

        // Limits are converted to minor units without a decimal point: "25.00" gives 2500, "30"
        // gives 3000 and the number 12.5 gives 1250.
        db.updateTable( "ApplicationIdentifierCurrency", new JSONArray( "[{\"RID\":\"A1\",\"AcquirerId\":3,\"ReaderContactlessFloorLimit\":\"25.00\","
                + "\"ReaderContactlessTransactionLimit\":\"30\",\"ReaderCVMRequiredLimit\":12.5}]" ) );
        OptoCfgDB.CtlsLimits limits = db.getCtlsLimits().get( 0 );
        assertEquals( "2500", limits.contactlessFloor );
        assertEquals( "3000", limits.contactlessMax );
        assertEquals( "1250", limits.contactlessCVM );
        // Once a TerminalActionCode row shares RID A1 with the currency row, getEmvGroup carries
        // the same CVM limit.
        db.updateTable( "TerminalActionCode", new JSONArray( "[{\"RID\":\"A1\",\"EnvironmentId\":1}]" ) );
        assertEquals( "1250", db.getEmvGroup().get( 0 ).contactlessCVM );
    }
}
