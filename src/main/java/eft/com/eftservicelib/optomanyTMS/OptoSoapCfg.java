/*
 * Holds the TMS connection settings for one environment and the device's registration identifiers,
 * which are kept in the "optoConf" shared preferences. The constructor reads the saved environment
 * ordinal, picks that environment's URL and fallback keys, then loads each identifier from
 * preferences. getInstance shares one such object, and selectTMS persists a new environment and
 * replaces that object. Callers change identifiers through the setters and must call saveConfig
 * for them to survive a later construction. The constructor also sets the static
 * currentEnvironment, which SSLConection reads to choose between plain HTTP and HTTPS.
 */
package eft.com.eftservicelib.optomanyTMS;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import eft.com.Mal;

public class OptoSoapCfg {

    private static final String TAG = "OptoSoalCfg";

    /**
     * Saved in preferences by ordinal, so reordering or inserting constants changes which
     * environment a stored value maps to.
     */
    public enum TMS_ENVIRONMENT {
        TMS_QA,
        TMS_PREPROD,
        TMS_LIVE
    }

    private static OptoSoapCfg instance;
    /**
     * These initializers hold until the constructor overwrites them; for an environment that has
     * no branch in the constructor, they are the values left in use.
     */
    private String tmsUrl = "tms-qa.example";

    private String defaultMerchantSignatureKey = "QA_MERCHANT_SIGNATURE_KEY";
    private String defaultMerchStoreID = "183611";
    private String defaultDepartmentId = "4520";
    private String defaultLicenceKey = "QA_LICENCE_KEY";
    private String defaultStoreKey = "QA_STORE_KEY";

    /**
     * Static and overwritten by every construction from the saved preference, so it reflects the
     * most recently built instance; before any construction it is TMS_QA.
     */
    public static TMS_ENVIRONMENT currentEnvironment = TMS_ENVIRONMENT.TMS_QA;

    private String MerchantSignatureKeyId;
    private String MerchantStoreId;
    private String MerchantId;
    private String DeviceId;
    private String DeviceTypeId;
    private String PaymentGatewayId;
    private String InstallationId;
    private String LicenceId;
    private String MerchantStoreSignatureKeyId;
    private String MerchantStoreSignatureKey;
    private String ProductId;
    /**
     * Set only by the constructor, from the loaded payment channel id; no setter changes it, and
     * saveConfig does not re-evaluate it.
     */
    private boolean isActiavted;

    /**
     * Created lazily on the first call; the constructor reads preferences through Mal's context,
     * so Mal must already hold a context.
     */
    public static OptoSoapCfg getInstance(){
        if(instance == null){
            instance = new OptoSoapCfg();
        }
        return instance;
    }

    /**
     * The ordinal is committed synchronously before the new instance is built, because the
     * constructor reads it back from the same preferences to pick the environment; objects taken
     * from getInstance earlier keep their old settings.
     */
    public static void selectTMS(TMS_ENVIRONMENT tms){
        SharedPreferences settings = Mal.getInstance().getMalContext().getSharedPreferences("optoConf", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("Enviroment", tms.ordinal());
        editor.commit();
        instance = new OptoSoapCfg();
    }

    // Add defaults
    OptoSoapCfg(){
        // The environment is read first because it decides which defaults apply; the identifiers
        // are loaded afterwards.
        SharedPreferences settings = Mal.getInstance().getMalContext().getSharedPreferences("optoConf", Context.MODE_PRIVATE);
        // With nothing saved, PREPROD (ordinal 1) is used; a stored value outside 0–2 makes the
        // array lookup throw.
        int savedEnv = settings.getInt("Enviroment",TMS_ENVIRONMENT.TMS_PREPROD.ordinal());
        currentEnvironment = TMS_ENVIRONMENT.values()[savedEnv];
        if(currentEnvironment == TMS_ENVIRONMENT.TMS_QA) {
            tmsUrl = "tms-qa.example";
            defaultMerchantSignatureKey = "QA_MERCHANT_SIGNATURE_KEY";
            defaultMerchStoreID = "183611";
            defaultDepartmentId = "4521";
            defaultLicenceKey = "QA_LICENCE_KEY";
            defaultStoreKey = "QA_STORE_KEY";
        }else if(currentEnvironment == TMS_ENVIRONMENT.TMS_PREPROD) {
            tmsUrl =  "tms-preprod.example";
            defaultMerchantSignatureKey = "PREPROD_MERCHANT_SIGNATURE_KEY";
            defaultMerchStoreID = "71104";
            defaultDepartmentId = "115965";
            defaultLicenceKey = "PREPROD_LICENCE_KEY";
            defaultStoreKey = "PREPROD_STORE_KEY";
        }else{
            // TMS_LIVE reaches this line: only a log line is written, and the URL and defaults
            // keep their field initializer values.
            Log.i(TAG,"Environment not configured");
        }

        if("release".equals("demo")){

                    if(currentEnvironment == TMS_ENVIRONMENT.TMS_QA) {
                        InstallationId = settings.getString("InstallationId", "");
                        LicenceId = settings.getString("LicenceId", "");
                        MerchantStoreSignatureKeyId = settings.getString("MerchantStoreSignatureKeyId", "");
                        MerchantStoreSignatureKey = settings.getString("MerchantStoreSignatureKey", "");
                        ProductId = settings.getString("ProductId", "6");
                        MerchantSignatureKeyId = settings.getString("MerchantSignatureKeyId", "1");
                        MerchantStoreId = settings.getString("MerchantStoreId", "");
                        MerchantId = settings.getString("MerchantId", "");
                        DeviceId = settings.getString("DeviceId", "");
                        DeviceTypeId = settings.getString("DeviceTypeId", "11");
                        PaymentGatewayId = settings.getString("PaymentChannelId", "");
                    } else if(currentEnvironment == TMS_ENVIRONMENT.TMS_PREPROD) {
                        InstallationId = settings.getString("InstallationId", "");
                        LicenceId = settings.getString("LicenceId", "");
                        MerchantStoreSignatureKeyId = settings.getString("MerchantStoreSignatureKeyId", "");
                        MerchantStoreSignatureKey = settings.getString("MerchantStoreSignatureKey", "");
                        ProductId = settings.getString("ProductId", "6");
                        MerchantSignatureKeyId = settings.getString("MerchantSignatureKeyId", "1");
                        MerchantStoreId = settings.getString("MerchantStoreId", "");
                        MerchantId = settings.getString("MerchantId", "");
                        DeviceId = settings.getString("DeviceId", "");
                        DeviceTypeId = settings.getString("DeviceTypeId", "11");
                        PaymentGatewayId = settings.getString("PaymentChannelId", "");
                    }
        }else{
            // Missing keys give empty strings, except MerchantSignatureKeyId, which falls back to
            // "1", and DeviceTypeId, which falls back to "11".
            InstallationId = settings.getString("InstallationId", "");
            LicenceId = settings.getString("LicenceId", "");
            MerchantStoreSignatureKeyId = settings.getString("MerchantStoreSignatureKeyId", "");
            MerchantStoreSignatureKey = settings.getString("MerchantStoreSignatureKey", "");
            ProductId = settings.getString("ProductId", "");
            MerchantSignatureKeyId = settings.getString("MerchantSignatureKeyId", "1");
            MerchantStoreId = settings.getString("MerchantStoreId", "");
            MerchantId = settings.getString("MerchantId", "");
            DeviceId = settings.getString("DeviceId", "");
            DeviceTypeId = settings.getString("DeviceTypeId", "11");
            // The preference key is "PaymentChannelId", the same key saveConfig writes, even
            // though the field is named for a gateway.
            PaymentGatewayId = settings.getString("PaymentChannelId", "");
        }

        // getString returns the empty default for a missing key, so there is always a string to
        // measure. The id needs at least two characters: "7" leaves the device inactive, while
        // "12" marks it activated.
        if(PaymentGatewayId.length()>1){
            isActiavted = true;
        }
    }

    /**
     * Writes every identifier and the current environment in one commit, so the next construction
     * restores them together. The store key's id is also saved as the id the next requests are
     * signed under, as they are signed with the store key.
     */
    public void saveConfig(){
        SharedPreferences settings = Mal.getInstance().getMalContext().getSharedPreferences("optoConf", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("InstallationId",InstallationId);
        editor.putString("LicenceId",LicenceId);
        editor.putString("PaymentChannelId",PaymentGatewayId);
        editor.putString("DeviceId",DeviceId);
        editor.putString("MerchantStoreId",MerchantStoreId);
        editor.putString("MerchantSignatureKeyId",MerchantStoreSignatureKeyId);
        editor.putString("MerchantStoreSignatureKeyId",MerchantStoreSignatureKeyId);
        editor.putString("MerchantStoreSignatureKey",MerchantStoreSignatureKey);
        editor.putString("ProductId",ProductId);
        editor.putString("MerchantId",MerchantId);
        editor.putString("DeviceTypeId",DeviceTypeId);
        editor.putInt("Enviroment", currentEnvironment.ordinal());
        editor.commit();
    }

    /**
     * Falls back to the environment's default signature key while no store key has been set or
     * loaded; for example, a PREPROD install with nothing saved returns the PREPROD default.
     */
    public String getMerchantStoreSignatureKey() {
        if(MerchantStoreSignatureKey == null ||MerchantStoreSignatureKey.isEmpty()) {
            return defaultMerchantSignatureKey;
        }
        return MerchantStoreSignatureKey;
    }

    public void setMerchantSignatureKeyId(String MerchantSignatureKeyId) {
        this.MerchantSignatureKeyId = MerchantSignatureKeyId;
    }

    public String getMerchantSignatureKeyId() {
        return MerchantSignatureKeyId;
    }

    public void setMerchantStoreId(String MerchantStoreId) {
        this.MerchantStoreId = MerchantStoreId;
    }

    public String getMerchantStoreId() {
        return MerchantStoreId;
    }

    public void setMerchantId(String MerchantId) {
        this.MerchantId = MerchantId;
    }

    public String getMerchantId() {
        return MerchantId;
    }

    public void setDeviceId(String DeviceId) {
        this.DeviceId = DeviceId;
    }

    public String getDeviceId() {
        return DeviceId;
    }

    public void setDeviceTypeId(String DeviceTypeId) {
        this.DeviceTypeId = DeviceTypeId;
    }

    public String getDeviceTypeId() {
        return DeviceTypeId;
    }

    public void setPaymentGatewayId(String PaymentGatewayId) {
        this.PaymentGatewayId = PaymentGatewayId;
    }

    public String getPaymentGatewayId() {
        return PaymentGatewayId;
    }

    public void setInstallationId(String InstallationId) {
        this.InstallationId = InstallationId;
    }

    public String getInstallationId() {
        return InstallationId;
    }

    public void setLicenceId(String LicenceId) {
        this.LicenceId = LicenceId;
    }

    public String getLicenceId() {
        return LicenceId;
    }

    public void setMerchantStoreSignatureKeyId(String MerchantStoreSignatureKeyId) {
        this.MerchantStoreSignatureKeyId = MerchantStoreSignatureKeyId;
    }

    public String getMerchantStoreSignatureKeyId() {
        return MerchantStoreSignatureKeyId;
    }

    /**
     * Read back through getMerchantStoreSignatureKey, which substitutes the default while this
     * value is null or empty.
     */
    public void setMerchantStoreSignatureKey(String MerchantStoreSignatureKey) {
        this.MerchantStoreSignatureKey = MerchantStoreSignatureKey;
    }


    public void setProductId(String ProductId) {
        this.ProductId = ProductId;
    }

    public String getProductId() {
        return ProductId;
    }

    /**
     * Reflects the payment channel id as loaded at construction; setting a new id changes this
     * only after saveConfig and a fresh construction.
     */
    public boolean isActiavted() {
        return isActiavted;
    }

    /**
     * saveConfig does not write tmsUrl or any of the defaults, so values set through these setters
     * last only until the next construction.
     */
    public void setTmsUrl(String tmsUrl) {
        this.tmsUrl = tmsUrl;
    }

    public String getTmsUrl() {
        return tmsUrl;
    }

    public void setDefaultMerchantSignatureKey(String defaultMerchantSignatureKey) {
        this.defaultMerchantSignatureKey = defaultMerchantSignatureKey;
    }

    public String getDefaultMerchantSignatureKey() {
        return defaultMerchantSignatureKey;
    }

    public void setDefaultMerchStoreID(String defaultMerchStoreID) {
        this.defaultMerchStoreID = defaultMerchStoreID;
    }

    public String getDefaultMerchStoreID() {
        return defaultMerchStoreID;
    }

    public void setDefaultDepartmentId(String defaultDepartmentId) {
        this.defaultDepartmentId = defaultDepartmentId;
    }

    public String getDefaultDepartmentId() {
        return defaultDepartmentId;
    }

    public void setDefaultLicenceKey(String defaultLicenceKey) {
        this.defaultLicenceKey = defaultLicenceKey;
    }

    public String getDefaultLicenceKey() {
        return defaultLicenceKey;
    }

    public void setDefaultStoreKey(String defaultStoreKey) {
        this.defaultStoreKey = defaultStoreKey;
    }

    public String getDefaultStoreKey() {
        return defaultStoreKey;
    }
}
