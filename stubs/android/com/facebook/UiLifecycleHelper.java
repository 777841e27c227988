// Stand-in for the Facebook SDK's UiLifecycleHelper: hands the activity's callback to the session,
// which tells it of each change; on resume it reports the session's state.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper
{
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback)
    {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        Session.getActiveSession().addCallback(callback);
    }

    public void onResume()
    {
        Session session = Session.getActiveSession();
        callback.call(session, session.getState(), null);
    }

    public void onPause()
    {
    }

    public void onDestroy()
    {
        Session.getActiveSession().removeCallback(callback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    public void onSaveInstanceState(Bundle outState)
    {
    }
}
