/*
 * Stores and reads string values in a private SharedPreferences file, opened through Mal's context
 * on each call, so Mal must hold a context first. A missing key reads as an empty string.
 */
package eft.com.global.config;

import android.content.Context;
import android.content.SharedPreferences;

import eft.com.Mal;

/**
 * Terminal environment values, kept in shared preferences.
 */
public class EnvCfg
{
    private static EnvCfg instance = null;

    public static EnvCfg getInstance()
    {
        if ( instance == null )
        {
            instance = new EnvCfg();
        }
        return instance;
    }

    private SharedPreferences prefs()
    {
        return Mal.getInstance().getMalContext().getSharedPreferences( "eft.com.env.cfg", Context.MODE_PRIVATE );
    }

    public void storeValue( String key, String value )
    {
        // commit writes synchronously before returning; its result is not checked.
        prefs().edit().putString( key, value ).commit();
    }

    public String readValue( String key )
    {
        return prefs().getString( key, "" );
    }
}
