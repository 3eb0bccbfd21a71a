/*
 * Builds and sends a SOAP UpdateConfig request to the configuration service and turns the returned
 * Config text into a JSONArray. performRequest fills an index-based serializable request with
 * fixed reference and send-attempt values, the caller's config name and version, a signed
 * AuthDetails block and key/value parameters read from the OptoSoapCfg singleton. The envelope
 * goes out through SSLConection.doTrans to the configured TMS URL, and the response is read only
 * when that call returns true. A failed send, a missing Config value or any exception while
 * reading or parsing gives a null result.
 */
package eft.com.eftservicelib.optomanyTMS;

import android.util.Log;

import java.util.Hashtable;

import org.json.JSONArray;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class UpdateCfgRequest extends OptoSoap
{
    static final String TAG = "UpdateCfgRequest";

    /**
     * Passed to doTrans as the action of the call, paired with METHOD_NAME as the name of the
     * request element.
     */
    public String SOAP_ACTION = "http://optomany.com/services/IConfigurationUpdateService/UpdateConfig";
    public String METHOD_NAME = "UpdateConfig";

    /*****************************************************************************************/

    private class UpdateConfigRequest implements KvmSerializable
    {
        /**
         * ksoap2 reads and writes this object by index through getProperty, setProperty and
         * getPropertyInfo. It walks indexes 0 up to PROPERTY_COUNT minus one, so a new property
         * needs a new index, cases in all three switches and a larger count.
         */
        public final int REFERENCE = 0;
        public final int AUTHDETAILS = 1;
        public final int SENDATTEMPT = 2;
        public final int NAME = 3;
        public final int PARAMETERS = 4;
        public final int VERSION = 5;
        private final int PROPERTY_COUNT = 6;

        private String _Reference;
        private AuthDetails _authDetail;
        private String _SendAttemp;
        private String _Name;
        private SoapObject _Params;
        private String _Version;


        /**
         * An index outside 0 to 5 returns null rather than throwing.
         */
        public Object getProperty(int i) {


            switch (i) {
                case REFERENCE:
                    return _Reference;

                case AUTHDETAILS:
                    return _authDetail;

                case SENDATTEMPT:
                    return _SendAttemp;

                case NAME:
                    return _Name;
                case PARAMETERS:
                    return _Params;

                case VERSION:
                    return _Version;
            }

            return null;
        }

        @Override
        public int getPropertyCount() {
            return PROPERTY_COUNT;
        }

        @Override
        public void setProperty(int i, Object o) {
            switch (i) {
                case REFERENCE:
                    _Reference = (String) o;
                    break;

                case AUTHDETAILS:
                    _authDetail = (AuthDetails) o;
                    break;

                case SENDATTEMPT:
                    _SendAttemp = (String) o;
                    break;

                case NAME:
                    _Name = (String) o;
                    break;

                case PARAMETERS:
                    _Params = (SoapObject) o;
                    break;
                case VERSION:
                    _Version = (String) o;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo propertyInfo) {
            // OPT is set first as the default, so Reference, AuthenticationDetails and SendAttempt
            // go out in OPT. Name, Parameters and VersionId override it with OPT1, so the element
            // names and namespaces here must match what the service expects.
            propertyInfo.namespace = OPT;

            switch (i) {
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
                case NAME:
                    propertyInfo.type = PropertyInfo.STRING_CLASS;
                    propertyInfo.name = "Name";
                    propertyInfo.namespace = OPT1;

                    break;
                case PARAMETERS:

                    propertyInfo.type = PropertyInfo.OBJECT_CLASS;
                    propertyInfo.name = "Parameters";

                    propertyInfo.namespace = OPT1;
                    break;
                case VERSION:
                    propertyInfo.type = PropertyInfo.STRING_CLASS;
                    propertyInfo.name = "VersionId";
                    propertyInfo.namespace = OPT1;
                    break;
                default:
                    break;
            }
        }


    }
/*****************************************************************************************/

    private class Parameter implements KvmSerializable
    {
        /**
         * Key is index 0 and Value is index 1, matching PROPERTY_COUNT of 2.
         */
        public final int KEY = 0;
        public final int VALUE = 1;
        private final int PROPERTY_COUNT = 2;

        private String _Key;
        private String _Value;

        public Object getProperty(int i) {
            switch (i) {
                case KEY:
                    return _Key;
                case VALUE:
                    return _Value;
            }
            return null;
        }

        public int getPropertyCount() {
            return PROPERTY_COUNT;
        }

        public void setProperty(int i, Object o) {
            switch (i) {
                case KEY:
                    _Key = (String) o;
                    break;
                case VALUE:
                    _Value = (String) o;
                    break;
            }

        }

        public void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo propertyInfo) {
            switch (i) {
                case KEY:
                    propertyInfo.type = PropertyInfo.STRING_CLASS;
                    propertyInfo.name = "Key";
                    break;
                case VALUE:
                    propertyInfo.type = PropertyInfo.STRING_CLASS;
                    propertyInfo.name = "Value";
                    break;
            }
            // Set after the switch, so both Key and Value always use the serialization Arrays
            // namespace, whatever the index.
            propertyInfo.namespace = "http://schemas.microsoft.com/2003/10/Serialization/Arrays";

        }

    }

/*****************************************************************************************/

    public JSONArray performRequest( String type, String Version)
    {
        // Stays null unless a Config value is found and parses as a JSON array.
        JSONArray js = null ;

        SoapObject resultsRequestSOAP = null;
        SSLConection ssl= new SSLConection();

        SoapObject request = new SoapObject(SER, METHOD_NAME);

        UpdateConfigRequest sUpdateConfigRequest = new UpdateConfigRequest();

        // Reference and send attempt are fixed values. Only the config name and version come from
        // the caller.
        sUpdateConfigRequest.setProperty( sUpdateConfigRequest.REFERENCE, "Test" );
        sUpdateConfigRequest.setProperty( sUpdateConfigRequest.SENDATTEMPT, "1" );
        sUpdateConfigRequest.setProperty( sUpdateConfigRequest.NAME, type );
        sUpdateConfigRequest.setProperty( sUpdateConfigRequest.VERSION, Version );


        // Timestamp, request type, store id and signature type are all set before
        // calculateSignature runs. A field set after that call would not be in place when the
        // signature is worked out.
        AuthDetails authDetail = new AuthDetails();
        authDetail.setProperty( authDetail.MERCHSIGKEY, "1" );
        authDetail.setRequestDateTime();
        authDetail.setProperty( authDetail.REQUESTTYPE, "UpdateConfigRequest" );
        authDetail.setProperty( authDetail.MERCHSTOREID, OptoSoapCfg.getInstance().getMerchantStoreId() );
        authDetail.setProperty( authDetail.SIGTYPE, "Hmac256");
        authDetail.calculateSignature();

        Parameter parameter = new Parameter();
        parameter.setProperty( parameter.KEY, "MerchantId" );
        parameter.setProperty( parameter.VALUE, OptoSoapCfg.getInstance().getMerchantId());

        SoapObject params = new SoapObject("http://schemas.microsoft.com/2003/10/Serialization/Arrays", "");
        // One SoapObject holds three Key/Value pairs added in order: PaymentChannelId, then
        // MerchantId, then MerchantStoreId. SoapObject keeps repeated property names, so they are
        // written in insertion order inside a single KeyValueOfstringstring element.
        SoapObject param = new SoapObject("http://schemas.microsoft.com/2003/10/Serialization/Arrays", "");
        param.addProperty( "http://schemas.microsoft.com/2003/10/Serialization/Arrays", "Key", "PaymentChannelId");
        param.addProperty( "http://schemas.microsoft.com/2003/10/Serialization/Arrays", "Value", OptoSoapCfg.getInstance().getPaymentGatewayId());

        param.addProperty( "http://schemas.microsoft.com/2003/10/Serialization/Arrays", "Key", "MerchantId");
        param.addProperty( "http://schemas.microsoft.com/2003/10/Serialization/Arrays", "Value", OptoSoapCfg.getInstance().getMerchantId());

        param.addProperty( "http://schemas.microsoft.com/2003/10/Serialization/Arrays", "Key", "MerchantStoreId");
        param.addProperty( "http://schemas.microsoft.com/2003/10/Serialization/Arrays", "Value", OptoSoapCfg.getInstance().getMerchantStoreId());

        params.addProperty("KeyValueOfstringstring", param);
        // Auth details and parameters are attached only after they are fully built. The whole
        // request object then becomes the request child of the outgoing call.
        sUpdateConfigRequest.setProperty(sUpdateConfigRequest.AUTHDETAILS, authDetail);
        sUpdateConfigRequest.setProperty( sUpdateConfigRequest.PARAMETERS,  params );

        request.addProperty( SER, "request", sUpdateConfigRequest );

        // SOAP 1.1 envelope with dotNet mode on. implicitTypes leaves out xsi:type attributes, and
        // adornments are turned off. The mapping ties the AuthDetails class to
        // AuthenticationDetails in OPT.
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.implicitTypes = true;
        soapEnvelope.setOutputSoapObject(request);
        soapEnvelope.dotNet = true;
        soapEnvelope.setAddAdornments(false);
        soapEnvelope.addMapping(OPT, "AuthenticationDetails", AuthDetails.class);

        Log.i( TAG, "Requesting: " + type );
        // doTrans reports success as a boolean. On false the response is never touched and the
        // method returns null.
        boolean success = ssl.doTrans(SOAP_ACTION, OptoSoapCfg.getInstance().getTmsUrl(), soapEnvelope);//call service to get response

        if (success) //Responding properly
        {
            try
            {

                // Casting to SoapObject throws if the body holds a primitive; the catch below
                // handles it.
                resultsRequestSOAP =(SoapObject)  soapEnvelope.getResponse()   ;
                Log.i("RESPONSE", String.valueOf(resultsRequestSOAP));



                // The Config value is expected as a primitive whose text is a JSON array. A null
                // value skips parsing and leaves js null.
                SoapPrimitive items = (SoapPrimitive) resultsRequestSOAP.getProperty("Config");
                if( items != null )
                {
                    String jsonString = items.toString();

                    Log.i("TAG", "Items: " + items.toString());

                    // JSONArray throws JSONException if the text is not a JSON array. That is
                    // caught below and js stays null.
                    js = new JSONArray( jsonString );

                }
            } catch (Exception e) {
                // Failures are only printed, so callers see nothing but a null return.
                e.printStackTrace();
            }

        }

        // Returns the parsed array, or null when the send failed, Config was absent or reading or
        // parsing threw.
        return js;
    }
}
