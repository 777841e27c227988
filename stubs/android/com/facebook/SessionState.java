// Stand-in for the Facebook SDK's SessionState: only open or closed.
package com.facebook;

public enum SessionState
{
    OPENED,
    CLOSED
}
