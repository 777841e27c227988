// Stand-in for AdMob's AdView: a blank View. There is no ad server, so nothing loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View
{
    public AdView(Context context)
    {
        super(context);
    }

    public void setAdUnitId(String sAdUnitId)
    {
    }

    public void setAdSize(AdSize adSize)
    {
    }

    public void loadAd(AdRequest adRequest)
    {
    }

    public void resume()
    {
    }

    public void pause()
    {
    }

    public void destroy()
    {
    }
}
