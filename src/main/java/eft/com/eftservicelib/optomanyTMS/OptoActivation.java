/*
 * Activates or deactivates this terminal with a configuration SOAP service. Callers set the store,
 * department, licence and store key, and for deactivation the installation id, then call
 * performRequest. It assembles an ActivationRequest holding a signed AuthDetails and a
 * MerchantDevice that wraps a Device list, then sends it through SSLConection. A successful reply
 * carries a JSON Config array whose first entry is copied into the OptoSoapCfg singleton and
 * saved. The nested KvmSerializable classes only map index numbers to fields and element names for
 * ksoap2.
 */
package eft.com.eftservicelib.optomanyTMS;

import android.util.Log;

import eft.com.Mal;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class OptoActivation extends OptoSoap
{
	/**
	 * storeId is signed and sent as MerchantStoreId; deptId, licence and storekey go straight into
	 * the request body; installationId is read only when deactivating.
	 */
	String storeId;
	String deptId;
	String licence;
	String storekey;
	String installationId;
	
	/**
	 * Only used for activation; performRequest picks the deactivation action inline.
	 */
	public  String 	SOAP_ACTION 	= "http://optomany.com/services/IConfigurationUpdateService/Activate";
	public  String 	METHOD_NAME 	= "Activate";
	
	/**
	 * The request body; indices 0 to 10 fix the element order, and getPropertyInfo puts the first
	 * three elements in OPT and the rest in OPT1.
	 */
	private class ActivationRequest implements KvmSerializable 
	{
		public final int REFERENCE 		=	0;
		public final int AUTHDETAILS	=	1;
		public final int SENDATTEMPT	=	2;
		public final int DEPARTMENTID	=	3;
		public final int ENVID			=	4;
		public final int INSTALLID		=	5;
		public final int LICENCEKEY		=	6;
		public final int MERCHDEVICE	=	7;
		public final int PRODUCTID		=	8;
		public final int REQUIREDFEAT	=	9;
		public final int STOREKEY		=	10;

		
		private final int PROPERTY_COUNT 	=11;
		
		private  String _Reference;
		private  AuthDetails _authDetail;
		private  String _SendAttemp;
		private  String _DepartmentId;
		private 	String _EnvironmentId; 
		private 	String _InstallationId; 
		private 	String _LicenceKey; 
		private 	MerchantDevice _MerchDevice; 
		private  String _ProductId; 
		private 	SoapObject _RequiredFeatures; 
		private 	String _StoreKey; 
		public Object getProperty(int index) 
		{
			switch (index)
			{
			case REFERENCE: return this._Reference;
			case AUTHDETAILS: return this._authDetail;
			case SENDATTEMPT: return this._SendAttemp;
			case DEPARTMENTID: return this._DepartmentId;
			case ENVID: return this._EnvironmentId;
			case INSTALLID: return this._InstallationId;
			case LICENCEKEY: return this._LicenceKey;
			case MERCHDEVICE: return this._MerchDevice;
			case PRODUCTID: return this._ProductId;
			case REQUIREDFEAT: return this._RequiredFeatures;
			case STOREKEY: return this._StoreKey;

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
			case REFERENCE: this._Reference 	= (String)value;
				break;
			case AUTHDETAILS: this._authDetail = (AuthDetails)value;
				break;
			case SENDATTEMPT: this._SendAttemp = (String)value;
				break;
			case DEPARTMENTID: this._DepartmentId = (String)value;
				break;
			case ENVID: this._EnvironmentId = (String)value;
			break;
			case INSTALLID: this._InstallationId = (String)value;
			break;
			case LICENCEKEY: this._LicenceKey = (String)value;
			break;
			case MERCHDEVICE: this._MerchDevice = (MerchantDevice)value;
			break;
			case PRODUCTID: this._ProductId = (String)value;
			break;
			case REQUIREDFEAT: this._RequiredFeatures = (SoapObject)value;
			break;
			case STOREKEY: this._StoreKey = (String)value;
			break;

			}
		}

		@Override
		public void getPropertyInfo(int index, Hashtable namespaceMap, PropertyInfo info) 
		{
			// This default holds only for REFERENCE, AUTHDETAILS and SENDATTEMPT; every later case
			// overrides it with OPT1.
			info.namespace = OPT;
			switch (index)
			{
			case REFERENCE: 
				info.type = PropertyInfo.STRING_CLASS;
				info.name = "Reference";
				break;
			case AUTHDETAILS:
				info.type = PropertyInfo.OBJECT_CLASS;
				info.name = "AuthenticationDetails";
				break;	
			case SENDATTEMPT:
				info.type = PropertyInfo.STRING_CLASS;
				info.name = "SendAttempt";
				break;
			case DEPARTMENTID:
				info.type = PropertyInfo.STRING_CLASS;
				info.name = "DepartmentId";
				info.namespace = OPT1;
				break;
			case ENVID:
				info.type = PropertyInfo.STRING_CLASS;
				info.name = "EnvironmentId";
				info.namespace = OPT1;
				break;
			case INSTALLID:
				info.type = PropertyInfo.STRING_CLASS;
				info.name = "InstallationId";
				info.namespace = OPT1;
				break;
			case LICENCEKEY:
				info.type = PropertyInfo.STRING_CLASS;
				info.name = "LicenceKey";
				info.namespace = OPT1;
				break;
			case MERCHDEVICE:
				info.type = PropertyInfo.OBJECT_CLASS;
				info.name = "MerchantDevice";
				info.namespace = OPT1;
				break;
			case PRODUCTID:
				info.type = PropertyInfo.STRING_CLASS;
				info.name = "ProductId";
				info.namespace = OPT1;
				break;
			case REQUIREDFEAT:
				info.type = PropertyInfo.STRING_CLASS;
				info.name = "RequiredFeatures";
				info.namespace = OPT1;
				break;
			case STOREKEY:
				info.type = PropertyInfo.STRING_CLASS;
				info.name = "StoreKey";
				info.namespace = OPT1;
				break;
			}
			
		}
	}

	/**
	 * The device block; CARDHOLDERDEV holds an untyped SoapObject that wraps the Device entries.
	 */
	public class MerchantDevice implements KvmSerializable 
	{
		public final int 	DEVICETYPEID =0;
		public final int 	SERIALNUMBER =1;
		public final int 	CARDHOLDERDEV = 2;

		private final int PROPERTY_COUNT 	= 3;
		
		private  String _deviceTypeID;
		private  String _serialNumber;
		private  String _PTID;
		private SoapObject _cardholderDev;
		
		public Object getProperty(int index) 
		{
			switch (index)
			{
			case DEVICETYPEID: return this._deviceTypeID;
			case SERIALNUMBER: return this._serialNumber;
			case CARDHOLDERDEV: return this._cardholderDev;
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
			case DEVICETYPEID: this._deviceTypeID = (String)value;
					break;
			case SERIALNUMBER: this._serialNumber = (String)value;
					break;
			case CARDHOLDERDEV: this._cardholderDev = (SoapObject)value;
					break;
			}
		}
		@Override
		public void getPropertyInfo(int index, Hashtable namespaceMap, PropertyInfo info) 
		{
			
				switch (index)
				{
				case DEVICETYPEID: 
					info.type = PropertyInfo.STRING_CLASS;
					info.name = "DeviceTypeId";
					break;
				case SERIALNUMBER: 
					info.type = PropertyInfo.STRING_CLASS;
					info.name = "SerialNumber";
					break;
				case CARDHOLDERDEV: 
					info.type = PropertyInfo.OBJECT_CLASS;
					info.name = "CardholderDevices";
					break;
				}	
				// All three elements, including the nested device list, are placed in OPT1.
				info.namespace = OPT1;
		}
	}
	
	/**
	 * Carries the same two leading fields as MerchantDevice but no nested devices, and serves as
	 * each entry in the CardholderDevices list.
	 */
	public class Device implements KvmSerializable
	{
		public final int DEVICETYPEID =0;
		public final int SERIALNUMBER =1;
		

	
	private final int PROPERTY_COUNT 	=2;
	
	private  String _deviceTypeID;
	private  String _serialNumber;
	private  String _PTID;
	private SoapObject _cardholderDev;
	
	@Override
	public Object getProperty(int index) {
		switch (index)
		{
		case DEVICETYPEID: return this._deviceTypeID;
		case SERIALNUMBER: return this._serialNumber;
		
		}
		return null;
	    
	}

	@Override
	public int getPropertyCount() {
		return PROPERTY_COUNT;
	}

	@Override
	public void setProperty(int index, Object value) {
		switch (index)
		{
		case DEVICETYPEID: this._deviceTypeID = (String)value;
				break;
		case SERIALNUMBER: this._serialNumber = (String)value;
				break;
		
		}
		
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo property) {
		switch (index)
		{
		case DEVICETYPEID: 
			property.type = PropertyInfo.STRING_CLASS;
			property.name = "DeviceTypeId";
			break;
		case SERIALNUMBER: 
			property.type = PropertyInfo.STRING_CLASS;
			property.name = "SerialNumber";
			break;
		
		}
		property.namespace = OPT1;
	}
	}
	public OptoActivation() 
	{
	}
	/**
	 * The deactivation flag picks the method name, the SOAP action, the request type and where the
	 * installation id comes from. Returns true only when the transport succeeds and a Config reply
	 * is parsed and saved.
	 */
	public boolean	performRequest(boolean deactivation)
	{
		// Becomes true only once the Config reply is saved, so every other path returns false.
		boolean isSuccess = false;
		SSLConection ssl = new SSLConection();
		SoapObject loginRequest ;
		
		// The outer SoapObject's name is the SOAP operation: Activate from METHOD_NAME, or
		// Deactivate.
		if(!deactivation)
		 loginRequest= new SoapObject(SER,METHOD_NAME);
		else
		 loginRequest= new SoapObject(SER,"Deactivate");	
		ActivationRequest activRequest = new ActivationRequest();
		
		// Reference, SendAttempt, EnvironmentId and ProductId are fixed strings; only department,
		// licence and store key come from the caller.
		activRequest.setProperty(activRequest.REFERENCE, "Test");
		activRequest.setProperty(activRequest.SENDATTEMPT, "1");
		activRequest.setProperty(activRequest.DEPARTMENTID, this.deptId);
		activRequest.setProperty(activRequest.ENVID, "1");
		
		
		
		SecureRandom secureRandom = new SecureRandom();
		int secureNumber = secureRandom.nextInt();
		
		// pad the random number with zeros to at least 19 characters
		String secNumStr=""+Math.abs(secureNumber);
		// Zeros go on the right, so a random value of 123456789 becomes "1234567890000000000" and
		// a ten-digit value gains nine zeros.
		while(secNumStr.length()<19)
		{
			secNumStr+="0"; 
		}
		// Uses the default zone, unlike the UTC timestamp in AuthDetails; a new installation id is
		// this stamp, a hyphen and the padded digit string.
		DateFormat df1 		= new SimpleDateFormat("yyyyMMdd-HHmmss"); 
		String requestdate = df1.format(new Date());
		String installId;
		// Activation makes a fresh id on every call, while deactivation reuses the one given to
		// setInstallationId, so that setter must be called first.
		if(!deactivation)
			installId= requestdate+"-"+secNumStr;
		else
			installId=this.installationId;
		activRequest.setProperty(activRequest.INSTALLID, installId);
		activRequest.setProperty(activRequest.LICENCEKEY, this.licence);
		activRequest.setProperty(activRequest.PRODUCTID, "6");
		activRequest.setProperty(activRequest.STOREKEY, this.storekey);
		
		AuthDetails authDetails = new AuthDetails();
	    authDetails.setProperty(authDetails.MERCHSIGKEY, "1"); 
	    // This timestamp, the request type and the store id are all part of the signed text, so
	    // each must be set before calculateSignature runs.
	    authDetails.setRequestDateTime();
	    if(!deactivation)
	    authDetails.setProperty(authDetails.REQUESTTYPE, "ActivationRequest");
	    else
	    authDetails.setProperty(authDetails.REQUESTTYPE, "DeactivationRequest");
	    authDetails.setProperty(authDetails.MERCHSTOREID, this.storeId);
	    authDetails.setProperty(authDetails.SIGTYPE, "Hmac256");
	    authDetails.calculateSignature();
	    
		MerchantDevice mercDev = new MerchantDevice();
		
		mercDev.setProperty(mercDev.DEVICETYPEID, "11");
		// The same hardware serial number is sent twice, for the merchant device and for its
		// single cardholder device entry.
		mercDev.setProperty(mercDev.SERIALNUMBER, Mal.getInstance().getHardware().getSerialNumber());
		Device dev =new Device();
		dev.setProperty(dev.DEVICETYPEID, "11");
		dev.setProperty(dev.SERIALNUMBER, Mal.getInstance().getHardware().getSerialNumber());
		
		// An unnamed SoapObject serves as the CardholderDevices container and holds one Device
		// element in OPT1.
		SoapObject devices = new SoapObject();
        devices.addProperty(OPT1, "Device", dev);
		mercDev.setProperty(mercDev.CARDHOLDERDEV, devices);
		
		activRequest.setProperty(activRequest.AUTHDETAILS, authDetails);
		activRequest.setProperty(activRequest.MERCHDEVICE, mercDev);
		loginRequest.addProperty(SER,"request", activRequest);
		
		// implicitTypes leaves out xsi:type attributes, and the two mappings tie the typed classes
		// to their element names and namespaces.
		SoapSerializationEnvelope env = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		env.implicitTypes = true;
		
		env.setOutputSoapObject(loginRequest);
		env.dotNet = true;
		env.setAddAdornments(false);
		env.addMapping(OPT, "AuthenticationDetails", AuthDetails.class);
		env.addMapping(OPT1, "MerchantDevice", MerchantDevice.class);

		// On transport failure this returns false before any response is read, so the stored
		// configuration is untouched.
		if (!ssl.doTrans(deactivation ? "http://optomany.com/services/IConfigurationUpdateService/Deactivate" : SOAP_ACTION, OptoSoapCfg.getInstance().getTmsUrl(), env))
				return false;
		
		SoapObject retSoap=null;

		
		try
		{
			  retSoap = (SoapObject)env.getResponse();
        
			  
			  Log.i("RESPONSE", "Response received");
			
				  
			  // These loops only log; they do not affect the result.
			  for(int idx=0;idx<retSoap.getPropertyCount();idx++)
			  {
				  if(retSoap.getProperty(idx)!=null)
					Log.i("RESP", "Property " + idx + " present");
			  }

				  for(int idx=0;idx<retSoap.getAttributeCount();idx++)
				  {
					  if(retSoap.getAttribute(idx)!=null){
					  Log.i("AT", retSoap.getAttribute(idx).toString());
					  
				  }
				  }

			  // If Config is not a primitive, the cast throws ClassCastException, which the catch
			  // turns into a false result.
			  SoapPrimitive items = (SoapPrimitive)retSoap.getProperty("Config");
			  
			  if(items != null)
			  {
				  
				  String txt = items.toString();
				  Log.i("TAG", "Config received");
				  // Only the first JSON object is used; all ten getString reads run before any
				  // setter, so a missing key throws JSONException and leaves the stored
				  // configuration as it was.
				  JSONArray jsonArr =new JSONArray(txt);
	              String instId  =  jsonArr.getJSONObject(0).getString("InstallationId");
	              String licId  =  jsonArr.getJSONObject(0).getString("LicenceId");
	              String payChan  =  jsonArr.getJSONObject(0).getString("PaymentChannelId");
	              String devId  =  jsonArr.getJSONObject(0).getString("DeviceId");
	              String devTypeId  =  jsonArr.getJSONObject(0).getString("DeviceTypeId");
	              String merchStoreId  =  jsonArr.getJSONObject(0).getString("MerchantStoreId");
	              String merchStrSigId  =  jsonArr.getJSONObject(0).getString("MerchantStoreSignatureKeyId");
	              String merchSig  =  jsonArr.getJSONObject(0).getString("MerchantStoreSignatureKey");
	              String prodId  =  jsonArr.getJSONObject(0).getString("ProductId");
	              String merId  =  jsonArr.getJSONObject(0).getString("MerchantId");
	              
			  OptoSoapCfg.getInstance().setDeviceId(devId);
			  OptoSoapCfg.getInstance().setDeviceTypeId(devTypeId);
			  OptoSoapCfg.getInstance().setInstallationId(instId);
			  OptoSoapCfg.getInstance().setLicenceId(licId);
			  OptoSoapCfg.getInstance().setPaymentGatewayId(payChan);
			  OptoSoapCfg.getInstance().setMerchantStoreId(merchStoreId);
			  OptoSoapCfg.getInstance().setMerchantStoreSignatureKeyId(merchStrSigId);
			  OptoSoapCfg.getInstance().setMerchantStoreSignatureKey(merchSig);
			  OptoSoapCfg.getInstance().setProductId(prodId);
			  OptoSoapCfg.getInstance().setMerchantId(merId);
			  
	          
			  // If saveConfig throws, isSuccess stays false even though the setters above have
			  // already run.
			  OptoSoapCfg.getInstance().saveConfig();
			  isSuccess =true;
			  }
			  

		}
        catch (Exception e) {
        	  // Any exception in parsing or saving ends up here, and the method then returns
        	  // false.
        	  Log.e("SOAPLOG", e.getMessage());
        	  e.printStackTrace();
        }
		return isSuccess;	 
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

	public String getInstallationId() {
		return installationId;
	}

	public void setInstallationId(String installationId) {
		this.installationId = installationId;
	}
}
