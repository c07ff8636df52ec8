/*
 * Loads the Cordova web app from its launch URL, then starts an update check that may offer to
 * download a newer version.
 */
package com.valvino.usermhome;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.loadUrl(launchUrl);
        UpdateManager manager = new UpdateManager(this);
		//检查软件更新
		manager.checkUpdate();        
    }
}
