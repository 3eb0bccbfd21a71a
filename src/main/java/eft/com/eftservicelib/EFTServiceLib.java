package eft.com.eftservicelib;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;

import eft.com.Mal;
import eft.com.eftservicelib.activities.AirplaneActivity;
import eft.com.eftservicelib.messages.IMessages;
import eft.com.eftservicelib.messages.Messages;
import eft.com.local.logger.MalLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class EFTServiceLib {

    private static final String TAG = "eftservice.lib";

    /**
     * EFTPOS transaction types
     *
     */
    public final static String TRANSACTION_TYPE_SALE = "SaleAuto";
    public final static String TRANSACTION_TYPE_REFUND = "RefundAuto";
    public final static String TRANSACTION_TYPE_REVERSAL = "ReversalAuto";

    /**
     * Return the version of the EFT Service Library
     *
     */
    public static String getVersion() {

        return "0.0.2";
    }

    /**
     * Simplest method to run a transaction.
     * - Creates and fires a new transaction event
     * <p>
     *
     * @param context           : application context
     * @param txAmount          : amount in cents
     * @param txType            : transaction type ( SaleAuto | RefundAuto )
     * @param terminalId        : terminal ID of the merchant
     * @param merchantId        : merchant ID
     * @param merchantName      : merchant name
     * @param departmentId      : merchant department ID
     * @param cashierId         : merchant cashier ID
     * @param cashierPassword   : merchant cashier password
     * @param reference         : custom alphanumeric reference
     *
     */
    static public boolean runTrans(Context context, int txAmount, final String txType, String terminalId, String merchantId, String merchantName, String departmentId, String cashierId, String cashierPassword, String reference )
    {

        //-- Validate parameters --
        if( context == null )
        {
            Log.i( TAG, "Invalid context" );
            return false;
        }

        if( txAmount < 0 )
        {
            Log.i( TAG, "Invalid amount" );
            return false;
        }

        if( txType.length() < 0 || ( !txType.equals( TRANSACTION_TYPE_SALE ) && !txType.equals( TRANSACTION_TYPE_REFUND ) ) )
        {
            Log.i( TAG, "Invalid transType" );
            return false;
        }

        //-- Create event to request a new transaction --
        final EFTServiceTransEvent transEvent = new EFTServiceTransEvent(
                    EFTServiceEvent.EventType.RUN_TRANS,
                    true,
                    txAmount,
                    txType,
                    0L,
                    context.getApplicationInfo().packageName,
                    terminalId,
                    merchantId,
                    merchantName
                );

        //-- Set EFTPOS params --
        transEvent.setDepartmentId( departmentId );
        transEvent.setCashierId( cashierId );
        transEvent.setCashierPwd( cashierPassword );
        transEvent.setReference( reference.toUpperCase() );

        Messages.getInstance().sendTransactionRequest( context, transEvent );

        return true;
    }

    /**
     * Simplest method to run a transaction.
     * - Creates and fires a new transaction event
     * <p>
     *
     * @param context           : application context
     * @param txAmount          : amount in cents
     * @param txType            : transaction type ( SaleAuto | RefundAuto )
     * @param terminalId        : terminal ID of the merchant
     * @param merchantId        : merchant ID
     * @param merchantName      : merchant name
     *
     */
    static public boolean runTrans(Context context, int txAmount, final String txType, String terminalId, String merchantId, String merchantName )
    {

        return runTrans( context, txAmount, txType, terminalId, merchantId, merchantName, "", "", "", "" );
    }

    /**
     * Simplest method to run a transaction.
     * - Creates and fires a new transaction event
     *
     * @param context           : application context
     * @param txAmount          : amount in cents
     * @param txType            : transaction type ( SaleAuto | RefundAuto )
     * @param departmentId      : merchant department ID
     * @param cashierId         : merchant cashier ID
     * @param cashierPassword   : merchant cashier password
     * @param reference         : custom alphanumeric reference
     */
    static public boolean runTrans(Context context, int txAmount, final String txType, String departmentId, String cashierId, String cashierPassword, String reference )
    {
        return runTrans( context, txAmount, txType, "", "", "", departmentId,cashierId, cashierPassword, reference );
    }

    /**
     * Simplest method to run a transaction.
     * - Creates and fires a new transaction event
     *
     * @param context           : application context
     * @param txAmount          : amount in cents
     * @param txType            : transaction type ( SaleAuto | RefundAuto )
     */
    static public boolean runTrans(Context context, int txAmount, final String txType )
    {
        return runTrans( context, txAmount, txType, "", "", "", "", "", "", "" );
    }

    /**
     * Simplest method to run a transaction.
     * - Creates and fires a new transaction event
     *
     * @param context       : application context
     * @param transEvent    : transaction event
     */
    static public boolean runTrans(Context context, final EFTServiceTransEvent transEvent )
    {
        //-- Validate parameters --
        if( context == null )
        {
            Log.i( TAG, "Invalid context" );
            return false;
        }

        if( transEvent.txAmount < 0.0 )
        {
            Log.i( TAG, "Invalid amount" );
            return false;
        }

        if( transEvent.getTransType().length() < 0 || ( !transEvent.getTransType().equals( TRANSACTION_TYPE_SALE ) && !transEvent.getTransType().equals( TRANSACTION_TYPE_REFUND ) ) )
        {
            Log.i( TAG, "Invalid transType" );
            return false;
        }

        Messages.getInstance().sendTransactionRequest( context, transEvent );

        return true;
    }
    /**
     * Request to query if there was a Transaction based on the supplied UTI
     * Creates and fires a new query transaction event
     *
     * @param context : application context
     * @param uti     : id supplied by calling app to find transaction
     */
    static public boolean queryTrans(Context context, final String uti)
    {

        if (context == null) {
            Log.i(TAG, "Invalid context");
            return false;
        }
        final EFTServiceTransEvent transEvent = new EFTServiceTransEvent(
                EFTServiceEvent.EventType.QUERY_TRANS
        );

        transEvent.setOriginatingAppName(context.getApplicationInfo().packageName);
        transEvent.setUti(uti);

        Messages.getInstance().sendTransactionRequest(context, transEvent);
        return true;
    }


    /**
     * Simplest method to run a reversal.
     * - Creates and fires a new transaction event
     *
     * @param context                   : application context
     * @param txAmount                  : amount in cents
     * @param receiptNumberForReversal  : receipt number from the previous transaction that you want to reverse
     */
    static public boolean runReversal(Context context, int txAmount, int receiptNumberForReversal )
    {

        //-- Validate parameters --
        if( context == null )
        {
            Log.i( TAG, "Invalid context" );
            return false;
        }

        if( txAmount < 0 )
        {
            Log.i( TAG, "Invalid amount" );
            return false;
        }

        if( receiptNumberForReversal < 0 )
        {
            Log.i( TAG, "Invalid receipt number" );
            return false;
        }

        //-- Create event to request a new transaction --
        final EFTServiceTransEvent transEvent = new EFTServiceTransEvent(
                EFTServiceEvent.EventType.RUN_TRANS,
                true,
                txAmount,
                EFTServiceLib.TRANSACTION_TYPE_REVERSAL,
                receiptNumberForReversal,
                context.getApplicationInfo().packageName,
                "",
                "",
                ""
        );

        Messages.getInstance().sendTransactionRequest( context, transEvent );

        return true;
    }

    /**
     * Special method to run a reversal.
     * - Creates and fires a new  transaction event
     *
     * @param context                 : application context
     * @param txAmount                : amount in cents
     * @param receiptUTIForReversal   : UTI of the previous transaction that you want to reverse
     * @param disablePrinting         : disable printing of receipts
     * @param appHidden               : disables UI of EFT Service App
     */
    static public boolean runReversal(Context context, int txAmount, String receiptUTIForReversal, boolean disablePrinting, boolean appHidden )
    {

        //-- Validate parameters --
        if( context == null )
        {
            Log.i( TAG, "Invalid context" );
            return false;
        }

        if( txAmount < 0 )
        {
            Log.i( TAG, "Invalid amount" );
            return false;
        }

        if( receiptUTIForReversal == null || receiptUTIForReversal.length() < 0 )
        {
            Log.i( TAG, "Invalid receipt UTI" );
            return false;
        }

        //-- Create event to request a new transaction --
        EFTServiceTransEvent transEvent;
        if( appHidden )
        {
            transEvent = new EFTServiceTransEvent(
                    EFTServiceEvent.EventType.RUN_TRANS_SILENT,
                    true,
                    txAmount,
                    EFTServiceLib.TRANSACTION_TYPE_REVERSAL,
                    0L,
                    context.getApplicationInfo().packageName,
                    "",
                    "",
                    ""
            );
        }
        else
        {
            transEvent = new EFTServiceTransEvent(
                    EFTServiceEvent.EventType.RUN_TRANS,
                    true,
                    txAmount,
                    EFTServiceLib.TRANSACTION_TYPE_REVERSAL,
                    0L,
                    context.getApplicationInfo().packageName,
                    "",
                    "",
                    ""
            );
        }

        transEvent.setDisablePrinting( disablePrinting );
        transEvent.setUti(receiptUTIForReversal);

        Messages.getInstance().sendTransactionRequest( context, transEvent );

        return true;
    }


    /**
     * Method used to unpack a transaction result received from the service
     *
     * @param intent : broadcast intent received from the service
     *
     */
    public static EFTServiceTransResult unpackResult(Context context, Intent intent )
    {
        EFTServiceTransEvent transEvent;

        try
        {
            if( IMessages.TRANSACTION_RESULT_EVENT.equals( intent.getAction() ) )
            {
                //-- Handle case that event is from different app --
                transEvent = intent.getExtras().getParcelable( IMessages.SERVICE_EVENT );

                if ( transEvent.getOriginatingAppName() != null && transEvent.getOriginatingAppName().equals( context.getApplicationInfo().packageName ) )
                {
                    EFTServiceTransResult result = new EFTServiceTransResult();
                    result.setAmount( transEvent.getAmount() );
                    result.setTransType( transEvent.getTransType() );

                    result.setApproved( intent.getBooleanExtra( "Approved", false ) );
                    result.setReceiptNumber( intent.getIntExtra( "ReceiptNumber", 0 ) );
                    result.setRrn( intent.getStringExtra( "RRN" ) );

                    Log.i( TAG, result.getTransType() + "(" + result.getAmount() + ") Result: " + ( result.isApproved() ? "Approved" : "Declined" ) + " RRN:" + result.getRrn() + " receipt number:" + result.getReceiptNumber() );

                    return result;
                }
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Method used to configure scheduled event to be fired by service
     *
     * @param context : application context
     * @param event   : scheduled event to configure
     *
     */
    public static void configureScheduledEvent(Context context, EFTServiceScheduledEvent event )
    {
        if( context != null )
        {
            Messages.getInstance().sendScheduleEventRequest( context, event );
        }
    }

    /**
     * Method used to unpack a scheduled event configuration from an intent
     *
     * @param intent : configuration intent received from the the EFT Service (from a scheduled event)
     *
     */
    public static EFTServiceScheduledEvent unpackScheduledEventConfig(Intent intent )
    {
        //-- Extract scheduled event config from intent --
        int typeIdx = intent.getIntExtra( "type", 0 );

        EFTServiceScheduledEvent scheduledEvent = new EFTServiceScheduledEvent(
                EFTServiceScheduledEvent.EventType.values()[typeIdx],
                intent.getStringExtra( "action" ),
                intent.getLongExtra( "triggerTime", 0L)
        );

        return scheduledEvent;
    }



    /**
     * Method used to cause the EFT Service App to set airplane mode for transactions
     *
     * @param context   : calling application context
     *
     */
    public static void setAirplaneMode( Context context )
    {
        // create the intent
        final Intent intent = new Intent(context, AirplaneActivity.class );
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );

        // start your next activity
        context.startActivity( intent );
    }

    /**
     * Method used to cause the EFT Service App to upload all the airplane mode txns.
     *
     * @param context   : calling application context
     *
     */
    public static void airplaneBatchUpload( Context context )
    {
        Messages.getInstance().sendAirplaneBatchUpload( context );
    }

    /**
     * Method used to check if device has flight mode EFTPOS enabled
     *
     * @param context   : calling application context
     *
     * @return boolean  : returns true if flight mode EFTPOS is enabled
     *
     */
    public static boolean isFlightModeEnabled(Context context)
    {
        if( context == null )
        {
            return false;
        }

        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }

    private static boolean isPackageInstalled(String packagename, PackageManager packageManager)
    {
        try
        {
            packageManager.getPackageInfo(packagename, 0);
        }
        catch( PackageManager.NameNotFoundException e )
        {
            return false;
        }

        return true;
    }

    /**
     * Copy the content of the source stream to the destination file.
     *
     * @param src : source file
     * @param dst : destination file
     *
     * @return boolean  : returns true if the file is copied
     *
     */
    public static boolean copyFile(FileInputStream src, String dst)
    {
        boolean bResult = false;

        if( src != null && dst != null )
        {
            FileChannel sourceChannel = null;
            FileChannel destChannel = null;

            File Dest = new File( dst );

            try
            {
                try
                {
                    sourceChannel = src.getChannel();
                    destChannel = new FileOutputStream( Dest ).getChannel();

                    destChannel.transferFrom( sourceChannel, 0, sourceChannel.size() );

                    bResult = true;
                }
                catch ( Exception ex)
                {
                    bResult = false;
                    ex.printStackTrace();
                }
                finally
                {
                    sourceChannel.close();
                    destChannel.close();
                }
            }
            catch ( Exception ex )
            {
                bResult = false;
                ex.printStackTrace();
            }
        }

        return bResult;
    }

    /**
     * Copy files based on the extra parcelable array list in the specified intent.
     *
     * @param context : application context
     * @param intent : broadcast intent containing list of files a parcelable objects
     * @param directoryName : directory to copy files to
     *
     */
    public static void copyResources(Context context, Intent intent, String directoryName, boolean deleteOriginal )
    {
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra (Intent.EXTRA_STREAM );

        if( uris != null )
        {
            for( Uri u : uris )
            {
                FileInputStream src = null;
                File f = new File( u.getPath() );
                ContentResolver contentResolver = context.getApplicationContext ().getContentResolver ();

                try
                {
                    Mal.intitialiseFiles( context );

                    ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor( u, "r" );
                    src = new ParcelFileDescriptor.AutoCloseInputStream( descriptor );

                    boolean copied = copyFile( src, directoryName + "/" + f.getName() );

                    src.close();

                    if( copied && deleteOriginal )
                    {
                        context.getContentResolver().delete(u, null, null);
                    }
                } catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                } catch( SecurityException e )
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean removeResources( Context context, final String packageName )
    {
        if( isPackageInstalled( packageName, context.getPackageManager() ) )
        {
            AsyncTask.execute( new Runnable()
            {
            @Override
            public void run()
            {
                if( Mal.getInstance () == null )
                {
                    Mal.initialise().intitialiseUI(context, null);
                }

                if (packageName != null && !packageName.isEmpty() && Mal.getInstance().getHardware ().uninstallApp (packageName))
                {
                    MalLog.log( TAG, "Uninstalled resoptomany after grabbing its resources" );
                }
            }
            });

            return true;
        }

        return false;
    }

    public static boolean checkResources( final Context context, final String packageName, final String responseActivity )
    {
        try
        {
            if( isPackageInstalled( packageName, context.getPackageManager() ) )
            {
                AsyncTask.execute( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final Intent intent = new Intent();
                        intent.setComponent(new ComponentName( packageName, "eft.com.res.MainActivity" ) );
                        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                        intent.putExtra( "RESPONSE_ACTIVITY", responseActivity );

                        context.startActivity( intent );

                    }
                });

                return true;
            }
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }

        return false;
    }

    public static boolean sendResources( final Context context )
    {
        removeResources( context, "eft.com.res" );

        sendFilesByBroadcast(
                IMessages.APP_SEND_EFT_FILES_EVENT,
                context,
                "eft.com.eftservice",
                Mal.getInstance().getFile().getCommonDir (),
                "eft.com.apay",
                "eft.com.apay.eftservice.MessageReceiver"
        );

        return true;
    }

    public static boolean sendFilesByBroadcast(String action, Context context, String fromPackage, String fromDirectory, String destinationPackage, String destinationDirectory)
    {
        final Intent intent = new Intent();
        intent.setAction( action );
        intent.setComponent(new ComponentName( destinationPackage, destinationDirectory ) );

        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
        intent.addFlags( Intent.FLAG_INCLUDE_STOPPED_PACKAGES );

        // Get path where the files to send to are
        File instDir = new File( fromDirectory );

        File[] filesToInstall = instDir.listFiles();

        ArrayList<Uri> uris = new ArrayList<> ();

        PackageManager packageManager= context.getPackageManager();

        List<ResolveInfo> activities = packageManager.queryBroadcastReceivers( intent, PackageManager.MATCH_DEFAULT_ONLY );
        int size = activities.size();

        for( int i = 0; i < size; i ++ )
        {
            ResolveInfo resolveInfo = activities.get( i );
            String packageName = resolveInfo.activityInfo.packageName;

            for (File f : filesToInstall)
            {
                Uri uri = FileProvider.getUriForFile(context, fromPackage, f);

                context.grantUriPermission( packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION );
                context.grantUriPermission( packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
                context.grantUriPermission( packageName, uri, Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION );
            }
        }

        for( File f : filesToInstall )
        {
            Uri uri = FileProvider.getUriForFile(context, fromPackage, f);
            uris.add( uri );
        }

        intent.putParcelableArrayListExtra( Intent.EXTRA_STREAM, uris );

        Log.i( TAG, "Send App Update Request");
        context.sendBroadcast( intent );

        return false;
    }

    public static boolean sendFilesToActivity(String action, Context context, String fromPackage, String fromDirectory, String destinationPackage, String destinationDirectory)
    {
        final Intent intent = new Intent();

        intent.setAction( action );
        intent.setComponent(new ComponentName( destinationPackage, destinationDirectory ) );

        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
        intent.addFlags( Intent.FLAG_INCLUDE_STOPPED_PACKAGES );
        intent.addFlags( Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION );

        File instDir = new File( fromDirectory );

        File[] filesToInstall = instDir.listFiles();

        ArrayList<Uri> uris = new ArrayList<> ();

        PackageManager packageManager = context.getPackageManager();

        List<ResolveInfo> activities = packageManager.queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY );
        int size = activities.size();

        for( int i = 0; i < size; i ++ )
        {
            ResolveInfo resolveInfo = activities.get( i );

            for (File f : filesToInstall)
            {
                Uri uri = FileProvider.getUriForFile(context, fromPackage, f);

                // fromPackage
                context.getApplicationContext().grantUriPermission( fromPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION );
                context.getApplicationContext().grantUriPermission( fromPackage, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
                context.getApplicationContext().grantUriPermission( fromPackage, uri, Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION );

                // toPackage
                context.getApplicationContext().grantUriPermission( resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION );
                context.getApplicationContext().grantUriPermission( resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
                context.getApplicationContext().grantUriPermission( resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION );
            }
        }

        for( File f : filesToInstall )
        {
            Uri uri = FileProvider.getUriForFile(context, fromPackage, f);
            uris.add( uri );
        }

        intent.putParcelableArrayListExtra( Intent.EXTRA_STREAM, uris );

        Log.i( TAG, "Send App Update Request to: " + destinationPackage + " : " + destinationDirectory );
        context.startActivity( intent );

        return false;
    }

    /**
     * Copies asset to device
     *
     * @param ctx : context of calling activity
     * @param srcFile: source file relative to assets
     * @param destFile: destination file in device file system
     *
     */
    public static void copyFileFromAssets(Context ctx, String srcFile, String destFile) throws IOException
    {
        InputStream iptStm = null;
        OutputStream optStm = null;

        Log.d(TAG, "prepare copy ASSERT/" + srcFile + "file to" + destFile);

        try
        {
            iptStm = ctx.getAssets().open(srcFile);
            Log.d(TAG, "AssetsFilePath:" + srcFile + " FileSize:" + (iptStm == null?0:iptStm.available()));
            Log.d(TAG, "strDesFilePath:" + destFile);

            if (iptStm == null)
            {
                Log.d(TAG, "file[" + srcFile + "]not exists in the ASSERT,don't need to copy!");
                return;
            }

            File file = new File(destFile);
            if (!file.exists())
            {
                if (file.createNewFile())
                {
                    Runtime.getRuntime().exec("chmod 744 " + file);
                }
                else
                {
                    return;
                }
            }
            else
            {
                if (file.length() == iptStm.available())
                {
                    Log.d(TAG, "File is consistent, do not need to copy!");
                    iptStm.close();
                    return;
                }
                else
                {
                    if(file.delete() == true)
                    {
                        if(file.createNewFile()==true)
                        Runtime.getRuntime().exec("chmod 744 " + file);
                        else{
                            return;
                        }
                    }
                    else
                    {
                        return;
                    }

                }
            }

            optStm = new FileOutputStream(file);
            byte[] buff = new byte[1024];
            int nLen = 0;

            while (true)
            {
                nLen = iptStm.read(buff);
                if(nLen > 0)
                    optStm.write(buff,0,nLen);
                else
                    break;
            }

        }
        catch (Exception e)
        {
            Log.d(TAG, String.valueOf(e.getMessage()));
            throw e;
        }
        finally
        {
            if (optStm != null)
                optStm.close();
            if (iptStm != null)
                iptStm.close();
        }
    }
}
