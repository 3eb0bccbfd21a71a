/*
 * Asks a remote SOAP service which configuration or software downloads this device should fetch,
 * and keeps a local record of what it already has. performRequest builds a signed DownloadCheck
 * request, filling its DownloadItems from the record in shared preferences via
 * updateRequestWithCurrentStatus, sends it through SSLConection and turns the reply into
 * DownloadItem objects. updateServerWithResults merges finished downloads into that record, saves
 * it, then runs the check again so the server sees the new state. The record is stored as
 * delimited text by serializeDownloadItems and read back by unserializeDownloadItems; device
 * identifiers are not part of that text and are filled from OptoSoapCfg whenever a request is
 * built.
 */
package eft.com.eftservicelib.optomanyTMS;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import eft.com.Mal;

import java.util.ArrayList;
import java.util.Hashtable;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class OptoDownloadCheck  extends OptoSoap {

    /**
     * Passed with the envelope to doTrans in performRequest as the SOAP action of the call.
     */
    public String SOAP_ACTION = "http://optomany.com/services/IConfigurationUpdateService/DownloadCheck";
    public String METHOD_NAME = "DownloadCheck";

  /**
   * One download entry, used both as a child of the request's DownloadItems and as the parsed form
   * of each item in the reply.
   */
  public class DownloadItem implements KvmSerializable {

	    /**
	     * These indexes pick the slot in getProperty and setProperty, and ksoap2 writes the
	     * properties in index order 0 to PROPERTY_COUNT - 1; performRequest also reads reply
	     * children by these same indexes, so their order must match the element order the server
	     * returns.
	     */
	    public final int DEVICEID = 0;
	    public final int DEVICETYPEID=1;
	    public final int DOWNLOADTYPE=2;
	    public final int EARLIESTAPPTIME=3;
	    public final int LATESTAPPTIME=4;
	    public final int URL=5;
	    public final int VERSION=6;
		private final int PROPERTY_COUNT = 7;

	    private String _deviceID;
	    private String _deviceTypeID;
	    private String _downloadType;
	    private String _earliestApp;
	    private String _latestApp;
	    private String _url;
	    private String _version;

	    /**
	     * Any index outside 0 to 6 returns null.
	     */
	    public Object getProperty (int index) {
	        switch(index) {
	            case DEVICEID:
	                return this._deviceID;
	                
	            case DEVICETYPEID:
	                return this._deviceTypeID;
	                
	            case DOWNLOADTYPE:
	                return this._downloadType;
	                
	            case EARLIESTAPPTIME:
	                return this._earliestApp;	
	                
	            case LATESTAPPTIME:
	                return this._latestApp;	
	                
	            case URL:
	                return this._url;	
	                
	            case VERSION:
	                return this._version;	
	        }
	        return null;
	    }

	    @Override
	    public int getPropertyCount() {
	        return PROPERTY_COUNT;
	    }

	    @Override
	    public void setProperty(int index, Object o) {
	        // Each value is cast to String, so a non-String argument throws ClassCastException; an
	        // unknown index is ignored.
	        switch(index) {
	            case DEVICEID:
	            	this._deviceID = (String)o;
	                break;
	            case DEVICETYPEID:
	            	this._deviceTypeID = (String)o;
	            	break;
	            case DOWNLOADTYPE:
	            	this._downloadType = (String)o;
	            	break;
	            case EARLIESTAPPTIME:
	            	this._earliestApp = (String)o;
	            	break;	
	            case LATESTAPPTIME:
	            	this._latestApp = (String)o;
	            	break;	
	            case URL:
	            	this._url = (String)o;
	            	break;	
	            case VERSION:
	            	this._version = (String)o;
	            	break;	                
	        }
	    }

	    @Override
	    public void getPropertyInfo(int index, Hashtable hashtable, PropertyInfo info) {
	        // Maps each index to its XML element name; the namespace is set after the switch, so
	        // every element goes in OPT1.
	        switch(index){
           case DEVICEID:
               info.type = PropertyInfo.STRING_CLASS;
               info.name = "DeviceId";
               break;
           case DEVICETYPEID:
               info.type = PropertyInfo.STRING_CLASS;
               info.name = "DeviceTypeId";
               break;
           case DOWNLOADTYPE:
               info.type = PropertyInfo.STRING_CLASS;
               info.name = "DownloadType";
               break;
           case EARLIESTAPPTIME:
               info.type = PropertyInfo.STRING_CLASS;
               info.name = "EarliestApplicationTime";
               break;
           case LATESTAPPTIME:
               info.type = PropertyInfo.STRING_CLASS;
               info.name = "LatestApplicationTime";
               break;
           case VERSION:
               info.type = PropertyInfo.STRING_CLASS;
               info.name = "Version";
               break;
           case URL:
               info.type = PropertyInfo.STRING_CLASS;
               info.name = "Url";
               break;
	        
	        }
	        info.namespace = OPT1;
	    }
	}

	
	/**
	 * Body of the DownloadCheck call: AuthenticationDetails is a nested AuthDetails object and
	 * DownloadItems is a ready-built SoapObject from updateRequestWithCurrentStatus.
	 */
	private class DownloadCheckRequest implements KvmSerializable {

	    public final int REFERENCE = 0;
	    public final int AUTHDETAILS=1;
	    public final int SENDATTEMPT=2;
	    public final int DOWNLOADITEMS=3;
	    public final int PAYMENTCHANNELID=4;
		private final int PROPERTY_COUNT = 5;

	    private AuthDetails _authDetail;
	    private String _PaymentChannelId;
	    private String _Reference;
	    private String _SendAttemp;
	    private SoapObject _downItem;

	    public Object getProperty (int index) {
	        switch(index) {
	            case REFERENCE:
	                return this._Reference;
	                
	            case AUTHDETAILS:
	                return this._authDetail;
	                
	            case SENDATTEMPT:
	                return this._SendAttemp;
	                
	            case DOWNLOADITEMS:
	                return this._downItem;	                
	            case PAYMENTCHANNELID:
	                return this._PaymentChannelId;	                
	        }
	        return null;
	    }

	    @Override
	    public int getPropertyCount() {
	        return PROPERTY_COUNT;
	    }

	    @Override
	    public void setProperty(int index, Object o) {
	        switch(index) {
	            case REFERENCE:
	            	this._Reference = (String)o;
	                break;
	            case AUTHDETAILS:
	            	this._authDetail = (AuthDetails)o;
	            	break;
	            case SENDATTEMPT:
	            	this._SendAttemp = (String)o;
	            	break;
	            case DOWNLOADITEMS:
	            	this._downItem = (SoapObject)o;
	            	break;		
	            case PAYMENTCHANNELID:
	            	this._PaymentChannelId = (String)o;
	            	break;  
	        }
	    }

	    @Override
	    public void getPropertyInfo(int index, Hashtable hashtable, PropertyInfo info) {
	        // OPT is set first as the default, so the two cases below can override it with OPT1.
	        info.namespace = OPT ;
	        switch(index){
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
	           case DOWNLOADITEMS:
	               info.type = PropertyInfo.OBJECT_CLASS;
	               info.name = "DownloadItems";
	      	       info.namespace = OPT1;
	               break;	               
	           case PAYMENTCHANNELID:
	               info.type = PropertyInfo.STRING_CLASS;
	               info.name = "PaymentChannelId";
	      	       info.namespace = OPT1;
	               break;	 
	        
	        }
	        
	    }
	}

	/**
	 * Delimiters of the stored text form: items end with NEXT_ITEM, and every field is followed by
	 * NEXT_PROPERTY.
	 */
	private String    NEXT_ITEM = "\r\n";
	private String NEXT_PROPERTY = "\t:";
	
	/**
	 * Returns null for null or empty input, otherwise one DownloadItem per non-empty line, with
	 * fields in the order VERSION, DOWNLOADTYPE, EARLIESTAPPTIME, LATESTAPPTIME, URL; device IDs
	 * stay null.
	 */
	public  ArrayList<DownloadItem> unserializeDownloadItems(String serialized){

		if (serialized == null || serialized.isEmpty())
			return null;
		
		ArrayList<DownloadItem> dldItems = new ArrayList<DownloadItem>();
		String[] items = serialized.split(NEXT_ITEM);
		 for (int i = 0;i < items.length;i++){
			 if (items [i].isEmpty())
				 continue;
			 // String.split drops trailing empty strings, so "3\t:Software\t:a\t:b\t:\t:" yields
			 // four parts and URL is left null rather than set to "".
			 String[] props = items[i].split(NEXT_PROPERTY);
			 DownloadItem dlItem = new DownloadItem();
				if (props.length > 0)
					dlItem.setProperty(dlItem.VERSION, props[0]);
				if (props.length > 1)
					dlItem.setProperty(dlItem.DOWNLOADTYPE, props[1]);
				if (props.length > 2)
					dlItem.setProperty(dlItem.EARLIESTAPPTIME, props[2]);	
				if (props.length > 3)
					dlItem.setProperty(dlItem.LATESTAPPTIME, props[3]);
				if (props.length > 4)
					dlItem.setProperty(dlItem.URL, props[4]);							 
			 dldItems.add(dlItem);
		 }
		return dldItems;		
	}
	
	
	/**
	 * Null fields are written as empty text but still followed by NEXT_PROPERTY, so field
	 * positions stay aligned for unserializeDownloadItems; a null list or skipped null items give
	 * no output, and a null list returns "".
	 */
	public  String serializeDownloadItems(ArrayList<DownloadItem> items){
		String msg = "";
		if (items != null){
			Log.i("TAG", "Items: " + items.size());
			for (DownloadItem dlItem : items) {
				if (dlItem == null)
					continue;
				
				if (dlItem.getProperty(dlItem.VERSION) != null)
					msg += dlItem.getProperty(dlItem.VERSION).toString();
				msg += NEXT_PROPERTY;

				if (dlItem.getProperty(dlItem.DOWNLOADTYPE) != null)
					msg += dlItem.getProperty(dlItem.DOWNLOADTYPE).toString();
				msg += NEXT_PROPERTY;

				if (dlItem.getProperty(dlItem.EARLIESTAPPTIME) != null)
					msg += dlItem.getProperty(dlItem.EARLIESTAPPTIME).toString();
				msg += NEXT_PROPERTY;

				if (dlItem.getProperty(dlItem.LATESTAPPTIME) != null)
					msg += dlItem.getProperty(dlItem.LATESTAPPTIME).toString();
				msg += NEXT_PROPERTY;
				
				if (dlItem.getProperty(dlItem.URL) != null)
					msg += dlItem.getProperty(dlItem.URL).toString();
				msg += NEXT_PROPERTY;
				 
				msg += NEXT_ITEM;
			}
		}
		return msg;
	}
	

	/**
	 * Set only on the early-return paths of performRequest; a later successful call leaves the
	 * previous reason in place.
	 */
	public String failureDetails = "";
	/**
	 * True only when there is an active network and it reports itself connected.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) Mal.getInstance().getMalContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Returns null when there is no merchant store ID, no network, a transport failure, a SOAP
	 * fault, or no DownloadItems in the reply; otherwise a list of the items the server listed,
	 * possibly empty.
	 */
	public  ArrayList<DownloadItem> performRequest(){
		
		SSLConection ssl = new SSLConection();
		ArrayList<DownloadItem> dldItems = null;
		
		//check for internet and no MID then return null
		if (OptoSoapCfg.getInstance().getMerchantStoreId().isEmpty()){
			Log.i("performRequest", "No Merchant ID");
			failureDetails = "No Merchant ID";
			return null;
		}
		
        if (!isNetworkAvailable()){
        	Log.i("OPTOTMS","Network isn't available so no point sending messages");
        	failureDetails = "No Network";
			return null;
        }

        SoapObject soap = new SoapObject(SER, this.METHOD_NAME);
        
        DownloadCheckRequest dlcR = new DownloadCheckRequest();
        
       
        // The reference and send-attempt values are fixed for every call.
        dlcR.setProperty(dlcR.REFERENCE, "Test");
        dlcR.setProperty(dlcR.SENDATTEMPT, "1");
        dlcR.setProperty(dlcR.PAYMENTCHANNELID, OptoSoapCfg.getInstance().getPaymentGatewayId());
        AuthDetails authDetails = new AuthDetails();

        authDetails.setProperty(authDetails.MERCHSIGKEY, OptoSoapCfg.getInstance().getMerchantSignatureKeyId());
        // calculateSignature is called last, after the date-time and the other auth fields are
        // set.
        authDetails.setRequestDateTime();
        authDetails.setProperty(authDetails.REQUESTTYPE, "DownloadCheckRequest");
        authDetails.setProperty(authDetails.MERCHSTOREID, OptoSoapCfg.getInstance().getMerchantStoreId());
        authDetails.setProperty(authDetails.SIGTYPE, "Hmac256");
        authDetails.calculateSignature();
		
		// DownloadItems reports what the stored record says this device already has.
		SoapObject items = this.updateRequestWithCurrentStatus();
        dlcR.setProperty(dlcR.AUTHDETAILS, authDetails);
        dlcR.setProperty(dlcR.DOWNLOADITEMS, items);
		// The request is wrapped in a "request" element in the SER namespace under the
		// DownloadCheck method element.
		soap.addProperty(SER, "request", dlcR);
		
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// implicitTypes leaves out xsi:type attributes, dotNet switches ksoap2 to its .NET
		// encoding style, and setAddAdornments(false) stops id and root attributes being added.
		envelope.implicitTypes = true;
		envelope.setOutputSoapObject(soap);
		envelope.dotNet = true;
		envelope.setAddAdornments(false);		
		
        // Lets ksoap2 map AuthenticationDetails elements in the OPT namespace to the AuthDetails
        // class.
        envelope.addMapping(OPT, "AuthenticationDetails", AuthDetails.class);
		
        if (!ssl.doTrans(SOAP_ACTION, OptoSoapCfg.getInstance().getTmsUrl(), envelope)){
        	failureDetails = "Comms Failure";
			return null;
		}
        
		SoapObject result = null;
		try {
			// getResponse throws SoapFault when the server returns a fault; the catch below logs
			// it and dldItems stays null.
			result = (SoapObject) envelope.getResponse();
			Log.i("RESPONSE", String.valueOf(result));
            SoapObject downloadItems = (SoapObject)result.getProperty("DownloadItems");
			if (downloadItems != null){
				dldItems = new ArrayList<DownloadItem>();
				Log.i("TAG", "Items: "+downloadItems.getPropertyCount());
					for (int i = 0;i < downloadItems.getPropertyCount(); i ++) {
						DownloadItem dlItem = new DownloadItem();
						SoapObject soapy = (SoapObject)downloadItems.getProperty(i);
						// Children of each item are read by position using DownloadItem's index
						// constants.
						String version = soapy.getProperty(dlItem.VERSION).toString();

						
						// Entries with an empty version, or one rendered as "anyType{}" (ksoap2's
						// text form of an empty element), are skipped.
						if (version == null || version.isEmpty() || version.contains("anyType{}")){
							continue;
						}													
						Log.i("OPTOTMS", "SERVER SAYS TO GET THE FOLLOWING: " + soapy.getProperty(dlItem.DOWNLOADTYPE).toString() + " " + version );
						dlItem.setProperty(dlItem.VERSION, version);
						dlItem.setProperty(dlItem.DOWNLOADTYPE, soapy.getProperty(dlItem.DOWNLOADTYPE).toString());
						dlItem.setProperty(dlItem.EARLIESTAPPTIME, soapy.getProperty(dlItem.EARLIESTAPPTIME).toString());
						dlItem.setProperty(dlItem.LATESTAPPTIME, soapy.getProperty(dlItem.LATESTAPPTIME).toString());
						// URL may be missing from the reply; it is then stored as "" so later
						// toString calls on it are not made on null.
						Object soapUrl = soapy.getProperty(dlItem.URL);
						if (soapUrl != null)
							dlItem.setProperty(dlItem.URL, soapUrl.toString());
						else
							dlItem.setProperty(dlItem.URL, "");
										
						if (dlItem.getProperty(dlItem.VERSION).toString().contains("anyType{}")){
							Log.i("OPTOTMS", "Incomplete item, do not add");
						}						
						dldItems.add(dlItem);
					}
			}
			
		} catch (SoapFault e) {
			Log.e("SOAPLOG", e.getMessage());
			e.printStackTrace();
		}	
		return dldItems;	
	}

	/**
	 * Never returns null: a missing or empty stored value gives an empty list, so callers can add
	 * to the result directly.
	 */
	public ArrayList<DownloadItem> getStoredStatus(){
		
        SharedPreferences sharedPref = Mal.getInstance().getMalContext().getSharedPreferences("eft.com.service.cfg", Context.MODE_PRIVATE);
        String items = sharedPref.getString("DownloadedStatus", "");
        if (items != null && !items.isEmpty()) {
        	return unserializeDownloadItems(items);
        }
        return new ArrayList<DownloadItem>();
	}
	
	
	/**
	 * commit writes synchronously; a null list is stored as "", which getStoredStatus reads back
	 * as an empty list.
	 */
	public void setStoredStatus(ArrayList<DownloadItem> dldItems ){
		
		String items = serializeDownloadItems(dldItems);
        SharedPreferences sharedPref = Mal.getInstance().getMalContext().getSharedPreferences("eft.com.service.cfg", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("DownloadedStatus", items );
		editor.commit();		
	}
	
	/**
	 * Builds an unnamed container whose children are DownloadItem elements in the OPT1 namespace,
	 * used as the request's DownloadItems.
	 */
	public  SoapObject updateRequestWithCurrentStatus(){
		
		SoapObject items = new SoapObject();
		
        ArrayList<OptoDownloadCheck.DownloadItem> dldItemsToSend = this.getStoredStatus();
        
        //if we have values from last as to what we downloaded then upload that
        if (dldItemsToSend != null && !dldItemsToSend.isEmpty()){
			for (OptoDownloadCheck.DownloadItem item : dldItemsToSend){
				// Device IDs are not kept in the stored text, so they are taken from the current
				// configuration on each request.
				item.setProperty(item.DEVICEID, OptoSoapCfg.getInstance().getDeviceId());
				item.setProperty(item.DEVICETYPEID, OptoSoapCfg.getInstance().getDeviceTypeId());
				Log.i("OPTOTMS", "TELL SERVER WE HAVE THE FOLLOWING: " + item.getProperty(item.DOWNLOADTYPE).toString() + " " + item.getProperty(item.VERSION).toString());
		        items.addProperty(OPT1, "DownloadItem", item);
			}
        }
        else {
        	//if not then claim we have nothing
        	OptoDownloadCheck.DownloadItem item = new OptoDownloadCheck.DownloadItem();
			// With no stored record, a single Configuration item at version "0" is sent so the
			// request still carries one DownloadItem.
			item.setProperty(item.DEVICEID, OptoSoapCfg.getInstance().getDeviceId());
			item.setProperty(item.DEVICETYPEID, OptoSoapCfg.getInstance().getDeviceTypeId());
			item.setProperty(item.DOWNLOADTYPE, "Configuration");					
			item.setProperty(item.EARLIESTAPPTIME, "2018-10-18T14:03:21");
			item.setProperty(item.LATESTAPPTIME, "2018-10-18T14:03:21");
			item.setProperty(item.URL, "");
			item.setProperty(item.VERSION, "0");
	        items.addProperty(OPT1, "DownloadItem", item);
		}
		
        return items;
	
	}

	
	/**
	 * Merges the given items into the stored record, keeping at most one entry per download type,
	 * then saves it and repeats the check.
	 */
	public void updateServerWithResults(ArrayList<OptoDownloadCheck.DownloadItem> dldItems,boolean softwareFailed,boolean configFailed,
			boolean softwareDownloadAttempted,boolean configDownloadAttempted){
		
		ArrayList<OptoDownloadCheck.DownloadItem> dldItemsStored = this.getStoredStatus();
		
		//if we have config failure then don't update the stored items for config
		for (OptoDownloadCheck.DownloadItem dlItem : dldItems) {
			// A Configuration or Software item is kept out of the record unless that download was
			// attempted and did not fail; items of any other type are always merged.
			if (dlItem.getProperty(dlItem.DOWNLOADTYPE).toString().equalsIgnoreCase("Configuration") && (configFailed || !configDownloadAttempted) ){
				Log.i("OPTOTMS", "Config failed or didn't try so we don't update the config status");
				continue;
			}
			if (dlItem.getProperty(dlItem.DOWNLOADTYPE).toString().equalsIgnoreCase("Software") && (softwareFailed || !softwareDownloadAttempted) ){
				Log.i("OPTOTMS", "Software failed or didn't try so we don't update the config status");
				continue;
			}
			
			// Replaces the stored entry of the same type, compared case-insensitively: with stored
			// [Configuration v1, Software v2] and a successful Software v3, the record becomes
			// [Configuration v1, Software v3].
			if (dldItemsStored != null && dldItemsStored.size() > 0) {
				for (OptoDownloadCheck.DownloadItem dlItemStored : dldItemsStored) {
					if (dlItemStored.getProperty(dlItemStored.DOWNLOADTYPE).toString().equalsIgnoreCase(dlItem.getProperty(dlItem.DOWNLOADTYPE).toString())) {
						// The break right after remove ends the for-each loop before it steps
						// again over the changed list, which would otherwise throw
						// ConcurrentModificationException.
						dldItemsStored.remove(dlItemStored);
						break;
					}

				}
			}
			dldItemsStored.add(dlItem);
		}
		this.setStoredStatus(dldItemsStored);
		// Repeats the check with the updated record so the server learns what is now installed;
		// any items still listed are only logged.
		ArrayList<OptoDownloadCheck.DownloadItem> leftOverItems = this.performRequest();
		if (leftOverItems != null && !leftOverItems.isEmpty()){
			Log.i("OPTOTMS", "Download recorded items to download:" + leftOverItems.size());
		}
	}	
	
}
