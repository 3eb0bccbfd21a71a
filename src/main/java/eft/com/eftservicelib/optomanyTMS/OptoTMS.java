/*
 * Runs the terminal's exchanges with the TMS on background tasks: either an activation request, or
 * a download check that compares the versions the server reports with digests stored in EnvCfg.
 * When they differ, it installs new software and pulls each configuration table into OptoCfgDB.
 * Two XML resource files are then built from those tables and handed to ResourceInstaller. Both
 * task types share one static ReentrantLock, and the public entry points refuse to queue a task
 * while it is held. Results go to the server, to the last-download record and to DownloadDirector,
 * and a stored digest is left untouched for any part whose install failed.
 */
package eft.com.eftservicelib.optomanyTMS;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import eft.com.Mal;
import eft.com.eftservicelib.downloader.DownloadDirector;
import eft.com.eftservicelib.downloader.DownloadManager;
import eft.com.eftservicelib.downloader.download.Download;
import eft.com.eftservicelib.downloader.download.ResourceInstaller;
import eft.com.eftservicelib.messages.Messages;
import eft.com.global.config.EnvCfg;
import eft.com.global.platform.EFTPLatform;
import eft.com.local.logger.MalLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Every member is static, so the lock and the two lookup maps belong to the process rather than to
 * an instance; nothing here is ever constructed.
 */
public class OptoTMS {
	/**
	 * Shared tag for both Log and MalLog output from this class and its nested tasks, so one
	 * filter shows the whole download flow.
	 */
	final static String TAG = "OPTOTMS";

	/**
	 * EnvCfg keys for the last installed configuration version and software version. The download
	 * task compares each with the server's version without regard to case.
	 * performDownloadCheck(true) overwrites both with FORCED so that the next comparison sees a
	 * difference.
	 */
	private static final String SYSDIGESTCFG_OPTO = "dmgr.SysDigestOpto";
	private static final String SYSDIGESTSOF_OPTO = "dmgr.SysDigestSofOpto";

	/**
	 * TMS table name to the integer sent, as its decimal string, as the second argument of
	 * UpdateCfgRequest.performRequest. It stays null until populateTables first runs, and its key
	 * set is exactly the list of tables fetched during a configuration download.
	 */
	static private HashMap<String, Integer> tables = null;
	/**
	 * TMS table name to the local table name that OptoCfgDB.updateTable writes into. Several keys
	 * map to an empty name, but none of those keys appears in tables, so the download loop never
	 * passes one of them on.
	 */
	static private HashMap<String, String> dbTables = null;

	/**
	 * Single lock shared by activationSender and soapSender. It is taken in onPreExecute and
	 * released in onPostExecute, and performDownloadCheck and performActivation test it to refuse
	 * a second exchange while one is running.
	 */
	private static ReentrantLock tmsLock = new ReentrantLock();

	/**
	 * Fills the list of tables to request from the TMS (with their request parameter)
	 * and the mapping from TMS table names to local database table names.
	 */
	static void populateTables() {
		// Each map is filled only when still null, so it is built once per process. Later calls
		// reuse it even if the environment has changed in the meantime.
		if (tables == null) {
			tables = new HashMap<String, Integer>();

			tables.put("MerchantStore", 5);
			tables.put("AllowedCardScheme", 1);
			tables.put("CardScheme", 1);
			tables.put("IINProductConfig", 1);
			tables.put("PanLength", 1);
			tables.put("IINPanLength", 1);
			tables.put("MerchantStoreCurrency", 2);
			tables.put("Currency", 2);

			// The environment read here is the one loaded when populateTables first runs.
			// MerchantRolePermissionEFT is requested with 2 under TMS_QA and with 1 otherwise, and
			// that choice holds until the process restarts because the map is never rebuilt.
			if (OptoSoapCfg.currentEnvironment == OptoSoapCfg.TMS_ENVIRONMENT.TMS_QA)
				tables.put("MerchantRolePermissionEFT", 2);
			else
				tables.put("MerchantRolePermissionEFT", 1);

			tables.put("IINConfig", 1);
			tables.put("IINRangeProduct", 1);
			tables.put("PaymentChannelUser", 1);

			tables.put("PaymentChannelUserStoreDepartment", 1);
			tables.put("Device", 1);
			tables.put("ServiceUrl", 1);
			tables.put("Merchant", 2);
			tables.put("PaymentChannelDetailsEFT", 1);

			tables.put("AllowedCardSchemePaymentLimit", 1);
			tables.put("Acquirer", 2);
			tables.put("AID", 2);
			tables.put("AIDCurrency", 1);
			tables.put("ContactlessAIDEnvironmentConfiguration", 1);

			tables.put("MerchantDepartment", 3);
			tables.put("TerminalActionCodeMerchant", 2);
			tables.put("TerminalActionCode", 2);
			tables.put("PaymentChannel", 2);
			tables.put("IINRangeScheme", 1);

			tables.put("IINSchemeConfig", 1);
			tables.put("BrandingConfiguration", 1);
			tables.put("IINValidationMatrix", 1);
			tables.put("MerchantDepartmentPassword", 1);
			tables.put("DepartmentCurrencyPaymentAmount", 1);
			tables.put("DepartmentCurrencyTransactionAmount", 1);
			tables.put("ContactlessDynamicReaderLimit", 1);
			tables.put("CardSchemeMerchantAgreement", 1);
			tables.put("MerchantDepartmentPermissionEFT", 1);
			tables.put("BrandingImage", 1);

		}

		// Every one of the 37 keys put into tables above has an entry here, so dbTables.get never
		// returns null in the download loop. For example, AID is stored in ApplicationIdentifier
		// and Licence in License.
		if (dbTables == null) {
			dbTables = new HashMap<String, String>();
			dbTables.put("BrandingImage", "BrandingImage");
			dbTables.put("Acquirer", "Acquirer");
			dbTables.put("AcquirerCallFailureEngine", "AcquirerCallFailureEngine");
			dbTables.put("AcquirerCVMOverride", "AcquirerCardholderVerificationMethodOverride");
			dbTables.put("AcquirerDefaults", "AcquirerDefaults");
			dbTables.put("AcquirerReferralTelephoneNumber", "AcquirerReferralTelephoneNumber");
			dbTables.put("AID", "ApplicationIdentifier");
			dbTables.put("AIDCurrency", "ApplicationIdentifierCurrency");
			dbTables.put("AllowedCardScheme", "AllowedCardScheme");
			dbTables.put("AllowedCardSchemePaymentLimit", "AllowedCardSchemePaymentLimit");
			dbTables.put("BrandingConfiguration", "BrandingConfiguration");
			dbTables.put("BrandingOrganization", "BrandingOrganization");
			dbTables.put("CAPK", "CardApplicationKey");
			dbTables.put("CardCollection", "CardCollection");
			dbTables.put("CardScheme", "CardScheme");
			dbTables.put("CardSchemeData", "CardSchemeData");
			dbTables.put("CardSchemeAID", "CardSchemeApplicationIdentifier");
			dbTables.put("CardSchemeLogoText", "");
			dbTables.put("CardSchemeMerchantAgreement", "CardSchemeMerchantAgreement");
			dbTables.put("CardSecurityCode", "CardSecurityCode");
			dbTables.put("CardSecurityCodeLength", "CardSecurityCodeLength");
			dbTables.put("Certificates", "");
			dbTables.put("Charity", "Charity");
			dbTables.put("CharityLogo", "CharityLogo");
			dbTables.put("ConfigDescriptor", "");
			dbTables.put("ConfigParameterDescriptor", "");
			dbTables.put("ContactlessAIDEnvironmentConfiguration", "ContactlessApplicationIdentifierEnvironmentConfiguration");
			dbTables.put("ContactlessDynamicReaderLimit", "ContactlessDynamicReaderLimit");
			dbTables.put("Country", "Country");
			dbTables.put("Currency", "Currency");
			dbTables.put("DepartmentCashbackRangeEFT", "DepartmentCashbackRangeElectronicFundsTransfer");
			dbTables.put("DepartmentCurrencyPaymentAmount", "DepartmentCurrencyPaymentAmount");
			dbTables.put("DepartmentCurrencyTransactionAmount", "DepartmentCurrencyTransactionAmount");
			dbTables.put("Device", "Device");
			dbTables.put("DeviceAcquirerAIDSetting", "DeviceAcquirerApplicationIdentifierSettings");
			dbTables.put("DeviceAcquirerCapabilities", "DeviceAcquirerCapabilities");
			dbTables.put("DeviceFeature", "DeviceFeature");
			dbTables.put("DonationServiceActivation", "DonationServiceActivation");
			dbTables.put("DonationServiceAdjustmentBand", "DonationServiceAdjustmentBand");
			dbTables.put("DonationServiceConfiguration", "DonationServiceConfiguration");
			dbTables.put("DonationServiceProviderSupportedCharity", "");
			dbTables.put("IINConfig", "IssuerIdentificationNumberRangeConfiguration");
			dbTables.put("IINMethodOfEntryMatrix", "IssuerIdentificationNumberRangeEntryMethodSupportMatrix");
			dbTables.put("IINPanLength", "IssuerIdentificationNumberPrimaryAccountNumberLength");
			dbTables.put("IINProductConfig", "IssuerIdentificationNumberRangeProductConfiguration");
			dbTables.put("IINProductMerchantAgreement", "");
			dbTables.put("IINRangeProduct", "IssuerIdentificationNumberRangeProduct");
			dbTables.put("IINRangeScheme", "IssuerIdentificationNumberRangeScheme");
			dbTables.put("IINRangeSubProduct", "IssuerIdentificationNumberRangeSubProduct");
			dbTables.put("IINSchemeConfig", "IssuerIdentificationNumberRangeSchemeConfiguration");
			dbTables.put("IINSchemeMerchantAgreement", "");
			dbTables.put("IINSubProductConfig", "IssuerIdentificationNumberRangeSubProductConfiguration");
			dbTables.put("IINSubProductMerchantAgreement", "");
			dbTables.put("IINValidationMatrix", "IssuerIdentificationNumberRangeValidationMatrix");
			dbTables.put("InstalledDevice", "InstalledDevice");
			dbTables.put("Licence", "License");
			dbTables.put("LocalisationDictionary", "LocalizationDictionary");
			dbTables.put("MCCConfig", "MerchantCategoryCodeConfiguration");
			dbTables.put("Merchant", "Merchant");
			dbTables.put("MerchantAIDCurrency", "");
			dbTables.put("MerchantCategoryCode", "MerchantCategoryCode");
			dbTables.put("MerchantDepartment", "MerchantDepartment");
			dbTables.put("MerchantDepartmentCardCollection", "MerchantDepartmentCardCollection");
			dbTables.put("MerchantDepartmentPassword", "MerchantDepartmentPassword");
			dbTables.put("MerchantDepartmentPermissionEFT", "MerchantDepartmentPermissionElectronicFundsTransfer");
			dbTables.put("MerchantDepartmentTemplate", "MerchantDepartmentTemplate");
			dbTables.put("MerchantDepartmentTerminalCallFailureEngine", "MerchantDepartmentTerminalCallFailureEngine");
			dbTables.put("MerchantImage", "MerchantImage");
			dbTables.put("MerchantPrintLogo", "");
			dbTables.put("MerchantRole", "MerchantRole");
			dbTables.put("MerchantRolePermissionEFT", "MerchantRolePermissionElectronicFundsTransfer");
			dbTables.put("MerchantStore", "MerchantStore");
			dbTables.put("MerchantStoreCurrency", "MerchantStoreCurrency");
			dbTables.put("MerchantStoreDonationService", "MerchantStoreDonationService");
			dbTables.put("MerchantStoreMCCOverride", "MerchantStoreMerchantCategoryCodeOverride");
			dbTables.put("MerchantStoreRSAKey", "MerchantStoreRSAKey");
			dbTables.put("MerchantStoreSignature", "MerchantStoreSignature");
			dbTables.put("MerchantUserRole", "MerchantUserRole");
			dbTables.put("PanLength", "PrimaryAccountNumberLength");
			dbTables.put("PaymentChannel", "PaymentChannel");
			dbTables.put("PaymentChannelDetailsEFT", "PaymentChannelDetailsElectronicFundsTransfer");
			dbTables.put("PaymentChannelInstall", "PaymentChannelInstall");
			dbTables.put("PaymentChannelInstallFeature", "PaymentChannelInstallFeature");
			dbTables.put("PaymentChannelUser", "PaymentChannelUser");
			dbTables.put("PaymentChannelUserStore", "PaymentChannelUserStore");
			dbTables.put("PaymentChannelUserStoreDepartment", "PaymentChannelUserStoreDepartment");
			dbTables.put("ProcessorType", "ProcessorType");
			dbTables.put("ProductBrandingImage", "ProductBrandingImage");
			dbTables.put("ReceiptPrintingConfiguration", "ReceiptPrintingConfiguration");
			dbTables.put("RegisteredIdentifier", "RegisteredIdentifier");
			dbTables.put("ServiceUrl", "ServiceUrl");
			dbTables.put("SurchargeBand", "SurchargeBand");
			dbTables.put("Template", "Template");
			dbTables.put("TemplateTypeTemplate", "TemplateTypeTemplate");
			dbTables.put("TerminalActionCode", "TerminalActionCode");
			dbTables.put("TerminalActionCodeMerchant", "TerminalActionCodeMerchantAgreement");
			dbTables.put("TerminalType", "TerminalType");
		}

	}

	/**
	 * Both background tasks call this first, so the saved environment is loaded before
	 * populateTables or generatePaymentConfig read OptoSoapCfg.currentEnvironment.
	 */
	public static void initOptoTMS() {
		// loads the saved environment
		OptoSoapCfg.getInstance();
	}
	
    /**
     * Returns true when a download task was queued and false when an exchange already holds the
     * lock. The return value says nothing about the outcome, which is reported later through
     * updateResults and DownloadDirector.updateComplete. With forced set, the stored digests no
     * longer match any normal server version, so both software and configuration are fetched again
     * when offered.
     */
    public static boolean performDownloadCheck(boolean forced)
    {
    		// The database is initialised on the calling thread before the task starts, so the
    		// background code can use OptoCfgDB.getInstance directly.
    		OptoCfgDB.Initialise(Mal.getInstance().getMalContext());

        // isLocked reports a hold by any thread. The tryLock in onPreExecute is the second check:
        // if it fails, the task cancels itself instead of running.
        if (tmsLock.isLocked()) {
        		// a download is already in progress
            return false;
        }

        if (forced) {
        		// reset the stored digests and the status reported to the TMS so everything is downloaded again
            EnvCfg.getInstance().storeValue(SYSDIGESTCFG_OPTO, "FORCED");
            EnvCfg.getInstance().storeValue(SYSDIGESTSOF_OPTO, "FORCED");
            // A fresh OptoDownloadCheck is used only to clear the stored status, so the status
            // reported to the TMS starts empty on the forced run.
            new OptoDownloadCheck().setStoredStatus(null);
        }

        // AsyncTask.execute runs onPreExecute on the calling thread before queuing doInBackground,
        // so the lock is either taken or the task cancelled before this method returns true.
        soapSender sender = new soapSender(tmsLock);
        sender.execute();

        return true;
    }

    /**
     * Queues an activation with the four values handed to the task before execute. It returns
     * false without doing anything when an exchange already holds the lock. The context is used
     * only to initialise OptoCfgDB; the outcome arrives later through
     * DownloadDirector.updateComplete.
     */
    public static boolean performActivation(Context context, String storeId, String deptId, String licence, String storekey) {
    		OptoCfgDB.Initialise(context);

        if (tmsLock.isLocked()) {
            // a download is already in progress
            return false;
        }

        activationSender sender = new activationSender(tmsLock);
        sender.setStoreId(storeId);
        sender.setDeptId(deptId);
        sender.setLicence(licence);
        sender.setStorekey(storekey);
        sender.execute();

        return true;
    }

    /**
     * Background task for one activation request. Its four string fields must be set through the
     * setters before execute, because doInBackground copies them straight into an OptoActivation.
     */
    private static class activationSender extends AsyncTask {
        String storeId;
        String deptId;
        String licence;
        String storekey;

        private ReentrantLock lock;

        public activationSender(ReentrantLock rlock) {
            lock = rlock;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // If the lock is taken, cancel(true) stops doInBackground from running. AsyncTask then
            // calls onCancelled rather than onPostExecute, so a lock this task never acquired is
            // not unlocked.
            if (!lock.tryLock()) {
                cancel(true);
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // onPreExecute and onPostExecute both run on the main thread, so the thread that
            // unlocks is the one that locked. ReentrantLock throws IllegalMonitorStateException
            // when any other thread calls unlock.
            lock.unlock();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // initialise Tms
            initOptoTMS();


            OptoActivation act = new OptoActivation();
            act.deptId = deptId;
            act.licence = licence;
            act.storeId = storeId;
            act.storekey = storekey;
            // The boolean from performRequest alone picks the first argument to updateComplete.
            // Activation always passes false as the second argument, unlike a configuration-only
            // download, which passes true.
            if (act.performRequest(false)) {
                // Activation done
                DownloadDirector.updateComplete(true, false);
            } else {
                // Activation resulted in an error
                DownloadDirector.updateComplete(false, false);
            }
            return null;
        }

        public String getStoreId() {
            return storeId;
        }

        public void setStoreId(String storeId) {
            this.storeId = storeId;
        }

        public String getDeptId() {
            return deptId;
        }

        public void setDeptId(String deptId) {
            this.deptId = deptId;
        }

        public String getLicence() {
            return licence;
        }

        public void setLicence(String licence) {
            this.licence = licence;
        }

        public String getStorekey() {
            return storekey;
        }

        public void setStorekey(String storekey) {
            this.storekey = storekey;
        }
    }

    /**
     * Background task for one full download check. doInBackground does the network, download,
     * install and database work, while the lock handling matches activationSender so the two tasks
     * never overlap.
     */
    private static class soapSender extends AsyncTask {
        private ReentrantLock lock;

        public soapSender(ReentrantLock rlock) {
            lock = rlock;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A failed tryLock cancels the task before doInBackground can start, and the cancelled
            // path skips onPostExecute, so only a task that took the lock releases it.
            if (!lock.tryLock()) {
                cancel(true);
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            lock.unlock();
        }

        /**
         * Records a result word and a reason as the last download, then shows a dialog titled
         * "Download " plus the word. For example, ("Success", "Config Downloaded") produces the
         * title "Download Success".
         */
        private void updateResults(String downloadRes, String reason) {
            MalLog.log(TAG, "UpdateResults " + downloadRes + " " + reason);

            DownloadManager.setLastDownloadDate(downloadRes, reason);
            DownloadDirector.newProgressDialog(Mal.getInstance().getMalContext(), "Download " + downloadRes, reason, true);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The attempted flags record whether an install was tried; the failed flags record
            // whether that try ended badly. Together they decide the server report, which digests
            // are stored, the result text and the final updateComplete call.
            OptoDownloadCheck.DownloadItem software = null;
            boolean softwareDownloadAttempted = false;
            boolean configDownloadAttempted = false;
            boolean configFailed = false;
            boolean softwareFailed = false;

            // Empty until the server offers a usable version. An empty configDigest later
            // suppresses the configuration download entirely.
            String configDigest = "";
            String softwareDigest = "";

            // Local digests are read before anything else runs. They are either the last stored
            // versions or FORCED after a forced check.
            String localConfigDigest = EnvCfg.getInstance().readValue(SYSDIGESTCFG_OPTO);
            String localSoftwareDigest = EnvCfg.getInstance().readValue(SYSDIGESTSOF_OPTO);

            // initOptoTMS must run before populateTables, because populateTables reads the
            // environment that initOptoTMS loads.
            initOptoTMS();
            populateTables();

            // download check
            OptoDownloadCheck check = new OptoDownloadCheck();

            DownloadDirector.newProgressDialog(Mal.getInstance().getMalContext(), "Checking Terminal", "Please wait...", true);
            // A null list means the check itself failed. The task reports check.failureDetails and
            // a failed completion, then returns before touching any digest or table.
            ArrayList<OptoDownloadCheck.DownloadItem> dldItems = check.performRequest();
            if (dldItems == null) {
                updateResults("Fail", check.failureDetails);
                DownloadDirector.updateComplete(false, false);
                return null;
            }

            // Items are read in the order the server returned them. If several valid items of the
            // same type appear, the last one wins, because each overwrites configDigest or
            // software.
            for (OptoDownloadCheck.DownloadItem dlItem : dldItems) {
                Log.i(TAG, "Item Available: " + dlItem.getProperty(dlItem.DOWNLOADTYPE).toString());

                if (dlItem.getProperty(dlItem.DOWNLOADTYPE).toString().equalsIgnoreCase("Configuration")) {
                    String version = dlItem.getProperty(dlItem.VERSION).toString();
                    Log.i(TAG, "Config Version:" + version);

                    // A version that is empty or contains the text anyType{} is treated as absent,
                    // which leaves configDigest empty so no configuration download follows.
                    if ((version != null && !version.isEmpty()) && !version.contains("anyType{}")) {
                        configDigest = version;
                    }
                }

                if (dlItem.getProperty(dlItem.DOWNLOADTYPE).toString().equalsIgnoreCase("Software")) {
                    String url = dlItem.getProperty(dlItem.URL).toString();
                    String version = dlItem.getProperty(dlItem.VERSION).toString();
                    Log.i(TAG, "Software Version:" + version + " url:" + url);

                    // A software item counts only when both its URL and its version pass the same
                    // empty and anyType{} test. An item with a URL but no version is ignored.
                    if ((url != null && !url.isEmpty()) && !url.contains("anyType{}")) {
                        if ((version != null && !version.isEmpty()) && !version.contains("anyType{}")) {
                            software = dlItem;
                            softwareDigest = version;
                        }
                    }
                }
            }

            // software downloads are skipped on demo builds and when not on WiFi
            boolean wifi = Mal.getInstance().getComms().isWifiConnectedToNetwork(Mal.getInstance().getMalContext());
            // When the device reports no WiFi connection, the software item is dropped here. A
            // pending software update is then neither downloaded nor reported, while a
            // configuration download can still go ahead.
            if ("release".equals("demo") || !wifi) {
                software = null;
                Log.i(TAG, "++++++++++++++++++++++++++++++++++ WARNING ++++++++++++++++++++++++++++++++++");
                Log.i(TAG, "Software Downloads Disabled: WIFI=" + wifi);
                Log.i(TAG, "++++++++++++++++++++++++++++++++++ WARNING ++++++++++++++++++++++++++++++++++");
            }

            // check software availability and download
            if (software != null) {
                // check digests
                if (!localSoftwareDigest.equalsIgnoreCase(softwareDigest)) {
                    DownloadDirector.newProgressDialog(Mal.getInstance().getMalContext(), "Downloading Terminal Software", "Please wait...", true);

                    // do the download
                    Download dldSoftware = new Download(software.getProperty(software.URL).toString());
                    dldSoftware.startDownload(true);
                    softwareDownloadAttempted = true;

                    // check download status
                    softwareFailed = true;
                    // Polls once a second until progress reaches 100, the download is cancelled,
                    // or its status shows either failure. The loop has no other exit, so it waits
                    // for as long as the download keeps running.
                    while ((dldSoftware.getDownloadProgress() < 100) && (!dldSoftware.isCancelled()) && (dldSoftware.getDownload_status() != Download.DOWNLOAD_STATUS.DOWNLOAD_FAILED) && (dldSoftware.getDownload_status() != Download.DOWNLOAD_STATUS.DOWNLOAD_FAILED_COMMS)) {
                        // this assumes the download has already started
                        Mal.getInstance().getHardware().sleepMS(1000);
                    }

                    // Only DOWNLOAD_COMPLETE leads to an install. A loop that ended on
                    // cancellation or failure leaves softwareFailed true, and so does an install
                    // result other than RES_INSTALLED.
                    if (dldSoftware.getDownload_status() == Download.DOWNLOAD_STATUS.DOWNLOAD_COMPLETE) {
                        ResourceInstaller.INSTALL_RESULT res = ResourceInstaller.getInstance().installResource(dldSoftware.getLocalFilePath());
                        Log.i(TAG, "Install App - " + res.toString());
                        if (res == ResourceInstaller.INSTALL_RESULT.RES_INSTALLED) {
                            // software installed
                            softwareFailed = false;
                        }
                    }
                }
            }

            // check configuration availability and download
            if (!configDigest.isEmpty() && !localConfigDigest.equalsIgnoreCase(configDigest)) {
                DownloadDirector.newProgressDialog(Mal.getInstance().getMalContext(), "Downloading Terminal Configuration", "Please wait...", true);

                // do downloads and install configuration
                configDownloadAttempted = true;
                // The counter is bounded by tables.size(), so keys.next() is called exactly once
                // per key. Tables are requested in HashMap iteration order, which HashMap does not
                // define.
                Iterator<String> keys = tables.keySet().iterator();
                int failedCount = 0;
                for (int count = 0; count < tables.size(); count++) {
                    // A new request object is made for every table, so nothing carries over from
                    // one table's request to the next.
                    UpdateCfgRequest update = new UpdateCfgRequest();

                    String table = keys.next();
                    // The table's integer is sent as text. MerchantStore, for example, is
                    // requested with "5", and Currency with "2".
                    JSONArray acqCfg = update.performRequest(table, "" + tables.get(table));
                    if (acqCfg != null) {
                        Log.i(TAG, "Acc Cfg " + acqCfg.length());
                        // The TMS name is translated to the local table name before storing. AID
                        // rows go to ApplicationIdentifier, and MerchantStore rows to
                        // MerchantStore.
                        OptoCfgDB.getInstance().updateTable(dbTables.get(table), acqCfg);

                    } else {
                        // A null response does not stop the loop. Every missing table reports
                        // "Failed"/"Config Incomplete" and a failed completion at that point, the
                        // remaining tables are still fetched and stored, and configFailed stays
                        // set for the rest of the run.
                        Log.i(TAG, "No Config Found for: " + table);
                        updateResults("Failed", "Config Incomplete");
                        DownloadDirector.updateComplete(false, false);

                        configFailed = true;
                        failedCount++;
                    }


                }

                // The count of tables that returned nothing is only logged; configFailed, not this
                // count, drives every later decision.
                MalLog.log(TAG, "Failed Count :" + failedCount);


                // The two resource files are built only when every table arrived, because
                // generatePaymentConfig reads values from the tables that were just stored.
                if (configFailed == false) {
                    // A null path means building the payment file threw, and any install result
                    // other than RES_INSTALLED also marks configuration as failed. pay_res keeps
                    // RES_UNKNOWN only when no file was produced.
                    String paymentFile = generatePaymentConfig(Mal.getInstance().getMalContext());
                    ResourceInstaller.INSTALL_RESULT pay_res = ResourceInstaller.INSTALL_RESULT.RES_UNKNOWN;
                    if (paymentFile != null) {
                        pay_res = ResourceInstaller.getInstance().installResource(paymentFile);
                        if (ResourceInstaller.INSTALL_RESULT.RES_INSTALLED != pay_res) {
                            // configuration install failed
                            configFailed = true;
                        }
                    } else {
                        configFailed = true;
                    }

                    // The download-manager file is built and installed even when the payment file
                    // failed. Either failure alone is enough to set configFailed.
                    String downloadFile = generateDownloadConfig(Mal.getInstance().getMalContext());
                    if (downloadFile != null) {
                        ResourceInstaller.INSTALL_RESULT res = ResourceInstaller.getInstance().installResource(downloadFile);
                        if (ResourceInstaller.INSTALL_RESULT.RES_INSTALLED != res) {
                            // configuration install failed
                            configFailed = true;
                        }
                    } else {
                        configFailed = true;
                    }
                }
            }

            // update server check results
            if (softwareDownloadAttempted || configDownloadAttempted) {
                check.updateServerWithResults(dldItems, softwareFailed, configFailed, softwareDownloadAttempted, configDownloadAttempted);

                // Inside this block the configuration digest is written whenever configFailed is
                // false. After a successful table download and both installs it becomes the server
                // version, so the same version is not fetched again.
                if (configFailed == false) {
                    // if successfully installed the new configuration, store the new digest
                    EnvCfg.getInstance().storeValue(SYSDIGESTCFG_OPTO, configDigest);
                }

                // The software digest is written only when software was both attempted and
                // installed. A failed install keeps the old digest, so the next check offers the
                // same download again.
                if (softwareDownloadAttempted && softwareFailed == false) {
                    // if successfully installed the new software, store the new digest
                    EnvCfg.getInstance().storeValue(SYSDIGESTSOF_OPTO, softwareDigest);
                }
            }

            // log result details
            if (softwareDownloadAttempted && configDownloadAttempted) {
                if (configFailed == false && softwareFailed == false) {
                    updateResults("Success", "Software + Config Downloaded");
                } else {
                    updateResults("Failed", "Software:" + (softwareFailed ? "Fail" : "OK") + " Config:" + (configFailed ? "Fail" : "OK"));
                }
            } else {
                if (configDownloadAttempted) {
                    if (configFailed) {
                        updateResults("Failed", "Config Incomplete");
                    } else {
                        updateResults("Success", "Config Downloaded");
                    }
                } else {
                    if (softwareDownloadAttempted) {
                        if (softwareFailed) {
                            updateResults("Failed", "Software Incomplete");
                        } else {
                            updateResults("Success", "Software Downloaded");
                        }
                    } else {
                        // nothing downloaded
                        updateResults("OK", "Nothing to Download");
                    }
                }
            }

            // A software install takes precedence: it sends the app update request and reports
            // (true, false) even when configuration also succeeded. A configuration-only success
            // reports (true, true), and everything else reports (false, false).
            if (softwareDownloadAttempted && !softwareFailed) {
                Messages.getInstance().sendAppUpdateRequest(Mal.getInstance().getMalContext());
                DownloadDirector.updateComplete(true, false);
            } else if (configDownloadAttempted && !configFailed) {
                DownloadDirector.updateComplete(true, true);
            } else {
                DownloadDirector.updateComplete(false, false);
            }
            return null;
        }
    }

    /**
     * Builds a fixed XML document whose values are all literal text, with no database or server
     * input. It writes the document to a file named downloadmanager in the app's files directory,
     * replacing any earlier copy, and returns that path, or null if any step threw.
     */
    private static String generateDownloadConfig(Context context) {
        String filePath = null;
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // root element
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("config");
            doc.appendChild(rootElement);

            Element ptid = doc.createElement("version");
            ptid.setTextContent("Opto");
            rootElement.appendChild(ptid);

            ptid = doc.createElement("tms1Address");
            ptid.setTextContent("Optomany");
            rootElement.appendChild(ptid);

            ptid = doc.createElement("tms2Address");
            ptid.setTextContent("Optomany");
            rootElement.appendChild(ptid);

            ptid = doc.createElement("digestLocation");
            ptid.setTextContent("n/a");
            rootElement.appendChild(ptid);

            ptid = doc.createElement("manifestLocation");
            ptid.setTextContent("n/a");
            rootElement.appendChild(ptid);

            ptid = doc.createElement("statusLocation");
            ptid.setTextContent("n/a");
            rootElement.appendChild(ptid);

            ptid = doc.createElement("timeZone");
            ptid.setTextContent("UTC+00:00");
            rootElement.appendChild(ptid);

            // The heartbeat, pstn and gprs groups are nested elements filled with constants, and
            // each is appended to the root only after all of its children have been added.
            Element heartbeat = doc.createElement("heartbeat");
            {
                ptid = doc.createElement("day");
                ptid.setTextContent("*");
                heartbeat.appendChild(ptid);

                ptid = doc.createElement("startTime");
                ptid.setTextContent("00:00");
                heartbeat.appendChild(ptid);

                ptid = doc.createElement("endTime");
                ptid.setTextContent("05:00");
                heartbeat.appendChild(ptid);
            }
            rootElement.appendChild(heartbeat);

            Element pstn = doc.createElement("pstn");
            {
                Element number = doc.createElement("number");
                number.setTextContent("0");
                pstn.appendChild(number);

                Element dialPrefix = doc.createElement("dialPrefix");
                dialPrefix.setTextContent("0");
                pstn.appendChild(dialPrefix);
            }
            rootElement.appendChild(pstn);

            // The gprs group holds a primary and a secondary child, each with the same four
            // fields: apnName, user, apn and password.
            Element gprs = doc.createElement("gprs");
            {
                Element prim = doc.createElement("primary");

                ptid = doc.createElement("apnName");
                ptid.setTextContent("ESEYE1");
                prim.appendChild(ptid);

                ptid = doc.createElement("user");
                ptid.setTextContent("USER");
                prim.appendChild(ptid);

                ptid = doc.createElement("apn");
                ptid.setTextContent("ESEYE.COM");
                prim.appendChild(ptid);

                ptid = doc.createElement("password");
                ptid.setTextContent("PASS");
                prim.appendChild(ptid);

                gprs.appendChild(prim);

                Element sec = doc.createElement("secondary");

                ptid = doc.createElement("apnName");
                ptid.setTextContent("O2");
                sec.appendChild(ptid);

                ptid = doc.createElement("user");
                ptid.setTextContent("O2");
                sec.appendChild(ptid);

                ptid = doc.createElement("apn");
                ptid.setTextContent("O2");
                sec.appendChild(ptid);

                ptid = doc.createElement("password");
                ptid.setTextContent("O2");
                sec.appendChild(ptid);

                gprs.appendChild(sec);
            }
            rootElement.appendChild(gprs);

            // write the content into xml file
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // newTransformer with no stylesheet copies the DOM unchanged into the output, using
            // the transformer's default output settings.
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);

            String basePath = context.getFilesDir().getPath();
            StreamResult result = new StreamResult(new File(basePath + "/downloadmanager"));
            transformer.transform(source, result);
            // filePath is set only after transform returns, so an exception at any earlier step
            // leaves it null and the caller treats configuration as failed.
            filePath = basePath + "/downloadmanager";

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.i(TAG, "Payment generated");
        return filePath;
    }

    /**
     * Turns the tables just stored in OptoCfgDB, a few OptoSoapCfg values and the platform
     * capabilities into one XML document, written to a file named liquidpayment in the app's files
     * directory. It returns that path, or null when any exception escapes, including one from a
     * database lookup or from image handling.
     */
    private static String generatePaymentConfig(Context context) {
        String filePath = null;

        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // root element
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("config");
            doc.appendChild(rootElement);

            Element ptid = doc.createElement("stid");
            // The device serial number fills stid here and fills serialNumber again inside the
            // nested group further down.
            ptid.setTextContent(OptoCfgDB.getInstance().getValueFromTable("Device", "SerialNumber"));
            rootElement.appendChild(ptid);

            ptid = doc.createElement("currencyCode");
            // currencyCode takes the abbreviation of the store currency flagged isDefault, found
            // by joining MerchantStoreCurrency to Currency on CurrencyId. currencyNum below reads
            // CurrencyId from the same default row.
            ptid.setTextContent(OptoCfgDB.getInstance().getValueFromQuery("select b.Abbreviation from MerchantStoreCurrency a inner join Currency b where a.isDefault='true' and a.CurrencyId = b.id"));
            rootElement.appendChild(ptid);

            ptid = doc.createElement("currencyNum");
            ptid.setTextContent(OptoCfgDB.getInstance().getValueFromQuery("select CurrencyId from MerchantStoreCurrency  where isDefault = 'true'"));
            rootElement.appendChild(ptid);

            ptid = doc.createElement("mid");
            // mid, CardAcceptorNumber and merchantId all run this same lookup with the same
            // filter, so the three elements always carry the same merchant number.
            ptid.setTextContent(OptoCfgDB.getInstance().getValueFromTable("AllowedCardScheme", "MerchantNumber", "CardSchemeId = 11"));
            rootElement.appendChild(ptid);

            ptid = doc.createElement("amexMid");
            ptid.setTextContent("");
            rootElement.appendChild(ptid);

            ptid = doc.createElement("customerName");
            ptid.setTextContent("Optomany");
            rootElement.appendChild(ptid);

            ptid = doc.createElement("countryNum");
            ptid.setTextContent(OptoCfgDB.getInstance().getValueFromTable("MerchantStore", "CountryId"));
            rootElement.appendChild(ptid);

            ptid = doc.createElement("acquirerId");
            ptid.setTextContent("");
            rootElement.appendChild(ptid);

            ptid = doc.createElement("authCentreTelNo");
            ptid.setTextContent("");
            rootElement.appendChild(ptid);

            // The nested group gathers the per-store values and lists. It is appended to the root
            // only after all of its children are added, so it appears in the output after
            // authCentreTelNo.
            Element optomany = doc.createElement("Optomany");

            ptid = doc.createElement("merchantDepartmentId");
            // The department id here and merchantStoreId below use the same DepartmentTypeId
            // filter, so both come from the same kind of department row.
            ptid.setTextContent(OptoCfgDB.getInstance().getValueFromTable("MerchantDepartment", "Id", "DepartmentTypeId = 1"));
            optomany.appendChild(ptid);

            ptid = doc.createElement("paymentChannel");
            // The payment channel and both signature values come from OptoSoapCfg rather than from
            // the downloaded tables.
            ptid.setTextContent(OptoSoapCfg.getInstance().getPaymentGatewayId());
            optomany.appendChild(ptid);

            ptid = doc.createElement("CardAcceptorNumber");
            ptid.setTextContent(OptoCfgDB.getInstance().getValueFromTable("AllowedCardScheme", "MerchantNumber", "CardSchemeId = 11"));
            optomany.appendChild(ptid);

            ptid = doc.createElement("merchantSignatureKey");
            ptid.setTextContent(OptoSoapCfg.getInstance().getMerchantStoreSignatureKey());
            optomany.appendChild(ptid);

            ptid = doc.createElement("merchantSignatureKeyId");
            ptid.setTextContent(OptoSoapCfg.getInstance().getMerchantSignatureKeyId());
            optomany.appendChild(ptid);

            ptid = doc.createElement("merchantStore");
            ptid.setTextContent(OptoCfgDB.getInstance().getValueFromTable("MerchantStore", "Name"));
            optomany.appendChild(ptid);

            ptid = doc.createElement("merchantStoreId");
            ptid.setTextContent(OptoCfgDB.getInstance().getValueFromTable("MerchantDepartment", "MerchantStoreId", "DepartmentTypeId = 1"));
            optomany.appendChild(ptid);

            ptid = doc.createElement("merchantId");
            ptid.setTextContent(OptoCfgDB.getInstance().getValueFromTable("AllowedCardScheme", "MerchantNumber", "CardSchemeId = 11"));
            optomany.appendChild(ptid);

            ptid = doc.createElement("AuthorizedEntryPoint");
            // Six ServiceUrl lookups, one per ServiceTypeId from 1 to 6, each fill their own named
            // element with that row's Url.
            ptid.setTextContent(OptoCfgDB.getInstance().getValueFromTable("ServiceUrl", "Url", "ServiceTypeId = 1"));
            optomany.appendChild(ptid);

            ptid = doc.createElement("UpgradeServiceEntryPoint");
            ptid.setTextContent(OptoCfgDB.getInstance().getValueFromTable("ServiceUrl", "Url", "ServiceTypeId = 2"));
            optomany.appendChild(ptid);

            ptid = doc.createElement("TokenizationService");
            ptid.setTextContent(OptoCfgDB.getInstance().getValueFromTable("ServiceUrl", "Url", "ServiceTypeId = 3"));
            optomany.appendChild(ptid);

            ptid = doc.createElement("SettlementEntryPoint");
            ptid.setTextContent(OptoCfgDB.getInstance().getValueFromTable("ServiceUrl", "Url", "ServiceTypeId = 4"));
            optomany.appendChild(ptid);

            ptid = doc.createElement("TransactionSummary");
            ptid.setTextContent(OptoCfgDB.getInstance().getValueFromTable("ServiceUrl", "Url", "ServiceTypeId = 5"));
            optomany.appendChild(ptid);

            ptid = doc.createElement("RemoteStorageHostService");
            ptid.setTextContent(OptoCfgDB.getInstance().getValueFromTable("ServiceUrl", "Url", "ServiceTypeId = 6"));
            optomany.appendChild(ptid);

            ptid = doc.createElement("deviceId");
            ptid.setTextContent(OptoCfgDB.getInstance().getValueFromTable("Device", "id"));
            optomany.appendChild(ptid);

            ptid = doc.createElement("serialNumber");
            ptid.setTextContent(OptoCfgDB.getInstance().getValueFromTable("Device", "SerialNumber"));
            optomany.appendChild(ptid);

            ptid = doc.createElement("allowPurchase");
            // allowPurchase copies the raw column value. The root-level purchase element further
            // down reads the same column through getBooleanFromTable and writes Y or N.
            ptid.setTextContent(OptoCfgDB.getInstance().getValueFromTable("MerchantRolePermissionElectronicFundsTransfer", "AllowPurchase"));
            optomany.appendChild(ptid);

            Element userList = doc.createElement("userList");
            // Adds one user element, with nine children, for each user that OptoCfgDB returns. An
            // empty list leaves an empty userList element.
            List<OptoCfgDB.OptoUser> users = OptoCfgDB.getInstance().getUsers();
            for (OptoCfgDB.OptoUser user : users) {
                Element userdetails = doc.createElement("user");

                ptid = doc.createElement("name");
                ptid.setTextContent(user.name);
                userdetails.appendChild(ptid);

                ptid = doc.createElement("pinbypassEnabled");
                // Case-insensitive match: "true" or "TRUE" gives Y, and any other text, including
                // "false" or an empty string, gives N.
                ptid.setTextContent(user.pinbypassEnabled.equalsIgnoreCase("true") ? "Y" : "N");
                userdetails.appendChild(ptid);

                ptid = doc.createElement("departmentId");
                ptid.setTextContent(user.departmentId);
                userdetails.appendChild(ptid);

                ptid = doc.createElement("departmentName");
                ptid.setTextContent(user.departmentName);
                userdetails.appendChild(ptid);

                ptid = doc.createElement("id");
                ptid.setTextContent(user.id);
                userdetails.appendChild(ptid);

                ptid = doc.createElement("logOnId");
                ptid.setTextContent(user.loginId);
                userdetails.appendChild(ptid);

                ptid = doc.createElement("logOnPasswordHash");
                ptid.setTextContent(user.logonPass);
                userdetails.appendChild(ptid);

                ptid = doc.createElement("salt");
                ptid.setTextContent(user.salt);
                userdetails.appendChild(ptid);

                ptid = doc.createElement("terminalIdentifer");
                ptid.setTextContent(user.terminalId);
                userdetails.appendChild(ptid);

                userList.appendChild(userdetails);
            }

            optomany.appendChild(userList);

            Element ctlsLimits = doc.createElement("ctlsLimits");
            // One limit element for each contactless limit row, with five fields each. As with the
            // other lists, an empty result still writes the empty wrapper element.
            List<OptoCfgDB.CtlsLimits> ctlsLimitsList = OptoCfgDB.getInstance().getCtlsLimits();
            for(OptoCfgDB.CtlsLimits limit : ctlsLimitsList) {
                Element limitDetails = doc.createElement("limit");

                ptid = doc.createElement("rid");
                ptid.setTextContent(limit.rid);
                limitDetails.appendChild(ptid);
                ptid = doc.createElement("acquirerId");
                ptid.setTextContent(limit.acquirerId);
                limitDetails.appendChild(ptid);
                ptid = doc.createElement("contactlessCVM");
                ptid.setTextContent(limit.contactlessCVM);
                limitDetails.appendChild(ptid);
                ptid = doc.createElement("contactlessFloor");
                ptid.setTextContent(limit.contactlessFloor);
                limitDetails.appendChild(ptid);
                ptid = doc.createElement("contactlessMax");
                ptid.setTextContent(limit.contactlessMax);
                limitDetails.appendChild(ptid);

                ctlsLimits.appendChild(limitDetails);
            }

            optomany.appendChild(ctlsLimits);

            Element tacList = doc.createElement("tacList");
            // One tac element for each terminal action code row, giving the three action codes
            // with the rid and acquirer they apply to.
            List<OptoCfgDB.EmvTacs> tacs  = OptoCfgDB.getInstance().getEmvTacs();
            for (OptoCfgDB.EmvTacs tac : tacs) {
                Element tacdetails = doc.createElement("tac");

                ptid = doc.createElement("rid");
                ptid.setTextContent(tac.rid);
                tacdetails.appendChild(ptid);
                ptid = doc.createElement("tacDefault");
                ptid.setTextContent(tac.tacDefault);
                tacdetails.appendChild(ptid);

                ptid = doc.createElement("tacDenial");
                ptid.setTextContent(tac.tacDenial);
                tacdetails.appendChild(ptid);

                ptid = doc.createElement("tacOnline");
                ptid.setTextContent(tac.tacOnline);
                tacdetails.appendChild(ptid);
                ptid = doc.createElement("acquirerId");
                ptid.setTextContent(tac.acquirerId);
                tacdetails.appendChild(ptid);

                tacList.appendChild(tacdetails);
            }

            optomany.appendChild(tacList);

            Element mapList = doc.createElement("optoMap");
            // One mapItem for each mapping row, tying acquirer, card scheme, department and store
            // to a merchant number, terminal identifier and floor limit.
            List<OptoCfgDB.OptoMap> maps  = OptoCfgDB.getInstance().getOptoMap();
            for (OptoCfgDB.OptoMap map : maps) {
                Element userdetails = doc.createElement("mapItem");

                ptid = doc.createElement("acquirerId");
                ptid.setTextContent(map.acquirerId);
                userdetails.appendChild(ptid);

                ptid = doc.createElement("cardSchemeId");
                ptid.setTextContent(map.cardSchemeId);
                userdetails.appendChild(ptid);

                ptid = doc.createElement("departmentId");
                ptid.setTextContent(map.departmentId);
                userdetails.appendChild(ptid);

                ptid = doc.createElement("storeId");
                ptid.setTextContent(map.storeId);
                userdetails.appendChild(ptid);

                ptid = doc.createElement("merchantNumber");
                ptid.setTextContent(map.merchantNumber);
                userdetails.appendChild(ptid);

                ptid = doc.createElement("merchantAgreementSettingId");
                ptid.setTextContent(map.merchantAgreementSettingId);
                userdetails.appendChild(ptid);

                ptid = doc.createElement("merchantAgreementAllowed");
                ptid.setTextContent(map.merchantAgreementAllowed);
                userdetails.appendChild(ptid);

                ptid = doc.createElement("terminalIdentifer");
                ptid.setTextContent(map.terminalId);
                userdetails.appendChild(ptid);

                ptid = doc.createElement("floorLimit");
                ptid.setTextContent(map.floorLimit);
                userdetails.appendChild(ptid);

                mapList.appendChild(userdetails);
            }

            optomany.appendChild(mapList);

            // Branding images are not written into the XML. Each qualifying one is decoded from
            // Base64 and saved as a PNG in the shared common directory, as a side effect of
            // building this file.
            List<OptoCfgDB.OptoBrand> brands  = OptoCfgDB.getInstance().getBranding();
            String baseImagePath = Mal.getInstance().getFile().getCommonDir();
            for (OptoCfgDB.OptoBrand brand : brands) {
                // Name matching uses contains and is case-sensitive. Several Header rows overwrite
                // the same header.png, so the last one wins, and a name containing both words
                // writes both files.
                if (brand.name.contains("Header")) {
                    byte[] decodedString = Base64.decode(brand.base64Image, Base64.DEFAULT);
                    // If the bytes do not decode to an image, bmp is null, and the exception from
                    // compress is not an IOException. It escapes to the outer catch, so the whole
                    // method returns null and configuration counts as failed.
                    Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                    try (FileOutputStream out = new FileOutputStream(baseImagePath + "/header.png")) {
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Screensaver images go through the same decode and PNG write as headers, into
                // screensaver.png in the same directory.
                if (brand.name.contains("Screensaver")) {
                    byte[] decodedString = Base64.decode(brand.base64Image, Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                    try (FileOutputStream out = new FileOutputStream(baseImagePath + "/screensaver.png")) {
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }


            // One adminPassword element for each stored password, carrying its type, salt, hash
            // and department id.
            Element passwordList = doc.createElement("adminPasswords");
            List<OptoCfgDB.OptoPassword> passwds  = OptoCfgDB.getInstance().getPasswords();
            for(OptoCfgDB.OptoPassword pass : passwds) {
                Element details = doc.createElement("adminPassword");

                ptid = doc.createElement("type");
                ptid.setTextContent(pass.type);
                details.appendChild(ptid);

                ptid = doc.createElement("salt");
                ptid.setTextContent(pass.salt);
                details.appendChild(ptid);

                ptid = doc.createElement("hash");
                ptid.setTextContent(pass.hash);
                details.appendChild(ptid);

                ptid = doc.createElement("deptId");
                ptid.setTextContent(pass.department);
                details.appendChild(ptid);

                passwordList.appendChild(details);
            }

            optomany.appendChild(passwordList);

            Element limitsList = doc.createElement("limits");
            // Limits are filtered by the merchant store id held in OptoSoapCfg, giving one limit
            // element per transaction type row with its amount and department.
            List<OptoCfgDB.OptoLimits> olimits  = OptoCfgDB.getInstance().getLimitsForTransTypes(OptoSoapCfg.getInstance().getMerchantStoreId());
            for (OptoCfgDB.OptoLimits limit : olimits) {
                Element details = doc.createElement("limit");

                ptid = doc.createElement("type");
                ptid.setTextContent(limit.type);
                details.appendChild(ptid);

                ptid = doc.createElement("amount");
                ptid.setTextContent(limit.amount);
                details.appendChild(ptid);

                ptid = doc.createElement("deptId");
                ptid.setTextContent(limit.department);
                details.appendChild(ptid);

                limitsList.appendChild(details);
            }

            optomany.appendChild(limitsList);

            rootElement.appendChild(optomany);

            // The payment switch settings are all constants here; none of them comes from the
            // downloaded tables.
            Element paymentSwitch = doc.createElement("paymentSwitch");
            {
                Element ip = doc.createElement("ip");
                {
                    ptid = doc.createElement("primary");
                    ptid.setTextContent("test");
                    ip.appendChild(ptid);

                    ptid = doc.createElement("secondary");
                    ptid.setTextContent("test");
                    ip.appendChild(ptid);
                }
                paymentSwitch.appendChild(ip);

                ptid = doc.createElement("dialTimeout");
                ptid.setTextContent("35");
                paymentSwitch.appendChild(ptid);

                ptid = doc.createElement("sendTimeout");
                ptid.setTextContent("35");
                paymentSwitch.appendChild(ptid);

                ptid = doc.createElement("receiveTimeout");
                ptid.setTextContent("60");
                paymentSwitch.appendChild(ptid);

                ptid = doc.createElement("useSsl");
                ptid.setTextContent("Y");
                paymentSwitch.appendChild(ptid);
            }
            rootElement.appendChild(paymentSwitch);

            // transactions
            ptid = doc.createElement("cashback");
            // getBooleanFromTable is mapped to Y or N for cashback, purchase and refund, all read
            // from the same permission table.
            ptid.setTextContent(OptoCfgDB.getInstance().getBooleanFromTable("MerchantRolePermissionElectronicFundsTransfer", "AllowCashback") ? "Y" : "N");
            rootElement.appendChild(ptid);

            ptid = doc.createElement("purchase");
            ptid.setTextContent(OptoCfgDB.getInstance().getBooleanFromTable("MerchantRolePermissionElectronicFundsTransfer", "AllowPurchase") ? "Y" : "N");
            rootElement.appendChild(ptid);

            ptid = doc.createElement("refund");
            ptid.setTextContent(OptoCfgDB.getInstance().getBooleanFromTable("MerchantRolePermissionElectronicFundsTransfer", "AllowRefund") ? "Y" : "N");
            rootElement.appendChild(ptid);

            ptid = doc.createElement("cardholderPresent");
            // Under TMS_QA these three transaction types follow the permission table. In any other
            // environment they are always written as Y.
            if(OptoSoapCfg.currentEnvironment == OptoSoapCfg.TMS_ENVIRONMENT.TMS_QA)
                ptid.setTextContent(OptoCfgDB.getInstance().getBooleanFromTable("MerchantRolePermissionElectronicFundsTransfer", "AllowCardholderPresent") ? "Y" : "N");
            else
                ptid.setTextContent("Y");
            rootElement.appendChild(ptid);

            ptid = doc.createElement("mailOrder");
            if(OptoSoapCfg.currentEnvironment == OptoSoapCfg.TMS_ENVIRONMENT.TMS_QA)
                ptid.setTextContent(OptoCfgDB.getInstance().getBooleanFromTable("MerchantRolePermissionElectronicFundsTransfer", "AllowMailOrder") ? "Y" : "N");
            else
                ptid.setTextContent("Y");
            rootElement.appendChild(ptid);

            ptid = doc.createElement("telephone");
            if(OptoSoapCfg.currentEnvironment == OptoSoapCfg.TMS_ENVIRONMENT.TMS_QA)
                ptid.setTextContent(OptoCfgDB.getInstance().getBooleanFromTable("MerchantRolePermissionElectronicFundsTransfer", "AllowTelephone") ? "Y" : "N");
            else
                ptid.setTextContent("Y");
            rootElement.appendChild(ptid);

            ptid = doc.createElement("tipAllowed");
            ptid.setTextContent("Y");
            rootElement.appendChild(ptid);

            // general configs
            ptid = doc.createElement("panMask");
            ptid.setTextContent("001");
            rootElement.appendChild(ptid);

            ptid = doc.createElement("emvSupported");
            // EMV and contactless support reflect what EFTPLatform reports for the device, not any
            // downloaded value.
            ptid.setTextContent(EFTPLatform.hasEMV()?"Y":"N");
            rootElement.appendChild(ptid);

            ptid = doc.createElement("contactlessSupported");
            ptid.setTextContent(EFTPLatform.hasCTLS()?"Y":"N");
            rootElement.appendChild(ptid);

            ptid = doc.createElement("autoCasherLogin");
            ptid.setTextContent("N");
            rootElement.appendChild(ptid);

            ptid = doc.createElement("exitAppAction");
            ptid.setTextContent("0");
            rootElement.appendChild(ptid);

            ptid = doc.createElement("custRefRequired");
            // The department's merchant reference setting is copied as stored, while custRefPrompt
            // stays empty.
            ptid.setTextContent(OptoCfgDB.getInstance().getValueFromTable("MerchantDepartment", "MerchantReferenceSetting"));
            rootElement.appendChild(ptid);

            ptid = doc.createElement("custRefPrompt");
            ptid.setTextContent("");
            rootElement.appendChild(ptid);

            // Reconciliation
            Element autoRecon = doc.createElement("autoRecon");
            {
                ptid = doc.createElement("day");
                ptid.setTextContent("EVERYDAY");
                autoRecon.appendChild(ptid);

                ptid = doc.createElement("time");
                ptid.setTextContent("03:00");
                autoRecon.appendChild(ptid);
            }
            rootElement.appendChild(autoRecon);

            Element manRecon = doc.createElement("manRecon");
            {
                ptid = doc.createElement("startTime");
                ptid.setTextContent("00:00");
                manRecon.appendChild(ptid);

                ptid = doc.createElement("endTime");
                ptid.setTextContent("23:59");
                manRecon.appendChild(ptid);

                ptid = doc.createElement("enable");
                ptid.setTextContent("N");
                manRecon.appendChild(ptid);
            }
            rootElement.appendChild(manRecon);

            ptid = doc.createElement("reconBackOff1");
            ptid.setTextContent("2");
            rootElement.appendChild(ptid);

            ptid = doc.createElement("reconBackOff2");
            ptid.setTextContent("15");
            rootElement.appendChild(ptid);

            ptid = doc.createElement("reconBackOff3");
            ptid.setTextContent("30");
            rootElement.appendChild(ptid);

            // Receipt
            Element receipt = doc.createElement("receipt");
            {
                ptid = doc.createElement("printer");
                ptid.setTextContent("Y");
                receipt.appendChild(ptid);

                ptid = doc.createElement("logo");
                ptid.setTextContent("");
                receipt.appendChild(ptid);

                Element merchant = doc.createElement("merchant");
                {
                    // line0 to line6 take the store name, three address lines, town, county and
                    // postcode in that order from MerchantStore.
                    ptid = doc.createElement("line0");
                    ptid.setTextContent(OptoCfgDB.getInstance().getValueFromTable("MerchantStore", "Name"));
                    merchant.appendChild(ptid);

                    ptid = doc.createElement("line1");
                    ptid.setTextContent(OptoCfgDB.getInstance().getValueFromTable("MerchantStore", "Address1"));
                    merchant.appendChild(ptid);

                    ptid = doc.createElement("line2");
                    ptid.setTextContent(OptoCfgDB.getInstance().getValueFromTable("MerchantStore", "Address2"));
                    merchant.appendChild(ptid);

                    ptid = doc.createElement("line3");
                    ptid.setTextContent(OptoCfgDB.getInstance().getValueFromTable("MerchantStore", "Address3"));
                    merchant.appendChild(ptid);

                    ptid = doc.createElement("line4");
                    ptid.setTextContent(OptoCfgDB.getInstance().getValueFromTable("MerchantStore", "TownCity"));
                    merchant.appendChild(ptid);

                    ptid = doc.createElement("line5");
                    ptid.setTextContent(OptoCfgDB.getInstance().getValueFromTable("MerchantStore", "CountyState"));
                    merchant.appendChild(ptid);

                    ptid = doc.createElement("line6");
                    ptid.setTextContent(OptoCfgDB.getInstance().getValueFromTable("MerchantStore", "PostZipCode"));
                    merchant.appendChild(ptid);
                }
                receipt.appendChild(merchant);

                Element promo = doc.createElement("promo");
                {
                    ptid = doc.createElement("line1");
                    ptid.setTextContent("");
                    promo.appendChild(ptid);

                    ptid = doc.createElement("line2");
                    ptid.setTextContent("");
                    promo.appendChild(ptid);

                    ptid = doc.createElement("line3");
                    ptid.setTextContent("");
                    promo.appendChild(ptid);

                    ptid = doc.createElement("line4");
                    ptid.setTextContent("");
                    promo.appendChild(ptid);

                    ptid = doc.createElement("line5");
                    ptid.setTextContent("");
                    promo.appendChild(ptid);

                    ptid = doc.createElement("line6");
                    ptid.setTextContent("");
                    promo.appendChild(ptid);

                    ptid = doc.createElement("line7");
                    ptid.setTextContent("");
                    promo.appendChild(ptid);

                    ptid = doc.createElement("line8");
                    ptid.setTextContent("");
                    promo.appendChild(ptid);

                    ptid = doc.createElement("line9");
                    ptid.setTextContent("");
                    promo.appendChild(ptid);

                    ptid = doc.createElement("line10");
                    ptid.setTextContent("");
                    promo.appendChild(ptid);
                }
                receipt.appendChild(promo);

                Element help = doc.createElement("help");
                {
                    ptid = doc.createElement("line1");
                    ptid.setTextContent("");
                    help.appendChild(ptid);

                    ptid = doc.createElement("line2");
                    ptid.setTextContent("");
                    help.appendChild(ptid);

                    ptid = doc.createElement("line3");
                    ptid.setTextContent("");
                    help.appendChild(ptid);

                    ptid = doc.createElement("line4");
                    ptid.setTextContent("");
                    help.appendChild(ptid);

                    ptid = doc.createElement("line5");
                    ptid.setTextContent("");
                    help.appendChild(ptid);
                }
                receipt.appendChild(help);

                Element footer = doc.createElement("footer");
                {
                    ptid = doc.createElement("line1");
                    ptid.setTextContent("");
                    footer.appendChild(ptid);

                    ptid = doc.createElement("line2");
                    ptid.setTextContent("");
                    footer.appendChild(ptid);
                }
                receipt.appendChild(footer);

                ptid = doc.createElement("showResponseCodeInfo");
                ptid.setTextContent("");
                receipt.appendChild(ptid);

                ptid = doc.createElement("printErrorCodeDescription");
                ptid.setTextContent("");
                receipt.appendChild(ptid);

                ptid = doc.createElement("minimalPrint");
                ptid.setTextContent("");
                receipt.appendChild(ptid);

                ptid = doc.createElement("hideAmount");
                ptid.setTextContent("");
                receipt.appendChild(ptid);
            }
            rootElement.appendChild(receipt);

            // Customer verification
            Element customerVerification = doc.createElement("customerVerification");
            {
                ptid = doc.createElement("sale");
                ptid.setTextContent("");
                customerVerification.appendChild(ptid);

                ptid = doc.createElement("voidSale");
                ptid.setTextContent("");
                customerVerification.appendChild(ptid);

                ptid = doc.createElement("refund");
                ptid.setTextContent("");
                customerVerification.appendChild(ptid);

                ptid = doc.createElement("cash");
                ptid.setTextContent("");
                customerVerification.appendChild(ptid);

                ptid = doc.createElement("cashback");
                ptid.setTextContent("");
                customerVerification.appendChild(ptid);

                ptid = doc.createElement("preauth");
                ptid.setTextContent("");
                customerVerification.appendChild(ptid);
            }
            rootElement.appendChild(customerVerification);

            // Manual entry
            Element manualEntry = doc.createElement("manualEntry");
            {
                ptid = doc.createElement("sale");
                ptid.setTextContent("Y");
                manualEntry.appendChild(ptid);

                ptid = doc.createElement("voidSale");
                ptid.setTextContent("");
                manualEntry.appendChild(ptid);

                ptid = doc.createElement("refund");
                ptid.setTextContent("Y");
                manualEntry.appendChild(ptid);

                ptid = doc.createElement("cash");
                ptid.setTextContent("");
                manualEntry.appendChild(ptid);

                ptid = doc.createElement("cashback");
                ptid.setTextContent("");
                manualEntry.appendChild(ptid);

                ptid = doc.createElement("preauth");
                ptid.setTextContent("");
                manualEntry.appendChild(ptid);
            }
            rootElement.appendChild(manualEntry);

            Element cardProductList = doc.createElement("cardProductList");
            // Writes one cardProduct element for each product that OptoCfgDB returns, with its
            // flags, a nested limits group and three per-transaction groups.
            List<OptoCfgDB.CardProduct> cardProducts = OptoCfgDB.getInstance().getCardProducts();
            for (OptoCfgDB.CardProduct card : cardProducts) {
                Element cardProduct = doc.createElement("cardProduct");
                {
                    ptid = doc.createElement("name");
                    ptid.setTextContent(card.name);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("iinRange");
                    ptid.setTextContent(card.iinRange);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("panLength");
                    ptid.setTextContent(card.panLength);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("parent");
                    ptid.setTextContent(card.parent);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("psi");
                    ptid.setTextContent(card.psi);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("offlineSaleAllowed");
                    ptid.setTextContent(card.offlineSaleAllowed);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("enableOfflineReferral");
                    ptid.setTextContent(card.enableOfflineReferral);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("accountSelection");
                    ptid.setTextContent(card.accountSelection);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("cardCenter");
                    ptid.setTextContent(card.cardCenter);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("customerPanMask");
                    ptid.setTextContent(card.customerPanMask);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("merchantPanMask");
                    ptid.setTextContent(card.merchantPanMask);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("emvSupported");
                    ptid.setTextContent(card.emvSupported);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("acquirerId");
                    // The acquirer is looked up per product by its scheme id. A schemeId of "3",
                    // for example, builds the filter "CardSchemeId = 3" against the EFT payment
                    // channel details table.
                    ptid.setTextContent(OptoCfgDB.getInstance().getValueFromTable("PaymentChannelDetailsElectronicFundsTransfer", "AcquirerId", "CardSchemeId = " + card.schemeId));
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("schemeId");
                    ptid.setTextContent(card.schemeId);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("schemeData");
                    ptid.setTextContent(card.schemeData);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("contactlessSupported");
                    ptid.setTextContent(card.contactlessSupported);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("contactlessSupportedEMV");
                    ptid.setTextContent(card.contactlessSupported);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("contactlessSupportedMag");
                    ptid.setTextContent(card.contactlessSupportedMag);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("pinBypassExpiry");
                    ptid.setTextContent(card.pinBypassExpiry);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("manualPanEntry");
                    ptid.setTextContent(card.manualPanEntry);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("luhnCheck");
                    ptid.setTextContent(card.luhnCheck);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("serviceCodeCheck");
                    ptid.setTextContent(card.serviceCodeCheck);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("expiryDateCheck");
                    ptid.setTextContent(card.expiryDateCheck);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("serviceCodeRequired");
                    ptid.setTextContent(card.serviceCodeRequired);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("printCardholderName");
                    ptid.setTextContent(card.printCardholderName);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("consecutiveTxn");
                    ptid.setTextContent(card.consecutiveTxn);
                    cardProduct.appendChild(ptid);
                    Element limits = doc.createElement("limits");
                    {
                        ptid = doc.createElement("min");
                        ptid.setTextContent(card.min);
                        limits.appendChild(ptid);
                        ptid = doc.createElement("budgetMin");
                        ptid.setTextContent(card.budgetMin);
                        limits.appendChild(ptid);
                        ptid = doc.createElement("cashFloor");
                        ptid.setTextContent(card.cashFloor);
                        limits.appendChild(ptid);
                        ptid = doc.createElement("commFailCashFloor");
                        ptid.setTextContent(card.commFailCashFloor);
                        limits.appendChild(ptid);
                        ptid = doc.createElement("cashMax");
                        ptid.setTextContent(card.cashMax);
                        limits.appendChild(ptid);
                        ptid = doc.createElement("cashbackMax");
                        ptid.setTextContent(card.cashbackMax);
                        limits.appendChild(ptid);
                        ptid = doc.createElement("offlineRefundMax");
                        ptid.setTextContent(card.offlineRefundMax);
                        limits.appendChild(ptid);
                        ptid = doc.createElement("floor");
                        ptid.setTextContent(card.floor);
                        limits.appendChild(ptid);
                        ptid = doc.createElement("commFailFloor");
                        ptid.setTextContent(card.commFailFloor);
                        limits.appendChild(ptid);
                        ptid = doc.createElement("mangerAuthMax");
                        ptid.setTextContent(card.mangerAuthMax);
                        limits.appendChild(ptid);
                        ptid = doc.createElement("telAuthMax");
                        ptid.setTextContent(card.telAuthMax);
                        limits.appendChild(ptid);
                        ptid = doc.createElement("telPinAuthMax");
                        ptid.setTextContent(card.telPinAuthMax);
                        limits.appendChild(ptid);
                        ptid = doc.createElement("max");
                        ptid.setTextContent(card.max);
                        limits.appendChild(ptid);
                    }
                    cardProduct.appendChild(limits);

                    // The three nested groups map the product's sa_, op_ and pwd_ fields onto
                    // transaction-type elements. servicesAllowed has fourteen entries; onlinePin
                    // and passwordRequired have eight each.
                    Element servicesAllowed = doc.createElement("servicesAllowed");
                    {
                        ptid = doc.createElement("payment");
                        ptid.setTextContent(card.sa_payment);
                        servicesAllowed.appendChild(ptid);
                        ptid = doc.createElement("paymentOffline");
                        ptid.setTextContent(card.sa_paymentOffline);
                        servicesAllowed.appendChild(ptid);
                        ptid = doc.createElement("sale");
                        ptid.setTextContent(card.sa_sale);
                        servicesAllowed.appendChild(ptid);
                        ptid = doc.createElement("voidSale");
                        ptid.setTextContent(card.sa_voidSale);
                        servicesAllowed.appendChild(ptid);
                        ptid = doc.createElement("refund");
                        ptid.setTextContent(card.sa_refund);
                        servicesAllowed.appendChild(ptid);
                        ptid = doc.createElement("offlineRefund");
                        ptid.setTextContent(card.sa_offlineRefund);
                        servicesAllowed.appendChild(ptid);
                        ptid = doc.createElement("cash");
                        ptid.setTextContent(card.sa_cash);
                        servicesAllowed.appendChild(ptid);
                        ptid = doc.createElement("reversal");
                        ptid.setTextContent(card.sa_reversal);
                        servicesAllowed.appendChild(ptid);
                        ptid = doc.createElement("cashback");
                        ptid.setTextContent(card.sa_cashback);
                        servicesAllowed.appendChild(ptid);
                        ptid = doc.createElement("preauth");
                        ptid.setTextContent(card.sa_preauth);
                        servicesAllowed.appendChild(ptid);
                        ptid = doc.createElement("balance");
                        ptid.setTextContent(card.sa_balance);
                        servicesAllowed.appendChild(ptid);
                        ptid = doc.createElement("moto");
                        ptid.setTextContent(card.sa_moto);
                        servicesAllowed.appendChild(ptid);
                        ptid = doc.createElement("cashWithdrawal");
                        ptid.setTextContent(card.sa_cashWithdrawal);
                        servicesAllowed.appendChild(ptid);
                        ptid = doc.createElement("dcc");
                        ptid.setTextContent(card.sa_dcc);
                        servicesAllowed.appendChild(ptid);
                    }
                    cardProduct.appendChild(servicesAllowed);

                    Element onlinePin = doc.createElement("onlinePin");
                    {
                        ptid = doc.createElement("payment");
                        ptid.setTextContent(card.op_payment);
                        onlinePin.appendChild(ptid);
                        ptid = doc.createElement("sale");
                        ptid.setTextContent(card.op_sale);
                        onlinePin.appendChild(ptid);
                        ptid = doc.createElement("voidSale");
                        ptid.setTextContent(card.op_voidSale);
                        onlinePin.appendChild(ptid);
                        ptid = doc.createElement("refund");
                        ptid.setTextContent(card.op_refund);
                        onlinePin.appendChild(ptid);
                        ptid = doc.createElement("cash");
                        ptid.setTextContent(card.op_cash);
                        onlinePin.appendChild(ptid);
                        ptid = doc.createElement("cashback");
                        ptid.setTextContent(card.op_cashback);
                        onlinePin.appendChild(ptid);
                        ptid = doc.createElement("preauth");
                        ptid.setTextContent(card.op_preauth);
                        onlinePin.appendChild(ptid);
                        ptid = doc.createElement("balance");
                        ptid.setTextContent(card.op_balance);
                        onlinePin.appendChild(ptid);
                    }
                    cardProduct.appendChild(onlinePin);

                    Element passwordRequired = doc.createElement("passwordRequired");
                    {
                        ptid = doc.createElement("payment");
                        ptid.setTextContent(card.pwd_payment);
                        passwordRequired.appendChild(ptid);
                        ptid = doc.createElement("sale");
                        ptid.setTextContent(card.pwd_sale);
                        passwordRequired.appendChild(ptid);
                        ptid = doc.createElement("voidSale");
                        ptid.setTextContent(card.pwd_voidSale);
                        passwordRequired.appendChild(ptid);
                        ptid = doc.createElement("refund");
                        ptid.setTextContent(card.pwd_refund);
                        passwordRequired.appendChild(ptid);
                        ptid = doc.createElement("cash");
                        ptid.setTextContent(card.pwd_cash);
                        passwordRequired.appendChild(ptid);
                        ptid = doc.createElement("cashback");
                        ptid.setTextContent(card.pwd_cashback);
                        passwordRequired.appendChild(ptid);
                        ptid = doc.createElement("preauth");
                        ptid.setTextContent(card.pwd_preauth);
                        passwordRequired.appendChild(ptid);
                        ptid = doc.createElement("balance");
                        ptid.setTextContent(card.pwd_balance);
                        passwordRequired.appendChild(ptid);
                    }
                    cardProduct.appendChild(passwordRequired);
                    ptid = doc.createElement("emvFallback");
                    ptid.setTextContent(card.emvFallback);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("paymentAllowed");
                    ptid.setTextContent(card.paymentAllowed);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("forceOffline");
                    ptid.setTextContent(card.forceOffline);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("rejectOffline");
                    ptid.setTextContent(card.rejectOffline);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("referralOperatorCode");
                    ptid.setTextContent(card.referralOperatorCode);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("tip");
                    ptid.setTextContent(card.tip);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("refundOnline");
                    ptid.setTextContent(card.refundOnline);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("voiceReferralMode");
                    ptid.setTextContent(card.voiceReferralMode);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("forceReferral");
                    ptid.setTextContent(card.forceReferral);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("specialFloorLimit");
                    ptid.setTextContent(card.specialFloorLimit);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("authorizationBits");
                    ptid.setTextContent(card.authorizationBits);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("startDate");
                    ptid.setTextContent(card.startDate);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("issueNumber");
                    ptid.setTextContent(card.issueNumber);
                    cardProduct.appendChild(ptid);

                }
                cardProductList.appendChild(cardProduct);
            }

            rootElement.appendChild(cardProductList);

            // EMV group configuration
            Element groupList = doc.createElement("emvGroupList");
            // One emvGroup element for each EMV group row, combining action codes, contactless
            // limits, floor limit and environment id for each rid.
            List<OptoCfgDB.EMvGroupItem> emvProduct = OptoCfgDB.getInstance().getEmvGroup();
            for (OptoCfgDB.EMvGroupItem grp : emvProduct) {
                Element cardProduct = doc.createElement("emvGroup");
                {
                    ptid = doc.createElement("rid");
                    ptid.setTextContent(grp.rid);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("tacDefault");
                    ptid.setTextContent(grp.tacDefault);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("tacDenial");
                    ptid.setTextContent(grp.tacDenial);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("tacOnline");
                    ptid.setTextContent(grp.tacOnline);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("contactlessCVM");
                    ptid.setTextContent(grp.contactlessCVM);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("contactlessFloor");
                    ptid.setTextContent(grp.contactlessFloor);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("contactlessMax");
                    ptid.setTextContent(grp.contactlessMax);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("floor");
                    ptid.setTextContent(grp.floor);
                    cardProduct.appendChild(ptid);
                    ptid = doc.createElement("envId");
                    ptid.setTextContent(grp.envId);
                    cardProduct.appendChild(ptid);
                }
                groupList.appendChild(cardProduct);
            }
            rootElement.appendChild(groupList);

            // write the content into xml file
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);

            // The file is replaced on every run. filePath is set only after transform succeeds, so
            // the caller's null check catches any failure in this method.
            String basePath = context.getFilesDir().getPath();
            StreamResult result = new StreamResult(new File(basePath + "/liquidpayment"));
            transformer.transform(source, result);

            filePath = basePath + "/liquidpayment";

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.i(TAG, "liquidpayment generated");
        return filePath;
    }
}
