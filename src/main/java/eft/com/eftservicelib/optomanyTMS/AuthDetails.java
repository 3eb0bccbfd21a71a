/*
 * Builds and signs the AuthenticationDetails block of a SOAP request. A caller fills the key id,
 * request type and store id through setProperty, stamps the time with setRequestDateTime, then
 * calls calculateSignature, which writes a Base64 HMAC-SHA256 over those fields into the
 * signature. ksoap2 later reads all six values back through getProperty and getPropertyInfo.
 */
package eft.com.eftservicelib.optomanyTMS;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

class  AuthDetails extends OptoSoap implements KvmSerializable 
{
	/**
	 * Indices 0 to 5 are shared by getProperty, setProperty and getPropertyInfo and set the
	 * element order, so a new field needs a case in all three and a larger PROPERTY_COUNT.
	 */
	public final int 	MERCHSIGKEY 	=0;
	public final int 	REQDATETIME		=1; 
	public final int 	REQUESTTYPE 	=2;
	public final int 	MERCHSTOREID 	=3;
	public final int 	SIGTYPE 		=4;
	public final int 	SIGNATURE 		=5;
	
	private final int PROPERTY_COUNT 	=6;
	
	
	private String _signatureKey;
	private String _reqTimestamp;
	private String _reqType;
	private String _merchStoreID;
	private String _signature;
	private String _sigType;


	public Object getProperty(int index) 
	{
		switch (index)
		{
		case MERCHSIGKEY: return this._signatureKey;
		case REQDATETIME: return this._reqTimestamp;
		case REQUESTTYPE: return this._reqType;
		case MERCHSTOREID: return this._merchStoreID;
		case SIGTYPE: return this._sigType;
		case SIGNATURE: return this._signature;
		}
		return null;
	}

	public int getPropertyCount() {
		return PROPERTY_COUNT;
	}
	public void setProperty(int index, Object value) 
	{
		switch (index)
		{
		case MERCHSIGKEY: this._signatureKey = (String)value;
		break;
		case REQDATETIME: this._reqTimestamp = (String)value;
		break;
		case REQUESTTYPE: this._reqType = (String)value;
		break;
		case MERCHSTOREID: this._merchStoreID = (String)value;
		break;
		case SIGTYPE: this._sigType = (String)value;
		break;
		case SIGNATURE: this._signature = (String)value;
		break;
		}
	}

	public void getPropertyInfo(int index, Hashtable namespaceMap, PropertyInfo info) 
	{
		switch (index)
		{
		case MERCHSIGKEY: 
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "MerchantSignatureKeyId";
			break;
		case REQDATETIME: 
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "RequestDateTimeUtc";
			break;
		case REQUESTTYPE: 
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "RequestType";
			break;
		case MERCHSTOREID: 
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "MerchantStoreId";
			break;
		case SIGTYPE: 
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "SignatureType";
			break;
		case SIGNATURE: 
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "Signature";
			break;

		}
		
		// This is set after the switch, so every element, even one at an unknown index, lands in
		// the OPT namespace.
		info.namespace = OPT;
		
	}
	/**
	 * Returns false instead of throwing when the timestamp is null or unparsable or the stored key
	 * is null, and the previous signature stays as it was; setRequestDateTime must run first.
	 */
	public boolean	calculateSignature()
	{
		try 
	    {	
			 DateFormat df2 		= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");								       
		     DateFormat df1 		= new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"); 
		     // Reorders the stored timestamp into day/month/year hour:minute:second form for
		     // signing, while the element sent keeps its original form.
		     String RequestDate = df1.format(df2.parse(this._reqTimestamp));
		     
			String secretKey = OptoSoapCfg.getInstance().getMerchantStoreSignatureKey();
			
			// The signed text joins key id, reordered date, request type and store id with no
			// separators, so changing this order or any format changes the signature.
			String data = this._signatureKey+RequestDate+this._reqType+this._merchStoreID;
	
			 Mac mac = Mac.getInstance("HmacSHA256");
			  SecretKeySpec	secretKeySpec = new SecretKeySpec(secretKey.getBytes(), "HmacSHA256");
			  mac.init(secretKeySpec);
			  byte[] digest = mac.doFinal(data.getBytes());
			  _signature  = Base64.encode(digest);
		      
				return true;
		}
	    
	    
	    catch(Exception e) 
	    {
	        return false;
	    }

	}
	public void setRequestDateTime()
	{
	    DateFormat df2 		= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	    // Pinned to UTC because the element is sent as RequestDateTimeUtc; the default zone would
	    // give local time.
	    df2.setTimeZone(TimeZone.getTimeZone("UTC"));
	    String UTCTime = df2.format(new Date());
		this._reqTimestamp = UTCTime;
	}

}
