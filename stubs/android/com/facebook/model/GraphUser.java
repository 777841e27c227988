// Stand-in for the Facebook SDK's GraphUser: only the id.
package com.facebook.model;

public interface GraphUser
{
    String getId();
}
