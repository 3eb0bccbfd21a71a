/*
 * Shares the service and data-contract namespace URIs with the SOAP request classes that extend
 * it.
 */
package eft.com.eftservicelib.optomanyTMS;

public class OptoSoap {

	public final String SER = "http://optomany.com/services";
	public final String OPT = "http://schemas.datacontract.org/2004/07/Optomany.Messaging.EntryPoint";
	public final String OPT1 = "http://schemas.datacontract.org/2004/07/Optomany.Configuration.Update.Messages";
}
