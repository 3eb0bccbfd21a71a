/*
 * Opens the system airplane-mode settings screen on a PAX terminal while temporarily adjusting the
 * navigation bar through the PAX DAL. onCreate gets the DAL, snapshots the back, home and recent
 * key states and the bar visibility, enables back only, then starts settings with request code 1.
 * When settings returns, onActivityResult restores the snapshot and finishes the activity.
 * tempEnableNavBar must therefore run before resetNavBar.
 */
package eft.com.eftservicelib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;

import com.pax.dal.IDAL;
import com.pax.dal.ISys;
import com.pax.dal.entity.ENavigationKey;
import com.pax.neptunelite.api.NeptuneLiteUser;

public class AirplaneActivity extends Activity {

    IDAL iPaxDal;
    public boolean airplaneModeEnabled=false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If this fails, iPaxDal stays null and every later DAL call throws inside its own try
            // block, so the checks report false and the other calls report failure.
            iPaxDal = NeptuneLiteUser.getInstance().getDal(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Allow the back key while the settings screen is shown; restored on return
        tempEnableNavBar(true,false,false);

        Intent i = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1 is the only one onActivityResult acts on.
        startActivityForResult(i,1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            resetNavBar();
            finish();
        }
    }

    /**
     * Snapshot written by tempEnableNavBar and restored by resetNavBar; with these defaults, a
     * reset before any snapshot disables all three keys and hides the bar.
     */
    private boolean backEnabled = false;
    private boolean homeEnabled = false;
    private boolean recentEnabled = false;
    private boolean navBarVisible = false;

    /**
     * Returns false both when the key is disabled and when the DAL query fails, so the snapshot
     * cannot tell these apart.
     */
    private boolean checkNavigationKey(ENavigationKey key) {
        try {
            ISys sys = iPaxDal.getSys();
            return sys.isNavigationKeyEnabled(key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private boolean enableNavigationKey(ENavigationKey key, boolean enable) {
        try {
            ISys sys = iPaxDal.getSys();
            sys.enableNavigationKey(key, enable);   //enable or disable the button
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean showNavigationBar() {
        try {
            ISys sys = iPaxDal.getSys();
            sys.enableNavigationBar(true);
            sys.showNavigationBar(true);   //show or hide the navigation bar
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public boolean hideNavigationBar() {
        try {
            ISys sys = iPaxDal.getSys();
            sys.enableNavigationBar(false);
            sys.showNavigationBar(false);   //show or hide the navigation bar
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean checkNavigationBar() {
        try {
            ISys sys = iPaxDal.getSys();
            return sys.isNavigationBarVisible();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Each call overwrites the snapshot, so two calls before a reset lose the first state. Keys
     * passed as false are left unchanged rather than disabled. The bar is shown if any key was
     * requested and hidden otherwise, and the method returns true whatever the DAL reports.
     */
    public boolean tempEnableNavBar(boolean back, boolean home, boolean recent) {
        backEnabled = checkNavigationKey(ENavigationKey.BACK);
        homeEnabled = checkNavigationKey(ENavigationKey.HOME);
        recentEnabled = checkNavigationKey(ENavigationKey.RECENT);
        navBarVisible = checkNavigationBar();
        if (back)
            enableNavigationKey(ENavigationKey.BACK, true);
        if (home)
            enableNavigationKey(ENavigationKey.HOME, true);
        if (recent)
            enableNavigationKey(ENavigationKey.RECENT, true);
        if (back | home | recent)
            showNavigationBar();
        else
            hideNavigationBar();
        return true;
    }

    public boolean resetNavBar() {
        enableNavigationKey(ENavigationKey.BACK, backEnabled);
        enableNavigationKey(ENavigationKey.HOME, homeEnabled);
        enableNavigationKey(ENavigationKey.RECENT, recentEnabled);
        if (navBarVisible)
            showNavigationBar();
        else
            hideNavigationBar();
        return true;
    }
}
