/*
 * Sends a SOAP Deactivate call to the configuration service at the URL given by OptoSoapCfg.
 * Callers set the installation id, licence and store key through the setters and then call
 * performRequest. That method fills a DeactivationRequest with those values and fixed strings,
 * attaches signed AuthDetails, wraps them in a SOAP 1.1 envelope and passes it to SSLConection.
 * The reply is only logged; performRequest returns nothing.
 */
package eft.com.eftservicelib.optomanyTMS;

import android.util.Log;

import java.util.Hashtable;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class OptoDeactivate extends OptoSoap {
    public String SOAP_ACTION = "http://optomany.com/services/IConfigurationUpdateService/Deactivate";
    public String METHOD_NAME = "Deactivate";

    String storeId;
    String deptId;
    /**
     * licence, storekey and installationId are read when performRequest runs, so a field left
     * unset is passed on as null.
     */
    String licence;
    String storekey;
    String installationId;

    /**
     * Exposes the request to ksoap2 by index; getProperty, setProperty and getPropertyInfo must
     * use the same constants for each field.
     */
    private class DeactivationRequest implements KvmSerializable {

        public final int REFERENCE = 0;
        public final int AUTHDETAILS = 1;
        public final int SENDATTEMPT = 2;
        public final int INSTALLID = 3;
        public final int LICENCEKEY = 4;
        public final int PAYMENTCHANNEL = 5;
        public final int STOREKEY = 6;

        /**
         * ksoap2 asks for indexes 0 to PROPERTY_COUNT - 1, so this must equal the number of index
         * constants, seven here (0-6).
         */
        private final int PROPERTY_COUNT = 7;

        private String _Reference;
        private AuthDetails _authDetail;
        private String _SendAttemp;
        private String _InstallationId;
        private String _LicenceKey;
        private String _PaymentChanId;
        private String _StoreKey;
        private String _ProductId;
        private String _EnvironmentId;

        @Override
        public Object getProperty(int index) {

            switch(index){
                case REFERENCE:
                    return _Reference;
                case AUTHDETAILS:
                    return _authDetail;
                case SENDATTEMPT:
                    return _SendAttemp;
                case INSTALLID:
                    return _InstallationId;
                case LICENCEKEY:
                    return _LicenceKey;
                case PAYMENTCHANNEL:
                    return _PaymentChanId;
                case STOREKEY:
                    return _StoreKey;


            }
            // An index outside 0-6 falls through the switch and yields null.
            return null;
        }

        @Override
        public int getPropertyCount() {

            return PROPERTY_COUNT;
        }

        @Override
        public void setProperty(int i, Object value) {

            // Each value is cast to the field's type, so passing the wrong type throws
            // ClassCastException; an unknown index is silently ignored.
            switch(i) {
                case REFERENCE:
                    _Reference = (String) value;
                    break;
                case AUTHDETAILS:
                    _authDetail = (AuthDetails) value;
                    break;
                case SENDATTEMPT:
                    _SendAttemp = (String) value;
                    break;
                case INSTALLID:
                    _InstallationId = (String) value;
                    break;
                case LICENCEKEY:
                    _LicenceKey = (String) value;
                    break;
                case PAYMENTCHANNEL:
                    _PaymentChanId = (String) value;
                    break;
                case STOREKEY:
                    _StoreKey = (String) value;
                    break;
            }

        }

        @Override
        public void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo propertyInfo) {

            // Set on every call, so indexes 0-2 always get OPT whatever the passed object
            // held before.
            propertyInfo.namespace = OPT;

            // Indexes 3-6 replace the namespace with OPT1, so the installation, licence, channel
            // and store key elements are written in a different namespace from Reference,
            // AuthenticationDetails and SendAttempt.
            switch(i) {
                case REFERENCE:
                    propertyInfo.type = PropertyInfo.STRING_CLASS;
                    propertyInfo.name = "Reference";
                    break;
                case AUTHDETAILS:
                    propertyInfo.type = PropertyInfo.OBJECT_CLASS;
                    propertyInfo.name = "AuthenticationDetails";
                    break;
                case SENDATTEMPT:
                    propertyInfo.type = PropertyInfo.STRING_CLASS;
                    propertyInfo.name = "SendAttempt";
                    break;
                case INSTALLID:
                    propertyInfo.type = PropertyInfo.STRING_CLASS;
                    propertyInfo.name = "InstallationId";
                    propertyInfo.namespace = OPT1;
                    break;
                case LICENCEKEY:
                    propertyInfo.type = PropertyInfo.STRING_CLASS;
                    propertyInfo.name = "LicenceKey";
                    propertyInfo.namespace = OPT1;
                    break;
                case PAYMENTCHANNEL:
                    propertyInfo.type = PropertyInfo.STRING_CLASS;
                    propertyInfo.name = "PaymentChannelId";
                    propertyInfo.namespace = OPT1;
                    break;
                case STOREKEY:
                    propertyInfo.type = PropertyInfo.STRING_CLASS;
                    propertyInfo.name = "StoreKey";
                    propertyInfo.namespace = OPT1;
                    break;
            }
        }
    }

    public void performRequest() {
        // The outer element is named METHOD_NAME in the SER namespace, and the request object is
        // added under it as a child named "request".
        SoapObject request = new SoapObject(SER, METHOD_NAME);
        SoapObject response = null;

        SSLConection ssl = new SSLConection();
        DeactivationRequest deactivationRequest  = new DeactivationRequest();

        // Reference, send attempt and payment channel are fixed literals; only the last three
        // values come from this object's fields.
        deactivationRequest.setProperty(deactivationRequest.REFERENCE, "Test");
        deactivationRequest.setProperty(deactivationRequest.SENDATTEMPT, "1");
        deactivationRequest.setProperty(deactivationRequest.PAYMENTCHANNEL, "7940");
        deactivationRequest.setProperty(deactivationRequest.INSTALLID, installationId);
        deactivationRequest.setProperty(deactivationRequest.LICENCEKEY, licence);
        deactivationRequest.setProperty(deactivationRequest.STOREKEY, storekey);

        // calculateSignature runs after every other AuthDetails value, including the request time,
        // is set; a value set after it would not be part of the signature it computed.
        AuthDetails authDetails  = new AuthDetails();
        authDetails.setProperty(authDetails.MERCHSIGKEY, OptoSoapCfg.getInstance().getMerchantSignatureKeyId());
        authDetails.setRequestDateTime();
        authDetails.setProperty(authDetails.REQUESTTYPE, "DeactivationRequest");
        authDetails.setProperty(authDetails.MERCHSTOREID, OptoSoapCfg.getInstance().getMerchantStoreId());
        authDetails.setProperty(authDetails.SIGTYPE, "Hmac256");
        authDetails.calculateSignature();

        // The signed AuthDetails is attached only after signing, as the AuthenticationDetails
        // element.
        deactivationRequest.setProperty(deactivationRequest.AUTHDETAILS, authDetails);
        request.addProperty(SER, "request", deactivationRequest);

        // dotNet makes ksoap2 write the body in the style .NET services expect, implicitTypes
        // drops xsi:type attributes, and setAddAdornments(false) leaves out the id and root
        // attributes.
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.implicitTypes = true;
        soapEnvelope.setOutputSoapObject(request);
        soapEnvelope.dotNet = true;
        soapEnvelope.setAddAdornments(false);
        // Lets ksoap2 map the AuthenticationDetails element in OPT to AuthDetails.
        soapEnvelope.addMapping(OPT, "AuthenticationDetails", AuthDetails.class);

        String url = OptoSoapCfg.getInstance().getTmsUrl();

        // If the transport reports failure the method returns at once, leaving no result and no
        // error for the caller.
        if (!ssl.doTrans(SOAP_ACTION, url, soapEnvelope)) {
            return;
        }

        try {
            // A SoapFault from the service is logged and swallowed, so the caller cannot tell a
            // fault from success.
            response  = (SoapObject)soapEnvelope.getResponse();
            Log.i("RESPONSE", String.valueOf(response));
        } catch (SoapFault e) {
            Log.e("SOAPLOG", e.getMessage());
            e.printStackTrace();
        }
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

    /**
     * Setters only store the value; it reaches the service only when performRequest is called
     * afterwards.
     */
    public void setLicence(String licence) {
        this.licence = licence;
    }

    public String getStorekey() {
        return storekey;
    }

    public void setStorekey(String storekey) {
        this.storekey = storekey;
    }

    public String getInstallationId() {
        return installationId;
    }

    public void setInstallationId(String installationId) {
        this.installationId = installationId;
    }

}
