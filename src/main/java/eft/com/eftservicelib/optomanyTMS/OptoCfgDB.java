/*
 * Keeps a local SQLite copy of terminal configuration that arrives as JSON, and turns its rows
 * into plain objects for the payment code. Initialise creates one shared instance, and the
 * constructor opens the database at once, so asset SQL scripts build the schema on first use and
 * the upgrade script runs on a version change. updateTable replaces one table's rows from a JSON
 * array: JSON field names are renamed to column names through jsonMapping, and rows are written in
 * pages inside one transaction. The get methods run joins over the stored tables to build card
 * products, users, EMV action codes, contactless limits, merchant mappings, branding images,
 * passwords and amount limits.
 */
package eft.com.eftservicelib.optomanyTMS;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both opening helper and query layer: every read and write goes through this helper's
 * getReadableDatabase or getWritableDatabase, so all callers share the database object it caches.
 */
public class OptoCfgDB extends SQLiteOpenHelper {

    /**
     * Asset holding the create script. initOptoCfgDb passes it to execSQL one line at a time, so
     * each SQL statement in it must sit on a single line.
     */
    static final String rootSQLScript = "opto_cfg.sql";

    /**
     * Runs after the create script on first open, and on its own on every version change. Its
     * statements must therefore succeed both on a freshly created schema and on an older one.
     */
    static final String rootSQLUpgradeScript = "opto_cfg_upgrade.sql";
    static final String DATABASE_NAME = "optocfgdb.sql";
    static final String TAG = "eft.apay.TransDB";
    /**
     * Raising this makes the next open call onUpgrade, which reruns the whole upgrade script
     * whatever the old and new numbers are.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * Held weakly so the helper does not keep the context alive. If the context has been
     * collected, get() returns null, the script runners throw inside their try blocks and they
     * return false.
     */
    private final WeakReference<Context> mContext;
    /**
     * Null until Initialise runs; getOptoMap reads through it as well as through this.
     */
    private static OptoCfgDB instance = null;
    /**
     * Maps a table name to a map from JSON field name to column name, and both update paths use
     * it. Built in the constructor; where a table name is put twice, the later map replaces the
     * earlier one.
     */
    HashMap<String, HashMap> jsonMapping;

    /**
     * Each map below renames the JSON fields of one downloaded table to that table's column names.
     * Fields a map does not list keep their JSON name as the column name.
     */
    HashMap<String, String> acquirer;
    HashMap<String, String> appId;
    HashMap<String, String> pan;

    HashMap<String, String> ctlsAppID;
    HashMap<String, String> iinRP;
    HashMap<String, String> currency;
    HashMap<String, String> merchDepPerm;
    HashMap<String, String> merchStore;
    HashMap<String, String> merchRole;
    HashMap<String, String> iinRCfg;
    HashMap<String, String> iinRSchemeCfg;
    HashMap<String, String> cardCollection;
    HashMap<String, String> cardSecCode;
    HashMap<String, String> AIC;
    HashMap<String, String> merch;
    HashMap<String, String> cardScheme;
    HashMap<String, String> iinPanLen;
    HashMap<String, String> merchDept;
    HashMap<String, String> iinANRSP;
    HashMap<String, String> acqCVMO;
    HashMap<String, String> csai;
    HashMap<String, String> iinrpc;
    HashMap<String, String> iinrspc;
    HashMap<String, String> capk;
    HashMap<String, String> apic;
    HashMap<String, String> paychanuser;
    HashMap<String, String> chanuser;
    HashMap<String, String> paychaneft;
    HashMap<String, String> device;
    HashMap<String, String> merchDepStore;
    HashMap<String, String> termActCode;
    HashMap<String, String> paymentChan;
    HashMap<String, String> iinrsc;
    HashMap<String, String> iinrs;
    HashMap<String, String> iinvm;
    HashMap<String, String> csma;
    HashMap<String, String> brandingImage;

    /**
     * Returns null until Initialise has run.
     */
    public static OptoCfgDB getInstance() {
        return instance;
    }

    /**
     * Creates the shared instance on the first call only; later calls keep the first instance and
     * ignore their context.
     */
    public static void Initialise(Context context) {
        if (getInstance() == null) {
            instance = new OptoCfgDB(context);
        }
    }

    /**
     * Opens the database straight away so that onCreate or onUpgrade run here, then builds the
     * field-name maps used by the update methods.
     */
    public OptoCfgDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Must be set before getWritableDatabase below, because onCreate and onUpgrade read the
        // script assets through this context.
        mContext = new WeakReference<Context>(context);
        // Open DB
        getWritableDatabase();

        //Compile mappings for update
        acquirer = new HashMap<>();
        // Id-style JSON keys go to the table's own Id column; for example a row {"AcquirerId":7}
        // is written with column Id set to 7.
        acquirer.put("AcquirerId", "Id");
        acquirer.put("AcquirerName", "Name");
        acquirer.put("StanLength", "SystemTraceAuditNumberLength");
        acquirer.put("ReversalTypeId", "ReversalType");

        appId = new HashMap<>();
        appId.put("RID", "RegisteredIdentifierId");
        appId.put("PIX", "ProductIndex");
        appId.put("ProductName", "Name");
        appId.put("ApplicationSelectionIndicator", "ApplicationSelectionIndicatorId");
        appId.put("PPSEDisabled", "ProximityPaymentSystemEnvironmentDisabled");
        appId.put("MaxAIDLength", "MaxApplicationIdentifierLength");
        appId.put("AIDDisabled", "ApplicationIdentifierDisabled");
        appId.put("ContactlessDeclineHandlingId", "ContactlessDeclineHandling");
        appId.put("ContactlessCallFailureHandlingId", "ContactlessCallFailureHandling");
        appId.put("ContactlessFormFactorIndicatorTypeId", "ContactlessFormFactorIndicatorType");

        pan = new HashMap<>();
        pan.put("PanLengthId", "Id");

        ctlsAppID = new HashMap<>();
        ctlsAppID.put("RID", "RegisteredIdentifierId");
        ctlsAppID.put("PIX", "ProductIndex");

        iinRP = new HashMap<>();
        iinRP.put("IINProductId", "Id");
        iinRP.put("IINFrom", "FromRange");
        iinRP.put("IINTo", "ToRange");
        // Lookups are single-step, not chained. IINSchemeId becomes
        // IssuerIdentificationNumberRangeSchemeId and stops there, while a field already named
        // IssuerIdentificationNumberRangeSchemeId becomes Id.
        iinRP.put("IINSchemeId", "IssuerIdentificationNumberRangeSchemeId");
        iinRP.put("MaskCheck", "MaskCheckRequired");
        iinRP.put("CPCRange", "CorporatePurchasingCardRange");
        iinRP.put("ConfigId", "IssuerIdentificationNumberRangeConfigurationId");
        iinRP.put("IssuerIdentificationNumberRangeSchemeId", "Id");

        currency = new HashMap<>();
        currency.put("CurrencyId", "Id");

        merchDepPerm = new HashMap<>();
        merchDepPerm.put("LocalAuthorisationEnabledMagneticSwipe", "LocalAuthorizationEnabledMagneticSwipe");
        merchDepPerm.put("LocalAuthorisationEnabledKeyed", "LocalAuthorizationEnabledKeyed");

        merchStore = new HashMap<>();
        merchStore.put("MerchantStoreId", "Id");
        merchStore.put("MerchantStoreKey", "Id");

        merchRole = new HashMap<>();
        merchRole.put("MerchantRoleId", "Id");

        iinRCfg = new HashMap<>();
        iinRCfg.put("ConfigId", "Id");
        iinRCfg.put("PanLengthId", "PrimaryAccountNumberLengthId");
        iinRCfg.put("RegEx", "Track2RegularExpression");
        iinRCfg.put("AuthCodeLength", "AuthorizationCodeLength");
        iinRCfg.put("AllowCallFailureKeyedLocalAuthorisation", "AllowCallFailureKeyedLocalAuthorization");
        iinRCfg.put("AllowCallFailureMagneticSwipeLocalAuthorisation", "AllowCallFailureMagneticStripeLocalAuthorization");


        iinRSchemeCfg = new HashMap<>();
        iinRSchemeCfg.put("IINSchemeId", "IssuerIdentificationNumberRangeSchemeId");

        cardCollection = new HashMap<>();
        cardCollection.put("CardCollectionId", "Id");

        cardSecCode = new HashMap<>();
        cardSecCode.put("CardSecurityCodeId", "Id");
        cardSecCode.put("IINValidationType", "IssuerIdentificationNumberValidationTypeId");

        // Registered below under both ApplicationIdentifierCurrency and TerminalActionCode. Both
        // keys are put again later with apic and termActCode, which replace it.
        AIC = new HashMap<>();
        AIC.put("RID", "RegisteredIdentifierId");
        AIC.put("PIX", "ProductIndex");

        merch = new HashMap<>();
        merch.put("MerchantId", "Id");
        merch.put("ParentCompanyId", "CorporateRegistrationNumber");

        cardScheme = new HashMap<>();
        cardScheme.put("CardSchemeId", "Id");
        cardScheme.put("CardSchemeName", "Name");
        cardScheme.put("RID", "RegisteredIdentifierId");

        iinPanLen = new HashMap<>();
        iinPanLen.put("PanLengthId", "PrimaryAccountNumberLengthId");
        iinPanLen.put("PanLength", "PrimaryAccountNumberLength");

        merchDept = new HashMap<>();
        merchDept.put("MerchantDepartmentId", "Id");

        //iinr
        iinANRSP = new HashMap<>();
        iinANRSP.put("IINSubProductId", "Id");
        iinANRSP.put("IINFrom", "FromRange");
        iinANRSP.put("IINTo", "ToRange");
        iinANRSP.put("IINProductId", "IssuerIdentificationNumberRangeProductId");

        //AcqCVMO
        acqCVMO = new HashMap<>();
        acqCVMO.put("CVM", "CardholderVerificationMethodId");
        acqCVMO.put("CVMOverride", "OverrideValue");

        csai = new HashMap<>();
        // Swaps the two names: a JSON Id field is written to column CardSchemeId, and a JSON
        // CardSchemeId field is written to Id. Because each key is looked up only once, the swap
        // does not undo itself.
        csai.put("Id", "CardSchemeId");
        csai.put("CardSchemeId", "Id");
        csai.put("CardSchemeName", "Name");
        csai.put("RID", "RegisteredIdentifierId");

        //iinrp
        iinrpc = new HashMap<>();
        iinrpc.put("IINProductId", "IssuerIdentificationNumberRangeProductId");
        iinrpc.put("ConfigId", "IssuerIdentificationNumberRangeConfigurationId");

        //iinrspc
        iinrspc = new HashMap<>();
        iinrspc.put("IINSubProductId", "IssuerIdentificationNumberRangeSubProductId");
        iinrspc.put("ConfigId", "IssuerIdentificationNumberRangeConfigurationId");

        capk = new HashMap<>();
        capk.put("RID", "RegisteredIdentifierId");
        capk.put("ContactlessId", "ContactlessSupportSettingId");

        //ApplicationIdentifierCurrency extended
        apic = new HashMap<>();
        apic.put("RID", "RegisteredIdentifierId");
        apic.put("PIX", "ProductIndex");
        apic.put("ReaderCVMRequiredLimit", "ReaderCardholderVerificationMethodRequiredLimit");

        // PaymentChannelUserStoreDepartment
        paychanuser = new HashMap<>();
        paychanuser.put("UserId", "PaymentChannelUserId");

        // PaymentChannelUser
        chanuser = new HashMap<>();
        chanuser.put("UserId", "Id");
        chanuser.put("PasswordSalt", "Salt");
        chanuser.put("PasswordHash", "LogOnPasswordHash");
        chanuser.put("PasswordGenerationData", "GenerationData");

        // PaymentChannelDetailsElectronicFundsTransfer
        paychaneft = new HashMap<>();
        paychaneft.put("TID", "TerminalIdentifier");

        // Device
        device = new HashMap<>();
        device.put("DeviceId", "Id");
        device.put("PTID", "PrimaryTerminalIdentifier");
        device.put("DeviceName", "Name");

        //TerminalActionCode
        termActCode = new HashMap<>();
        termActCode.put("RID", "RegisteredIdentifierId");
        termActCode.put("PIX", "ProductIndex");
        termActCode.put("TACDefault", "DefaultTerminalActionCode");
        termActCode.put("TACDenial", "DenialTerminalActionCode");
        termActCode.put("TACOnline", "OnlineTerminalActionCode");


        // PaymentChannel
        paymentChan = new HashMap<>();
        paymentChan.put("PaymentChannelId", "Id");
        paymentChan.put("LicenceId", "LicenseId");
        paymentChan.put("ConfigDownloadSequenceNumber", "ConfigurationDownloadSequenceNumber");

        // IssuerIdentificationNumberRangeSchemeConfiguration
        iinrsc = new HashMap<>();
        iinrsc.put("ConfigId", "IssuerIdentificationNumberRangeConfigurationId");
        iinrsc.put("IINSchemeId", "IssuerIdentificationNumberRangeSchemeId");

        //IssuerIdentificationNumberRangeScheme
        iinrs = new HashMap<>();
        iinrs.put("IINProductId", "Id");
        iinrs.put("IINFrom", "FromRange");
        iinrs.put("IINTo", "ToRange");
        iinrs.put("IINSchemeId", "Id");
        iinrs.put("MaskCheck", "MaskCheckRequired");
        iinrs.put("CPCRange", "CorporatePurchasingCardRange");
        iinrs.put("ConfigId", "IssuerIdentificationNumberRangeConfigurationId");
        iinrs.put("IssuerIdentificationNumberRangeSchemeId", "Id");

        //MerchantDepartmentStore add
        merchDepStore = new HashMap<>();
        merchDepStore.put("MCC", "MerchantCategoryCode");
        merchDepStore.put("ElectronicReceiptSetting", "ElectronicReceiptSettingId");
        merchDepStore.put("ReceiptTypeSettingId", "ReceiptTypeId");
        // Carries over the MerchantDepartmentId-to-Id rename from merchDept, which this map
        // replaces under the MerchantDepartment key.
        merchDepStore.put("MerchantDepartmentId", "Id");

        //IssuerIdentificationNumberRangeValidationMatrix
        iinvm = new HashMap<>();
        iinvm.put("ConfigId", "IssuerIdentificationNumberRangeConfigurationId");
        iinvm.put("AuthTypeId", "AuthorizationTypeId");
        iinvm.put("ValidationTypeFieldId", "IssuerIdentificationNumberValidationTypeFieldId");
        iinvm.put("ValidationTypeId", "IssuerIdentificationNumberValidationTypeId");

        //CardSchemeMerchantAgreement
        csma = new HashMap<>();
        // Every entry maps a name to itself, so this table's columns equal its JSON names; the
        // entries leave keys unchanged.
        csma.put("CardSchemeId", "CardSchemeId");
        csma.put("MerchantDepartmentId", "MerchantDepartmentId");
        csma.put("AcquirerId", "AcquirerId");
        csma.put("MerchantAgreementSettingId", "MerchantAgreementSettingId");
        csma.put("Allowed", "Allowed");

        //BrandingImage
        brandingImage = new HashMap<>();
        brandingImage.put("BrandingImageId", "Id");
        brandingImage.put("Name", "Name");
        brandingImage.put("ImageMimeType", "ImageMimeType");
        brandingImage.put("ImageData", "ImageData");


        //Map Tables
        jsonMapping = new HashMap<>();
        jsonMapping.put("Acquirer", acquirer);
        jsonMapping.put("ApplicationIdentifier", appId);
        jsonMapping.put("PrimaryAccountNumberLength", pan);
        jsonMapping.put("ContactlessApplicationIdentifierEnvironmentConfiguration", ctlsAppID);
        jsonMapping.put("IssuerIdentificationNumberRangeProduct", iinRP);
        jsonMapping.put("Currency", currency);
        jsonMapping.put("MerchantDepartmentPermissionElectronicFundsTransfer", merchDepPerm);
        jsonMapping.put("MerchantStore", merchStore);
        jsonMapping.put("MerchantRole", merchRole);
        jsonMapping.put("IssuerIdentificationNumberRangeConfiguration", iinRCfg);
        jsonMapping.put("IssuerIdentificationNumberRangeSchemeConfiguration", iinRSchemeCfg);
        jsonMapping.put("CardCollection", cardCollection);
        jsonMapping.put("CardSecurityCode", cardSecCode);
        jsonMapping.put("ApplicationIdentifierCurrency", AIC);
        jsonMapping.put("Merchant", merch);
        jsonMapping.put("IssuerIdentificationNumberPrimaryAccountNumberLength", iinPanLen);
        jsonMapping.put("MerchantDepartment", merchDept);
        // Overwritten further down by termActCode, since a second put on the same key replaces the
        // first.
        jsonMapping.put("TerminalActionCode", AIC);
        jsonMapping.put("IssuerIdentificationNumberRangeSubProduct", iinANRSP);
        jsonMapping.put("AcquirerCardholderVerificationMethodOverride", acqCVMO);
        jsonMapping.put("CardSchemeApplicationIdentifier", csai);
        jsonMapping.put("IssuerIdentificationNumberRangeProductConfiguration", iinrpc);
        jsonMapping.put("IssuerIdentificationNumberRangeSubProductConfiguration", iinrspc);
        jsonMapping.put("CardApplicationKey", capk);
        // Replaces AIC, which was put under the same key above.
        jsonMapping.put("ApplicationIdentifierCurrency", apic);
        jsonMapping.put("CardScheme", cardScheme);
        jsonMapping.put("PaymentChannelUserStoreDepartment", paychanuser);
        jsonMapping.put("PaymentChannelUser", chanuser);
        jsonMapping.put("PaymentChannelDetailsElectronicFundsTransfer", paychaneft);
        jsonMapping.put("Device", device);
        // Replaces merchDept for this key.
        jsonMapping.put("MerchantDepartment", merchDepStore);
        jsonMapping.put("TerminalActionCode", termActCode);
        jsonMapping.put("PaymentChannel", paymentChan);
        // Replaces iinRSchemeCfg, which the same key held above.
        jsonMapping.put("IssuerIdentificationNumberRangeSchemeConfiguration", iinrsc);
        jsonMapping.put("IssuerIdentificationNumberRangeScheme", iinrs);
        jsonMapping.put("IssuerIdentificationNumberRangeValidationMatrix", iinvm);
        jsonMapping.put("CardSchemeMerchantAgreement", csma);
        jsonMapping.put("BrandingImage", brandingImage);

    }

    /**
     * Runs the create script and then the upgrade script on db, one line per execSQL call. A
     * missing asset, a collected context or the first failing line stops the run and gives false;
     * statements that already ran stay applied. upgradeOptoCfgDb catches its own errors, so the
     * result here reports only the asset opening and the create script.
     */
    public boolean initOptoCfgDb(SQLiteDatabase db) {
        boolean isSuccesful = true;

        if (db == null)
            return false;

        try {
            InputStream sqlFile = mContext.get().getAssets().open(rootSQLScript);

            BufferedReader r = new BufferedReader(new InputStreamReader(sqlFile));

            String line;
            // A statement spread over several lines would be sent in pieces, and the first
            // incomplete piece would throw.
            while ((line = r.readLine()) != null) {

                db.execSQL(line);
            }
            r.close();

            upgradeOptoCfgDb(db);
        } catch (Exception exa) {
            isSuccesful = false;
        }

        // Logged whether the run worked or not.
        Log.i(TAG, "DB Open?");

        return isSuccesful;
    }

    /**
     * Same line-per-statement reading as initOptoCfgDb, applied to the upgrade asset. Returns
     * false on the first error; lines before it stay applied.
     */
    public boolean upgradeOptoCfgDb(SQLiteDatabase db) {
        boolean isSuccesful = true;

        if (db == null)
            return false;

        try {
            InputStream sqlFile = mContext.get().getAssets().open(rootSQLUpgradeScript);

            BufferedReader r = new BufferedReader(new InputStreamReader(sqlFile));

            String line;
            while ((line = r.readLine()) != null) {

                db.execSQL(line);
            }
            r.close();
        } catch (Exception exa) {
            isSuccesful = false;
        }

        Log.i(TAG, "DB Updated");

        return isSuccesful;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        initOptoCfgDb(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgradeOptoCfgDb(db);
    }

    /**
     * Writes each JSON object as its own REPLACE with its own column list, outside any
     * transaction, so rows written before a failing one stay written. Values pass through
     * toBindValue with nonNumeric false, so a JSON string made only of digits, such as "0123", is
     * bound as the number 123.
     */
    public boolean updateTableOld(String tableName, JSONArray jsonList) {
        boolean success = true;

        HashMap<String, String> mapping = jsonMapping.get(tableName);

        if (tableName == null || tableName.length() == 0)
            return false;

        for (int i = 0; i < jsonList.length(); i++) {
            try {
                String keys = "";
                List<Object> values = new ArrayList<>();

                JSONObject jsonObject = jsonList.getJSONObject(i);

                for (int p = 0; p < jsonObject.length(); p++) {

                    // Keys and values are added in the same pass, so the n-th column always lines
                    // up with the n-th bound value.
                    String key = jsonObject.names().get(p).toString();
                    String value = jsonObject.getString(key);

                    // Fields not kept in the local tables
                    if (key.equalsIgnoreCase("TerminalPromptAvs")
                            || key.equalsIgnoreCase("TerminalPromptCsc")
                            || key.equalsIgnoreCase("TimeZoneId")
                            || key.equalsIgnoreCase("Deleted")
                            || key.equalsIgnoreCase("LastModifiedDateTime")
                            || key.equalsIgnoreCase("CreatedDateTime"))
                        continue;

                    if (mapping != null) {
                        String mappedKey = mapping.get(key);
                        key = (mappedKey != null) ? mappedKey : key;
                    }

                    if (keys.length() > 0) {
                        keys += ("," + quoteIdentifier(key));
                    } else {
                        keys += quoteIdentifier(key);
                    }

                    values.add(toBindValue(value, false));
                }

                // Example: for table Acquirer, {"AcquirerId":3,"AcquirerName":"X"} gives REPLACE
                // INTO "Acquirer"("Id","Name") VALUES(?,?) with 3L and "X" bound, the columns
                // following the JSON field order.
                String replace = "REPLACE INTO " + quoteIdentifier(tableName) + "(" + keys + ") VALUES(" + placeholders(values.size()) + ");";

                Log.i(TAG, "REPLACE INTO " + tableName + "(" + keys + ")");

                // REPLACE removes any existing row that clashes on a unique or primary key and
                // then inserts, so re-sent rows overwrite the old ones instead of failing.
                getWritableDatabase().execSQL(replace, values.toArray());

            } catch (Exception ex) {
                Log.i(TAG, ex.getMessage());
                // One bad row ends the whole loop with false; rows already written are not undone.
                return false;
            }
        }
        return success;
    }

    /**
     * Writes rows index to maxIndex-1 of jsonList as one page. Every row is parsed first, so a
     * malformed row returns false before anything is written. The writes then run in one
     * transaction, which is nested inside updateTable's transaction when called from there.
     */
    public boolean updateTableImpl(String tableName, JSONArray jsonList, int index, int maxIndex) {
        boolean success = true;

        HashMap<String, String> mapping = jsonMapping.get(tableName);

        String keys = "";
        List<Object[]> values = new ArrayList<>();

        if (tableName == null || tableName.length() == 0)
            return false;

        try {
            for (int i = index; i < maxIndex; i++) {
                JSONObject jsonObject = jsonList.getJSONObject(i);

                String key = "";
                String value = "";
                List<Object> iValues = new ArrayList<>();

                for (int p = 0; p < jsonObject.length(); p++) {
                    // Set when the JSON value is a string. Quoted text such as a "0123" code is
                    // then bound as text, while unquoted JSON numbers become Long or Double.
                    boolean nonNumeric = false;
                    key = jsonObject.names().get(p).toString();
                    value = jsonObject.getString(key);

                    // A JSON null is not a String here. getString above turns it into "null", and
                    // toBindValue binds that as SQL NULL.
                    Object aObj = jsonObject.get(key);
                    if (aObj instanceof String) {
                        nonNumeric = true;
                    }

                    // Fields not kept in the local tables
                    if (key.equalsIgnoreCase("TerminalPromptAvs")
                            || key.equalsIgnoreCase("TerminalPromptCsc")
                            || key.equalsIgnoreCase("TimeZoneId")
                            || key.equalsIgnoreCase("Deleted")
                            || key.equalsIgnoreCase("LastModifiedDateTime")
                            || key.equalsIgnoreCase("CreatedDateTime"))
                        continue;

                    // Column list is taken from the first row of the page
                    if (i == index) {
                        // Only the first row of the page names the columns. Every row of the page
                        // must carry the same non-skipped fields in the same order, because later
                        // rows are bound by position against this list.
                        if (mapping != null) {
                            String mappedKey = mapping.get(key);
                            key = (mappedKey != null) ? mappedKey : key;
                        }

                        if (keys.length() > 0) {
                            keys += ("," + quoteIdentifier(key));
                        } else {
                            keys += quoteIdentifier(key);
                        }
                    }

                    // Skipped fields are dropped before this point, so each row's value count
                    // equals its count of non-skipped fields.
                    iValues.add(toBindValue(value, nonNumeric));

                }
                values.add(iValues.toArray());
            }
        } catch (Exception ex) {
            Log.i(TAG, ex.getMessage());
            return false;
        }

        try {
            // Nothing is written when the page yields no rows or no columns, for example when
            // index equals maxIndex, and the method still returns true.
            if (values != null && !values.isEmpty() && tableName != null && !tableName.isEmpty() && keys != null && !keys.isEmpty()) {
                Log.i(TAG, "REPLACE INTO " + tableName + "(" + keys + ")");

                SQLiteDatabase db = getWritableDatabase();
                // When updateTable started an outer transaction, this one nests in it. Ending it
                // without setTransactionSuccessful after a failed row makes the outer transaction
                // roll back as well.
                db.beginTransaction();
                try {
                    for (Object[] row : values) {
                        // The placeholder count comes from each row, while the column list comes
                        // from the first row. A row with a different count makes execSQL throw,
                        // and the method returns false.
                        String replace = "REPLACE INTO " + quoteIdentifier(tableName) + "(" + keys + ") VALUES(" + placeholders(row.length) + ");";
                        db.execSQL(replace, row);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } catch (Exception ex) {
            Log.i(TAG, ex.getMessage());
            return false;
        }
        return success;
    }

    /**
     * Wraps a name in double quotes and doubles any quote inside it, so a"b becomes "a""b". Names
     * containing spaces or SQL keywords can then be used as identifiers.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * placeholders(3) gives "?,?,?"; a count of zero gives an empty string.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0)
                sb.append(',');
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * Turns a JSON field's text into the object bound for SQLite. The text "null" in any case
     * gives SQL NULL, even when nonNumeric is set. Otherwise, with nonNumeric false, unsigned
     * digits become a Long ("42" gives 42L) and digits with a fraction become a Double ("2.50"
     * gives 2.5). Text such as "-5", "1e3" or ".5" does not match and stays text.
     */
    private static Object toBindValue(String value, boolean nonNumeric) {
        if (value.equalsIgnoreCase("null"))
            return null;
        if (!nonNumeric && value.matches("\\d+(?:\\.\\d+)?")) {
            if (value.indexOf('.') < 0) {
                try {
                    return Long.parseLong(value);
                } catch (NumberFormatException e) {
                    // Digits too long for a long, such as twenty nines, throw in parseLong and are
                    // bound as a Double instead.
                    return Double.parseDouble(value);
                }
            }
            return Double.parseDouble(value);
        }
        return value;
    }

    /**
     * Empties the table but keeps its schema. A null or empty name does nothing and still returns
     * true.
     */
    public boolean deleteTable(String tableName) {
        try {
            if (tableName != null && !tableName.isEmpty()) {
                String replace = "DELETE FROM " + quoteIdentifier(tableName) + ";";

                Log.i(TAG, replace);

                getWritableDatabase().execSQL(replace);
            }
        } catch (Exception ex) {
            Log.i(TAG, ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Replaces the whole contents of tableName with jsonList. The delete and every page run inside
     * one outer transaction, so if any page fails the delete is undone too and the old rows
     * remain.
     */
    public boolean updateTable(String tableName, JSONArray jsonList) {
        // Starts as false. An empty jsonList never enters the loop, so the transaction ends
        // unmarked, the delete is rolled back, the table keeps its rows and the call returns
        // false.
        boolean success = false;
        // For example, 600 rows are written as pages 0–250, 250–500 and 500–600.
        int pageSize = 250;

        if (tableName == null || tableName.length() == 0)
            return false;

        // Must come before deleteTable so that the delete joins this transaction.
        getWritableDatabase().beginTransaction();

        deleteTable(tableName);

        int max = jsonList.length();

        for (int i = 0; i < max; i += pageSize) {
            int imax = i + pageSize;
            if (imax > max) {
                imax = max;
            }
            Log.i(TAG, "Update from:" + i + " to " + imax);
            success = updateTableImpl(tableName, jsonList, i, imax);
            // Stops at the first failed page; later pages are not attempted.
            if (!success)
                break;
        }

        if (success) {
            getWritableDatabase().setTransactionSuccessful();
        }

        // Without setTransactionSuccessful above, ending here rolls back the delete and every page
        // together.
        getWritableDatabase().endTransaction();

        return success;
    }

    /**
     * Runs qry exactly as given and returns the first column of the first row as text. Returns ""
     * when there is no row or that value is SQL NULL.
     */
    public String getValueFromQuery(String qry) {
        String value = "";
        Cursor cursor = getReadableDatabase().rawQuery(qry, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            value = (cursor.getString(0) != null) ? cursor.getString(0) : "";
        }
        cursor.close();

        return value;
    }

    /**
     * Reads key from the first row of tableName. Returns true only when that value is the text
     * TRUE in any case; no rows, NULL or any other text give false, so "1" gives false.
     */
    public boolean getBooleanFromTable(String tableName, String key) {
        boolean value = false;

        String qry = "Select " + key + " from " + tableName;

        Cursor cursor = getReadableDatabase().rawQuery(qry, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String strVal = (cursor.getString(0) != null) ? cursor.getString(0) : "FALSE";

            if (strVal.compareToIgnoreCase("TRUE") == 0)
                value = true;
        }
        cursor.close();

        return value;
    }

    /**
     * Same first-row, first-column read as getValueFromQuery. tableName and key are placed into
     * the SQL text unquoted.
     */
    public String getValueFromTable(String tableName, String key) {
        String value = "";

        String qry = "Select " + key + " from " + tableName;

        Cursor cursor = getReadableDatabase().rawQuery(qry, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            value = (cursor.getString(0) != null) ? cursor.getString(0) : "";
        }
        cursor.close();

        return value;
    }

    /**
     * whereString is appended after "where" with no bound arguments, so any values in it must be
     * written inline.
     */
    public String getValueFromTable(String tableName, String key, String whereString) {
        return getValueFromTable(tableName, key, whereString, null);
    }

    /**
     * Used with ? placeholders in whereString and matching values in whereArgs, as getUsers and
     * getOptoMap do. Returns "" when there is no row or the value is NULL.
     */
    private String getValueFromTable(String tableName, String key, String whereString, String[] whereArgs) {
        String value = "";

        String qry = "Select " + key + " from " + tableName + " where " + whereString;

        Cursor cursor = getReadableDatabase().rawQuery(qry, whereArgs);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            value = (cursor.getString(0) != null) ? cursor.getString(0) : "";
        }
        cursor.close();

        return value;
    }


    /**
     * One card entry built by getCardProducts. Flags are "Y"/"N" strings, except that sa_cashback
     * may also be "A", and amounts are strings. The initial values are kept for every field that
     * AddNewCardProducts does not set.
     */
    public class CardProduct {

        public String name;
        public String iinRange;
        public String panLength;
        public String parent = "N";           // Y/N
        public String psi;
        public String offlineSaleAllowed = "N";
        public String enableOfflineReferral = "N";
        public String accountSelection = "7";
        public String cardCenter;
        public String customerPanMask = "001";
        public String merchantPanMask = "001";
        public String emvSupported;
        public String contactlessSupported;
        public String contactlessSupportedMag;
        public String pinBypassExpiry;
        public String manualPanEntry;
        public String luhnCheck;
        public String serviceCodeCheck = "Y";
        public String expiryDateCheck;
        public String serviceCodeRequired;
        public String printCardholderName = "Y";
        public String consecutiveTxn = "NO";
        public String schemeId;
        public String schemeData;
        public String merchantNumber;
        public String min = "0";
        public String budgetMin = "0";
        public String cashFloor = "0";
        public String commFailCashFloor = "0";
        public String cashMax = "0";
        public String cashbackMax = "100";
        public String offlineRefundMax = "0";
        public String floor = "0";
        public String commFailFloor = "0";
        public String mangerAuthMax = "0";
        public String telAuthMax = "0";
        public String telPinAuthMax = "0";
        public String max = "350";

        // Supported Actions
        public String sa_payment = "N";
        public String sa_paymentOffline = "N";
        public String sa_sale;
        public String sa_voidSale = "N";
        public String sa_refund;
        public String sa_offlineRefund = "Y";
        public String sa_cash = "N";
        public String sa_reversal = "N";
        public String sa_cashback = "Y";
        public String sa_preauth = "Y";
        public String sa_balance = "N";
        public String sa_moto = "N";
        public String sa_cashWithdrawal = "N";
        public String sa_dcc = "N";
        // Offline Preferences
        public String op_payment = "N";
        public String op_paymentOffline = "N";
        public String op_sale = "N";
        public String op_voidSale = "N";
        public String op_refund = "N";
        public String op_offlineRefund = "N";
        public String op_cash = "N";
        public String op_reversal = "N";
        public String op_cashback = "N";
        public String op_preauth = "N";
        public String op_balance = "N";
        public String op_moto = "N";
        public String op_cashWithdrawal = "N";
        public String op_dcc = "N";
        // Password Preferences
        public String pwd_payment = "N";
        public String pwd_paymentOffline = "N";
        public String pwd_sale = "N";
        public String pwd_voidSale = "N";
        public String pwd_refund = "N";
        public String pwd_offlineRefund = "N";
        public String pwd_cash = "N";
        public String pwd_reversal = "N";
        public String pwd_cashback = "N";
        public String pwd_preauth = "N";
        public String pwd_balance = "N";
        public String pwd_moto = "N";
        public String pwd_cashWithdrawal = "N";
        public String pwd_dcc = "N";
        public String emvFallback = "N";
        public String paymentAllowed = "N";
        public String forceOffline = "N";
        public String rejectOffline = "N";
        public String referralOperatorCode = "N";
        public String tip = "Y";
        public String refundOnline = "Y";
        public String voiceReferralMode;
        public String forceReferral;
        public String specialFloorLimit = "0";
        public String authorizationBits;
        public String startDate = "N";
        public String issueNumber = "N";
    }


    /**
     * Maps a stored setting to a flag: only "2" gives "Y", and everything else gives "N". val must
     * not be null, since equalsIgnoreCase is called on it.
     */
    private String getIINEntryValidationType(String val) {
        String res = "N";

        if (val.equalsIgnoreCase("2"))
            res = "Y";

        return res;
    }

    /**
     * "2" gives "Y" and "3" gives "A"; any other value, such as "1", gives "N". val must not be
     * null.
     */
    private String getCashbackSupported(String val) {
        String res = "N";

        if (val.equalsIgnoreCase("2"))
            res = "Y";

        if (val.equalsIgnoreCase("3"))
            res = "A";

        return res;
    }

    /**
     * The numbers are the CardholderEngagementMethodTypeId values that getIINValidationType
     * matches in the validation matrix.
     */
    public enum CardholderEngagementMethodType {
        CardholderPresent(1),
        MailOrder(2),
        Telephone(3),
        Ecommerce(4),
        CardholderPresentUnattended(5),
        ContinuousAuthority(6);

        private int val;

        CardholderEngagementMethodType(int i) {
            val = i;
        }

        public int getVal() {
            return val;
        }
    }

    /**
     * Treats "2" as "Y" with no lookup, and turns "3" into a query. For example, with cid "5" and
     * Telephone it looks for matrix rows with configuration 5 and method 3, giving "Y" if any
     * exist and "N" otherwise.
     */
    private String getIINValidationType(String val, String cid, CardholderEngagementMethodType type) {
        String res = "N";

        if (val.equalsIgnoreCase("2"))
            res = "Y";

        // "3" means supported only when the validation matrix has an entry for the engagement method
        if (val.equalsIgnoreCase("3")) {

            // The method id is appended as an int taken from the enum, while cid is bound as a
            // parameter.
            String qry = "select * from IssuerIdentificationNumberRangeValidationMatrix " +
                    "where IssuerIdentificationNumberRangeConfigurationId = ?" +
                    " and CardholderEngagementMethodTypeId  = " + type.getVal();

            Cursor cursor = getReadableDatabase().rawQuery(qry, new String[]{String.valueOf(cid)});

            if (cursor.getCount() > 0) {
                res = "Y";
            }
            cursor.close();
        }

        return res;
    }

    /**
     * Fills card from the cursor's current row and adds it to cardNames only when card.iinRange,
     * which the caller sets beforehand, is non-empty. The cursor is not moved, so both entries
     * built for one scheme read the same row. schemeName must have at least one character, because
     * its first letter becomes psi.
     */
    public void AddNewCardProducts(ArrayList<CardProduct> cardNames, Cursor cursor, CardProduct card, String schemeName) {
        // Configuration id shared by every matrix lookup below.
        String cid = cursor.getString(cursor.getColumnIndex("IssuerIdentificationNumberRangeConfigurationId"));
        card.name = schemeName;
        card.psi = card.name.substring(0, 1);
        card.panLength = getPanLengthForId(cursor.getString(cursor.getColumnIndex("PrimaryAccountNumberLengthId")));
        card.luhnCheck = getIINEntryValidationType(cursor.getString(cursor.getColumnIndex("LuhnCheck")));
        card.expiryDateCheck = getIINEntryValidationType(cursor.getString(cursor.getColumnIndex("ExpiryDate")));
        card.issueNumber = getIINEntryValidationType(cursor.getString(cursor.getColumnIndex("IssueNumber")));

        card.emvSupported = getIINValidationType(cursor.getString(cursor.getColumnIndex("EMVChip")),
                cid,
                CardholderEngagementMethodType.CardholderPresent);

        card.contactlessSupported = getIINValidationType(cursor.getString(cursor.getColumnIndex("EMVChipContactless")),
                cid,
                CardholderEngagementMethodType.CardholderPresent);

        card.contactlessSupportedMag = getIINValidationType(cursor.getString(cursor.getColumnIndex("MagneticStripeContactless")),
                cid,
                CardholderEngagementMethodType.CardholderPresent);

        // KeyedCardNotPresent feeds both manualPanEntry, checked against Telephone, and sa_moto
        // further down, checked against MailOrder. With the value "3" the two can therefore
        // differ.
        card.manualPanEntry = getIINValidationType(cursor.getString(cursor.getColumnIndex("KeyedCardNotPresent")),
                cid,
                CardholderEngagementMethodType.Telephone);

        card.sa_refund = getIINValidationType(cursor.getString(cursor.getColumnIndex("Refund")),
                cid,
                CardholderEngagementMethodType.CardholderPresent);

        card.sa_sale = getIINValidationType(cursor.getString(cursor.getColumnIndex("Purchase")),
                cid,
                CardholderEngagementMethodType.CardholderPresent);


        card.sa_cashback = getCashbackSupported(cursor.getString(cursor.getColumnIndex("PurchaseWithCash")));
        card.sa_moto = getIINValidationType(cursor.getString(cursor.getColumnIndex("KeyedCardNotPresent")),
                cid,
                CardholderEngagementMethodType.MailOrder);

        card.schemeId = cursor.getString(cursor.getColumnIndex("CardSchemeId"));
        // schemeData holds the same CardSchemeId value as schemeId.
        card.schemeData = cursor.getString(cursor.getColumnIndex("CardSchemeId"));
        card.merchantNumber = cursor.getString(cursor.getColumnIndex("MerchantNumber"));

        // A scheme-level entry whose ranges all appear already in the product ranges gets an empty
        // iinRange and is left out.
        if (card != null && card.iinRange != null && !card.iinRange.isEmpty()) {
            cardNames.add(card);
        }
    }

    /**
     * Builds the card list from schemes that have an allowed entry and at least one range
     * configuration. group by a.id leaves one row per scheme, and SQLite takes the non-grouped
     * columns from one of that scheme's joined rows. Each kept scheme adds up to two entries:
     * product ranges first with parent "N", then the remaining scheme ranges with parent "Y".
     */
    public List<CardProduct> getCardProducts() {
        ArrayList<CardProduct> cardNames = new ArrayList<>();
        String cardName = "";

        String qry = "select * from CardScheme a " +
                "inner join AllowedCardScheme b on a.id = b.CardSchemeId  " +
                "inner join IssuerIdentificationNumberRangeProductConfiguration c on  b.CardSchemeId = c.CardSchemeId  " +
                "inner join IssuerIdentificationNumberRangeConfiguration d on  c.IssuerIdentificationNumberRangeConfigurationId = d.id " +
                "group by a.id";

        Cursor cursor = getReadableDatabase().rawQuery(qry, null);

        if (cursor.getCount() > 0) {

            cursor.moveToFirst();

            for (int i = 0; i < cursor.getCount(); i++) {

                String cid = cursor.getString(cursor.getColumnIndex("CardSchemeId"));
                String name = cursor.getString(cursor.getColumnIndex("Name"));

                // Card schemes left out of the product list
                if (name.contains("Diners") ||
                        name.contains("Discover") ||
                        name.contains("Flexecash") ||
                        name.contains("JCB") ||
                        name.contains("Union") ||
                        name.contains("Nectar") ||
                        name.contains("Alipay")) {
                    Log.i(TAG, "EXCLUDE:" + name + "(" + cid + ")");
                } else {

                    CardProduct card = new CardProduct();
                    CardProduct scheme = new CardProduct();

                    scheme.parent = "Y";

                    Log.i(TAG, "ADD:" + name + "(" + cid + ")");
                    // Product ranges must be fetched before scheme ranges, because the scheme list
                    // leaves out any range already in the product list.
                    card.iinRange = getProductBinRangeForId(cid);
                    scheme.iinRange = getSchemeBinRangeForId(cid, card.iinRange);

                    String schemeName = cursor.getString(cursor.getColumnIndex("Name"));

                    AddNewCardProducts(cardNames, cursor, card, schemeName);
                    AddNewCardProducts(cardNames, cursor, scheme, schemeName);

                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        return cardNames;
    }

    /**
     * Lists the scheme ranges for a card scheme id as "from-to," pieces, skipping any already in
     * normalBinRange or already added. For example, product ranges "400000-499999," and scheme
     * rows 400000-499999 and 510000-559999 give "510000-559999,". Containment is a plain substring
     * test on the text.
     */
    private String getSchemeBinRangeForId(String id, String normalBinRange) {
        String value = "";

        String qry = "select * from IssuerIdentificationNumberRangeSchemeConfiguration a " +
                "inner join IssuerIdentificationNumberRangeScheme b " +
                "on a.IssuerIdentificationNumberRangeSchemeId = b.id " +
                "where a.CardSchemeId = ? and a.CardCollectionId = 1";
        Cursor cursor = getReadableDatabase().rawQuery(qry, new String[]{String.valueOf(id)});

        if (cursor.getCount() > 0) {

            cursor.moveToFirst();

            for (int i = 0; i < cursor.getCount(); i++) {
                String from = cursor.getString(cursor.getColumnIndex("FromRange"));
                String to = cursor.getString(cursor.getColumnIndex("ToRange"));
                String nvalue = from + "-" + to + ",";

                if (normalBinRange.contains(nvalue)) {
                    //Dont add it in
                    Log.i(TAG, "NormalRange:" + normalBinRange + "CONTAINS:" + nvalue);
                } else if (value.contains(nvalue)) {
                    //Dont add it in
                    Log.i(TAG, "Value:" + value + "CONTAINS:" + nvalue);
                } else {
                    value = value + nvalue;
                }

                cursor.moveToNext();
            }
        }
        cursor.close();

        return value;
    }

    /**
     * Returns the first non-empty Name for the id, or "Unknown" when there is none.
     */
    private String getNameForSchemeId(String id) {
        String value = "";

        String qry = "select * from CardScheme where id = ?";

        Cursor cursor = getReadableDatabase().rawQuery(qry, new String[]{String.valueOf(id)});

        if (cursor.getCount() > 0) {

            cursor.moveToFirst();

            for (int i = 0; i < cursor.getCount(); i++) {

                String name = cursor.getString(cursor.getColumnIndex("Name"));

                if (name != null && !name.isEmpty()) {
                    cursor.close();
                    return name;
                }

                cursor.moveToNext();
            }
        }

        cursor.close();
        return "Unknown";
    }


    /**
     * Collects the product ranges for the scheme in the same "from-to," form, dropping repeats;
     * returns "" when there are none.
     */
    private String getProductBinRangeForId(String id) {
        String value = "";

        String qry = "select * from IssuerIdentificationNumberRangeProductConfiguration a " +
                "inner join IssuerIdentificationNumberRangeProduct b " +
                "on a.IssuerIdentificationNumberRangeProductId = b.id " +
                "where a.CardSchemeId = ? and a.CardCollectionId = 1";
        Cursor cursor = getReadableDatabase().rawQuery(qry, new String[]{String.valueOf(id)});

        if (cursor.getCount() > 0) {

            cursor.moveToFirst();

            for (int i = 0; i < cursor.getCount(); i++) {

                String from = cursor.getString(cursor.getColumnIndex("FromRange"));
                String to = cursor.getString(cursor.getColumnIndex("ToRange"));
                String nvalue = from + "-" + to + ",";

                if (value.contains(nvalue))

                {
                    //Dont add it in
                    Log.i(TAG, "Value:" + value + "CONTAINS:" + nvalue);
                } else {
                    value = value + nvalue;
                }

                cursor.moveToNext();
            }
        }
        cursor.close();

        return value;
    }

    /**
     * Returns every length stored for the length id as a list with a trailing comma, such as
     * "16,19,", or "" when there are none.
     */
    private String getPanLengthForId(String id) {
        String value = "";

        String qry = "select * from IssuerIdentificationNumberPrimaryAccountNumberLength  where PrimaryAccountNumberLengthId = ?";

        Cursor cursor = getReadableDatabase().rawQuery(qry, new String[]{String.valueOf(id)});

        if (cursor.getCount() > 0) {

            cursor.moveToFirst();

            for (int i = 0; i < cursor.getCount(); i++) {

                value = value + cursor.getString(cursor.getColumnIndex("PrimaryAccountNumberLength")) + ",";

                cursor.moveToNext();
            }
        }
        cursor.close();

        return value;
    }

    /**
     * One user-department pairing built by getUsers; getUsers leaves departments unset.
     */
    public class OptoUser {

        public String name;
        public String id;
        public String departmentId;
        public String departmentName;
        public String loginId;
        public String logonPass;
        public String salt;
        public String departments;
        public String terminalId;
        public String pinbypassEnabled;
    }

    /**
     * Returns the Name of the first matching department row, or "" when there is no match.
     */
    private String getMerchantDepartmentNameForId(String id) {
        String name = "";

        String qry = "select * from MerchantDepartment " +
                " where Id = ?";

        Cursor cursor = getReadableDatabase().rawQuery(qry, new String[]{String.valueOf(id)});

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            for (int i = 0; i < cursor.getCount(); i++) {
                name = cursor.getString(cursor.getColumnIndex("Name"));
            }
        }
        cursor.close();

        return name;
    }

    /**
     * Returns one OptoUser per user-to-department link, so a user linked to two departments
     * appears twice with different department details. Terminal id and pin-bypass setting come
     * from per-department lookups with bound arguments, and each is "" when missing.
     */
    public List<OptoUser> getUsers() {
        ArrayList<OptoUser> users = new ArrayList<>();
        String value = "";

        String qry = "select a.*, b.MerchantDepartmentId from PaymentChannelUser a \n" +
                " inner join PaymentChannelUserStoreDepartment b on a.id = b.PaymentChannelUserId";

        Cursor cursor = getReadableDatabase().rawQuery(qry, null);

        if (cursor.getCount() > 0) {

            cursor.moveToFirst();

            for (int i = 0; i < cursor.getCount(); i++) {

                OptoUser o = new OptoUser();
                o.name = cursor.getString(cursor.getColumnIndex("Name"));
                o.id = cursor.getString(cursor.getColumnIndex("Id"));
                o.departmentId = cursor.getString(cursor.getColumnIndex("MerchantDepartmentId"));
                o.departmentName = getMerchantDepartmentNameForId(o.departmentId);
                o.loginId = cursor.getString(cursor.getColumnIndex("LogOnId"));
                o.logonPass = cursor.getString(cursor.getColumnIndex("LogOnPasswordHash"));
                o.salt = cursor.getString(cursor.getColumnIndex("Salt"));
                o.terminalId = getValueFromTable("PaymentChannelDetailsElectronicFundsTransfer", "TerminalIdentifier", "MerchantDepartmentId = ?", new String[]{String.valueOf(o.departmentId)});
                o.pinbypassEnabled = getValueFromTable("MerchantDepartmentPermissionElectronicFundsTransfer", "PinBypassEnabled", "MerchantDepartmentId = ?", new String[]{String.valueOf(o.departmentId)});

                users.add(o);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return users;
    }

    //TACGroup
    public class EmvTacs {

        public String rid;
        public String tacDefault;
        public String tacDenial;
        public String tacOnline;
        public String acquirerId;
    }

    //TACGroup
    public List<EmvTacs> getEmvTacs() {
        ArrayList<EmvTacs> groups = new ArrayList<>();
        String value = "";

        // Only rows with EnvironmentId 1 are read. Grouping leaves one row per RID and acquirer
        // pair, with codes taken from one of that group's rows and results ordered by acquirer.
        String qry = "select * from TerminalActionCode where EnvironmentId =1 group by  RegisteredIdentifierId, AcquirerId order by AcquirerId";

        Cursor cursor = getReadableDatabase().rawQuery(qry, null);

        if (cursor.getCount() > 0) {

            cursor.moveToFirst();

            for (int i = 0; i < cursor.getCount(); i++) {

                EmvTacs tt = new EmvTacs();
                tt.rid = cursor.getString(cursor.getColumnIndex("RegisteredIdentifierId"));
                tt.acquirerId = cursor.getString(cursor.getColumnIndex("AcquirerId"));
                tt.tacDefault = cursor.getString(cursor.getColumnIndex("DefaultTerminalActionCode"));
                tt.tacDenial = cursor.getString(cursor.getColumnIndex("DenialTerminalActionCode"));
                tt.tacOnline = cursor.getString(cursor.getColumnIndex("OnlineTerminalActionCode"));

                groups.add(tt);

                cursor.moveToNext();
            }
        }

        cursor.close();

        return groups;
    }

    /**
     * Contactless limits for one RID and acquirer; getCtlsLimits fills all three limits with
     * minor-unit strings.
     */
    public class CtlsLimits {

        public String rid;
        public String acquirerId;
        public String contactlessCVM = "3000";
        public String contactlessFloor = "0";
        public String contactlessMax = "35000";
    }

    //CTLSLimits
    public List<CtlsLimits> getCtlsLimits() {
        ArrayList<CtlsLimits> groups = new ArrayList<>();
        String value = "";

        // One row per RID and acquirer pair; the three limits come from one of each group's rows.
        String qry = "select * from ApplicationIdentifierCurrency group by RegisteredIdentifierId, AcquirerId order by AcquirerId";
        Cursor cursor = getReadableDatabase().rawQuery(qry, null);

        if (cursor.getCount() > 0) {

            cursor.moveToFirst();

            for (int i = 0; i < cursor.getCount(); i++) {

                CtlsLimits tt = new CtlsLimits();

                tt.rid = cursor.getString(cursor.getColumnIndex("RegisteredIdentifierId"));
                tt.acquirerId = cursor.getString(cursor.getColumnIndex("AcquirerId"));
                // Limits are converted to minor units
                tt.contactlessFloor = cursor.getString(cursor.getColumnIndex("ReaderContactlessFloorLimit"));
                // Minor units have two decimal places. "25.00" and "25.0" become "2500" and "30"
                // becomes "3000". The value must not be null.
                if (tt.contactlessFloor.contains(".")) {
                    // Worked examples: "25.5" becomes "25.500", is cut to "25.50" and gives
                    // "2550". "25.456" is cut to "25.45" and gives "2545". "0.5" gives "050",
                    // keeping its leading zero.
                    tt.contactlessFloor = (tt.contactlessFloor + "00").substring(0, tt.contactlessFloor.indexOf('.') + 3).replace(".", "");
                } else {
                    tt.contactlessFloor += "00";
                }

                tt.contactlessMax = cursor.getString(cursor.getColumnIndex("ReaderContactlessTransactionLimit"));
                if (tt.contactlessMax.contains(".")) {
                    tt.contactlessMax = (tt.contactlessMax + "00").substring(0, tt.contactlessMax.indexOf('.') + 3).replace(".", "");
                } else {
                    tt.contactlessMax += "00";
                }

                tt.contactlessCVM = cursor.getString(cursor.getColumnIndex("ReaderCardholderVerificationMethodRequiredLimit"));
                if (tt.contactlessCVM.contains(".")) {
                    tt.contactlessCVM = (tt.contactlessCVM + "00").substring(0, tt.contactlessCVM.indexOf('.') + 3).replace(".", "");
                } else {
                    tt.contactlessCVM += "00";
                }

                groups.add(tt);
                cursor.moveToNext();
            }
        }

        cursor.close();

        return groups;
    }


    /**
     * One RID's action codes from environment 1 together with its contactless limits. getEmvGroup
     * never sets floor, so it stays "0".
     */
    public class EMvGroupItem {

        public String rid;
        public String tacDefault;
        public String tacDenial;
        public String tacOnline;
        public String contactlessCVM = "3000";
        public String contactlessFloor = "0";
        public String contactlessMax = "35000";
        public String floor = "0";
        public String envId;
    }

    //TACGroup
    public List<EMvGroupItem> getEmvGroup() {
        ArrayList<EMvGroupItem> groups = new ArrayList<>();
        String value = "";

        // Grouping by RID alone gives one item per RID across all acquirers, with codes from one
        // of the grouped rows.
        String qry = "select * from TerminalActionCode where EnvironmentId =1 group by  RegisteredIdentifierId";

        Cursor cursor = getReadableDatabase().rawQuery(qry, null);

        if (cursor.getCount() > 0) {

            cursor.moveToFirst();

            for (int i = 0; i < cursor.getCount(); i++) {

                EMvGroupItem tt = new EMvGroupItem();
                tt.rid = cursor.getString(cursor.getColumnIndex("RegisteredIdentifierId"));
                tt.envId = cursor.getString(cursor.getColumnIndex("EnvironmentId"));
                tt.tacDefault = cursor.getString(cursor.getColumnIndex("DefaultTerminalActionCode"));
                tt.tacDenial = cursor.getString(cursor.getColumnIndex("DenialTerminalActionCode"));
                tt.tacOnline = cursor.getString(cursor.getColumnIndex("OnlineTerminalActionCode"));

                groups.add(tt);

                cursor.moveToNext();
            }
        }

        cursor.close();


        // Second pass: for each RID, one row of ApplicationIdentifierCurrency replaces the three
        // limit defaults. With no row, the item keeps 3000, 0 and 35000 exactly as initialised.
        for (EMvGroupItem gitem : groups) {
            qry = "select * from ApplicationIdentifierCurrency where RegisteredIdentifierId = ? group by RegisteredIdentifierId ";

            cursor = getReadableDatabase().rawQuery(qry, new String[]{String.valueOf(gitem.rid)});

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                gitem.contactlessFloor = cursor.getString(cursor.getColumnIndex("ReaderContactlessFloorLimit"));
                // Same minor-unit conversion as in getCtlsLimits. "25.00" and "25.0" become "2500".
                if (gitem.contactlessFloor.contains(".")) {
                    gitem.contactlessFloor = (gitem.contactlessFloor + "00").substring(0, gitem.contactlessFloor.indexOf('.') + 3).replace(".", "");
                } else {
                    gitem.contactlessFloor += "00";
                }

                gitem.contactlessMax = cursor.getString(cursor.getColumnIndex("ReaderContactlessTransactionLimit"));
                if (gitem.contactlessMax.contains(".")) {
                    gitem.contactlessMax = (gitem.contactlessMax + "00").substring(0, gitem.contactlessMax.indexOf('.') + 3).replace(".", "");
                } else {
                    gitem.contactlessMax += "00";
                }

                gitem.contactlessCVM = cursor.getString(cursor.getColumnIndex("ReaderCardholderVerificationMethodRequiredLimit"));
                if (gitem.contactlessCVM.contains(".")) {
                    gitem.contactlessCVM = (gitem.contactlessCVM + "00").substring(0, gitem.contactlessCVM.indexOf('.') + 3).replace(".", "");
                } else {
                    gitem.contactlessCVM += "00";
                }
            }
            cursor.close();
        }

        return groups;
    }


    /**
     * One allowed card scheme for a department, with its agreement, terminal id and floor limit,
     * as built by getOptoMap.
     */
    public class OptoMap {

        public String cardSchemeId;
        public String acquirerId;
        public String departmentId;
        public String storeId;
        public String merchantNumber;
        public String merchantAgreementSettingId;
        public String merchantAgreementAllowed;
        public String terminalId;
        public String floorLimit;
    }

    //CardSchemeMerchantAgreement
    public List<OptoMap> getOptoMap() {
        ArrayList<OptoMap> descriptionTableList = new ArrayList<>();
        String merchantNumber = "";

        // The left join keeps allowed schemes that have no agreement row. Columns that only the
        // agreement table supplies then read as null.
        String qry = "select * from AllowedCardScheme a  left join CardSchemeMerchantAgreement b on a.CardSchemeId = b.CardSchemeId and a.MerchantDepartmentId = b.MerchantDepartmentId";

        Cursor cursor = getReadableDatabase().rawQuery(qry, null);
        if (cursor.getCount() <= 0) {
            cursor.close();
            return descriptionTableList;
        }

        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            OptoMap om = new OptoMap();

            om.cardSchemeId = cursor.getString(cursor.getColumnIndex("CardSchemeId"));
            om.acquirerId = cursor.getString(cursor.getColumnIndex("AcquirerId"));
            om.departmentId = cursor.getString(cursor.getColumnIndex("MerchantDepartmentId"));
            om.storeId = cursor.getString(cursor.getColumnIndex("MerchantStoreId"));
            om.merchantNumber = cursor.getString(cursor.getColumnIndex("MerchantNumber"));
            om.merchantAgreementSettingId = cursor.getString(cursor.getColumnIndex("MerchantAgreementSettingId"));
            om.merchantAgreementAllowed = cursor.getString(cursor.getColumnIndex("Allowed"));
            // This default stays unless a payment-limit row exists for the same scheme, department
            // and store.
            om.floorLimit = "0";

            if (om.departmentId != null && !om.departmentId.isEmpty() && om.storeId != null && !om.storeId.isEmpty()) {
                // Goes through the shared instance rather than this, so Initialise must have run.
                // The lookup gives "" when no row exists, which leaves "0".
                String floorLimit = OptoCfgDB.getInstance().getValueFromTable("AllowedCardSchemePaymentLimit",
                        "Value",
                        "CardSchemeId = ? and MerchantDepartmentId = ? and MerchantStoreId = ?",
                        new String[]{String.valueOf(om.cardSchemeId), om.departmentId, om.storeId});

                if (floorLimit != null && !floorLimit.isEmpty()) {
                    om.floorLimit = floorLimit;
                }
            }

            // Entries missing a scheme, acquirer or department are logged and not returned.
            if (om.cardSchemeId != null && !om.cardSchemeId.isEmpty() &&
                    om.acquirerId != null && !om.acquirerId.isEmpty() &&
                    om.departmentId != null && !om.departmentId.isEmpty()) {
                om.terminalId = getValueFromTable("PaymentChannelDetailsElectronicFundsTransfer",
                        "TerminalIdentifier",
                        "MerchantDepartmentId = ? and AcquirerId = ?",
                        new String[]{om.departmentId, om.acquirerId});

                descriptionTableList.add(om);
            } else {
                Log.i(TAG, "Merchant Number with no matching details:" + om.merchantNumber);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return descriptionTableList;
    }

    /**
     * type is the stored MIME type and base64Image is the ImageData column's text as stored.
     */
    public class OptoBrand {
        public String name;
        public String type;
        public String base64Image;
    }

    /**
     * Returns every BrandingImage row in cursor order, or an empty list when the table is empty.
     */
    public List<OptoBrand> getBranding() {

        ArrayList<OptoBrand> descriptionTableList = new ArrayList<>();
        String merchantNumber = "";

        String qry = "select * from BrandingImage";
        Cursor cursor = getReadableDatabase().rawQuery(qry, null);
        if (cursor.getCount() <= 0) {
            cursor.close();
            return descriptionTableList;
        }

        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            OptoBrand ob = new OptoBrand();

            ob.name = cursor.getString(cursor.getColumnIndex("Name"));
            ob.type = cursor.getString(cursor.getColumnIndex("ImageMimeType"));
            ob.base64Image = cursor.getString(cursor.getColumnIndex("ImageData"));

            descriptionTableList.add(ob);

            cursor.moveToNext();
        }
        cursor.close();

        return descriptionTableList;
    }

    public class OptoPassword {
        public String department;
        public String type;
        public String hash;
        public String salt;
    }

    /**
     * Returns one entry per stored row, with department, password type, hash and salt read as
     * stored.
     */
    public List<OptoPassword> getPasswords() {

        ArrayList<OptoPassword> descriptionTableList = new ArrayList<>();
        String merchantNumber = "";

        String qry = "select * from MerchantDepartmentPassword";
        Cursor cursor = getReadableDatabase().rawQuery(qry, null);
        if (cursor.getCount() <= 0) {
            cursor.close();
            return descriptionTableList;
        }

        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            OptoPassword ob = new OptoPassword();

            ob.department = cursor.getString(cursor.getColumnIndex("MerchantDepartmentId"));
            ob.type = cursor.getString(cursor.getColumnIndex("PasswordTypeId"));
            ob.hash = cursor.getString(cursor.getColumnIndex("PasswordHash"));
            ob.salt = cursor.getString(cursor.getColumnIndex("PasswordSalt"));

            descriptionTableList.add(ob);

            cursor.moveToNext();
        }
        cursor.close();

        return descriptionTableList;
    }

    public class OptoLimits {
        public String type;
        public String department;
        public String amount;
    }

    /**
     * Returns A's rows for the store. Only A.* is selected, so the left join adds no columns. An A
     * row with several matching B rows comes back once per match, and an A row with no match still
     * comes back once.
     */
    public ArrayList<OptoLimits> getLimitsForTransTypes(String merchStoreId) {

        ArrayList<OptoLimits> descriptionTableList = new ArrayList<>();
        String qry = "SELECT A.* FROM DepartmentCurrencyPaymentAmount A LEFT JOIN DepartmentCurrencyTransactionAmount B ON (A.MerchantDepartmentId = B.MerchantDepartmentId and A.DepartmentSettingId = B.DepartmentSettingId) where A.MerchantStoreId = ?";
        Cursor cursor = getReadableDatabase().rawQuery(qry, new String[]{String.valueOf(merchStoreId)});
        if (cursor.getCount() <= 0) {
            cursor.close();
            return descriptionTableList;
        }

        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            OptoLimits o = new OptoLimits();

            o.department = cursor.getString(cursor.getColumnIndex("MerchantDepartmentId"));
            o.type = cursor.getString(cursor.getColumnIndex("DepartmentSettingId"));
            o.amount = cursor.getString(cursor.getColumnIndex("Amount"));

            descriptionTableList.add(o);

            cursor.moveToNext();
        }
        cursor.close();

        return descriptionTableList;
    }
}
