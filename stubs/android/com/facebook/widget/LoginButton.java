// Stand-in for the Facebook SDK's LoginButton: a plain Button that signs nobody in. While it is on
// screen it tells its callback of the session's user on each change, or of null once closed.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.List;

public class LoginButton extends Button
{
    public interface UserInfoChangedCallback
    {
        void onUserInfoFetched(GraphUser user);
    }

    private UserInfoChangedCallback userInfoChangedCallback;
    private final Session.StatusCallback statusCallback = new Session.StatusCallback()
    {
        @Override
        public void call(Session session, SessionState state, Exception exception)
        {
            if (userInfoChangedCallback != null)
                userInfoChangedCallback.onUserInfoFetched(session.getUser());
        }
    };

    public LoginButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setReadPermissions(List<String> permissions)
    {
    }

    public void setUserInfoChangedCallback(UserInfoChangedCallback callback)
    {
        userInfoChangedCallback = callback;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        Session.getActiveSession().addCallback(statusCallback);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        Session.getActiveSession().removeCallback(statusCallback);
        super.onDetachedFromWindow();
    }
}
