// Stand-in for the Facebook SDK's Session: no Facebook here. Nobody is signed in; only a test's own
// call to setUser opens the session for a user id, or closes it again.
package com.facebook;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Session
{
    public interface StatusCallback
    {
        void call(Session session, SessionState state, Exception exception);
    }

    private static final Session activeSession = new Session();
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private String sUserId;

    public static Session getActiveSession()
    {
        return activeSession;
    }

    public boolean isOpened()
    {
        return sUserId != null;
    }

    // Oeffnet die Sitzung fuer eine Benutzer-ID, null schliesst sie; jeder Callback hoert davon
    public void setUser(String sId)
    {
        sUserId = sId;
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
            callback.call(this, getState(), null);
    }

    SessionState getState()
    {
        return isOpened() ? SessionState.OPENED : SessionState.CLOSED;
    }

    // Der angemeldete Benutzer, null wenn geschlossen
    public GraphUser getUser()
    {
        final String sId = sUserId;
        if (sId == null)
            return null;
        return new GraphUser()
        {
            @Override
            public String getId()
            {
                return sId;
            }
        };
    }

    public void addCallback(StatusCallback callback)
    {
        callbacks.add(callback);
    }

    public void removeCallback(StatusCallback callback)
    {
        callbacks.remove(callback);
    }
}
